/*
 * Hosts a WebView that shows either a bundled asset page or a configured start URL, and routes
 * special links to other apps. It also handles downloads, location prompts and a refresh action.
 * onCreate configures the view and installs two inner clients: ChromeClient answers storage-quota
 * and location prompts, and UrlWebViewClient decides where each link opens and tracks page
 * loading. The loading flag and refreshItem are shared between the page callbacks and
 * onCreateOptionsMenu, so the refresh spinner is right whichever of them runs first. A pending
 * location prompt waits in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * request code 1.
 */
package com.mivorio.dev603083.app646781;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website401366 extends MivorioActivity {
    /**
     * -1 means not yet resolved; onCreate resolves it only while it still holds -1.
     */
    int activityIndex = -1;
    private int pendingIndex = -1;
    /**
     * When true, links that no scheme rule in shouldOverrideUrlLoading handles leave the app
     * through UrlOpener instead of loading in the view.
     */
    private boolean openExternally = false;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a load
     * that began before the menu existed still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and ChromeClient's prompt handling; while false,
     * every location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending location answer across the asynchronous permission request;
     * onRequestPermissionsResult invokes it and then nulls it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    WebView webView;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Looks up a public no-argument WebView method by name and calls it by reflection; a missing
     * method or a failed call is ignored, and nothing happens while webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Replaces the refresh item's icon with an indeterminate progress layout; before the menu
     * exists this does nothing, and onCreateOptionsMenu catches up through the loading flag.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks activityIndex as unresolved; it is resolved only once.
        if (this.activityIndex == -1) {
            this.activityIndex = ActivityIdResolver.resolve(this);
        }
        setToolbarTitle(R.string.Website401366_activity_title);

        // Set up cookie syncing and the web view
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);

        // Register a WebChromeClient that handles storage quota and geolocation prompts.
        webView.setWebChromeClient(new ChromeClient());

        // Enable geolocation
        if (geolocationEnabled) {
            // The WebView setting is touched only when the flag is on; otherwise it keeps its
            // default.
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Register a new WebViewClient that will launch other activities to
        // handle Market, YouTube, Map and Phone links.
        webView.setWebViewClient(new UrlWebViewClient());

        // Enable the webview's javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // Allow javascript popups (window.open)
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // Enable database storage in the WebView
        webView.getSettings().setDatabaseEnabled(true);
        // Builds a per-app path, e.g. "/data/data/" + package name + "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Applied only above API level 7 (ECLAIR_MR1).
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and pages
        // open fitted to the screen width through overview mode and a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        //Add content download listener
        webView.setDownloadListener(new DownloadListener() {
            // Downloads are offered to any app that handles the URL and MIME type; if none exists,
            // UrlOpener opens the URL instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The MIME type is attached so that only apps declaring that type are offered; if
                // none can open it, the catch hands the URL to UrlOpener.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    UrlOpener.openExternal(webView.getContext(), url);
                }
            }
        });

        //Check if a navigation page was passed in the intent
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null, which the check below treats the same as an empty
            // string.
            url = intent.getStringExtra("com.mivorio.dev603083.app646781.NAVIGATION_PAGE");
        }
        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Website401366" + url;
            webView.loadUrl(url);
        } else {
            // Saved history is restored only when no page was requested; an explicit page in the
            // intent wins over the saved state.
            if (savedInstanceState != null) {
                //Restore the state of the webview
                webView.restoreState(savedInstanceState);
            } else {
                //Load the webview content
                url = getString(R.string.Website401366_webview_content);
                webView.loadUrl(url);
            }
        }

        LinearLayout contentAdBannerLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdBannerLayout, AdSettings.Placement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can swap its icon for the progress view later.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        boolean retVal = true;
        // Back first walks the WebView history and consumes the event; only with no history left
        // does the activity's default handling run.
        if (((keyCode == KeyEvent.KEYCODE_BACK)) && (webView.canGoBack() == true)) {
            webView.goBack();
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }

        // If it wasn't the Back key or there's no web page history, bubble up to
        // the default
        // system behavior (probably exit the activity)
        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading fires onPageStarted, which shows the spinner, so nothing else is
                    // needed here.
                    webView.reload();
                }
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after the activity's own pause; cookie syncing stops until onResume starts it
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches the code ChromeClient uses when asking for fine location.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = false;
                    // A cancelled request delivers empty arrays, which counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }
                    // The last argument false means the WebView does not remember this answer, so
                    // the origin is asked again next time.
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Cleared so a later result with code 1 and no prompt waiting falls through to
                    // the default handling.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
            }
            // No pending geolocation prompt: fall through to the default handling
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // getInstance relies on the CookieSyncManager instance created in onCreate.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which uses this bundle when no navigation page was
        // passed.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // This layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    // Custom WebChromeClient handling database quota and geolocation permission prompts
    private final class ChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, e.g. an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * The WebView waits until callback is invoked: it is denied at once when the feature is
         * off, allowed at once when the permission is already held, and otherwise answered after a
         * permission request.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int locationPermission = ContextCompat.checkSelfPermission(Website401366.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                    // Stored in fields because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog handlers.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system asks for an explanation, a dialog comes first: OK starts the
                    // permission request, while Cancel or dismissing the dialog denies the prompt
                    // right away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website401366.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String messageText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website401366.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website401366.this)
                                .setMessage(messageText)
                                .setPositiveButton(android.R.string.ok, buttonHandler)
                                .setNegativeButton(android.R.string.cancel, buttonHandler)
                                .setOnCancelListener(cancelHandler)
                                .create()
                                .show();
                    } else {
                        // No explanation needed, so the request goes straight to the system
                        // dialog.
                        ActivityCompat.requestPermissions(Website401366.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    // This custom WebViewClient is necessary to catch the launch of YouTube,
    // Maps, Market and other customized URL schemes.
    private final class UrlWebViewClient extends WebViewClient {
        /**
         * The last URL this client loaded or handed off; a navigation to about:blank reloads it
         * instead.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean retVal = false;
            if (url != null && !url.equals("")) {
                Intent intent = null;
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                //Check if the URL could have custom actions
                boolean handledByApp = false;
                // UrlOpener gets the first chance at external schemes; if it opens the URL, the
                // scheme checks below are skipped and the load is consumed.
                if (UrlOpener.isExternalScheme(url)) {
                    handledByApp = UrlOpener.tryOpenExternal(Website401366.this, url);
                    if (handledByApp) {
                        retVal = true;
                    }
                }

                if (!handledByApp) {
                    if (scheme != null) {
                        // tel links open the dialer without placing a call; if no dialer exists, a
                        // toast is shown and the navigation is still consumed so the view does not
                        // try to load it.
                        if (scheme.equals("tel")) {
                            try {
                                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);
                                retVal = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                                retVal = true;
                            }
                        } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                retVal = true;
                                lastUrl = url;
                            } catch (Exception e) {
                                view.loadUrl(url);
                                retVal = true;
                                lastUrl = url;
                            }
                        } else if (scheme.equals("vnd.youtube")) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                                retVal = true;
                            } catch (Exception e) {
                                view.loadUrl(url);
                                retVal = true;
                                lastUrl = url;
                            }
                        }
                    }
                }
            }
            // Reached only when no scheme rule above consumed the navigation.
            if (!retVal) {
                if (openExternally) {
                    //Try to perform the following loading action
                    try {
                        // Asset URLs always stay in the view; other URLs go to UrlOpener,
                        // falling back to the view if no activity can open them.
                        if (!URLUtil.isAssetUrl(url)) {
                            try {
                                //Open the URL outside the web view
                                UrlOpener.openExternal(view.getContext(), url);
                                retVal = true;
                                lastUrl = url;
                            } catch (ActivityNotFoundException e) {
                                view.loadUrl(url);
                                retVal = true;
                                lastUrl = url;
                            }
                        } else {
                            view.loadUrl(url);
                            retVal = true;
                            lastUrl = url;
                        }
                    } catch (Exception ex) {
                        view.loadUrl(url);
                        retVal = true;
                        lastUrl = url;
                    }
                } else {
                    //General processing
                    if (!url.equals("file:///android_asset/webkit/")) {
                        //Process other urls
                        if (!url.equals("about:blank")) {
                            view.loadUrl(url);
                            lastUrl = url;
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        retVal = true;
                    } else {
                        //Process WebKit url (Do not intercept)
                        retVal = false;
                    }
                }
            }
            return retVal;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag, removes the progress view so the refresh icon returns, and flushes
            // cookies to storage after each finished page.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before showing progress so a menu created during this load also shows the
            // spinner.
            loading = true;
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request passes through unchanged to the default behaviour.
            return super.shouldInterceptRequest(view, url);
        }
    }
}
