/*
 * Stand-in for the in-app billing helper, not the real billing service: there is no store here.
 * It answers unpaid. Setup succeeds, every inventory is built from ownedPurchases (empty unless a
 * test fills it), a purchase flow always fails, and only an owned purchase can be consumed.
 * Every operation finishes before it returns.
 */
package com.android.util;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IabHelper {

	/** What the user owns. Nothing in the game fills it; only tests add to it. */
	public static final List<Purchase> ownedPurchases = new CopyOnWriteArrayList<Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
	}

	/** Nothing is ever left pending, so there is nothing to end. */
	public void flagEndAsync() {
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		return new Inventory(ownedPurchases);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory(ownedPurchases));
	}

	public void consume(Purchase purchase) throws IabException {
		if (!ownedPurchases.remove(purchase)) {
			throw new IabException("Item not owned: " + purchase.getSku());
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		try {
			consume(purchase);
			listener.onConsumeFinished(purchase, new IabResult(true, "Successful consume of sku " + purchase.getSku()));
		} catch (IabException e) {
			listener.onConsumeFinished(purchase, new IabResult(false, e.getMessage()));
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(false, "Billing unavailable: no store to buy " + sku + " from."), null);
	}
}
