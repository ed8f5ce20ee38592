/*
 * Builds intents with fixed action names and extra keys, and sends each one through the app's
 * LocalBroadcastManager. Only receivers registered with that manager in this process get them.
 */
package com.dornerio.adityabirla.Helpers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Local broadcasts to MainActivity's receiver
 */
public class BroadcastUtility {

    private Context context;

    public BroadcastUtility(Context context) {
        this.context = context;
    }

    public void sendBroadcast(String action) {
        send(new Intent(action));
    }

    /**
     * The url and text travel as the extras "shortenedUrl" and "textContent". DownloadService's
     * broadcasts carry the same keys when TaskFetchContent started it.
     */
    public void sendShareBroadCast(String action, String shortenedUrl, String textContent) {
        Intent intent = new Intent(action);
        intent.putExtra("shortenedUrl", shortenedUrl);
        intent.putExtra("textContent", textContent);
        send(intent);
    }

    public void sendFacebookLinkBroadCast(String link, String hashtag) {
        // Reuses the share extras under the action "facebook_share_link": the link goes in
        // "shortenedUrl" and the hashtag in "textContent".
        sendShareBroadCast("facebook_share_link", link, hashtag);
    }

    public void openDeepLinkURL(String url, String platform) {
        Intent intent = new Intent("deeplink");
        intent.putExtra("deeplink_url", url);
        intent.putExtra("deeplink_platform", platform);
        send(intent);
    }

    public void sendPushBroadCast(String objectId, String location, String startDate, String endDate, String url, String type) {
        Intent intent = new Intent("download");
        intent.putExtra("objectId", objectId);
        intent.putExtra("location", location);
        intent.putExtra("start_date", startDate);
        intent.putExtra("end_date", endDate);
        intent.putExtra("broadcast_broadcast", url);
        intent.putExtra("broadcast_broadcasttype", type);
        send(intent);
    }

    /**
     * The manager is one per process, so every helper instance reaches the same receivers.
     */
    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
