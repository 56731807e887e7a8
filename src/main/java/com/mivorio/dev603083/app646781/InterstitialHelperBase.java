package com.mivorio.dev603083.app646781;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Subclasses load and show the ad. This base runs the dismiss callback at most once and tells
 * AdManager when the ad flow ends.
 */
public abstract class InterstitialHelperBase {
	static boolean shown;
	boolean enabled = true;

	static Context appContext;

	private static AudioServiceReceiver stateReceiver;

	/**
	 * When set, the next Paused broadcast stores its current item in pendingItem and clears this
	 * flag.
	 */
	static boolean waitingForPause;
	static AudioItem pendingItem;

	static void registerStateReceiver(Context context) {
		// The static field keeps one receiver for all instances, and repeated calls do nothing.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				// java.lang.IllegalArgumentException: Receiver not registered: android.app.LoadedApk$ReceiverDispatcher$InnerReceiver@44d5c338
				// Logging this, just in case we see this in the wild ...
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
				e.printStackTrace();
			}
			// Cleared even when unregistering throws, so a later register call creates a new
			// receiver.
			stateReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.mivorio.dev603083.app646781.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateName = intent.getStringExtra("com.mivorio.dev603083.app646781.extra.STATE");
				// valueOf throws on a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Paused:
						if (waitingForPause) {
							// save a copy of the item we're paused on
							pendingItem = intent.getParcelableExtra("com.mivorio.dev603083.app646781.extra.CURRENT_ITEM");
							waitingForPause = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private Runnable onDismissed;

	/**
	 * Can the current ad be shown?
	 */
	protected abstract boolean canShow(Activity activity);

	protected abstract boolean isLoaded();

	protected abstract boolean showAd(Activity activity);

	protected abstract int getState();

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onActivityReady(Activity activity) {}

	/**
	 * Only call this when the user has closed an ad or if it fails or for whatever reason NEVER gets called. Runs the pending callback if
	 * the current interstitial state is CLOSED or SHOWN, then notifies the ad manager.
	 */
	protected final void handleClosed() {
		if (getState() == InterstitialState.CLOSED || getState() == InterstitialState.SHOWN)
			runPendingCallback();
		AdManager.onAdFinished();
	}

	/**
	 * Only call this when if the ad fails to show
	 */
	protected final void handleFailed() {
		if (getState() == InterstitialState.SHOWN)
			runPendingCallback();
		AdManager.onAdFinished();
	}

	private void runPendingCallback() {
		if (this.onDismissed != null) {
			this.onDismissed.run();
			// Cleared after running, so the callback fires at most once per show call.
			this.onDismissed = null;
		}
	}

	/**
	 * Use this method to wait and show an interstitial ad before calling the returned runnable. If no ad was shown, then this method will
	 * return false and the runnable will not have been stored for later.
	 */
	public final boolean show(Activity activity, Runnable onDismissed) {
		// Stored before any state check so that every failure path below can run it.
		this.onDismissed = onDismissed;

		// may have to cancel if state is already failed ...
		if (getState() == InterstitialState.FAILED) {
			runPendingCallback();
			AdManager.onAdFinished();
			return false;
		}

		boolean result = showAd(activity);

		// A state still LOADING after showAd counts as not shown, so the callback runs now instead
		// of on close.
		if (!result || getState() == InterstitialState.LOADING) {
			runPendingCallback();
			AdManager.onAdFinished();
		}

		return result;
	}
}
