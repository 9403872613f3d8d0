/*
 * Converts between Date and text using millisecond precision and a numeric zone offset, always
 * writing in UTC so the Z field comes out as "+0000". Null input gives null in both directions,
 * and text that does not parse also gives null.
 */
package it.alretec.insulinfood.helpers;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateParser {
	public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
	public static final TimeZone utc = TimeZone.getTimeZone("UTC");
	
	public static String dateToString(Date date) {
		String formatted = null;
		if (date == null)
			return null;
		else{
		    // A new formatter is built on every call, so no formatter instance is shared between
		    // threads.
		    DateFormat df = new SimpleDateFormat(dateFormat);
		    df.setTimeZone(utc);
		    
		    formatted = df.format(date);
		}
		return formatted;
	}
	
	public static Date stringToDate(String dateAsString) {
		Date date = null;
		try {
			DateFormat df = new SimpleDateFormat(dateFormat);
			df.setTimeZone(utc);
			// The offset written in the text sets the instant; a null argument raises the
			// NullPointerException caught below, and a mismatch raises ParseException, both
			// leaving null.
			date = df.parse(dateAsString);
			
		} catch (ParseException e) {
		} catch (NullPointerException e) {}
		
		return date;
	}

}
