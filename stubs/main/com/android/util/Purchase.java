/*
 * Stand-in for the in-app billing helper, not the real billing service: one owned item. The
 * helper answers unpaid; only a test makes one, to put in IabHelper.ownedPurchases.
 */
package com.android.util;

public class Purchase {
	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
