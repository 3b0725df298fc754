package com.valteto.mos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivotro.smartweb.directupdate.intf.IDirectUpdateConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, the host (mvn -q test -Dtest=Start): launches MainActivity as
 * the launcher does, follows the app as a user would (Ok on an alert) and prints what the user
 * sees, until a page opens in the web view or a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Launching MainActivity");
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).create();
		String seen = "";
		for (int i = 0; i < 2400; i++) {
			if (i == 1) {
				splash.start().postCreate(null).resume().visible();
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				String now = describe((AlertDialog) dialog);
				if (!now.equals(seen)) {
					System.out.println("Dialog: " + now);
					seen = now;
				}
				if (!(dialog instanceof ProgressDialog)) {
					System.out.println("User taps " + IDirectUpdateConstants.COMMAND_OK);
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
				System.out.println("Browser opens: " + next.getData());
				break;
			} else if (next != null) {
				System.out.println("Web view is handed: " + next.getStringExtra("URL"));
				ValteToWebViewActivity web = Robolectric.buildActivity(ValteToWebViewActivity.class, next)
						.setup().get();
				WebView webView = web.findViewById(100); // the id CordovaActivity gives its web view
				System.out.println("Cordova web view loaded: " + shadowOf(webView).getLastLoadedUrl());
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		System.out.println("Stored Version: " + app.getSharedPreferences(IDirectUpdateConstants.SP_NAME, 0)
				.getString(IDirectUpdateConstants.SP_APP_UPDATED_VERSION, "(none)"));
	}

	private static String describe(AlertDialog dialog) {
		if (dialog instanceof ProgressDialog) {
			ProgressDialog progress = (ProgressDialog) dialog;
			String message = String.valueOf(shadowOf(progress).getMessage());
			return progress.isIndeterminate() ? message : message + " " + progress.getProgress() + "%";
		}
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}
}
