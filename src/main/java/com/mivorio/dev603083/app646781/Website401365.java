/*
 * Hosts a WebView that shows either a bundled asset page or a configured start page, and routes
 * tapped links by scheme to the dialer, other apps or the WebView itself. onCreate configures the
 * WebView, attaches ChromeClient and PageClient, and picks the first URL. PageClient's page-start
 * and page-finish callbacks set pageLoading and swap the refresh menu item between a spinner and
 * its normal button. ChromeClient holds a geolocation callback in pendingGeoCallback and
 * pendingGeoOrigin while a runtime permission request with code 1 is open, and
 * onRequestPermissionsResult later answers and clears it. Lifecycle overrides pause and resume the
 * WebView and cookie syncing.
 */
package com.mivorio.dev603083.app646781;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Website401365 extends MivorioActivity {
	
/**
 * Static, so one checker instance is shared by every instance of this activity.
 */
private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
	
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	protected String getActivityTypeForAnalytics () {
		return "Website";
	}
	
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	WebView webView;
	
	/**
	 * -1 means not yet resolved; onCreate asks ActivityIdResolver only while it is still -1, so a
	 * value set earlier is kept.
	 */
	int activityIndex = -1;
	private int pendingIndex = -1;
	/**
	 * Chooses between the two routing branches at the end of shouldOverrideUrlLoading: true hands
	 * non-asset URLs to UrlOpener, false loads everything in this WebView.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the spinner.
	 */
	private boolean pageLoading = false;
	MenuItem refreshMenuItem;
	
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
	 * while false, every page request for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback and origin while the rationale dialog or the
	 * permission request with code 1 is open.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		if (activityIndex == -1)
			activityIndex = ActivityIdResolver.resolve(this);
		
		setToolbarTitle(R.string.Website401365_activity_title);
		
		// The sync manager must exist before getInstance() is called in onResume, onPause and
		// onPageFinished, so it is created before any page can load.
		CookieSyncManager.createInstance(this); 
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		// Database
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, e.g. package a.b gives "/data/data/a.b/databases/".
		String databasePath = "/data/data/"+this.getPackageName()+"/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		// DOM Storage
		webView.getSettings().setDomStorageEnabled(true);
		
		// Enable plugins if API supports
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			// Only runs above API level ECLAIR_MR1.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Enable zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Allow downloading
	    webView.setDownloadListener(new DownloadListener() {
	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
	        
	        // Downloads are not saved by the WebView; the URL and MIME type are offered to another
	        // app, and if none exists the ActivityNotFoundException sends the URL to
	        // UrlOpener.openExternal.
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.parse(url), mimetype);
	        try {
	        	startActivity(intent);
	        }
	        catch (android.content.ActivityNotFoundException e) {
				UrlOpener.openExternal(webView.getContext(), url);
	        }
	    }});
	    
	    // Get and process navigation path
		String relativeUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be absent and give null; the next check treats null and empty alike.
			relativeUrl = intent.getStringExtra("com.mivorio.dev603083.app646781.NAVIGATION_PAGE");
		}	    
		if (relativeUrl != null && !relativeUrl.equals(""))
		{		
			String webpageUrl = "file:///android_asset/Website401365" + relativeUrl;
			webView.loadUrl(webpageUrl);
		}
		else
		{
			if (savedInstanceState != null)
            {
				webView.restoreState(savedInstanceState);
            }
			else 
			{
				webView.loadUrl(getString(R.string.Website401365_webview_content));
			}
		}

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Placement.BOTTOM);
	}
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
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
    public void onBackPressed() {
    	super.onBackPressed();
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so showRefreshProgress and onPageFinished can change its action view later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        	showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
			if (webView != null)
				webView.reload();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Callback for handling permission request results that originate within this Activity.
	 * Calls the original activity's handler if it was a result not initiated here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Code 1 is the request code ChromeClient uses for the location permission.
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// If request is cancelled grantResults value is empty array - interpret as deny
					boolean permittedForHost =
							grantResults.length > 0 &&
									grantResults[0] == PackageManager.PERMISSION_GRANTED;
					// The last argument false tells the WebView not to remember this decision for
					// the origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, permittedForHost, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					// The break sits inside the if, so a code-1 result with nothing pending falls
					// through to the base handler.
					break;
				}
				// No pending geolocation request: falls through to the default handler
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	protected final void showRefreshProgress() {
		if (refreshMenuItem != null)
    	{
			// Swaps the refresh button for an indeterminate progress view; before the menu exists
			// it does nothing, and onCreateOptionsMenu applies it later from pageLoading.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress );
    	}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Back first walks the WebView history; only when there is no earlier page does the base
	    // class get the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        handled = true;
	    }
	    if (!handled)
	    	handled = super.onKeyDown(keyCode, event);
	    return handled;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Stores the WebView history in the same bundle onCreate later passes to restoreState.
    	webView.saveState(outState);
    }

	@Override
	protected void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up the public no-argument method by name at run time; if it is missing or
                // fails, the exception is ignored and the call is a no-op.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }
    
	private final class ChromeClient extends WebChromeClient {
		
				@Override
				public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
				{
				    // Grants twice the estimated size, ignoring the current quota, e.g. an
				    // estimate of 5 MB yields a quota of 10 MB.
				    quotaUpdater.updateQuota(estimatedSize * 2);
				}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {

				if (geolocationEnabled) {
					// Check for location permission
					if (android.support.v4.content.ContextCompat.checkSelfPermission(Website401365.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED) {
						// We don't have the permission yet
						pendingGeoCallback = callback;
						// Stored before any dialog or request so the later answer can reach the
						// right origin.
						pendingGeoOrigin = origin;

						// Show an explanation to the user *asynchronously*
						if (ActivityCompat.shouldShowRequestPermissionRationale(Website401365.this,
								Manifest.permission.ACCESS_FINE_LOCATION)) {
							// Show alerts with more info
							String message = getString(R.string.location_permission_request);
							DialogInterface.OnClickListener listener =
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Negative denies at once; positive opens the system request,
									// whose answer arrives in onRequestPermissionsResult with code
									// 1.
									switch (which){

										case DialogInterface.BUTTON_NEGATIVE:
											// Negative button - deny
											pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
											break;

										case DialogInterface.BUTTON_POSITIVE:
											// Positive button - actually prompt for permission
											// The callback for this will handle the final response
											ActivityCompat.requestPermissions( Website401365.this,
													new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
													1 );
											break;
									}
								}};
							// Dismissing the dialog without a button is treated as a denial.
							DialogInterface.OnCancelListener cancel =
									new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									//User cancelled the dialog
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							};
							new android.support.v7.app.AlertDialog.Builder(Website401365.this)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, listener)
									.setNegativeButton(android.R.string.cancel, listener)
									.setOnCancelListener(cancel)
									.create().show();
						}
						else {
							// Show alert requesting permission without explaining
							ActivityCompat.requestPermissions( Website401365.this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									1 );
						}

					}
					else {
						// Permission granted - invoke callback to allow location access
						callback.invoke(origin, true, false);
					}
				}
				else {
					// Invoke callback to deny
					callback.invoke(origin, false, false);
				}
		}
	}
	 
	private final class PageClient extends WebViewClient {
		
		/**
		 * Last URL this client routed; an about:blank navigation reloads it instead.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	
	    	pageLoading = false;
	    	
	        if (refreshMenuItem != null)
	        	android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	        
	        // Pushes cookies to storage after each finished page.
	        CookieSyncManager.getInstance().sync();
	    };
		
	    @Override
	    public void onPageStarted (WebView view, String url, Bitmap favicon)
	    {
	    	// The spinner appears on each page start, including reloads from the refresh item.
	    	pageLoading = true;

	    	showRefreshProgress();
	    }
	    
	    @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }  
	    
	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

	    		// A null or empty URL skips all scheme handling and goes straight to the routing
	    		// below.
	    		if (url != null && !url.equals(""))
	    		{
					Uri uri = Uri.parse(url);
					String scheme = null;
					if (uri != null){
						scheme = uri.getScheme();
					}
					// Schemes UrlOpener calls external are tried first; if opening fails, the
					// scheme checks below still run.
					if (UrlOpener.isExternalScheme(url)){
						if (UrlOpener.tryOpenExternal(Website401365.this, url))
							return true;
					}

					if (scheme != null) {
						// tel opens the dialer with the number filled in rather than calling; if
						// no dialer exists, a toast is shown and the URL is still consumed.
						if (scheme.equals("tel")) {
							try {
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
								Website401365.this.startActivity(intent);
								lastUrl = url;
								return true;
							} catch (Exception e) {
								Toast.makeText(Website401365.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
								return true;
							}
						}
						else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")){
							// mailto, geo and market go to any app that views them; without one,
							// the WebView loads the URL itself.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								Website401365.this.startActivity(intent);
								lastUrl = url;
								return true;
							} catch (Exception e) {
								view.loadUrl(url);
								lastUrl = url;
								return true;
							}
						}
						else if (scheme.equals("vnd.youtube")){
							// vnd.youtube follows the same view-or-load-here pattern as mailto.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								Website401365.this.startActivity(intent);
								lastUrl = url;
								return true;
							} catch (Exception e) {
								view.loadUrl(url);
								lastUrl = url;
								return true;
							}
						}
					}
	    		}
	    		// Returning false lets the WebView load the URL by its own default handling.
	    		boolean result = false;

	    	if (externalLinksEnabled)
	    	{
	    		try {
	    			// Asset URLs stay in the WebView and others go to UrlOpener; any exception
	    			// falls back to loading in the WebView.
	    			if (!URLUtil.isAssetUrl(url))
	    			{
	    				try {
							UrlOpener.openExternal(view.getContext(), url);
	    					lastUrl = url;
	    					result = true;
	    				}
	    				catch (android.content.ActivityNotFoundException e)
	    				{
	    					view.loadUrl(url);
	    					lastUrl = url;
	    					result = true;
	    				}
	    			}
	    			else {
	    				view.loadUrl(url);
	    				lastUrl = url;
	    				result = true;
	    			}
	    		} catch (Exception err) {
	    			view.loadUrl(url);
					lastUrl = url;
					result = true;
				}
	    	}
	    	else 
	    	{
	    		// The asset webkit folder URL returns false so the WebView loads it itself;
	    		// about:blank reloads lastUrl, and any other URL is loaded here and recorded.
	    		if (!url.equals("file:///android_asset/webkit/"))
	    		{
	    			if (!url.equals("about:blank"))
	    			{
	    				view.loadUrl(url);
	    				lastUrl = url;
	    			}
	    			else 
	    			{
	    				view.loadUrl(lastUrl);
	    			}
	    			result = true;
	    		}
	    	}

	        return result;
	    }
	}
	
}
