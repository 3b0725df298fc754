/*
 * Robolectric tests of ValteToWebViewActivity, the Cordova activity that MainActivity starts with
 * a URL extra. It must load that URL, accept third-party cookies for its web view, and answer a
 * load error with its own Connection Error dialog. ShadowCookies is installed through Config so
 * the cookie setting can be read back. PushTest also uses open.
 */
package com.valteto.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ValteToWebViewActivityTest.ShadowCookies.class)
public class ValteToWebViewActivityTest {

	/** Robolectric's cookie manager forgets the third-party setting; this one keeps it. */
	@Implements(RoboCookieManager.class)
	public static class ShadowCookies {
		/**
		 * Keyed by web view; a view never set reads as false.
		 */
		private final Map<WebView, Boolean> thirdParty = new HashMap<>();

		@Implementation
		protected void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
			thirdParty.put(webView, accept);
		}

		@Implementation
		protected boolean acceptThirdPartyCookies(WebView webView) {
			// Boolean.TRUE.equals turns a missing entry into false instead of a null unboxing
			// error.
			return Boolean.TRUE.equals(thirdParty.get(webView));
		}
	}

	/**
	 * Only recorded by the shadow web view, so no such file needs to exist.
	 */
	private static final String URL = "file:///data/files/updatedFiles/www/index.html";

	/** The web view activity as MainActivity launches it, and its Cordova web view. */
	static WebView open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValteToWebViewActivity.class);
		intent.putExtra("URL", url);
		ValteToWebViewActivity activity = Robolectric.buildActivity(ValteToWebViewActivity.class, intent)
				.setup().get();
		return activity.findViewById(100); // the id CordovaActivity gives its web view
	}

	@Test
	public void loadsThePageItIsGivenWithThirdPartyCookies() {
		WebView webView = open(URL);

		// This is the last loaded URL, so no later load replaced it during setup.
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(webView));
	}

	@Test
	public void loadErrorShowsConnectionErrorDialog() {
		WebView webView = open(URL);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// The shadow web view loads nothing, so the client is driven by hand: a page start, then a
		// host lookup error on the same URL.
		client.onPageStarted(webView, URL, null);
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", URL);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Connection Error", shadowOf(dialog).getTitle());
		assertEquals("Apologies for the inconvenience. Kindly try again later.",
				((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// The dialog uses its own layout, which is read through these ids.
		assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
		Button ok = dialog.findViewById(R.id.dialogButtonOK);
		assertEquals("OK", ok.getText().toString());
		// Only checks that Ok has a listener; tapping it is not tested.
		assertTrue(ok.hasOnClickListeners());
	}
}
