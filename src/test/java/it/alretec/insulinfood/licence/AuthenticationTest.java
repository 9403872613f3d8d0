/*
 * Drives the licence gate screen against the stub server: sign-up outcomes, a refused trial and
 * code, an ended trial, and in-app items already owned when the gate opens. click() presses a
 * button, waits for a new toast and compares its text, so each step's result is checked before the
 * next step starts. Owned items are either credited to the local in-app end date or, for a
 * signed-in user, stored as months still to sync.
 */
package it.alretec.insulinfood.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.ParseHelper;
import it.alretec.insulinfood.hyperhuranium.Authenticator;
import it.alretec.insulinfood.hyperhuranium.Login;
import it.alretec.insulinfood.inappbilling.util.IabHelper;
import it.alretec.insulinfood.ui.AuthenticationActivity;
import it.alretec.insulinfood.ui.PrefsActivity;
import it.alretec.insulinfood.ui.SetupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AuthenticationTest extends LicenceTestBase {

	private AuthenticationActivity gate() {
		return Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
	}

	private void click(AuthenticationActivity gate, int button, int message) throws Exception {
		// Taking the count before the click means the wait only sees toasts caused by this press.
		int shown = ShadowToast.shownToastCount();
		gate.findViewById(button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private void signUp(AuthenticationActivity gate, String name, String email, int message) throws Exception {
		((EditText) gate.findViewById(R.id.username_et)).setText(name);
		((EditText) gate.findViewById(R.id.password_et)).setText("segreta");
		((EditText) gate.findViewById(R.id.email_et)).setText(email);
		click(gate, R.id.sign_up_btn, message);
	}

	@Test
	public void signUpTellsEachOutcome() throws Exception {
		grantPhoneAndStoreImei();
		AuthenticationActivity gate = gate();
		signUp(gate, "anna", "anna@example.it", R.string.sign_up_done);
		assertTrue(Login.getInstance(app).isUserLogged());
		// Reusing the first name, or the first email, must each give its own refusal.
		signUp(gate, "anna", "altra@example.it", R.string.sign_up_user_exists);
		signUp(gate, "bruno", "anna@example.it", R.string.sign_up_email_exists);
		setOnline(false);
		signUp(gate, "carla", "carla@example.it", R.string.no_connection);
		setOnline(true);
		// With the network reported as up but the server stopped, the same sign-up must be
		// reported as unreachable, not offline.
		stopServer();
		signUp(gate, "carla", "carla@example.it", R.string.server_unreachable);
	}

	@Test
	public void trialAndCodeAreRefusedAndTheGateStays() throws Exception {
		grantPhoneAndStoreImei();
		AuthenticationActivity gate = gate();
		signUp(gate, "anna", "anna@example.it", R.string.sign_up_done);
		// Both requests are expected to fail, leaving the product inactive, no screen started and
		// the gate open.
		click(gate, R.id.trial_btn, R.string.trial_error);
		((EditText) gate.findViewById(R.id.code_et)).setText("A1B2C3");
		click(gate, R.id.code_btn, R.string.code_rejected);

		assertFalse(Login.getInstance(app).isProductActivated());
		assertNull(shadowOf(gate).getNextStartedActivity());
		assertFalse(gate.isFinishing());
		assertEquals(app.getString(R.string.not_activated), ((TextView) gate.findViewById(R.id.activation_end_tv)).getText().toString());
	}

	@Test
	public void endedTrialIsToldOnceAndAPurchaseIsUnpaid() throws Exception {
		// A trial that ended yesterday shows the ended-trial dialog and the end date as
		// dd/MM/yyyy.
		Calendar end = daysFromNow(-1);
		Login.getInstance(app).setTrialEnd(app, end);
		AuthenticationActivity gate = gate();
		assertEquals(app.getString(R.string.trial_ended), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(app.getString(R.string.activation_end, new SimpleDateFormat("dd/MM/yyyy").format(end.getTime())),
				((TextView) gate.findViewById(R.id.activation_end_tv)).getText().toString());

		click(gate, R.id.buy_6_btn, R.string.purchase_not_done);
		assertNull(shadowOf(gate).getNextStartedActivity());

		// Opening the gate again after resetting dialogs checks that the ended-trial dialog is
		// shown only once.
		ShadowAlertDialog.reset();
		gate();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ownedItemIsCreditedLocallyOrLeftPendingForASignedInUser() throws Exception {
		grantPhoneAndStoreImei();
		// With no signed-in user, an owned 6-month item is credited locally: the in-app end moves
		// 180 days ahead, setup opens and the months to sync stay at -1.
		IabHelper.ownItemForTest(Authenticator.getSkuCode(6));
		Intent next = nextStarted(gate());
		assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
		Login login = Login.getInstance(app);
		assertEquals(ParseHelper.calToInt(daysFromNow(180)), ParseHelper.calToInt(login.getIapEnd()));
		assertEquals(-1, prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0));

		// Once a user is signed in, an owned 12-month item leaves the end date alone and is stored
		// as 12 months to sync, with a pending toast.
		login.saveLogin(app, "anna", "segreta", "anna@example.it", true, false);
		IabHelper.ownItemForTest(Authenticator.getSkuCode(12));
		gate();
		String pending = app.getString(R.string.purchase_pending);
		// The toast arrives asynchronously, so the test waits for its text.
		waitFor(() -> pending.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(pending, ShadowToast.getTextOfLatestToast());
		assertEquals(12, prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0));
		assertEquals(ParseHelper.calToInt(daysFromNow(180)), ParseHelper.calToInt(login.getIapEnd()));
	}

	@Test
	public void monthsBoughtAfterAnEndedInAppLicenceCountFromToday() throws Exception {
		grantPhoneAndStoreImei();
		Login login = Login.getInstance(app);
		// The in-app licence ended 60 days ago, so one bought month runs 30 days from today, not
		// from the old end.
		login.setIapEnd(app, daysFromNow(-60));
		IabHelper.ownItemForTest(Authenticator.getSkuCode(1));
		nextStarted(gate());
		assertEquals(ParseHelper.calToInt(daysFromNow(30)), ParseHelper.calToInt(login.getIapEnd()));
	}

	@Test
	public void twoOwnedItemsAreEachCreditedOnceOrAllLeftPending() throws Exception {
		grantPhoneAndStoreImei();
		Login login = Login.getInstance(app);
		// 1 + 6 months is 30 + 180 = 210 days, and crediting both must land exactly there, not
		// count either item twice.
		int end = ParseHelper.calToInt(daysFromNow(210));
		IabHelper.ownItemForTest(Authenticator.getSkuCode(1));
		IabHelper.ownItemForTest(Authenticator.getSkuCode(6));
		gate();
		// The wait also covers the sync thread, so no late credit lands after the assertion.
		waitFor(() -> login.getIapEnd() != null && ParseHelper.calToInt(login.getIapEnd()) >= end && !IFHelper.syncThreadRunning);
		assertEquals(end, ParseHelper.calToInt(login.getIapEnd()));
		assertEquals(-1, prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0));

		login.saveLogin(app, "anna", "segreta", "anna@example.it", true, false);
		IabHelper.ownItemForTest(Authenticator.getSkuCode(1));
		IabHelper.ownItemForTest(Authenticator.getSkuCode(6));
		gate();
		// For a signed-in user, both items add up to 7 pending months and the end date stays
		// unchanged.
		waitFor(() -> prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0) == 7 && !IFHelper.syncThreadRunning);
		assertEquals(7, prefs().getInt(IFHelper.KEY_MONTHS_TO_SYNC, 0));
		assertEquals(end, ParseHelper.calToInt(login.getIapEnd()));
	}

	@Test
	public void openedFromPreferencesItReturnsThereOnceCredited() throws Exception {
		grantPhoneAndStoreImei();
		Login.getInstance(app).setTrialEnd(app, daysFromNow(10));
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// The intent started from preferences is passed to the gate. Once the item is credited,
		// the gate finishes without starting another screen.
		prefs.findViewById(R.id.in_app_tv).performClick();
		IabHelper.ownItemForTest(Authenticator.getSkuCode(1));
		AuthenticationActivity gate = Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(prefs).getNextStartedActivity()).setup().get();

		waitFor(gate::isFinishing);
		assertTrue(gate.isFinishing());
		assertNull(shadowOf(gate).getNextStartedActivity());
		assertEquals(ParseHelper.calToInt(daysFromNow(30)), ParseHelper.calToInt(Login.getInstance(app).getIapEnd()));
	}
}
