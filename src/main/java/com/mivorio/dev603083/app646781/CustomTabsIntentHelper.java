/*
 * A single shared helper that parses a URL string into a Uri and opens it in a Custom Tab with
 * default settings.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

/**
 * Opens web URLs in a Custom Tab (the customtabs library falls back to the browser where no
 * Custom Tabs provider is installed).
 */
public class CustomTabsIntentHelper {

	public static class Holder {
		public static final CustomTabsIntentHelper INSTANCE = new CustomTabsIntentHelper();
	}

	/**
	 * Throws ActivityNotFoundException when no app can show the URL.
	 */
	public void launchUrl(Context context, String url) {
		// The builder is used with its defaults, so no toolbar colour or extra actions are set.
		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
		customTabsIntent.launchUrl(context, Uri.parse(url));
	}
}
