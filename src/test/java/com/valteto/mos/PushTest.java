/*
 * Robolectric tests of GCMIntentService, reached the way the push service reaches it. A broadcast
 * goes to the manifest's receiver, which records a service start that push then runs by hand. The
 * tests check three outcomes: a javascript call in the open Cordova page, a notification that
 * wakes the screen, and an error in the log.
 */
package com.valteto.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** What the push service does: a broadcast, which the manifest's receiver hands to the service. */
	private void push(String action, String extra, String value) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action)
				.addCategory("com.valteto.mos").putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Fails if the manifest routes the broadcast anywhere but GCMIntentService.
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
		// Runs what the service posted to the UI thread, such as the plugin's loadUrl.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registrationIdReachesThePage() {
		// The page is opened first so the plugin holds a web view; without one, the registration
		// is dropped.
		WebView webView = ValteToWebViewActivityTest.open("file:///android_asset/www/index.html");

		push("REGISTRATION", "registration_id", "reg-42");

		assertEquals("javascript:window.onGCMEvent && window.onGCMEvent({\"event\":\"registered\",\"regid\":\"reg-42\"})",
				shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void messageBecomesNotificationAndWakesScreen() {
		// No page is open, yet the message still becomes notification 1.
		push("RECEIVE", "message", "Meeting at 10");

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("Meeting at 10", shadowOf(notification).getContentTitle());
		assertEquals("Meeting at 10", shadowOf(notification).getContentText());
		assertEquals("Meeting at 10", shadowOf(notification).getBigText());
		assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The lock is no longer held after 11 s of clock, so it was taken with a timeout of 11 s
		// or less.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void errorIsLogged() {
		// An error extra with no registration_id goes to onError, which logs under the
		// GCMIntentService tag.
		push("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");

		ShadowLog.LogItem item = ShadowLog.getLogsForTag("GCMIntentService").get(0);
		assertEquals(Log.ERROR, item.type);
		assertEquals("onError - errorId: SERVICE_NOT_AVAILABLE", item.msg);
	}
}
