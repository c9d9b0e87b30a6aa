/*
 * Shows web content in a WebView, loading one of three things: a bundled asset page named by the
 * launching intent, the saved WebView state, or a default URL from resources. The nested WebClient
 * sends every navigation through handleUrl. That method hands special schemes, and other links
 * while useIntentResolver is set, to outside apps through intents, and records the last handled
 * URL in lastLoadedUrl so that an about:blank navigation can replay it. ChromeClient answers
 * geolocation prompts and keeps the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult delivers the outcome for request code 1. The fields currentUrl,
 * loading and refreshItem link page events to the toolbar refresh action and to the
 * connection-error dialog.
 */
package com.mivorio.dev455392.app986883;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage881623 extends MivorioActivity {

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the "material" theme
	 * is supported for this activity.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeSupported(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage881623_activity_title);
	}

	/**
	 * Set in onCreate and set back to null by onRenderProcessGone after it is destroyed, so later
	 * uses check it for null first.
	 */
	WebView webView;
	/**
	 * Assigned only in onCreateOptionsMenu, so it can still be null when page events arrive;
	 * startRefreshAnimation and onPageFinished check for that.
	 */
	MenuItem refreshItem;
	/**
	 * Last non-blank URL a page started loading; refresh, the connection-error check and its Retry
	 * button all read it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while this
	 * holds.
	 */
	private boolean resumed;
	int activityId = -1;

	private int lastCode = -1;
	private boolean useIntentResolver = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
	 * can still start the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * Read in onCreate to enable WebView geolocation, and in onGeolocationPermissionsShowPrompt to
	 * decide whether to ask for location permission at all.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending geolocation prompt while the runtime permission request or the rationale
	 * dialog is open.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The id is looked up only while activityId still holds its -1 default.
		if (activityId == -1) {
			activityId = ActivityIdHelper.getActivityId(this);
		}
		setToolbarTitle(R.string.Custompage881623_activity_title);
		
		// The sync manager must exist before CookieSyncManager.getInstance() is called in
		// onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance are set only on Lollipop and later,
		// where these APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom, zoom support, overview mode and wide viewport all follow zoomEnabled,
		// while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are not handled inside the WebView: the URL and MIME type are offered to any
		// app through ACTION_VIEW, and IntentHelper.openExternal is the fallback when no activity
		// matches.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(downloadUrl), mimetype);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                	IntentHelper.openExternal(webView.getContext(), downloadUrl);
                }
			}
		});
		
		// getStringExtra returns null when the extra is absent, so the check below tests for null
		// as well as for an empty string.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev455392.app986883.NAVIGATION_PAGE");
		}
		
		if (navPage != null && !navPage.equals("") && isAssetPage("file:///android_asset/Custompage881623" + navPage)) {
			String page = "file:///android_asset/Custompage881623" + navPage;
			webView.loadUrl(page);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage881623_webview_content));	
		}
		
		// Requests the content-placement ad into the layout's ad container once the page load has
		// been started.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);

	}

	private static boolean isAssetPage(String page) {
		if (page.indexOf('\\') >= 0) {
			return false;
		}
		for (String segment : Uri.parse(page).getPathSegments()) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores only the WebView's history state; onCreate hands this bundle to restoreState when
		// no asset page is requested.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time the quota is exceeded, it grants twice the estimated size; an estimate of
			// 5 MB becomes a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted. invoke(origin, true,
				// false) then allows the origin without the WebView retaining the decision.
				if (ContextCompat.checkSelfPermission(Custompage881623.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Custompage881623.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// ok to continue
					callback.invoke(origin, true, false);
				} else {
					// defer the permission request
					geoCallback = callback;
					geoOrigin = origin;
					// Asks straight away unless the system wants a rationale for either
					// permission, in which case a dialog explains first. Both paths use request
					// code 1, which onRequestPermissionsResult handles.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage881623.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Custompage881623.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No rationale required, issue permission request immediately
						ActivityCompat.requestPermissions(Custompage881623.this, locationPermissions, 1);
					} else {
						// show a rationale
						String locationPermissionReason = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//noinspection SwitchStatementWithoutDefaultBranch
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage881623.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Both the negative button and cancelling the dialog deny
										// the pending origin.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						// build an alert dialog before the prompt
						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage881623.this);
						builder.setMessage(locationPermissionReason)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create()
								.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 1 is treated as the geolocation request only while a prompt is pending; otherwise
		// the result goes to the superclass like any other code.
		switch (requestCode) {
			case 1:
				// handle geolocation
				if (geoCallback != null && geoOrigin != null) {
					// An empty result array counts as denied; otherwise a single denied entry
					// makes the result false.
					boolean allGranted = false;
					if (grantResults.length > 0) {
						allGranted = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, allGranted, false);
					// Cleared so that a later result for code 1 with no pending prompt falls
					// through to the superclass.
					geoCallback = null;
					geoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


	class WebClient extends WebViewClient {
		/**
		 * Last URL that handleUrl saw or dispatched; an about:blank navigation later replays it.
		 */
		String lastLoadedUrl = "";
		
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The render process has crashed; release the WebView so the app itself keeps running.
			if (webView != null) {
				// After this, every other use of webView in this class checks it for null.
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void showConnectionError(final WebView view, final String failingUrl) {
			// Reacts only when the failure is for the current page URL, so errors for
			// sub-resources do not blank the page. The page is swapped for about:blank, which
			// onPageStarted does not record, so currentUrl keeps the failed URL for Retry.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The dialog is shown only while the activity is resumed and not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Custompage881623.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Before Android N the failing URL arrives as a string; the newer overload below takes
			// it from the request. Both go to showConnectionError.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionError(view, request.getUrl().toString());
		}

		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so the blank page loaded after a connection error does not
			// overwrite the URL to retry.
			if (!url.equals("about:blank")) currentUrl = url;
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			// Once a blank page finishes, the whole back/forward list is cleared, so Back then
			// leaves the activity instead of stepping onto the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are swallowed: returning true cancels the navigation.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true if an activity started. On any exception it shows errorMessage unless that
		 * is 0, and returns false. The callers in handleUrl still return true, so the WebView
		 * never loads these links itself.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}

		}

		/**
		 * The second argument is passed to IntentHelper.createIntent; the sms branch passes the
		 * scheme here.
		 */
		private boolean launchIntentFor(Uri uri, String packageName) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, packageName);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}


		/**
		 * A true result tells the WebView not to load the URI, and false lets it load. The checks
		 * run in order and the first match wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlChecker.isIntentUrl(uri)) {
				if (!IntentHelper.openIntentUri(Custompage881623.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is rebuilt from the extracted number and opened with ACTION_DIAL,
				// which shows the dialer instead of placing a call.
				Uri modifiedUri = IntentFactory.encodeUri(UrlChecker.getTelNumber(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, modifiedUri, R.string.dialer_not_available);
				return true;
			} else if (!useIntentResolver && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri modifiedUri = IntentFactory.encodeUri(uri, 5432);
				launchIntentFor(modifiedUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri modifiedUri = IntentFactory.encodeUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, modifiedUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri modifiedUri = IntentFactory.encodeUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, modifiedUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri modifiedUri = IntentFactory.encodeUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, modifiedUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri modifiedUri = IntentFactory.encodeUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, modifiedUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (useIntentResolver) {
				String launchUrl = null;
				Uri modifiedUri = null;
				try {
					if (UrlChecker.isInvalidUrl(uri)) {
						// the uri is not valid - usually because of continuation character(s)
						lastLoadedUrl = url;
						return false;
					}

					modifiedUri = IntentFactory.buildLaunchUri(uri);
					launchUrl = modifiedUri.toString();

					try {
						IntentHelper.openExternal(view.getContext(), launchUrl);
					} catch (ActivityNotFoundException anfe) {
						// if this is a invalid url, the Activity is usually not found
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = launchUrl;
					return true;
				} catch (Exception e) {
					// parsing the link or launching the intent failed
				}
				// Reached only when the try block throws. The toast shows the original URI if it
				// is invalid, the rebuilt one if buildLaunchUri succeeded, and the original
				// otherwise; navigation is still cancelled.
				if (UrlChecker.isInvalidUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.formatForDisplay(UrlChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
				} else if (modifiedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(modifiedUri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = launchUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = url;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// An about:blank navigation replays lastLoadedUrl. If its scheme is one handed to
				// other apps, a mailto: link for example, handleUrl dispatches it again; otherwise
				// the WebView loads it.
				Uri lastUri = Uri.parse(lastLoadedUrl);
				boolean customScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if (lastScheme != null) {
						switch (lastScheme) {
							// schemes that are handled outside the WebView
							case "mivorio":
							case "tel":
							case "mailto":
							case "geo":
							case "market":
							case "vnd.youtube":
							case "sms":
							case "smsto":
								customScheme = true;
								break;
						}
					}
				}
				if (customScheme) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			} else {
				// Any other URL is recorded and loaded by the WebView as usual.
				lastLoadedUrl = url;
				return false;
			}
		}
	}

	protected final void startRefreshAnimation()
    {
        // Does nothing until the options menu exists.
        if (refreshItem != null)
        	MenuItemCompat.expandActionView(refreshItem);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and leaves the activity only when there is
		// none, or no WebView after a render-process crash.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // A load that started before the menu existed could not expand the item in onPageStarted,
        // so it is expanded here.
        if (loading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId())
    	{
	    	case R.id.refresh:
				if (webView != null) {
					// Prefers loadUrl(currentUrl) over reload, so after a connection error the
					// failed page is fetched again instead of the blank page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
		// The WebView's onPause is called through reflection; a missing method or a null webView
		// just does nothing.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Cookie sync is stopped while paused and restarted in onResume.
		resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the WebView the same way onPause paused it, then allows connection-error dialogs
		// again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Requests the content ad again when the base class signals a delayed ad load.
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
	}

	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name; the checked reflection
				// exceptions are ignored.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignoredException) {
			} catch (IllegalAccessException ignoredException) {
			} catch (InvocationTargetException ignoredException) {
			}
		}
	}
}
