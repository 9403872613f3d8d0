/*
 * Drives the preferences screen and IFHelper.getICHOValue under Robolectric, with the app's
 * default SharedPreferences as the only state shared between steps and tests. Each screen test
 * first commits an insulin mode and then builds PrefsActivity. It then plays the user: focusing
 * fields, setting text, pressing keyboard Done and a full back press. Finally it checks the stored
 * preferences, toasts, dialogs and started intents. Together the tests show that ratios are stored
 * in one form whatever the mode: mode 0 keeps the typed value, mode 1 shows 10 divided by it and
 * mode 2 shows 1 divided by it.
 */
package it.alretec.insulinfood.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import it.alretec.insulinfood.AppTestBase;
import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.Measures;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class PrefsTest extends AppTestBase {

	/**
	 * Parallel to PERIOD_KEYS: the field at index i is stored under the key at index i, and two
	 * tests index both arrays with the same i.
	 */
	private static final int[] PERIODS = { R.id.first_period_et, R.id.second_period_et, R.id.third_period_et,
			R.id.fourth_period_et, R.id.fifth_period_et };
	private static final String[] PERIOD_KEYS = { IFHelper.KEY_PREFS_FIRST_PERIOD, IFHelper.KEY_PREFS_SECOND_PERIOD,
			IFHelper.KEY_PREFS_THIRD_PERIOD, IFHelper.KEY_PREFS_FOURTH_PERIOD, IFHelper.KEY_PREFS_FIFTH_PERIOD };

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * The mode is committed synchronously before the activity is built, so the activity already
	 * finds it when setup() drives it through create and resume.
	 */
	private PrefsActivity open(int insMode) {
		prefs().edit().putInt(IFHelper.KEY_PREFS_INS_MODE, insMode).commit();
		return Robolectric.buildActivity(PrefsActivity.class).setup().get();
	}

	/** Taps the field, types the text and presses Done on the keyboard. */
	private static void type(PrefsActivity p, int id, String text) {
		EditText field = (EditText) p.findViewById(id);
		// The field is focused first, so its text is changed just as the user would change it,
		// with the field active.
		field.requestFocus();
		field.setText(text);
		// TextView.onEditorAction hands Done to the field's editor-action listener, as the soft
		// keyboard would, and the tests rely on this step for a value to be checked and accepted.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private static String text(PrefsActivity p, int id) {
		return ((EditText) p.findViewById(id)).getText().toString();
	}

	private static void back(PrefsActivity p) {
		// A full press is sent, down then up, because Activity treats back as pressed on the
		// key-up that follows a tracked key-down.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void fivePeriodRatiosAreCheckedAndStored() {
		PrefsActivity p = open(0);
		for (int i = 0; i < 5; i++) {
			type(p, PERIODS[i], Integer.toString(10 + 2 * i));
		}
		// In mode 0 the accepted range is 5 to 80 (see ratiosAreShownAndCheckedInTheChosenMode),
		// so 90 is refused.
		type(p, R.id.third_period_et, "90");
		assertEquals(p.getString(R.string.ins_carb_factor_out_of_range), ShadowToast.getTextOfLatestToast());
		// The refused value is replaced by the last accepted one, 10 + 2 * 2 = 14, shown in float
		// form.
		assertEquals("14.0", text(p, R.id.third_period_et));
		back(p);
		assertTrue(p.isFinishing());
		for (int i = 0; i < 5; i++) {
			assertEquals(10 + 2 * i, prefs().getFloat(PERIOD_KEYS[i], -1), 0);
		}
		// The default of 0 is passed so that a missing key fails the check; once per-period values
		// are saved, the any-period key must hold -1.
		assertEquals(-1, prefs().getFloat(IFHelper.KEY_PREFS_ANY_PERIOD, 0), 0);

		p = open(0);
		EditText third = (EditText) p.findViewById(R.id.third_period_et);
		third.requestFocus();
		third.setText("90");
		// Volume-up is a key unrelated to editing: without Done or back, the stored value stays 14
		// and the unconfirmed 90 is not saved.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(14, prefs().getFloat(PERIOD_KEYS[2], -1), 0);
	}

	@Test
	public void anyPeriodRatioFillsEveryFieldAndZeroClearsThem() {
		PrefsActivity p = open(1);
		type(p, R.id.any_period_et, "0.8");
		for (int id : PERIODS) {
			assertEquals("0.8", text(p, id));
		}
		back(p);
		// The any-period value is stored in mode-0 form: 10 / 0.8 = 12.5 carbs per unit.
		assertEquals(12.5, prefs().getFloat(IFHelper.KEY_PREFS_ANY_PERIOD, -1), 0);

		p = open(1);
		assertEquals("0.8", text(p, R.id.first_period_et));
		// Typing 0 empties the any-period field and every period field, so the ratios are cleared.
		type(p, R.id.any_period_et, "0");
		assertEquals("", text(p, R.id.any_period_et));
		assertEquals("", text(p, R.id.fifth_period_et));
		back(p);
		// With all fields empty, back finishes at once and shows no dialog, unlike the partly
		// filled case in modeCannotChangeAndIncompleteRatiosAskBeforeLeaving.
		assertTrue(p.isFinishing());
		assertEquals(-1, prefs().getFloat(IFHelper.KEY_PREFS_ANY_PERIOD, 0), 0);
		assertEquals(-1, prefs().getFloat(IFHelper.KEY_PREFS_FIRST_PERIOD, 0), 0);
	}

	@Test
	public void ratiosAreShownAndCheckedInTheChosenMode() {
		// 20 is stored in mode-0 form and shown as 20.0, as 10 / 20 = 0.5 and as 1 / 20 = 0.05 in
		// modes 0, 1 and 2.
		prefs().edit().putFloat(IFHelper.KEY_PREFS_ANY_PERIOD, 20).commit();
		String[] shown = { "20.0", "0.5", "0.05" };
		// Per mode these are the range ends 5 and 80 in that mode's form (10/5 = 2, 10/80 = 0.125,
		// 1/5 = 0.2, 1/80 = 0.0125), then one value just past each end.
		String[][] typed = { { "5", "80", "4.9", "81" }, { "2", "0.125", "2.1", "0.1" }, { "0.2", "0.0125", "0.21", "0.01" } };
		for (int mode = 0; mode < 3; mode++) {
			PrefsActivity p = open(mode);
			assertEquals(shown[mode], text(p, R.id.any_period_et));
			for (int i = 0; i < 4; i++) {
				// The toast record is cleared so that a toast left by the previous value does not
				// count for this one.
				ShadowToast.reset();
				type(p, R.id.first_period_et, typed[mode][i]);
				// The first two values must raise no toast and the last two must raise the
				// out-of-range toast.
				assertEquals(typed[mode][i], i < 2, ShadowToast.getTextOfLatestToast() == null);
			}
		}
	}

	@Test
	public void modeCannotChangeAndIncompleteRatiosAskBeforeLeaving() {
		PrefsActivity p = open(0);
		// Mode 0 belongs to the carbs-per-1U radio; trying to switch to the per-10 g radio must
		// bring up the reinstall message and leave the checked radio unchanged.
		p.findViewById(R.id.ins_per_10g_CHO_radio).performClick();
		assertEquals(p.getString(R.string.prefs_reinstall_to_modify), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(((RadioButton) p.findViewById(R.id.carbs_per_1U_ins_radio)).isChecked());
		assertFalse(((RadioButton) p.findViewById(R.id.ins_per_10g_CHO_radio)).isChecked());

		type(p, R.id.first_period_et, "10");
		type(p, R.id.second_period_et, "12");
		// Only two of the five ratios are filled, so back asks for confirmation before leaving.
		back(p);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.prefs_exit_msg), shadowOf(exit).getMessage());
		assertFalse(p.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is handed on through the main looper, so the looper is idled before
		// checking that the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
		// Leaving through the dialog discards the partly filled ratios, so not even the first one
		// is stored.
		assertFalse(prefs().contains(IFHelper.KEY_PREFS_FIRST_PERIOD));
	}

	@Test
	public void togglesFavouritesAndUnitAreStored() {
		PrefsActivity p = open(0);
		int[] toggles = { R.id.insert_values_toggle, R.id.food_sodium_toggle, R.id.food_cholesterol_toggle,
				R.id.food_fibers_toggle, R.id.food_glycemic_toggle, R.id.bookmarks_on_start_toggle };
		String[] keys = { IFHelper.KEY_PREFS_INSERT_VALUES, IFHelper.KEY_PREFS_FOOD_ALARM_SODIUM,
				IFHelper.KEY_PREFS_FOOD_ALARM_CHOLESTEROL, IFHelper.KEY_PREFS_FOOD_ALARM_FIBERS,
				IFHelper.KEY_PREFS_FOOD_ALARM_GLYCEMIC, IFHelper.KEY_PREFS_BOOKMARKS_ON_START };
		// Parallel to toggles and keys; reading each value with its default as the fallback and
		// expecting its opposite proves that one click stored a flipped value.
		boolean[] defaults = { false, true, true, true, true, false };
		for (int i = 0; i < toggles.length; i++) {
			p.findViewById(toggles[i]).performClick();
			assertEquals(keys[i], !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
		}

		// Pairs of typed value and value kept afterwards: 0 and 100 are accepted, while 101 and -1
		// are refused and leave the previous accepted value, 0 and then 100.
		String[][] maxAndKept = { { "0", "0" }, { "101", "0" }, { "100", "100" }, { "-1", "100" } };
		for (String[] max : maxAndKept) {
			type(p, R.id.prefs_max_et, max[0]);
			assertEquals(max[1], text(p, R.id.prefs_max_et));
			assertEquals(Integer.parseInt(max[1]), prefs().getInt(IFHelper.KEY_PREFS_MAX_BOOKMARKS, 5));
		}
		// The last refusal, -1, leaves the max-bookmarks out-of-range toast.
		assertEquals(p.getString(R.string.max_bookmarks_out_of_range), ShadowToast.getTextOfLatestToast());

		assertEquals("500g", Measures.getGramsQtString(p, 500, 0));
		((Spinner) p.findViewById(R.id.measurement_unit_spinner)).setSelection(1);
		// The main looper is idled so the work queued by the spinner's selection has run before
		// the stored unit is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, prefs().getInt(IFHelper.KEY_PREFS_MEASUREMENT_UNIT, 0));
		// With unit 1, grams are formatted in imperial form: 500 g is about 17.64 oz, that is 1 lb
		// and 1.64 oz.
		assertEquals("1 lb, 1.64 oz", Measures.getGramsQtString(p, 500, 0));
		assertEquals("3.39 fl oz", Measures.getMlQtString(p, 100, 0));
	}

	@Test
	public void linksOpenTheirScreens() {
		PrefsActivity p = open(0);
		int[] links = { R.id.images_download_tv, R.id.app_logic_tv, R.id.credits_tv, R.id.tutorial_tv, R.id.in_app_tv };
		Class<?>[] screens = { UpdatesActivity.class, AppLogicActivity.class, CreditsActivity.class,
				TutorialActivity.class, AuthenticationActivity.class };
		for (int i = 0; i < links.length; i++) {
			p.findViewById(links[i]).performClick();
			// getNextStartedActivity takes the intent off the shadow's queue, so each pass of the
			// loop sees only the intent started by its own click.
			Intent next = shadowOf(p).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (screens[i] == TutorialActivity.class) {
				assertEquals(TutorialActivity.CLOSE_BACK, next.getIntExtra("close_mode", -1));
			}
		}
	}

	@Test
	public void ichoValueFollowsThePeriodOfTheDay() {
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < 5; i++) {
			editor.putFloat(PERIOD_KEYS[i], 10 + i);
		}
		editor.commit();
		// Triples of hour, minute and expected period index: a period keeps the whole minute of
		// its end hour (05:00 gives 0 and 05:01 gives 1) and runs up to 23:59.
		int[][] timeAndPeriod = { { 0, 0, 0 }, { 5, 0, 0 }, { 5, 1, 1 }, { 11, 0, 1 }, { 11, 1, 2 }, { 17, 0, 2 },
				{ 17, 1, 3 }, { 22, 0, 3 }, { 22, 1, 4 }, { 23, 59, 4 } };
		for (int[] t : timeAndPeriod) {
			assertEquals(t[0] + ":" + t[1], 10 + t[2], IFHelper.getICHOValue(app, at(t[0], t[1])), 0);
		}
		prefs().edit().putFloat(IFHelper.KEY_PREFS_ANY_PERIOD, 25).commit();
		// Once an any-period value is stored it takes precedence: at 22:01 the result is 25, not
		// the fifth period's 14.
		assertEquals(25, IFHelper.getICHOValue(app, at(22, 1)), 0);
	}

	private static Calendar at(int hour, int minute) {
		// Only hour and minute are set; the date, seconds and milliseconds keep the current clock
		// values.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		return cal;
	}
}
