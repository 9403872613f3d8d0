/*
 * Works off a stored count of months still to sync, key_months_to_sync, by passing it to
 * Authenticator.inAppBuyed and handling the answer in onInAppBuyedEnded. When a round succeeds,
 * the months it covered are subtracted from the stored count, and any months added meanwhile start
 * another round at once. IFHelper.syncThreadRunning is set true when the object is built and
 * cleared when the work finishes or fails, so other code can tell that a sync is in progress. The
 * outcome goes to OnCheckAndSyncThreadListener as one RESULT_ code.
 */
package it.alretec.insulinfood.threads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.Networking;
import it.alretec.insulinfood.hyperhuranium.Authenticator;
import it.alretec.insulinfood.hyperhuranium.OnInAppBuyedListener;
import it.alretec.insulinfood.inappbilling.util.IabHelper;

public class CheckAndSyncThread extends Thread implements OnInAppBuyedListener {
	IabHelper mHelper;

	private Context mCtx;
	private OnCheckAndSyncThreadListener mListener;
	private int mMonths;

	public static final int RESULT_SYNC_NOT_NEEDED = 0;
	public static final int RESULT_SYNC_PERFORMED = 1;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_NETWORK_OFFLINE = -100;

	public CheckAndSyncThread(Context ctx, OnCheckAndSyncThreadListener listener) {
		mCtx = ctx;
		mListener = listener;
		// Set at construction, before start is called, so the flag is already true while the
		// thread waits to run.
		IFHelper.syncThreadRunning = true;
	}

	public void run() {
		Log.d("ThisApp", "Running!");
		if(!Networking.isOnline(mCtx)) {
			if(mListener != null) {
				mListener.onSyncEnded(RESULT_NETWORK_OFFLINE);
			}
			IFHelper.syncThreadRunning = false;
		}
		else {
			SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(mCtx);
			// A missing key reads as -1, so an absent count and a non-positive count both skip the
			// sync.
			mMonths = prefs.getInt("key_months_to_sync", -1);
			if(mMonths <= 0) {
				if(mListener != null) {
					mListener.onSyncEnded(RESULT_SYNC_NOT_NEEDED);
				}
				IFHelper.syncThreadRunning = false;
			}
			else {
				Authenticator auth = Authenticator.getInstance(mCtx);
				// The answer arrives in onInAppBuyedEnded; run then returns with the flag still
				// set.
				auth.inAppBuyed(mCtx, this, mMonths);
			}
		}
	}

	@Override
	public void onInAppBuyedEnded(int result) {
		switch(result) {
		case 1:
			//Toglie i mesi sincronizzati da months to sync: quelli aggiunti nel frattempo si sincronizzano subito
			SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(mCtx);
			// The read-subtract-write runs under the class lock, so it cannot interleave with
			// other code that locks CheckAndSyncThread.class.
			synchronized (CheckAndSyncThread.class) {
				// The stored count minus the months just synced gives what was added meanwhile.
				// Example: a round for 3 while the stored value grows to 5 leaves 2, which is
				// saved and starts a round for 2; the next round leaves 0, so -1 is saved and the
				// flag is cleared.
				mMonths = prefs.getInt("key_months_to_sync", -1) - mMonths;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("key_months_to_sync", mMonths > 0 ? mMonths : -1);
				editor.commit();
				IFHelper.syncThreadRunning = mMonths > 0;
			}
			if(mMonths > 0) {
				Authenticator.getInstance(mCtx).inAppBuyed(mCtx, this, mMonths);
			}
			else if(mListener != null) {
				mListener.onSyncEnded(RESULT_SYNC_PERFORMED);
			}
			// Returns early so the flag keeps the value set above instead of being cleared below.
			return;
		case -2:
		case -1:
			if(mListener != null) {
				mListener.onSyncEnded(RESULT_ERROR);
			}
			break;
		default:
			break;
		}
		IFHelper.syncThreadRunning = false;
	}
}
