/*
 * Gives screens one place to ask for ads. initialize must run first: it stores the application
 * context on InterstitialHelperBase and creates the interstitial that runWithInterstitial uses.
 * Banner loads only hide their containers, and onAppRestart clears InterstitialHelperBase's shared
 * shown flag.
 */
package com.mivorio.dev603083.app646781;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The screens' entry to ads. No ad network is served: banner containers stay hidden, and the
 * interstitial is a stand-in that never has an ad, so actions behind it run at once.
 */
public class AdLoader {
	/**
	 * Null until initialize runs, and runWithInterstitial needs it set.
	 */
	private static InterstitialHelperBase interstitial;

	/**
	 * Called once at application start, before any screen asks for ads.
	 */
	static void initialize(Context context) {
		InterstitialHelperBase.appContext = context.getApplicationContext();
		interstitial = new StandInInterstitial();
	}

	static void load(Activity activity, LinearLayout layout) {
		// Without a placement, the banner counts as CONTENT.
		load(activity, layout, AdSettings.Placement.CONTENT);
	}

	/**
	 * No banner is served, so the container stays hidden.
	 */
	static void load(Activity activity, LinearLayout layout, AdSettings.Placement placement) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the interstitial, then runs the action when it is closed, or at once when there is no ad.
	 */
	static void runWithInterstitial(Activity activity, Runnable action) {
		interstitial.show(activity, action);
	}

	/**
	 * The app came back to the front: a later interstitial may show again.
	 */
	static void onAppRestart() {
		InterstitialHelperBase.shown = false;
	}
}
