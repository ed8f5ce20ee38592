/*
 * Reacts to a tapped OneSignal notification by reading six fields from the payload's additional
 * data. When both objectId and location are non-empty, it passes all six to
 * BroadcastUtility.sendPushBroadCast after a 300 ms delay. It also logs the action id when a
 * button was pressed.
 */
package com.dornerio.adityabirla.Receivers;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.dornerio.adityabirla.Helpers.BroadcastUtility;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    Context applicationContext;
    private BroadcastUtility broadcastUtilityObject;

    /**
     * The given context is stored and used to build the BroadcastUtility that sends the push
     * broadcast later.
     */
    public OneSignalNotificationOpenedHandler(Context mContext) {
        applicationContext = mContext;
        broadcastUtilityObject = new BroadcastUtility(applicationContext);
    }

    // This fires when a notification is opened by tapping on it.
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;

        String objectId, location, startDate, endDate, url, breakingNewsData;
        if (data != null) {
            // A null fallback makes any missing key come back as null rather than an empty string.
            objectId = data.optString("objectId", null);
            location = data.optString("location", null);
            startDate = data.optString("start_date", null);
            endDate = data.optString("end_date", null);
            url = data.optString("url", null);
            breakingNewsData = data.optString("type", null);

            // Only objectId and location are required. For example, objectId "42" with an empty
            // location gives false and nothing is sent, while the dates, url and type may still be
            // null.
            final Boolean isDataAvailable = (objectId != null && objectId.length() > 0) && (location != null && location.length() > 0);

            if (isDataAvailable) {
                // Forwards the push payload shortly after the notification is opened
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        broadcastUtilityObject.sendPushBroadCast(objectId, location, startDate, endDate, url, breakingNewsData);
                    }
                }, 300);

            }
        }

        if (actionType == OSNotificationAction.ActionType.ActionTaken)
            Log.i("pushdebug", "OneSignalNotificationOpenedHandler. Button pressed with id: " + result.action.actionID);
    }

}
