/*
 * Asks ConnectivityManager for the active network and reports true only when one exists and is
 * connected. MivorioApplication.appContext must be set before the first call.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, through the application context MivorioApplication keeps.
 */
public class NetworkChecker {

	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
