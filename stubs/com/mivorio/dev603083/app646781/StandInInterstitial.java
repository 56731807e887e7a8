// Stand-in: no ad network is named or served, so this interstitial never has an ad. show() then
// runs the pending action at once.
package com.mivorio.dev603083.app646781;

import android.app.Activity;

public class StandInInterstitial extends InterstitialHelperBase {

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean showAd(Activity activity) {
		return false;
	}

	@Override
	protected int getState() {
		return InterstitialState.CLOSED;
	}
}
