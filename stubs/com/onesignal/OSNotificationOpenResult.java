package com.onesignal;

/**
 * Part of the OneSignal replacement: what the opened handler gets.
 */
public class OSNotificationOpenResult {
    public OSNotification notification = new OSNotification();
    public OSNotificationAction action = new OSNotificationAction();
}
