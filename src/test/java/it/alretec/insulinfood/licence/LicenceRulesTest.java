/*
 * Checks licence rules without the UI. Login.sync takes the trial and active state from the
 * server's LOGIN record. The Authenticator reports when it cannot reach the network or the server.
 * SKUs convert to months and yyyyMMdd values to calendars, both ways.
 */
package it.alretec.insulinfood.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.parse.ParseObject;

import it.alretec.insulinfood.helpers.ParseHelper;
import it.alretec.insulinfood.hyperhuranium.Authenticator;
import it.alretec.insulinfood.hyperhuranium.Login;

import org.junit.Test;

import java.util.Calendar;

public class LicenceRulesTest extends LicenceTestBase {

	@Test
	public void loginSyncTakesTrialAndActivityFromTheServerAndKeepsAllWhenItCannotAsk() throws Exception {
		Login login = signedIn();
		login.setTrialEnd(app, daysFromNow(30));
		login.setIapEnd(app, daysFromNow(60));
		ParseObject record = new ParseObject("LOGIN");
		record.put("USER", "anna");
		record.put("ATTIVO", "0");
		record.save();

		// While offline, sync leaves the local trial and active state unchanged.
		setOnline(false);
		login.sync(app);
		assertNotNull(login.getTrialEnd());
		assertTrue(login.isActive());

		setOnline(true);
		// Online, sync clears the trial end, keeps the in-app end and takes the record's inactive
		// flag.
		login.sync(app);
		assertNull(login.getTrialEnd());
		assertEquals(ParseHelper.calToInt(daysFromNow(60)), ParseHelper.calToInt(login.getIapEnd()));
		assertFalse(login.isActive());

		record.put("ATTIVO", "1");
		record.save();
		login.sync(app);
		assertTrue(login.isActive());

		record.put("ATTIVO", "0");
		record.save();
		// With the server stopped, the active state from the last successful sync is kept, despite
		// the record's new 0.
		stopServer();
		login.sync(app);
		assertTrue(login.isActive());
	}

	@Test
	public void authenticatorAnswersEachWayItCannotCheck() throws Exception {
		Authenticator auth = Authenticator.getInstance(app);
		assertEquals(Authenticator.TRIAL_UNABLE_TO_CHECK, auth.isTrialAvailable(app));
		signedIn();
		assertEquals(Authenticator.TRIAL_AVAILABLE, auth.isTrialAvailable(app));

		setOnline(false);
		assertEquals(Authenticator.TRIAL_UNABLE_TO_CHECK, auth.isTrialAvailable(app));
		// Each callback fills one slot, left null until it answers, so the wait can tell when all
		// three have replied.
		final Integer[] got = new Integer[3];
		auth.requestTrial(app, r -> got[0] = r);
		auth.checkCode(app, r -> got[1] = r, "A1B2C3");
		auth.inAppBuyed(app, r -> got[2] = r, 1);
		waitFor(() -> got[0] != null && got[1] != null && got[2] != null);
		for (Integer result : got)
			assertEquals(Authenticator.TRANSACTION_NO_INTERNET, (int) result);

		setOnline(true);
		stopServer();
		assertEquals(Authenticator.TRIAL_UNABLE_TO_CHECK, auth.isTrialAvailable(app));
		auth.checkCode(app, r -> got[1] = r, "A1B2C3");
		auth.inAppBuyed(app, r -> got[2] = r, 1);
		// The slots are reused, so the wait looks for the unknown-error value, which the earlier
		// no-internet values do not match.
		waitFor(() -> got[1] == Authenticator.TRANSACTION_UNKNOWN_ERROR && got[2] == Authenticator.TRANSACTION_UNKNOWN_ERROR);
		assertEquals(Authenticator.TRANSACTION_UNKNOWN_ERROR, (int) got[1]);
		assertEquals(Authenticator.TRANSACTION_UNKNOWN_ERROR, (int) got[2]);
		assertNull(Login.getInstance(app).getIapEnd());
	}

	@Test
	public void skusAndParseDatesConvertBothWays() {
		for (int months : new int[] { 1, 6, 12 })
			assertEquals(months, Authenticator.getMonthsFromSku(Authenticator.getSkuCode(months)));
		assertEquals(-1, Authenticator.getMonthsFromSku("altro"));

		Calendar cal = ParseHelper.dateStringToCalendar("20240228");
		assertEquals(20240228, ParseHelper.calToInt(cal));
		// A parsed date is set to the end of its day, at hour 23 and second 59.
		assertEquals(23, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, cal.get(Calendar.SECOND));
		// Adding days rolls over months and years: 2024 is a leap year, so 28 Feb plus 2 days is 1
		// Mar, and 31 Dec 2024 plus 30 days is 30 Jan 2025.
		assertEquals(20240301, ParseHelper.addDaysToCalString("20240228", 2));
		assertEquals(20250130, ParseHelper.addDaysToCalString("20241231", 30));
	}
}
