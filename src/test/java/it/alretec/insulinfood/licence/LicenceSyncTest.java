/*
 * Checks how the main screen and the gate react to licence state once shown: a server record
 * marked inactive, a trial that no longer activates the product, months left to sync, and a push
 * that blocks the device. pressAndExpectClosed reads the latest dialog, checks its message,
 * presses a button and runs the main looper, so the screen's finish can be seen.
 */
package it.alretec.insulinfood.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseObject;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.ParseHelper;
import it.alretec.insulinfood.hyperhuranium.Login;
import it.alretec.insulinfood.ui.AuthenticationActivity;
import it.alretec.insulinfood.ui.InsFoodActivity;
import it.alretec.insulinfood.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LicenceSyncTest extends LicenceTestBase {

	private static void pressAndExpectClosed(InsFoodActivity screen, String message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Runs pending main-thread work so the button's handler has finished the screen before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void inactiveLoginRecordBlocksTheMainScreen() throws Exception {
		signedIn().setIapEnd(app, daysFromNow(30));
		ParseObject record = new ParseObject("LOGIN");
		record.put("USER", "anna");
		record.put("ATTIVO", "0");
		record.save();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		listLoaded(main);
		// The block dialog appears asynchronously after the list loads, so the test waits for it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		pressAndExpectClosed(main, app.getString(R.string.user_blocked), DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void productNoLongerActivatedIsSentToTheGate() throws Exception {
		// Even with a trial end 30 days away, the main screen is expected to start the gate with
		// exactly the clear-history flags.
		signedIn().setTrialEnd(app, daysFromNow(30));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		listLoaded(main);
		Intent next = nextStarted(main);
		assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(IFHelper.getClearHistoryFlags(), next.getFlags());
	}

	@Test
	public void pendingMonthsAreRetriedOnResume() throws Exception {
		grantPhoneAndStoreImei();
		Login.getInstance(app).setTrialEnd(app, daysFromNow(10));
		prefs().edit().putInt(IFHelper.KEY_MONTHS_TO_SYNC, 1).commit();
		// While offline, the single pending month is still 1 once the sync thread has stopped.
		setOnline(false);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		listLoaded(main.get());
		waitFor(() -> !IFHelper.syncThreadRunning);
		assertEquals(1, prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0));

		setOnline(true);
		// Pausing and resuming retries the sync: once online, it credits 30 days and sets the
		// pending value to -1.
		main.pause().resume();
		waitFor(() -> prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0) == -1);
		assertEquals(-1, prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0));
		assertEquals(ParseHelper.calToInt(daysFromNow(30)), ParseHelper.calToInt(Login.getInstance(app).getIapEnd()));
	}

	@Test
	public void pushBlockBlocksTheNextScreen() throws Exception {
		Intent push = new Intent("com.parse.push.intent.RECEIVE");
		// The push payload asks for a block with the message that the next screen's dialog must
		// show.
		push.putExtra("com.parse.Data", "{\"block\":\"true\",\"msg\":\"Dispositivo bloccato\"}");
		app.sendBroadcast(push);
		// Idling delivers the broadcast before the gate is built.
		shadowOf(Looper.getMainLooper()).idle();

		AuthenticationActivity gate = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
		pressAndExpectClosed(gate, "Dispositivo bloccato", DialogInterface.BUTTON_POSITIVE);
	}
}
