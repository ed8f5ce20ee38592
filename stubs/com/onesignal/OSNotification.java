package com.onesignal;

/**
 * Part of the OneSignal replacement: the push that was tapped.
 */
public class OSNotification {
    public OSNotificationPayload payload;
}
