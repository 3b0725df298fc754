/*
 * Drives the whole app once as a Robolectric test that prints a transcript and asserts nothing.
 * Each of up to 6000 rounds reports a changed dialog, taps Ok on a showing alert that is not a
 * progress dialog, and checks for a started activity; it then runs one main-looper task and sleeps
 * 5 ms. A view intent ends the run. Any other start is taken as the web view hand-off, followed by
 * two pushes. If nothing starts, the loop just ends and the summary still prints.
 */
package com.valteto.mos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brivotro.smartweb.directupdate.intf.IDirectUpdateConstants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.smartweb.SmartwebService;

/**
 * The app's start under Robolectric, the host (mvn -q test -Dtest=Start): starts the stand-in of
 * smartweb-service on its data folder, points the app at it, launches MainActivity as the launcher
 * does, follows the app as a user would (Ok on an alert) and prints what the user sees, until a
 * page opens in the web view or a browser; then, as the push service, sends a registration and a
 * message.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		// The path is relative to the working directory, so the run must start in the project
		// root.
		SmartwebService server = new SmartwebService(new File("stubs/smartweb-service/data"));
		System.setProperty("smartweb.server", server.url());
		System.out.println("smartweb-service stand-in at " + server.url());
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Launching MainActivity");
		// Only onCreate runs now. The rest of the lifecycle follows in round 1, after round 0 has
		// run one posted task.
		ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).create();
		// The last dialog text printed, so each state prints once rather than on every round.
		String seen = "";
		for (int i = 0; i < 6000; i++) {
			if (i == 1) {
				splash.start().postCreate(null).resume().visible();
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			String now = dialog instanceof AlertDialog ? describe((AlertDialog) dialog) : seen;
			if (!now.equals(seen)) {
				System.out.println("Dialog: " + now);
				seen = now;
			}
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				// ProgressDialog extends AlertDialog, so it is excluded here and only reported.
				if (!(dialog instanceof ProgressDialog)) {
					System.out.println("User taps " + IDirectUpdateConstants.COMMAND_OK);
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				}
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			// A view intent means the app sent the user to an outside URL, such as a store page,
			// instead of its web view.
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
				System.out.println("Browser opens: " + next.getData());
				break;
			} else if (next != null) {
				System.out.println("Web view is handed: " + next.getStringExtra("URL"));
				ValteToWebViewActivity web = Robolectric.buildActivity(ValteToWebViewActivity.class, next)
						.setup().get();
				WebView webView = web.findViewById(100); // the id CordovaActivity gives its web view
				System.out.println("Cordova web view loaded: " + shadowOf(webView).getLastLoadedUrl());
				// Pushed only once the web view activity exists, so the plugin has a page to call.
				push(app, "REGISTRATION", "registration_id", "start-registration-id");
				System.out.println("Page is sent: " + shadowOf(webView).getLastLoadedUrl());
				push(app, "RECEIVE", "message", "Hello from the push service");
				Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(1);
				System.out.println("Notification 1: " + shadowOf(shown).getContentTitle());
				break;
			}
			// One task at a time, so that each dialog is seen before the next task changes it.
			shadowOf(Looper.getMainLooper()).runOneTask();
			// The sleep gives background work, such as a download, time to finish; 6000 rounds
			// take at least 30 s.
			Thread.sleep(5);
		}
		System.out.println("Stored Version: " + app.getSharedPreferences(IDirectUpdateConstants.SP_NAME, 0)
				.getString(IDirectUpdateConstants.SP_APP_UPDATED_VERSION, "(none)"));
		System.out.println("Versions reported to the server: " + server.devices);
		server.stop();
	}

	/** The push service, which is the host: its broadcast reaches GCMIntentService through the receiver. */
	private static void push(Application app, String action, String extra, String value) {
		System.out.println("Push service sends " + action + " " + extra + "=" + value);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action)
				.addCategory(app.getPackageName()).putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric only records started services, so the service is built here and handed the
		// same intent.
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String describe(AlertDialog dialog) {
		if (dialog instanceof ProgressDialog) {
			ProgressDialog progress = (ProgressDialog) dialog;
			String message = String.valueOf(shadowOf(progress).getMessage());
			// A message M at progress 40 prints as "M 40%"; an indeterminate dialog prints only M.
			return progress.isIndeterminate() ? message : message + " " + progress.getProgress() + "%";
		}
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}
}
