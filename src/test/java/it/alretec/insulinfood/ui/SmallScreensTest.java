/*
 * Tests the small single-purpose screens under Robolectric: insulin-mode setup, disclaimer,
 * credits, tutorial and the app-logic text. Each test builds an activity, sometimes with one int
 * intent extra, and clicks its views, some of which sit in the action bar's custom view. It then
 * checks what was committed to the default SharedPreferences and what the shadow activity records
 * as the next started intent. The tutorial test pages with swipeLeft, which sends a full touch
 * drag to the ViewPager and idles the main looper.
 */
package it.alretec.insulinfood.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import it.alretec.insulinfood.AppTestBase;
import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

public class SmallScreensTest extends AppTestBase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Builds the activity from an intent carrying one int extra and drives it through setup() to
	 * the resumed state.
	 */
	private <T extends Activity> T start(Class<T> cls, String extra, int value) {
		return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra(extra, value)).setup().get();
	}

	/**
	 * These controls are looked up in the action bar's custom view rather than in the content
	 * view.
	 */
	private static View bar(Activity a, int id) {
		return a.getActionBar().getCustomView().findViewById(id);
	}

	private static void assertStarted(Class<?> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void setupStoresTheChosenModeOnceAndOpensMain() {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// With no mode chosen yet, the next button starts nothing and does not mark the choice as
		// viewed.
		bar(setup, R.id.right_tv).performClick();
		assertNull(shadowOf(setup).getNextStartedActivity());
		assertFalse(prefs().contains(IFHelper.KEY_INS_MODE_CHOICE_VIEWED));

		setup.findViewById(R.id.carbs_per_1U_ins_radio).performClick();
		// The later click wins, and the per-1 g radio corresponds to mode 2.
		setup.findViewById(R.id.ins_per_1g_CHO_radio).performClick();
		bar(setup, R.id.right_tv).performClick();
		assertEquals(2, prefs().getInt(IFHelper.KEY_PREFS_INS_MODE, -1));
		assertTrue(prefs().getBoolean(IFHelper.KEY_INS_MODE_CHOICE_VIEWED, false));
		Intent main = shadowOf(setup).getNextStartedActivity();
		assertStarted(MainActivity.class, main);
		// The flags must equal IFHelper.getClearHistoryFlags() exactly, with none added or
		// missing.
		assertEquals(IFHelper.getClearHistoryFlags(), main.getFlags());
	}

	@Test
	public void disclaimerIsAcceptedOnlyAfterScrollingToTheEnd() throws Exception {
		DisclaimerActivity d = start(DisclaimerActivity.class, "mode", DisclaimerActivity.MODE_SCROLL_TO_END);
		View accept = d.findViewById(R.id.accept_btn);
		ScrollView scroll = (ScrollView) d.findViewById(R.id.scroll_view);
		// Scrolling by one pixel is not the end of the text, so accept must stay invisible.
		scroll.scrollTo(0, 1);
		assertEquals(View.INVISIBLE, accept.getVisibility());
		scroll.fullScroll(View.FOCUS_DOWN);
		// The button's visibility after the full scroll is checked through waitFor rather than
		// straight after the scroll.
		waitFor(() -> accept.getVisibility() == View.VISIBLE);
		accept.performClick();
		assertTrue(prefs().getBoolean(IFHelper.KEY_DISCLAIMER_ACCEPTED, false));
		Intent tutorial = shadowOf(d).getNextStartedActivity();
		assertStarted(TutorialActivity.class, tutorial);
		assertEquals(TutorialActivity.CLOSE_FORWARD, tutorial.getIntExtra("close_mode", -1));

		// A fresh instance is used so the reject path starts from an unaccepted screen.
		DisclaimerActivity rejected = start(DisclaimerActivity.class, "mode", DisclaimerActivity.MODE_SCROLL_TO_END);
		rejected.findViewById(R.id.reject_btn).performClick();
		assertTrue(rejected.isFinishing());
	}

	@Test
	public void creditsShowTheBuildAndOpenTheDisclaimerReadOnly() {
		CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		// The credits screen must show the text 1.0 build 1.
		assertEquals("1.0 build 1", ((TextView) credits.findViewById(R.id.versione_tv)).getText().toString());
		bar(credits, R.id.right_tv).performClick();
		Intent intent = shadowOf(credits).getNextStartedActivity();
		assertStarted(DisclaimerActivity.class, intent);
		DisclaimerActivity d = Robolectric.buildActivity(DisclaimerActivity.class, intent).setup().get();
		// Opened from credits, the disclaimer hides its accept and reject buttons, so it is
		// read-only.
		assertEquals(View.GONE, d.findViewById(R.id.buttons_rl).getVisibility());
	}

	@Test
	public void tutorialIndicatorsFollowThePageAndCloseGoesBack() throws Exception {
		TutorialActivity t = start(TutorialActivity.class, "close_mode", TutorialActivity.CLOSE_BACK);
		// The tutorial-viewed flag is set as soon as the tutorial starts, before any page is seen.
		assertTrue(prefs().getBoolean(IFHelper.KEY_TUTORIAL_VIEWED, false));
		ViewPager pager = (ViewPager) t.findViewById(R.id.viewpager);
		assertEquals(8, pager.getAdapter().getCount());
		// Seven swipes move from page 0 to the last page, 7, one page each.
		for (int page = 1; page < 8; page++) {
			swipeLeft(pager);
			assertEquals(page, pager.getCurrentItem());
		}
		for (int i = 0; i < 8; i++) {
			// Indicator ids are looked up by name, indicator1_iv to indicator8_iv, so on the last
			// page only the eighth shows the full drawable.
			ImageView indicator = (ImageView) t.findViewById(t.getResources().getIdentifier("indicator" + (i + 1) + "_iv", "id", t.getPackageName()));
			assertEquals(i == 7 ? R.drawable.indicator_full : R.drawable.indicator, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		}
		t.findViewById(R.id.close_btn).performClick();
		assertTrue(t.isFinishing());
	}

	@Test
	public void tutorialClosesForwardToTheGateThenToMain() {
		TutorialActivity t = start(TutorialActivity.class, "close_mode", TutorialActivity.CLOSE_FORWARD);
		t.findViewById(R.id.close_btn).performClick();
		// With no trial stored, closing leads to AuthenticationActivity.
		assertStarted(AuthenticationActivity.class, shadowOf(t).getNextStartedActivity());
		Calendar trialEnd = Calendar.getInstance();
		trialEnd.add(Calendar.DAY_OF_MONTH, 10);
		// A trial ending ten days from now lets the same close button lead straight to the main
		// screen.
		Login.getInstance(app).setTrialEnd(app, trialEnd);
		t.findViewById(R.id.close_btn).performClick();
		Intent main = shadowOf(t).getNextStartedActivity();
		assertStarted(MainActivity.class, main);
		assertEquals(IFHelper.getClearHistoryFlags(), main.getFlags());
		// The tutorial does not finish itself on this path.
		assertFalse(t.isFinishing());
	}

	@Test
	public void appLogicSharesItsText() {
		AppLogicActivity a = Robolectric.buildActivity(AppLogicActivity.class).setup().get();
		bar(a, R.id.right_btn).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The share intent is wrapped in a chooser, so the SEND intent is read from the chooser's
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(a.getString(R.string.app_logic_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(a.getString(R.string.app_logic_text), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A finger dragged from right to left across the pager. */
	private static void swipeLeft(View pager) {
		long t0 = SystemClock.uptimeMillis();
		// The y coordinate stays at half the height, so the drag is purely horizontal.
		int w = pager.getWidth(), y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		// Eight moves 10 ms apart take the finger from 0.9 to 0.1 of the width, 10 percent at a
		// time.
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// Idling the main looper lets the work the pager queued after the drag run before the page
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
