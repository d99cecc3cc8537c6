/*
 * Stand-in for the in-app billing helper, not the real billing service: what the user owns when
 * the inventory is queried. The helper answers unpaid, so it holds no purchase unless a test
 * added one to IabHelper.ownedPurchases.
 */
package com.android.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory(List<Purchase> owned) {
		for (Purchase p : owned) {
			purchases.put(p.getSku(), p);
		}
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	/** There is no store here to give product details or prices. */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
