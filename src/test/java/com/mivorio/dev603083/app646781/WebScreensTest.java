/*
 * Drives each web screen through Robolectric and checks how it routes URLs: the page loaded at
 * start, link taps handed to the screen's WebViewClient, the back key, the refresh menu item, the
 * download listener and the loading spinner. Every test loops over SCREENS and builds a fresh
 * activity with setup(), so it is created, started and resumed. Results are then read from the
 * shadows: the last URL the WebView loaded and the next Intent the activity started. The helpers
 * build the asset folder URL from the activity's simple class name, so each screen's assets must
 * sit in a folder named after its class.
 */
package com.mivorio.dev603083.app646781;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * Each test repeats its checks for both classes; a screen added here needs an asset folder
	 * whose index.html holds the links checked below.
	 */
	private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(Website401365.class, Website401366.class);

	private static String folder(Activity screen) {
		return "file:///android_asset/" + screen.getClass().getSimpleName() + "/";
	}

	private static WebView webView(Activity screen) {
		return (WebView) screen.findViewById(R.id.webView1);
	}

	/** What a tap on a link in the page does: WebView asks the screen's client first. */
	private static boolean tap(Activity screen, String url) {
		WebView view = webView(screen);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// True means the screen handled the URL itself by loading it, starting an activity or
		// showing a toast; false leaves loading to the WebView.
		return client.shouldOverrideUrlLoading(view, url);
	}

	private static Intent nextStarted(Activity screen) {
		// Robolectric removes the intent it returns here, so each call sees only intents started
		// since the previous call; null means nothing was started.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void loadsItsPage_folderLinkStaysInView_telMailtoHttpGoWhereSent() throws Exception {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			ShadowWebView web = shadowOf(webView(screen));
			assertEquals(folder(screen) + "index.html", web.getLastLoadedUrl());
			assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
			// Reads the bundled page to confirm that the links tapped below really appear in it,
			// so the taps match what a user can reach.
			try (InputStream in = screen.getAssets().open(screen.getClass().getSimpleName() + "/index.html")) {
				// The \A delimiter makes next() return the whole stream as one token.
				String page = new Scanner(in).useDelimiter("\\A").next();
				for (String link : new String[] {"more.html", "tel:", "mailto:", "http://"}) {
					assertTrue(link, page.contains("href=\"" + link));
				}
			}

			// A link inside the screen's own folder is loaded by the screen, so the call returns
			// true and the view's last URL changes without any intent.
			assertTrue(tap(screen, folder(screen) + "more.html"));
			assertEquals(folder(screen) + "more.html", web.getLastLoadedUrl());
			assertNull(nextStarted(screen));

			assertTrue(tap(screen, "tel:+15555550100"));
			Intent dial = nextStarted(screen);
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals(Uri.parse("tel:+15555550100"), dial.getData());

			assertTrue(tap(screen, "mailto:hello@example.com"));
			Intent mail = nextStarted(screen);
			assertEquals(Intent.ACTION_VIEW, mail.getAction());
			assertEquals("mailto", mail.getData().getScheme());

			// External links are off: the web link opens inside the view.
			assertTrue(tap(screen, "http://www.example.com/"));
			assertEquals("http://www.example.com/", web.getLastLoadedUrl());
			assertNull(nextStarted(screen));
		}
	}

	@Test
	public void backWalksHistory_refreshReloads_downloadGoesToAnotherApp() {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			WebView view = webView(screen);
			ShadowWebView web = shadowOf(view);
			// The shadow keeps its own history list, and two entries give back a step to walk to.
			web.pushEntryToHistory(folder(screen) + "index.html");
			web.pushEntryToHistory(folder(screen) + "more.html");

			// With history present, back returns true and moves to the earlier entry instead of
			// finishing the activity.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(folder(screen) + "index.html", view.getUrl());
			assertFalse(screen.isFinishing());

			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertEquals(1, web.getReloadInvocations());

			// The arguments are URL, user agent, content disposition, MIME type and length; only
			// the URL and MIME type are checked on the resulting intent.
			web.getDownloadListener().onDownloadStart("http://www.example.com/file.pdf", "agent", "", "application/pdf", 100);
			Intent download = nextStarted(screen);
			assertEquals(Intent.ACTION_VIEW, download.getAction());
			assertEquals(Uri.parse("http://www.example.com/file.pdf"), download.getData());
			assertEquals("application/pdf", download.getType());
		}
	}

	@Test
	public void appLinksGoToTheirApp_orFallBackWhenNoAppTakesThem() {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			ShadowWebView web = shadowOf(webView(screen));

			assertTrue(tap(screen, "whatsapp://send?text=hi"));
			assertEquals("whatsapp", nextStarted(screen).getData().getScheme());

			// From here on, startActivity throws ActivityNotFoundException when nothing resolves
			// the intent, which is true of every intent in this test.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			// Nothing takes the app link: the view is left to load it.
			assertTrue(tap(screen, "whatsapp://send?text=hi"));
			assertEquals("whatsapp://send?text=hi", web.getLastLoadedUrl());
			assertTrue(tap(screen, "tel:+15555550100"));
			// A failed dial shows a toast instead of loading tel: in the view.
			assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
			assertTrue(tap(screen, "mailto:hello@example.com"));
			assertEquals("mailto:hello@example.com", web.getLastLoadedUrl());
			assertNull(nextStarted(screen));
			// Resets the shared application so the next screen's first tap again starts its intent
			// without a resolution check.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void aboutBlankReloadsLastUrl_webkitAssetLeftToView_navigationPageWins_spinnerWhileLoading() {
		for (Class<? extends MivorioActivity> type : SCREENS) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			WebView view = webView(screen);
			ShadowWebView web = shadowOf(view);

			tap(screen, folder(screen) + "more.html");
			view.loadUrl("file:///elsewhere");
			assertTrue(tap(screen, "about:blank"));
			assertEquals(folder(screen) + "more.html", web.getLastLoadedUrl());
			// URLs under the webkit asset folder are not intercepted, and false lets the WebView
			// load them.
			assertFalse(tap(screen, "file:///android_asset/webkit/"));

			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
					.putExtra("com.mivorio.dev603083.app646781.NAVIGATION_PAGE", "/more.html");
			Activity opened = Robolectric.buildActivity(type, intent).setup().get();
			ShadowWebView openedWeb = shadowOf(webView(opened));
			assertEquals(folder(opened) + "more.html", openedWeb.getLastLoadedUrl());

			// The spinner is the refresh item's action view. It is set when a page starts and
			// cleared when the page finishes.
			android.view.MenuItem refresh = ((Toolbar) opened.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			WebViewClient client = openedWeb.getWebViewClient();
			client.onPageStarted(webView(opened), folder(opened) + "index.html", null);
			assertNotNull(refresh.getActionView());
			client.onPageFinished(webView(opened), folder(opened) + "index.html");
			assertNull(refresh.getActionView());
		}
	}
}
