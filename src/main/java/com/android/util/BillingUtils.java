/*
 * Wraps an in-app billing helper in static state shared by the whole app. createBind builds the
 * helper once, and its setup callback fetches details and owned purchases for the nine SKUs,
 * caches the inventory, and marks the game unlocked if the unlock item is owned. Later calls
 * launch purchases, consume owned items and refresh the cached inventory, while the purchase,
 * consume and inventory listeners store their result in lastResult. createBind must run first,
 * because the other methods use the mHelper and ctx it sets.
 */
package com.android.util;

import android.app.Activity;

import es.meltelin.rpgframework.log.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingUtils {
	public static IabHelper mHelper;
	public static Inventory inventory;
	public static IabResult lastResult;
	/**
	 * Time in milliseconds of the last successful query made through queryInventory. It stays 0
	 * until one completes, and the setup query does not update it.
	 */
	public static long lastUpdateInventory = 0;
	/**
	 * Only ever set to true, by the setup query or by a successful unlock purchase; nothing here
	 * resets it.
	 */
	public static boolean gameUnlocked = false;

	public static Activity ctx;

	public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public final static String SKU_UNLOCK_GAME = "es.meltelin.zombiadventum.unlockgame";
	public final static String SKU_BUY_GREEN_PLANT = "es.meltelin.zombiadventum.buy.greenplant";
	public final static String SKU_BUY_RED_PLANT = "es.meltelin.zombiadventum.buy.redplant";
	public final static String SKU_BUY_METAL = "es.meltelin.zombiadventum.buy.metal";
	public final static String SKU_BUY_WOOD = "es.meltelin.zombiadventum.buy.wood";
	public final static String SKU_BUY_CHEMICAL = "es.meltelin.zombiadventum.buy.chemical";
	public final static String SKU_BUY_AMMO = "es.meltelin.zombiadventum.buy.ammo";
	public final static String SKU_BUY_MEDIKIT = "es.meltelin.zombiadventum.buy.medikit";
	public final static String SKU_BUY_GRENADE = "es.meltelin.zombiadventum.buy.grenade";

	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			lastResult = result;
			// Called before the result is checked, so the async operation is ended on failure as
			// well as on success.
			mHelper.flagEndAsync();
			
			// On failure the earlier inventory and timestamp are kept.
			if (result.isFailure()) {
			} else {
				BillingUtils.inventory = inventory;
				lastUpdateInventory = System.currentTimeMillis();
			}
		}
	};

	public static void queryInventory() {
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	public static void queryInventorySync() {
		try {
			// Blocks until done. Passing true asks for item details too, and the empty list names
			// no extra SKUs. On an exception the error is only logged and inventory keeps its
			// earlier value.
			inventory = mHelper.queryInventory(true, new ArrayList<String>());
		} catch (IabException e) {
			Log.e("BillingUtils", "Error consultando inventario.", e);
		} catch (Exception ex) {
			Log.e("BillingUtils", "Error 2 consultando inventario.", ex);
		}
	}

	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			lastResult = result;
			mHelper.flagEndAsync();
			
			if (result.isSuccess()) {
			} else {
			}
		}
	};

	/**
	 * Consumes the owned purchase of sku and blocks until it finishes. Both checks throw
	 * RuntimeException, and the cached inventory is not refreshed here.
	 */
	public static void consumePurchaseSync(String sku) throws Exception {
		if (inventory == null) {
			throw new RuntimeException("No hay inventario.");
		}
		if (inventory.getPurchase(sku) == null) {
			throw new RuntimeException("No hay item [" + sku + "] en el inventario.");
		}
		mHelper.consume(inventory.getPurchase(sku));
	}

	/**
	 * Makes the same checks as consumePurchaseSync, but the result arrives in
	 * mConsumeFinishedListener, which only stores it in lastResult.
	 */
	public static void consumePurchase(String sku) throws Exception {
		if (inventory == null) {
			throw new RuntimeException("No hay inventario.");
		}
		if (inventory.getPurchase(sku) == null) {
			throw new RuntimeException("No hay item [" + sku + "] en el inventario.");
		}

		mHelper.consumeAsync(inventory.getPurchase(sku), mConsumeFinishedListener);
	}

	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			lastResult = result;
			mHelper.flagEndAsync();

			if (result.isFailure()) {
				Log.d("BillingUtils", "Error purchasing: " + result);
				return;
			} else {
				// Only the unlock SKU changes game state here. Other successful purchases just
				// trigger the inventory refresh below.
				if (purchase.getSku().equals("cosa")) {
					Log.d("BillingUtils", "Comprada cosa: " + result);
				} else if (purchase.getSku().equals(SKU_UNLOCK_GAME)) {
					BillingUtils.gameUnlocked = true;
					Log.d("BillingUtils", "Juego desbloqueado: " + result);
				}

				queryInventory();
			}
		}
	};

	public static void launchPurchase(String sku) throws Exception {
		// Uses the Activity stored by createBind, and 10001 is the request code the purchase flow
		// is started with.
		mHelper.launchPurchaseFlow(ctx, sku, 10001, mPurchaseFinishedListener, "DEVELOPER_PAYLOAD_PLACEHOLDER");
	}

	public static void createBind(Activity ctx) {
		// Stored on every call, even when the helper already exists, so launchPurchase always uses
		// the most recent Activity.
		BillingUtils.ctx = ctx;

		try {
			// The helper is built and set up only while mHelper is null, so later calls only
			// update ctx.
			if (mHelper == null) {
				mHelper = new IabHelper(ctx, base64EncodedPublicKey);

				mHelper.enableDebugLogging(true);

				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result)  {
						// After a setup failure inventory stays null, so consumePurchase and
						// consumePurchaseSync throw until a query succeeds.
						if (!result.isSuccess()) {
							Log.d("BillingUtils", "Problem setting up In-app Billing: " + result);
							return;
						}

						Log.d("BillingUtils", "Conectados a GooglePlay: " + result);

						// Lists all nine SKUs so that their details, such as the unlock price, are
						// fetched along with the owned purchases.
						List<String> additionalSkuList = new ArrayList<String>();
						additionalSkuList.add(SKU_UNLOCK_GAME);
						additionalSkuList.add(SKU_BUY_GREEN_PLANT);
						additionalSkuList.add(SKU_BUY_RED_PLANT);
						additionalSkuList.add(SKU_BUY_METAL);
						additionalSkuList.add(SKU_BUY_WOOD);
						additionalSkuList.add(SKU_BUY_CHEMICAL);
						additionalSkuList.add(SKU_BUY_AMMO);
						additionalSkuList.add(SKU_BUY_MEDIKIT);
						additionalSkuList.add(SKU_BUY_GRENADE);

						// Unlike mGotInventoryListener, this listener sets neither lastResult nor
						// lastUpdateInventory.
						IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
								if (result.isFailure()) {
									Log.d("BillingUtils", "Problem querying In-app Billing: " + result);
									return;
								}

								BillingUtils.inventory = inventory;

								SkuDetails ulockDetails = inventory.getSkuDetails(BillingUtils.SKU_UNLOCK_GAME);

								if (ulockDetails != null) {
									String unlockPrice = ulockDetails.getPrice();
									Log.d("BillingUtils", "***************** Precio unlock: " + unlockPrice);
								} else {
									Log.d("BillingUtils", "***************** No hay unlock");
								}

								// Owning the unlock item from an earlier purchase restores
								// gameUnlocked during setup.
								if (inventory.getPurchase(BillingUtils.SKU_UNLOCK_GAME) != null) {
									BillingUtils.gameUnlocked = true;
								}
							}
						};

						mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
					}
				});
			}
		} catch (Throwable ex) {
			// If the constructor succeeded but a later step threw, mHelper is already set, so a
			// later createBind will not retry setup.
			Log.e("ZombiApocalypse", "Error conectando con GooglePlay", ex);
		}
	}
}
