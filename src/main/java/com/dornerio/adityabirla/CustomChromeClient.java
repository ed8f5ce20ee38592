/*
 * Passes the page's window and file-input events from the WebView on to the listener, which holds
 * the pop-up and the upload callbacks. Only the old file input starts a picker itself, using the
 * activity it was given.
 */
package com.dornerio.adityabirla;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dornerio.adityabirla.Interface.ICustomChromeClientListener;

public class CustomChromeClient extends WebChromeClient {

    private Activity activity;
    private ICustomChromeClientListener listener;

    public CustomChromeClient(Activity activity, ICustomChromeClientListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A window opened by the page becomes the pop-up
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The listener's answer tells the WebView whether a new window will be delivered through
        // resultMsg.
        return listener.onCustomChromeClientWindowCreated(resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        listener.closePopup();
    }

    /**
     * File input of the page
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        listener.onShowFileChooser(filePathCallback);
        // True means the listener now holds filePathCallback and must answer it, with null when
        // nothing is picked.
        return true;
    }

    /**
     * File input before Lollipop; the result comes back for request code 1
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The callback is handed over before the picker starts, so it is already held when the
        // result comes back. Request code 1 is also used by CommonMethods.openDialogFileChooser.
        listener.onReceiveUploadMessage(uploadMsg);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
    }
}
