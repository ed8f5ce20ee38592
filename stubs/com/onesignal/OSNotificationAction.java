package com.onesignal;

/**
 * Part of the OneSignal replacement: how a push was opened; this replacement posts no buttons, so
 * a tap is always Opened.
 */
public class OSNotificationAction {

    public enum ActionType {
        Opened,
        ActionTaken
    }

    public ActionType type = ActionType.Opened;
    public String actionID;
}
