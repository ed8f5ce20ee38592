/*
 * Robolectric tests that drive MainActivity's WebView callbacks by hand, through the shadow's
 * chrome client and download listener. They check the views, started intents, callbacks, toasts
 * and saved files that follow. The download test also runs DownloadService itself and idles the
 * main looper so its broadcast reaches the activity.
 */
package com.dornerio.adityabirla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dornerio.adityabirla.Activity.MainActivity;
import com.dornerio.adityabirla.Network.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Pop-up windows, file upload and file download from the page */
public class PageTest extends AppTest {

    @Test
    public void pageWindowOpensAPopupThatCloses() {
        MainActivity activity = launch(launcherIntent());
        WebView webView = webView(activity);
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        ViewGroup frame = activity.findViewById(R.id.webview_frame);
        View closeButton = activity.findViewById(R.id.closeButton);

        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The message targets the main looper and carries the transport, as the WebView would pass
        // it. True means a new window was supplied.
        assertTrue(chromeClient.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertEquals(2, frame.getChildCount());
        // The pop-up WebView sits above the main one as the frame's second child, and it is built
        // on the activity.
        assertSame(transport.getWebView(), frame.getChildAt(1));
        assertSame(activity, transport.getWebView().getContext());
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        closeButton.performClick();
        // The close button removes the pop-up and hides itself.
        assertEquals(1, frame.getChildCount());
        assertEquals(View.GONE, closeButton.getVisibility());

        // The page closes its own window
        transport = webView.new WebViewTransport();
        chromeClient.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // onCloseWindow for the pop-up's own WebView also removes it.
        chromeClient.onCloseWindow(transport.getWebView());
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void fileInputGetsThePickedFileUnder20MB() throws Exception {
        MainActivity activity = launch(launcherIntent());
        WebChromeClient chromeClient = shadowOf(webView(activity)).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();

        assertTrue(chromeClient.onShowFileChooser(webView(activity), received::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is a chooser started for request code 1, and its result is answered through
        // that same intent.
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.fromFile(File.createTempFile("photo", ".jpg"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The page callback gets a one-item array holding the picked uri.
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        chromeClient.onShowFileChooser(webView(activity), received::add, null);
        File large = File.createTempFile("video", ".mp4");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 21 MB is 22020096 bytes, above the 20 MB limit that the message names.
            file.setLength(21L * 1024 * 1024);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(large)));
        assertEquals(2, received.size());
        // The callback was called twice in all, so each chooser answered it exactly once. The file
        // that is too large is answered with null rather than its uri.
        assertNull(received.get(1));
        assertEquals("Image upload must be 20MB or lesser in size", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadIsSavedWithStoragePermission() throws Exception {
        MainActivity activity = launch(launcherIntent());
        String fileUrl = server.url() + "images/share.png";
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(fileUrl, "", "", "image/png", 0);
        // Without the storage permission, the download only asks for it and starts no service.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(fileUrl, "", "", "image/png", 0);
        // The started service runs here on the test thread. handleIntent calls onHandleIntent,
        // which fetches the file from the stub server.
        Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // Idling the main looper delivers the local broadcast, so the activity shows its toast.
        ShadowLooper.idleMainLooper();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share.png");
        // The saved file, named by the url's last segment, must equal the stub's file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/portalstub/images/share.png")), Files.readAllBytes(saved.toPath()));
        assertEquals("File Downloaded", ShadowToast.getTextOfLatestToast());
    }
}
