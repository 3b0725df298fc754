package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's receiver (gcm.jar, served by no registry here), declared
 * in the manifest for the push service's REGISTRATION and RECEIVE broadcasts. It starts the app's
 * GCMIntentService with the intent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts the service holding no wake lock, unlike GCM's receiver.
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
