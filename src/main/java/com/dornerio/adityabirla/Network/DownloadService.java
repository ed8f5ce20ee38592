/*
 * Handles one start intent at a time on the IntentService worker thread. It maps sharePlatform to
 * a broadcast action and streams the file in 8 KB chunks. It sends a Download after each new whole
 * percent (except for Facebook shares) and once more at the end. Every broadcast copies all extras
 * of the start intent, so receivers get the share url and text back with the progress.
 */
package com.dornerio.adityabirla.Network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornerio.adityabirla.Models.Download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads fileUrl into the public Downloads folder under fileName and tells MainActivity's
 * receiver of its progress, with the share extras it was started with
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String sharePlatform = intent.getStringExtra("sharePlatform");
        String action;
        if ("facebook".equals(sharePlatform)) {
            action = "facebook_share_download";
        } else if ("whatsapp".equals(sharePlatform)) {
            action = "whatsapp_share";
        } else if ("birthdayShare".equals(sharePlatform)) {
            action = "birthday_share";
        } else {
            // Any other platform, or none, uses "message_progress".
            action = "message_progress";
        }

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        path.mkdirs();
        try {
            URLConnection connection = new URL(intent.getStringExtra("fileUrl")).openConnection();
            // getContentLength is -1 when the server sends no length. Progress then stays 0, so
            // only the final broadcast is sent.
            long totalFileSize = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(new File(path, intent.getStringExtra("fileName")));
            byte[] buffer = new byte[8192];
            long currentFileSize = 0;
            int lastProgress = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                currentFileSize += count;
                // Example: 8192 of 20000 bytes gives 8192*100/20000 = 40. The product is a long,
                // so it cannot overflow int.
                int progress = totalFileSize > 0 ? (int) (currentFileSize * 100 / totalFileSize) : 0;
                // The Facebook share waits for the whole file
                if (progress > lastProgress && progress < 100 && !action.equals("facebook_share_download")) {
                    sendDownload(intent, action, new Download(progress, currentFileSize, totalFileSize));
                    // Only a rise sends a broadcast, so several reads within one percent send one
                    // update. 100 is held back for the final broadcast.
                    lastProgress = progress;
                }
            }
            output.close();
            input.close();
            // The total is the number of bytes actually read, so it is right even when the length
            // was unknown.
            sendDownload(intent, action, new Download(100, currentFileSize, currentFileSize));
        } catch (IOException e) {
            // On failure only a log line is written and no broadcast is sent.
            Log.e("download_error", e.toString());
        }
    }

    private void sendDownload(Intent intent, String action, Download download) {
        Intent broadcast = new Intent(action).putExtras(intent).putExtra("download", download);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
