package com.dornerio.adityabirla.Interface;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;

public interface ICustomChromeClientListener {

    /**
     * The page opens a window; resultMsg carries the WebViewTransport to put the new WebView in
     */
    boolean onCustomChromeClientWindowCreated(Message resultMsg);

    /**
     * This is the pre-Lollipop upload callback, passed in by CustomChromeClient.openFileChooser.
     */
    void onReceiveUploadMessage(ValueCallback<Uri> valueCallback);

    /**
     * The listener must answer this callback once, with null when no file is taken.
     */
    void onShowFileChooser(ValueCallback<Uri[]> filePathCallback);

    void closePopup();
}
