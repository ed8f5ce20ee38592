/*
 * Builds a payload from the push intent's extras, runs the subclass's onNotificationProcessing
 * synchronously, then stops itself. displayNotification, when called, posts under the next id of a
 * static counter, applying the subclass's extender last; the tap broadcast carries the same
 * extras.
 */
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Part of the OneSignal replacement: a Service that takes a push (extras "title", "message",
 * "additionalData") in its intent and lets the app's subclass process and display it.
 */
public abstract class NotificationExtenderService extends Service {

    private static final String CHANNEL_ID = "push";
    private static int lastNotificationId;

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    private Bundle pushExtras;
    private OSNotificationPayload payload;

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pushExtras = intent.getExtras();
        OSNotificationReceivedResult receivedResult = new OSNotificationReceivedResult();
        receivedResult.payload = payload = new OSNotificationPayload(pushExtras);
        onNotificationProcessing(receivedResult);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Posts the push being processed, its builder passed through the extender; a tap on it goes to
     * NotificationOpenedReceiver
     */
    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH));
        }
        OSNotificationDisplayedResult displayedResult = new OSNotificationDisplayedResult();
        displayedResult.androidNotificationId = ++lastNotificationId;

        Intent openIntent = new Intent(this, NotificationOpenedReceiver.class).putExtras(pushExtras);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setContentIntent(PendingIntent.getBroadcast(this, displayedResult.androidNotificationId, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (overrideSettings.extender != null) {
            builder = overrideSettings.extender.extend(builder);
        }
        manager.notify(displayedResult.androidNotificationId, builder.build());
        return displayedResult;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
