/*
 * One-shot AsyncTask. start records the activity and platform; execute runs the GET on a worker
 * thread; onPostExecute routes the answer on the main thread. Facebook shares and WhatsApp shares
 * without an image go straight to a local broadcast. Every other case downloads the image through
 * DownloadService, whose broadcasts carry the share extras on.
 */
package com.dornerio.adityabirla.Network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dornerio.adityabirla.Helpers.BroadcastUtility;
import com.dornerio.adityabirla.Helpers.CommonMethods;

import org.json.JSONObject;

/**
 * Asks the portal's API for the image, shortened url and text of a content to share, then hands
 * them on to the share of the platform
 */
public class TaskFetchContent extends AsyncTask<String, Void, JSONObject> {

    private Activity activity;
    private String sharePlatform;

    /**
     * An AsyncTask can be executed only once, so each share needs a new instance.
     */
    public void start(Activity activity, String content, String employeeId, String sharePlatform, String campaignId) {
        this.activity = activity;
        this.sharePlatform = sharePlatform;
        // Values are encoded: a content "a b" becomes contentId=a%20b.
        String query = new Uri.Builder()
                .appendQueryParameter("contentId", content)
                .appendQueryParameter("employeeId", employeeId)
                .appendQueryParameter("platform", sharePlatform)
                .appendQueryParameter("campaignId", campaignId)
                .build().getEncodedQuery();
        execute(query);
    }

    @Override
    protected JSONObject doInBackground(String... query) {
        return CommonMethods.callPortalApi(activity, "api/content", query[0], false);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (result == null) {
            Toast.makeText(activity, "The content could not be fetched, please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        // optString gives "" for a missing key, so an absent imageUrl shows up as empty.
        String imageUrl = result.optString("imageUrl");
        String shortenedUrl = result.optString("shortenedUrl");
        String textContent = result.optString("textContent");
        BroadcastUtility broadcastUtility = new BroadcastUtility(activity);

        if (sharePlatform.equals("facebook")) {
            // The Facebook share needs no download here, because it gets only the shortened url
            // and the text.
            broadcastUtility.sendShareBroadCast("facebook_share", shortenedUrl, textContent);
        } else if (sharePlatform.equals("whatsapp") && imageUrl.isEmpty()) {
            broadcastUtility.sendShareBroadCast("whatsapp_share_noimage", shortenedUrl, textContent);
        } else {
            Intent intent = new Intent(activity, DownloadService.class);
            intent.putExtra("fileUrl", imageUrl);
            // The file name is the url's last path segment, so an image at ".../images/share.png"
            // is saved as share.png in Downloads.
            intent.putExtra("fileName", CommonMethods.getFileNameFromUrl(imageUrl));
            intent.putExtra("shortenedUrl", shortenedUrl);
            intent.putExtra("textContent", textContent);
            intent.putExtra("sharePlatform", sharePlatform);
            intent.putExtra("canShare", true);
            activity.startService(intent);
        }
    }
}
