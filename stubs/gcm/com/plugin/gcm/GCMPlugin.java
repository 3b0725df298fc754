package com.plugin.gcm;

import android.util.Log;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Stand-in for the Cordova GCM plugin (served by no registry here), written from its caller
 * GCMIntentService. res/xml/config.xml loads it at start, so it keeps the web view that Cordova
 * hands it. sendJavascript runs window.onGCMEvent(json) in that page, on the UI thread.
 */
public class GCMPlugin extends CordovaPlugin {

	private static final String TAG = "GCMPlugin";
	private static CordovaWebView gWebView;
	private static CordovaInterface gCordova;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		gCordova = cordova;
		gWebView = webView;
	}

	public static void sendJavascript(JSONObject json) {
		final CordovaWebView webView = gWebView;
		if (webView == null) {
			Log.v(TAG, "No web view yet, dropped: " + json);
			return;
		}
		final String js = "javascript:window.onGCMEvent && window.onGCMEvent(" + json + ")";
		gCordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(js);
			}
		});
	}
}
