package com.onesignal;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the OneSignal replacement: a push's title, message and additional data, read from the
 * extras "title", "message" and "additionalData" (JSON text) of the push's intent.
 */
public class OSNotificationPayload {

    public String title;
    public String body;
    public JSONObject additionalData;

    OSNotificationPayload(Bundle extras) {
        title = extras.getString("title");
        body = extras.getString("message");
        String data = extras.getString("additionalData");
        try {
            additionalData = data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            Log.e("OneSignal", "additionalData: " + e);
        }
    }
}
