/*
 * Shared setup for licence tests: a stub server started for each test with no photo packs. Helpers
 * grant phone permissions and store the device id, sign in a user, toggle connectivity, stop the
 * server and build dates relative to now.
 */
package it.alretec.insulinfood.licence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.parse.ParseTestHelper;

import it.alretec.insulinfood.AppTestBase;
import it.alretec.insulinfood.StubServer;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;

import org.junit.After;
import org.junit.Rule;

import java.util.Calendar;

abstract class LicenceTestBase extends AppTestBase {

	@Rule
	public StubServer server = new StubServer(null);

	/**
	 * The first network seen is kept so setOnline(true) can restore it after going offline.
	 */
	private NetworkInfo mNetwork;

	@After
	public void defaultRetryDelay() {
		// Puts the retry delay back after each test, since stopServer lowers it.
		ParseTestHelper.setInitialRetryDelay(1000);
	}

	/** The phone's id, stored as the app stores it once the phone permission is granted. */
	protected void grantPhoneAndStoreImei() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		IFHelper.setIMEI(app);
	}

	protected Login signedIn() {
		grantPhoneAndStoreImei();
		Login login = Login.getInstance(app);
		login.saveLogin(app, "anna", "segreta", "anna@example.it", true, false);
		return login;
	}

	protected void setOnline(boolean online) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		if (mNetwork == null)
			mNetwork = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(online ? mNetwork : null);
	}

	protected void stopServer() {
		server.stop();
		// Lowers the initial retry delay from the 1000 restored after each test to 10.
		ParseTestHelper.setInitialRetryDelay(10);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected static Calendar daysFromNow(int days) {
		Calendar cal = Calendar.getInstance();
		// Shifts today by whole days and keeps the time of day; negative values go back.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal;
	}
}
