package com.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.meltelin.zombiadventum.ZombiAdventum;
import es.meltelin.zombiadventum.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The unlock purchase as the game learns it at start: locked unless the store says it is owned. */
@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

	/** Each test starts the process afresh: no helper bound, nothing owned, nothing learnt. */
	@Before
	@After
	public void freshStart() {
		IabHelper.ownedPurchases.clear();
		BillingUtils.mHelper = null;
		BillingUtils.inventory = null;
		BillingUtils.gameUnlocked = false;
	}

	@Test
	public void unpaidGameStaysLockedAndConsumesNothingItDoesNotOwn() throws Exception {
		try {
			BillingUtils.consumePurchaseSync(BillingUtils.SKU_BUY_WOOD);
			fail("consumed with no inventory");
		} catch (RuntimeException e) {
		}
		// The activity binds the billing helper as it is created
		Robolectric.buildActivity(ZombiAdventum.class).create();
		BillingUtils.queryInventorySync();
		assertFalse(BillingUtils.inventory.hasPurchase(BillingUtils.SKU_UNLOCK_GAME));
		assertFalse(Utils.isGameUnlocked());
		try {
			BillingUtils.consumePurchaseSync(BillingUtils.SKU_BUY_WOOD);
			fail("consumed an item that was not bought");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(BillingUtils.SKU_BUY_WOOD));
		}
	}

	@Test
	public void unlockOwnedWhenTheGameStartsUnlocksIt() {
		IabHelper.ownedPurchases.add(new Purchase(BillingUtils.SKU_UNLOCK_GAME));
		Robolectric.buildActivity(ZombiAdventum.class).create();
		assertTrue(BillingUtils.gameUnlocked);
		assertTrue(Utils.isGameUnlocked());
	}
}
