package com.onesignal;

/**
 * Part of the OneSignal replacement: the id under which a push was posted.
 */
public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
