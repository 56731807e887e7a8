/*
 * Static helpers with no state. isWebUrl and isExternalScheme sort a URL by its scheme, and the
 * open methods then start either a Custom Tab or an ACTION_VIEW intent. When no app can handle the
 * URL, ActivityNotFoundException is thrown; openWebUrl and tryOpenExternal turn it into a false
 * return.
 */
package com.mivorio.dev603083.app646781;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Opens URLs outside the app: web URLs in a Custom Tab, other schemes in whatever app takes them.
 */
public class UrlOpener {

	/**
	 * Schemes a WebView loads itself, and the ones the web screens' clients hand out themselves
	 * (tel, mailto, geo, market, vnd.youtube). Any other scheme belongs to another app.
	 */
	private static final List<String> OWN_SCHEMES = Arrays.asList("http", "https", "file", "about", "data",
			"javascript", "tel", "mailto", "geo", "market", "vnd.youtube");

	public static boolean isWebUrl(String url) {
		// getScheme is null for a URL without a scheme, and equalsIgnoreCase(null) is false, so
		// such a URL is not a web URL.
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * Opens a web URL in a Custom Tab; returns false when no app could show it.
	 */
	public static boolean openWebUrl(Activity activity, String url) {
		try {
			CustomTabsIntentHelper.Holder.INSTANCE.launchUrl(activity, url);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Hands the URL to an app that views it; throws ActivityNotFoundException when none does.
	 */
	public static void openExternal(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static boolean isExternalScheme(String url) {
		String scheme = Uri.parse(url).getScheme();
		// Lower-casing makes the match case-insensitive, so "MAILTO:x" counts as an own scheme. A
		// URL without a scheme is never external.
		return scheme != null && !OWN_SCHEMES.contains(scheme.toLowerCase());
	}

	/**
	 * Like openExternal, but returns false instead of throwing when no app takes the URL.
	 */
	public static boolean tryOpenExternal(Activity activity, String url) {
		try {
			openExternal(activity, url);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
