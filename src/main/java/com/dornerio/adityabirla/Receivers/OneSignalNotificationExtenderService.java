/*
 * Takes over display of each incoming OneSignal push and shows it through a NotificationCompat
 * extender that sets the app's badge type, small and large icons, accent color, auto-cancel and
 * high priority. The resulting Android notification id is logged under the pushdebug tag.
 */
package com.dornerio.adityabirla.Receivers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dornerio.adityabirla.R;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

public class OneSignalNotificationExtenderService extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {

        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // Applies the app's icons, accent color and high priority to the notification.
                Bitmap largeIconBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_onesignal_large_icon_default);
                int color = getResources().getColor(R.color.common_google_signin_btn_tint);
                // Auto-cancel removes the notification from the shade once it is tapped.
                return builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setLargeIcon(largeIconBitmap)
                        .setColor(color)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
            }
        };
        // displayNotification posts the notification with the extender applied and returns a
        // result that carries the Android notification id.
        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.d("pushdebug", "Notification displayed with id: " + displayedResult.androidNotificationId);
        return false;
    }
}
