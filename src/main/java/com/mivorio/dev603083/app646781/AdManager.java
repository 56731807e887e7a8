/*
 * Static hooks that the screens call around the interstitial flow. The only work done is dropping
 * InterstitialHelperBase's state receiver, using the context that AdLoader.initialize stored.
 */
package com.mivorio.dev603083.app646781;

import android.app.Activity;

/**
 * Keeps track of the interstitial flow across screens.
 */
public class AdManager {

	/**
	 * The ad flow ended: the receiver that watched the player while an ad was up is dropped.
	 */
	static void onAdFinished() {
		InterstitialHelperBase.unregisterStateReceiver(InterstitialHelperBase.appContext);
	}

	/**
	 * A screen stopped. No ad network is served, so no screen holds an ad to release.
	 */
	static void onActivityStop(Activity activity) {
	}
}
