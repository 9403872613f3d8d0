/*
 * Stand-in for Google Analytics v3's EasyTracker (not served): the app-wide tracker.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

	private static EasyTracker sInstance;

	/**
	 * Ignores ctx, unlike the library, which reads analytics.xml settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}
}
