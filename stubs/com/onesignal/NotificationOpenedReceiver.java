package com.onesignal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Part of the OneSignal replacement: a posted push's tap comes here with the push's extras and is
 * handed to the handler that the app registered.
 */
public class NotificationOpenedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (OneSignal.notificationOpenedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification.payload = new OSNotificationPayload(intent.getExtras());
            OneSignal.notificationOpenedHandler.notificationOpened(result);
        }
    }
}
