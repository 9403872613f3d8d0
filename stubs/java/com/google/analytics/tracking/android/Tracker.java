/*
 * Stand-in for Google Analytics v3's Tracker (not served): keeps the values set and logs each
 * hit instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> mValues = new HashMap<String, String>();

	public void set(String key, String value) {
		mValues.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(mValues);
		all.putAll(hit);
		Log.d("Analytics", all.toString());
	}
}
