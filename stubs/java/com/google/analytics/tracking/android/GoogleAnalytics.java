/*
 * Stand-in for Google Analytics v3 (not served): hands out one Tracker per tracking id.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	public static synchronized GoogleAnalytics getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker t = mTrackers.get(trackingId);
		if (t == null) {
			t = new Tracker();
			mTrackers.put(trackingId, t);
		}
		return t;
	}
}
