/*
 * Holds an activity and an intent as a Runnable, so a screen start can be deferred and run later.
 * Each run calls startActivity again.
 */
package com.mivorio.dev603083.app646781;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the given screen when run (after the interstitial, if any, is gone).
 */
public class StartActivityAction implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public StartActivityAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
