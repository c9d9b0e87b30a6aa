/*
 * Robolectric tests that drive the Custompage881623 activity through the shadow of its WebView.
 * Each test launches the activity with start, which can add a navigation-page extra, runs the
 * activity to resumed, drains the main looper and returns the shadow of the activity's webView
 * field. The tests then call the captured WebViewClient, WebChromeClient and DownloadListener
 * directly, as the real WebView would. They check the URLs loaded, intents started, toasts,
 * dialogs and finishing state. The page field is overwritten on every start call, so assertions
 * about page refer to the latest launch.
 */
package com.mivorio.dev455392.app986883;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest
{
	/**
	 * Asset base under which each navigation page is resolved; CONTENT is the page expected when
	 * no usable navigation page is given.
	 */
	private static final String PREFIX = "file:///android_asset/Custompage881623";
	private static final String CONTENT = PREFIX + "/index.html";

	private Custompage881623 page;

	/**
	 * Passing null leaves the extra out, so the activity uses its default page. Idling the main
	 * looper lets any posted load run before the caller reads getLastLoadedUrl.
	 */
	private ShadowWebView start(String navigationPage)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Custompage881623.class);
		if (navigationPage != null)
			intent.putExtra("com.mivorio.dev455392.app986883.NAVIGATION_PAGE", navigationPage);
		page = Robolectric.buildActivity(Custompage881623.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(page.webView);
	}

	@Test
	public void opensWithTitleAndContentPageAndUpGoesBack() throws Exception
	{
		assertEquals(CONTENT, start(null).getLastLoadedUrl());
		// Opening the asset shows the default page really exists in the assets, not just that its
		// URL was requested, because open throws if the file is absent.
		page.getAssets().open("Custompage881623/index.html").close();
		assertEquals("Web Page", page.getTitle().toString());
		assertTrue((page.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The up arrow enabled above must finish the activity when clicked.
		shadowOf(page).clickMenuItem(android.R.id.home);
		assertTrue(page.isFinishing());
	}

	@Test
	public void navigationPageLoadsUnderAssetPrefixUnlessItClimbsOut()
	{
		// A relative path is appended to PREFIX unchanged. A path that climbs with "..", or one
		// that uses a backslash, is replaced by CONTENT; each call launches a fresh page.
		assertEquals(PREFIX + "/more/page.html", start("/more/page.html").getLastLoadedUrl());
		assertEquals(CONTENT, start("/../secret.html").getLastLoadedUrl());
		assertEquals(CONTENT, start("\\secret.html").getLastLoadedUrl());
	}

	@Test
	public void linksGoToTheirAppsOrShowTheirToast()
	{
		WebViewClient client = start(null).getWebViewClient();
		WebView view = page.webView;
		String intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
		// url, action, data handed over, toast when no app takes it
		String[][] links = {
			{ "tel:+1-555-0100", Intent.ACTION_DIAL, "tel:%2B15550100", "Dialer not available" },
			{ "mailto:info@example.com?subject=Hi", Intent.ACTION_VIEW, "mailto:info@example.com?subject=Hi", "No email clients configured" },
			{ "geo:0,0?q=Eiffel Tower", Intent.ACTION_VIEW, "geo:0,0?q=Eiffel%20Tower", "No app found to open this map location" },
			{ "market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example", "No app found to open this store link" },
			{ "vnd.youtube:M7lc1UVf-VE", Intent.ACTION_VIEW, "vnd.youtube:M7lc1UVf-VE", "No app found to open this link" },
			{ intentUrl, Intent.ACTION_VIEW, "zxing://scan/", "Failed to open " + intentUrl },
			{ "HTTPS://example.com/", Intent.ACTION_VIEW, "https://example.com/", "No app found to open this link" },
		};
		// In the first pass every started intent is recorded whether or not an app exists. Its
		// data shows the normalisation: the tel link loses its dashes and its plus becomes %2B,
		// the space in the geo query becomes %20, and the uppercase HTTPS scheme is lowercased.
		for (String[] link : links)
		{
			assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
			Intent started = shadowOf(page).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[0], link[2], started.getDataString());
			if (link[0].equals(intentUrl))
				assertEquals("com.example.scanner", started.getPackage());
		}
		// With activity checking on, an intent no app resolves cannot start, so the second pass
		// sees each link's fallback toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String[] link : links)
		{
			assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
			assertEquals(link[3], ShadowToast.getTextOfLatestToast());
		}
		// A URL that does not parse is left to the WebView.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/a b"));
		// The unparseable URL must not have started anything.
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void refreshShowsProgressAndReloadsCurrentPageAndBackWalksHistory()
	{
		ShadowWebView web = start(null);
		// The refresh item shows progress while a page loads.
		web.getWebViewClient().onPageStarted(page.webView, CONTENT, null);
		// The refresh item's action view stays expanded between page start and page finish.
		assertTrue(page.refreshItem.isActionViewExpanded());
		web.getWebViewClient().onPageFinished(page.webView, CONTENT);
		assertFalse(page.refreshItem.isActionViewExpanded());
		// Loading about:blank first shows that refresh loads CONTENT again rather than repeating
		// the last URL.
		page.webView.loadUrl("about:blank");
		shadowOf(page).clickMenuItem(R.id.refresh);
		assertEquals(CONTENT, web.getLastLoadedUrl());

		// With history, back is consumed by goBack. Without history, the down/up pair finishes the
		// activity and the goBack count stays at 1.
		web.setCanGoBack(true);
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web.getGoBackInvocations());
		web.setCanGoBack(false);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(page.isFinishing());
	}

	@Test
	public void backAfterARenderProcessCrashLeavesThePage()
	{
		ShadowWebView web = start(null);
		web.setCanGoBack(true);
		// Returning true marks the crash as handled. Afterwards back finishes the activity even
		// though setCanGoBack(true) still reports history.
		assertTrue(web.getWebViewClient().onRenderProcessGone(page.webView, null));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void loadErrorShowsBlankPageAndRetryDialog()
	{
		ShadowWebView web = start(null);
		web.getWebViewClient().onPageStarted(page.webView, CONTENT, null);
		// A host-lookup error swaps the page for about:blank and opens the connectivity dialog.
		// Its positive button reloads CONTENT, and the looper is idled so a posted load can run.
		web.getWebViewClient().onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", CONTENT);
		assertEquals("about:blank", web.getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CONTENT, web.getLastLoadedUrl());
	}

	@Test
	public void downloadOpensInViewerElseOutside()
	{
		ShadowWebView web = start(null);
		String url = "https://example.com/brochure.pdf";
		// With no activity checking, the download becomes a view intent that carries both the URL
		// and the MIME type.
		web.getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
		Intent viewer = shadowOf(page).getNextStartedActivity();
		assertEquals(url, viewer.getDataString());
		assertEquals("application/pdf", viewer.getType());

		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addDataScheme("https");
		ComponentName browserApp = new ComponentName("com.example.browser", "com.example.browser.Browser");
		shadowOf(page.getPackageManager()).addActivityIfNotPresent(browserApp);
		shadowOf(page.getPackageManager()).addIntentFilterForActivity(browserApp, browser);
		// With checking on and only an https handler without a MIME type registered, the typed
		// intent has no taker. The activity then falls back to the bare URL, so the type is null.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		web.getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
		Intent outside = shadowOf(page).getNextStartedActivity();
		assertEquals(url, outside.getDataString());
		assertNull(outside.getType());
	}

	@Test
	public void geolocationPromptIsDenied()
	{
		// Both flags start true, so the assertion passes only if the callback ran with allow and
		// retain both false.
		boolean[] answer = { true, true };
		start(null).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> {
			answer[0] = allow;
			answer[1] = retain;
		});
		assertFalse(answer[0] || answer[1]);
	}
}
