/*
 * Base fragment that logs lifecycle calls under the "ThisApp" tag and sends Analytics app-view
 * hits. A subclass sets mTracker and calls syncToAnalytics to send the start hit; onStop sends the
 * end hit, only while mTracker is set.
 */
package it.alretec.insulinfood.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import it.alretec.insulinfood.helpers.AnalyticsHelper;

/**
 * Fragment twin of UActivity: logs lifecycle calls and sends screen start and end hits.
 */
public class UFragment extends Fragment {
	protected final static boolean VERBOSE = true;

	protected Tracker mTracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onCreateView()");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onStart()");
	}

	@Override
	public void onStop() {
		super.onStop();
		if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onStop()");
		// With no tracker, no end hit is sent.
		if (mTracker != null) {
			sendScreenHit("end");
		}
	}

	/**
	 * Only valid while the fragment is attached, since getActivity is null otherwise.
	 */
	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	/**
	 * Needs mTracker set first, as the fragments do in onStart.
	 */
	protected void syncToAnalytics() {
		sendScreenHit("start");
	}

	private void sendScreenHit(String sessionControl) {
		// Screens without a mapped name send no hit.
		String keyName = AnalyticsHelper.getInstance().getScreenName(this.getClass().getName());
		if (keyName != null) {
			// "&sc" is the Analytics session-control field, set to "start" or "end"; "&cd" is the
			// screen name.
			mTracker.set("&sc", sessionControl);
			mTracker.send(MapBuilder.createAppView().set("&cd", keyName).build());
		}
	}
}
