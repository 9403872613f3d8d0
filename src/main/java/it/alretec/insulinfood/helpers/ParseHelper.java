package it.alretec.insulinfood.helpers;

import java.util.Calendar;

/**
 * Converts the dates kept on Parse as yyyyMMdd numbers (e.g. 20240131) to and from Calendar.
 */
public class ParseHelper {

	public static int calToInt(Calendar cal) {
		// MONTH is zero-based, hence + 1: 31 Jan 2024 gives 2024*10000 + 1*100 + 31 = 20240131.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The last second of the given day, as Login.setTrialEnd and setIapEnd store it.
	 */
	public static Calendar dateStringToCalendar(String date) {
		int d = Integer.parseInt(date.trim());
		Calendar cal = Calendar.getInstance();
		// 20240131 splits into year 2024, month index 0, day 31. Milliseconds keep the current
		// time's value.
		cal.set(d / 10000, d / 100 % 100 - 1, d % 100, 23, 59, 59);
		return cal;
	}

	public static int addDaysToCalString(String date, int days) {
		Calendar cal = dateStringToCalendar(date);
		// Calendar carries over months and years: 20240131 plus 1 day gives 20240201.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return calToInt(cal);
	}
}
