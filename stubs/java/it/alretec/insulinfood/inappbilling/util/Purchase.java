/*
 * Stand-in for the in-app billing helper's purchase (see IabHelper): an owned SKU.
 */
package it.alretec.insulinfood.inappbilling.util;

public class Purchase {

	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
