package com.dornerio.adityabirla.Interface;

public interface IWebviewClientListener {

    /**
     * A url outside the portal and the social hosts; true when it was handled outside the WebView
     */
    boolean onUrlLoading(String url);

    /**
     * This is given the url of each page that finishes loading.
     */
    void urlOnPageFinished(String url);
}
