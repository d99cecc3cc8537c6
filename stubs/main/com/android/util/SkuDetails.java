/*
 * Stand-in for the in-app billing helper, not the real billing service: a product's store details.
 * The helper answers unpaid and has no store, so it never gives any (Inventory.getSkuDetails is null).
 */
package com.android.util;

public interface SkuDetails {
	String getPrice();
}
