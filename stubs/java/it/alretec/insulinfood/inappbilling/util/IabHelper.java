/*
 * Stand-in for the Google Play in-app billing helper (the billing service cannot be had here).
 * It answers as a store where nothing has been paid: setup succeeds, a purchase flow ends
 * unpaid, and the inventory holds only what a test's own call to ownItemForTest put in it.
 */
package it.alretec.insulinfood.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Set<String> sOwnedSkus = new HashSet<String>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the store then reports the item as owned until it is consumed. */
	public static synchronized void ownItemForTest(String sku) {
		sOwnedSkus.add(sku);
	}

	public void enableDebugLogging(boolean enable, String tag) {
	}

	/**
	 * Calls back before returning; the real helper waits for the billing service.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : sOwnedSkus) {
				inv.addPurchase(new Purchase(sku));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned;
		synchronized (IabHelper.class) {
			owned = sOwnedSkus.remove(purchase.getSku());
		}
		listener.onConsumeFinished(purchase, owned
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
	}

	/**
	 * Always false; the real helper claims its own request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
