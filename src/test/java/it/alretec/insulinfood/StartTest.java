/*
 * Robolectric tests of start-up routing, each on a fresh install from AppTestBase. The tests set
 * preferences and the trial end one step at a time and check the first screen both splash
 * activities start. They also answer the phone-state permission request both ways and check that
 * allowing routes on while denying closes the splash.
 */
package it.alretec.insulinfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;
import it.alretec.insulinfood.ui.AuthenticationActivity;
import it.alretec.insulinfood.ui.DisclaimerActivity;
import it.alretec.insulinfood.ui.MainActivity;
import it.alretec.insulinfood.ui.SetupActivity;
import it.alretec.insulinfood.ui.SplashActivity;
import it.alretec.insulinfood.ui.SplashActivityNew;
import it.alretec.insulinfood.ui.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

public class StartTest extends AppTestBase {

	/**
	 * The permissions the splash requests together; answer expects exactly these two.
	 */
	private static final String[] PHONE = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS };

	@Test
	public void freshInstallRoutesToDisclaimer() throws Exception {
		shadowOf(app).grantPermissions(PHONE);
		SplashActivityNew splash = Robolectric.buildActivity(SplashActivityNew.class).setup().get();

		Intent next = nextStarted(splash);
		assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
		// Mode 1 is the extra the splash sets when it opens the disclaimer.
		assertEquals(1, next.getIntExtra("mode", 0));
	}

	@Test
	public void bothSplashesRouteThroughTutorialGateSetupAndMain() throws Exception {
		shadowOf(app).grantPermissions(PHONE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With the disclaimer accepted, each later step adds one more condition and moves the
		// route one screen forward.
		prefs.edit().putBoolean(IFHelper.KEY_DISCLAIMER_ACCEPTED, true).commit();
		for (Intent next : route()) {
			assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(TutorialActivity.CLOSE_FORWARD, next.getIntExtra("close_mode", 0));
		}
		prefs.edit().putBoolean(IFHelper.KEY_TUTORIAL_VIEWED, true).commit();
		for (Intent next : route()) {
			assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
		}
		Calendar trialEnd = Calendar.getInstance();
		trialEnd.add(Calendar.DAY_OF_MONTH, 10);
		// A trial ending 10 days from now counts as activated, so the gate is passed.
		Login.getInstance(app).setTrialEnd(app, trialEnd);
		for (Intent next : route()) {
			assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
		}
		prefs.edit().putBoolean(IFHelper.KEY_INS_MODE_CHOICE_VIEWED, true).commit();
		for (Intent next : route()) {
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			// The main screen must open with the back stack cleared.
			assertEquals(IFHelper.getClearHistoryFlags(), next.getFlags());
		}
	}

	@Test
	public void permissionRequestAllowedRoutesOnAndDeniedCloses() throws Exception {
		// The same device id that IFHelper.getIMEI is checked against below.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		SplashActivityNew denied = Robolectric.buildActivity(SplashActivityNew.class).setup().get();
		answer(denied, PackageManager.PERMISSION_DENIED);
		// A denied request finishes the splash without starting any app screen.
		assertTrue(denied.isFinishing());
		assertNull(shadowOf(denied).getNextStartedActivity());

		ActivityController<SplashActivityNew> controller = Robolectric.buildActivity(SplashActivityNew.class).setup();
		SplashActivityNew allowed = controller.get();
		answer(allowed, PackageManager.PERMISSION_GRANTED);
		// Pausing and resuming mimics the permission dialog closing, which is when the splash
		// routes on.
		controller.pause().resume(); // the permission screen closes
		assertEquals(DisclaimerActivity.class.getName(), nextStarted(allowed).getComponent().getClassName());
		assertEquals("356938035643809", IFHelper.getIMEI(app));
		// Waits past any delayed start, then runs the looper, to check that the disclaimer is the
		// only screen started.
		Thread.sleep(2000);
		waitFor(() -> true);
		assertNull(shadowOf(allowed).getNextStartedActivity());
	}

	/** The screen each splash starts next, SplashActivityNew's first. */
	private static Intent[] route() throws Exception {
		// Each call builds new splashes, so the current preferences and Login state apply to both.
		Activity splashNew = Robolectric.buildActivity(SplashActivityNew.class).setup().get();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return new Intent[] { nextStarted(splashNew), nextStarted(splash) };
	}

	private static void answer(final Activity splash, int result) throws Exception {
		waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		// Removes the permission screen's intent from the queue, so that the next check sees only
		// app screens.
		nextStarted(splash); // the system's permission screen, which the app's thread may start a moment later
		assertEquals(PHONE.length, request.requestedPermissions.length);
		if (result == PackageManager.PERMISSION_GRANTED) {
			shadowOf(splash.getApplication()).grantPermissions(PHONE);
		}
		// One result for each of the two permissions, matching the assertion above.
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result, result });
	}
}
