/*
 * Stand-in for the AdBuddiz ad SDK, not the real one: it caches and shows no ads, so the game
 * goes straight on.
 */
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public class AdBuddiz {
	private static final AdBuddiz instance = new AdBuddiz();

	public static AdBuddiz getInstance() {
		return instance;
	}

	public void onStart(Activity activity) {
	}

	public void cacheAds(Activity activity) {
	}

	public void showAd() {
	}
}
