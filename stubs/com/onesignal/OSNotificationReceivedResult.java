package com.onesignal;

/**
 * Part of the OneSignal replacement: a push that arrived, before it is shown.
 */
public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
