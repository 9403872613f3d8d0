/*
 * Checks whether the Play Store account owns the in-app item for a given month count and, if so,
 * consumes it, reporting one result code with the month count through
 * OnCheckAndConsumeThreadListener. The work is a chain of IabHelper steps: setup, then an
 * inventory query, then a consume, each started from the previous step's callback. run only starts
 * the chain, and each result is delivered from inside the billing callbacks. An offline device is
 * reported at once without touching billing.
 */
package it.alretec.insulinfood.threads;

import android.content.Context;
import android.util.Log;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.Networking;
import it.alretec.insulinfood.hyperhuranium.Authenticator;
import it.alretec.insulinfood.inappbilling.util.IabHelper;
import it.alretec.insulinfood.inappbilling.util.IabResult;
import it.alretec.insulinfood.inappbilling.util.Inventory;
import it.alretec.insulinfood.inappbilling.util.Purchase;

public class CheckAndConsumeThread2 extends Thread {

	/**
	 * Log tag for the setup messages; it is also passed to enableDebugLogging.
	 */
	private static final String TAG = "it.alretec.insulinfood.inappbilling";
	/**
	 * Held in a field so the nested callbacks can start the later steps on the same helper.
	 */
	IabHelper mHelper;
	
	private Context mCtx;
	private OnCheckAndConsumeThreadListener mListener;
	/**
	 * Month count whose SKU is checked; it is echoed back with every result.
	 */
	private int mMonths;
	
	/**
	 * Result codes handed to onConsumeItemEnd along with the month count.
	 */
	public static final int RESULT_ITEM_NOT_OWNED = 0;
	public static final int RESULT_ITEM_CONSUMED = 1;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_IAB_HELPER_SETUP_ERROR = -2;
	public static final int RESULT_QUERY_INV_ERROR = -3;
	public static final int RESULT_CONSUME_ERROR = -4;
	public static final int RESULT_NETWORK_OFFLINE = -100;

	public CheckAndConsumeThread2(Context ctx, OnCheckAndConsumeThreadListener listener, int months) {
		mCtx = ctx;
		mListener = listener;
		mMonths = months;
	}
	
	/**
	 * Each path ends in at most one onConsumeItemEnd call carrying a RESULT_ code.
	 */
	public void run() {
		if(!Networking.isOnline(mCtx)) {
			if(mListener != null) {
				mListener.onConsumeItemEnd(mMonths, RESULT_NETWORK_OFFLINE);
			}
		}
		else {
			// The billing helper is built from the key string resource; setup must succeed before
			// any query is made.
			mHelper = new IabHelper(mCtx, mCtx.getString(R.string.play_store_in_app_billing_64bit_key));
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) {
		           if (!result.isSuccess()) {
		              // Oh noes, there was a problem.
		              Log.d(TAG, "In-app Billing setup failed: " +
		        result);
		              if(mListener != null) {
		            	  mListener.onConsumeItemEnd(mMonths, RESULT_IAB_HELPER_SETUP_ERROR);
		              }
		              return;
		           }
		           else {
		              // Hooray, IAB is fully set up.
		        	  Log.d(TAG, "In-app Billing is set up OK");
		        	  // Turns off the helper's debug logging before the query.
		        	  mHelper.enableDebugLogging(false, TAG);
		        	  mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
		        		   public void onQueryInventoryFinished(IabResult result,
		        		              Inventory inventory) {

		        		      if (result.isFailure()) {
		        		    	  if(mListener != null) {
				            		  mListener.onConsumeItemEnd(mMonths, RESULT_QUERY_INV_ERROR);
				            	  }
		        		      }
		        		      else {
		        		         try {
									// Authenticator.getSkuCode maps the month count to the SKU to
									// look for, and the same code fetches the purchase that is
									// consumed.
									if(inventory.hasPurchase(Authenticator.getSkuCode(mMonths))) {
										 mHelper.consumeAsync(inventory.getPurchase(Authenticator.getSkuCode(mMonths)), new IabHelper.OnConsumeFinishedListener() {
											
											@Override
											public void onConsumeFinished(Purchase purchase,
													IabResult res) {
												// A successful consume reports RESULT_ITEM_CONSUMED
												// (1); a failed one reports RESULT_CONSUME_ERROR
												// (-4).
												if(res.isSuccess()) {
													if(mListener != null) {
								            			  mListener.onConsumeItemEnd(mMonths, RESULT_ITEM_CONSUMED);
								            		  }
												}
												else {
													if(mListener != null) {
								            			  mListener.onConsumeItemEnd(mMonths, RESULT_CONSUME_ERROR);
								            		  }
												}
											}
										});
									}
									else {
										// Not owning the item is reported as 0, not as an error.
										if(mListener != null) {
					            			mListener.onConsumeItemEnd(mMonths, RESULT_ITEM_NOT_OWNED);
					            		  }
									}
								} catch (Exception e) {}
		        		      }
		        		   }
		        		});
		           }
		        }
			});
		}
	}
}
