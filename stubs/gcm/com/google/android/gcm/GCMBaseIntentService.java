package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's base service (gcm.jar, served by no registry here),
 * written from its caller GCMIntentService. It hands each intent of the push service, as
 * GCMBroadcastReceiver passes it on, to the callback the app overrides:
 * REGISTRATION with registration_id, unregistered or error, and RECEIVE.
 */
public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** The sender ids are the push service's business; the host sends the intents. */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	/**
	 * Unlike the GCM library's service, this releases no wake lock, and SERVICE_NOT_AVAILABLE goes
	 * straight to onError, where the library asks onRecoverableError and may retry.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(context, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
