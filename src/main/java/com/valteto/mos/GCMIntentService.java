package com.valteto.mos;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.plugin.gcm.GCMPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM callbacks. Registration IDs are passed to the JavaScript side, and incoming messages
 * become a notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    public static final String ME = "GCMReceiver";


    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    public void onRegistered(Context context, String regId) {

        Log.v(ME + ":onRegistered", "Registration ID arrived!");
        Log.v(ME + ":onRegistered", regId);

        JSONObject json;

        try
        {
            // Shape sent to JavaScript: {"event":"registered","regid":<id>}.
            json = new JSONObject().put("event", "registered");
            json.put("regid", regId);

            // Send this JSON data to the JavaScript application; "event" carries the message type,
            // in this case the registration ID
            GCMPlugin.sendJavascript( json );

        }
        catch( JSONException e)
        {
            // No message to the user is sent, JSON failed
        }
    }

    @Override
    public void onUnregistered(Context context, String regId) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The "message" extra supplies the title and the body alike.
        String message = extras.getString("message");
        Log.d(getClass().getSimpleName(), String.valueOf(message));

        // Issue Notification
        int icon = R.drawable.icon; // icon from resources
        String contentTitle = "" + message;
        CharSequence contentText = message;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // With request code 0 and flags 0, every notification reuses the same PendingIntent, which
        // opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(icon);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(contentTitle);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setContentText(contentText);
        builder.setAutoCancel(true);

        // The notification ID is fixed at 1, so a new message replaces the previous notification
        // instead of stacking.
        notificationManager.notify(1, builder.build());

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is acquired; the lock is
        // released after ten seconds.
        PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
        wl.acquire(10 * 1000L);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e(TAG, "onError - errorId: " + errorId);
    }

}
