/*
 * Stand-in for the in-app billing helper's inventory (see IabHelper): the owned purchases by SKU.
 */
package it.alretec.insulinfood.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
