/*
 * Routes navigation inside the app's WebView. mailto links open an email intent, and the listed
 * social and media hosts and the portal host load in place. Share and deep-link URLs on the
 * sharehub hosts become native share work, and any other URL is handed to the listener. When the
 * feed page finishes loading, it reads the login token and user details the web app keeps in
 * localStorage, saves them to the "SharedPrefsKey" preferences and then starts a user update. The
 * Activity passed in serves for toasts, intents, services and preferences, and the listener is
 * told about each finished page.
 */
package com.dornerio.adityabirla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dornerio.adityabirla.Helpers.BroadcastUtility;
import com.dornerio.adityabirla.Helpers.CommonMethods;
import com.dornerio.adityabirla.Interface.IWebviewClientListener;
import com.dornerio.adityabirla.Network.DownloadService;
import com.dornerio.adityabirla.Network.TaskFetchContent;
import com.dornerio.adityabirla.Network.TaskUpdateUser;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebViewClient extends WebViewClient {

    private Activity activity;
    private IWebviewClientListener listener;
    private BroadcastUtility broadcastUtilityObject;
    /**
     * Compared by exact, case-sensitive match to decide which pages load silently in place; a null
     * value matches no host.
     */
    private String portalHost;

    /**
     * Custom webview constructor
     * */
    public CustomWebViewClient(Activity context, IWebviewClientListener activityListener, String portalHost) {
        this.activity = context;
        this.listener = activityListener;
        // The helper receives the application context rather than the Activity itself.
        broadcastUtilityObject = new BroadcastUtility(context.getApplicationContext());
        this.portalHost = portalHost;
    }

    /**
     * Internal URL handler
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns true when the URL is handled here and must not load, and false to let the
        // WebView load it. The checks run in a fixed order: mailto, social hosts, share
        // interception, portal host, and then the listener. A mailto URI is opaque, so its host is
        // null.
        String host = Uri.parse(url).getHost();
        Uri uri = Uri.parse(url);

        //Email intent
        if(url.startsWith("mailto")){
            // MailTo.parse splits out the to, subject, body and cc fields; the intent starts
            // directly and the URL is consumed.
            MailTo mt = MailTo.parse(url);
            Intent i = newEmailIntent(activity,mt.getTo(),mt.getSubject(),mt.getBody(),mt.getCc());
            activity.startActivity(i);
            return true;
        }

        //Social network and media hosts are loaded in the same webview
        if (host != null && (host.equals("m.facebook.com") ||
                host.equals("www.facebook.com") ||
                host.equals("h.facebook.com") ||
                host.contains("twitter.com") ||
                host.equals("www.linkedin.com") ||
                host.equals("res.cloudinary.com"))) {
            // contains accepts any host with twitter.com inside it, such as mobile.twitter.com,
            // while each other host needs an exact match.
            return false;
        }


        //Check If sharing module
        if(interceptSocialShare(uri)) {
            // A matched share URL is consumed even when a permission or installed-app check stops
            // the share, because interceptSocialShare returns true as soon as a share host
            // matches.
            return true;
        }


        //If the host matches the portal domain, let the webview load it
        if(host != null && host.equals(portalHost)){
            return false;
        }

        // Any other host, including a null one such as from a data: URL, goes to the listener, and
        // its answer is passed straight back to the WebView.
        return listener.onUrlLoading(url);
    }


    /**
     * WebViewClient was started to load a new page
     * */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A toast shows only for hosts other than the portal; URLs without a host show nothing.
        String host = Uri.parse(url).getHost();
        if(host!=null){
            if(!host.equals(portalHost)){
                Toast.makeText(activity, activity.getResources().getString(R.string.str_loading_please_wait),Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onPageFinished(WebView webView, String url) {

        //When the webview reaches the feed page, read the stored login data from the page
        if(url.equals("https://mobile-client.sharehub.example/#/feeds")){

            //Get access token and user data from JavaScript injection
            getDataFromJS(webView);
            getUserDetails(webView);

        }
        // The URL above must equal the feed address exactly, so an extra slash or query skips the
        // reads. The JavaScript reads are only queued there and finish later in callbacks, so the
        // listener can be told before the preferences are written.
        super.onPageFinished(webView, url);
        listener.urlOnPageFinished(url);

    }


    /**
     * Create email intent
     * */
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        // ACTION_SEND with the message/rfc822 type targets mail apps; the recipient and cc each go
        // in one-element arrays, and cc is left out when the mailto has none.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (cc != null)
            intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
    }


    /**
     * SSL Error handler
     * */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // Defers to the base WebViewClient handling of the certificate error.
        super.onReceivedSslError(view,handler,error);

    }

    private boolean interceptSocialShare (Uri uri) {

        // Returns true when the URI is one of six share or deep-link kinds and starts the matching
        // work; any other URI gives false so shouldOverrideUrlLoading goes on. Every check tests
        // isHierarchical, directly or through hasHost, before getQueryParameter, which throws
        // UnsupportedOperationException on opaque URIs.
        String path = uri.getPath();

        //If the content is an Instagram share
        boolean isInstagram = uri.isHierarchical() && path != null
                && path.endsWith("/api/instagram/content") && uri.getQuery() != null;

        //If the content is a Facebook share
        boolean isFacebook = hasHost(uri, "fb.sharehub.example") && uri.getQueryParameter("link") != null;

        //If the content is a Whatsapp share
        boolean isWhatsapp = hasHost(uri, "whatsapp.sharehub.example") && uri.getQueryParameter("link") != null;

        //If the content is from a campaign FB post
        boolean isCampaignFacebook = hasHost(uri, "campaign_fb.sharehub.example");

        //If the content is from a birthday share
        boolean isShare = hasHost(uri, "share.sharehub.example");

        //If the content is a DeepLink
        boolean isDeepLink = hasHost(uri, "deeplink.sharehub.example");


        if(isInstagram || isFacebook || isCampaignFacebook || isWhatsapp || isShare || isDeepLink ) {

            // Read for every share kind; either may be null when the query lacks it.
            String contentId = uri.getQueryParameter("contentId");
            String employeeId = uri.getQueryParameter("employeeId");
            String sharePlatform;

            // && binds tighter than ||, so a plain Facebook link gives false || (false && ...),
            // which is "facebook", while WhatsApp, birthday and deep-link URIs fall to
            // "instagram".
            if(isInstagram || !isFacebook && !isCampaignFacebook) {
                sharePlatform = "instagram";
            } else {
                sharePlatform = "facebook";
            }


            // Instagram share needs the Instagram app, unless it is marked as another share
            if (isInstagram) {

                // other_share equal to "1" lets the share go ahead without the Instagram app
                // installed.
                String otherShare = uri.getQueryParameter("other_share");

                TaskFetchContent taskFetchContent = new TaskFetchContent();

                // The share goes ahead only when the permission request returns true; with
                // other_share=1 the installed-app check is skipped.
                if (CommonMethods.requestPermissionFromUser(activity, 2)) {

                    if (!CommonMethods.getInstalledAppsPackageNameList(activity).contains("com.instagram.android") && !"1".equals(otherShare)) {

                        Toast.makeText(activity.getApplicationContext(),
                                "Install Instagram mobile app to make a share.",
                                Toast.LENGTH_LONG).show();

                    } else {

                        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.str_loading_instagram), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // The last argument is the literal text "NULL" rather than a null
                        // reference, as in the other non-campaign fetches.
                        taskFetchContent.start(activity, contentId, employeeId, sharePlatform, "NULL");

                    }

                }
            }

            // Facebook share fetches the content of the given link
            if (isFacebook) {

                TaskFetchContent taskFetchContent = new TaskFetchContent();
                String link = uri.getQueryParameter("link");
                Toast.makeText(activity, activity.getResources().getString(R.string.str_loading_please_wait), Toast.LENGTH_SHORT).show();
                // The link query value takes the place of the content id here.
                taskFetchContent.start(activity, link, employeeId, sharePlatform, "NULL");

            }

            //If the content is from a campaign Facebook post
            if (isCampaignFacebook) {

                //Get campaign type
                String type = uri.getQueryParameter("type");

                String hashtag = uri.getQueryParameter("hashtag");


                //Process each type (album, post, image, url, text types) of campaign
                int num = -1;
                // A missing or unknown type leaves num at -1, so no branch below runs but the URL
                // is still consumed.
                if(type!=null) {
                    switch (type) {
                        case "album":
                            num = 0;
                            break;
                        case "images":
                            num = 1;
                            break;
                        case "post":
                            num = 2;
                            break;
                        case "url":
                            num = 3;
                            break;
                        case "text":
                            num = 4;
                            break;
                    }
                }

                switch (num) {
                    case 0:
                    case 1:
                        // Album and images both download the image parameter through
                        // DownloadService with the hashtag as share text; the image value is null
                        // when the query lacks it.
                        if (CommonMethods.requestPermissionFromUser(activity, 2)) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.str_loading_please_wait), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(activity, DownloadService.class);
                            String imageFileUrl = uri.getQueryParameter("image");
                            String imageFileName = CommonMethods.getFileNameFromUrl(imageFileUrl);
                            intent.putExtra("fileUrl", imageFileUrl);
                            intent.putExtra("fileName", imageFileName);
                            intent.putExtra("shortenedUrl", "NULL");
                            intent.putExtra("textContent", hashtag);
                            intent.putExtra("sharePlatform", "facebook");
                            intent.putExtra("canShare", true);
                            activity.startService(intent);
                        }
                        break;
                    case 2:
                        String postContentId = uri.getQueryParameter("contentId");
                        String campaignId = uri.getQueryParameter("campaignId");
                        TaskFetchContent taskFetchContent = new TaskFetchContent();
                        Toast.makeText(activity, activity.getResources().getString(R.string.str_loading_please_wait), Toast.LENGTH_SHORT).show();
                        // Only the post type passes a real campaign id to the fetch.
                        taskFetchContent.start(activity, postContentId, employeeId, sharePlatform, campaignId);
                        break;
                    case 3:
                        String urlContentID = uri.getQueryParameter("contentId");
                        // The url type sends the content id and hashtag as a broadcast instead of
                        // fetching here.
                        broadcastUtilityObject.sendFacebookLinkBroadCast(urlContentID,hashtag);
                        break;
                    case 4:
                        Toast.makeText(activity, activity.getResources().getString(R.string.sharing_disabled_facebook), Toast.LENGTH_SHORT).show();
                        break;
                }

            }

            //If the content is from a whatsapp share
            if (isWhatsapp) {

                Log.i("sharehub","going to whatsapp");
                String link = uri.getQueryParameter("link");

                TaskFetchContent taskFetchContent = new TaskFetchContent();
                // WhatsApp uses request code 3 here rather than 2, and passes "whatsapp" instead
                // of the computed sharePlatform.
                if (CommonMethods.requestPermissionFromUser(activity, 3)) {

                    if (!CommonMethods.getInstalledAppsPackageNameList(activity).contains("com.whatsapp")) {

                        Toast.makeText(activity.getApplicationContext(),
                                "Install Whatsapp mobile app to make a share.",
                                Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.str_loading_please_wait), Toast.LENGTH_SHORT).show();
                        taskFetchContent.start(activity, link, employeeId, "whatsapp", "NULL");
                    }

                }
            }



            //Birthday banner share
            if (isShare) {
                if (CommonMethods.requestPermissionFromUser(activity, 2)) {
                    // The banner downloads with fixed birthday text and an empty shortenedUrl,
                    // unlike the "NULL" sent for campaign images.
                    String imageFileUrl = uri.getQueryParameter("banner");

                    Intent intent = new Intent(activity, DownloadService.class);
                    String imageFileName = CommonMethods.getFileNameFromUrl(imageFileUrl);
                    intent.putExtra("fileUrl", imageFileUrl);
                    intent.putExtra("fileName", imageFileName);
                    intent.putExtra("shortenedUrl", "");
                    intent.putExtra("textContent", "Happy Birthday");
                    intent.putExtra("sharePlatform", "birthdayShare");
                    intent.putExtra("canShare", true);
                    activity.startService(intent);

                }
            }


            //If the content is a Deeplink
            if (isDeepLink) {

                String urlValue = uri.getQueryParameter("url");
                String urlType = uri.getQueryParameter("platform");

                // Either value may be null and is passed to the broadcast helper as read.
                broadcastUtilityObject.openDeepLinkURL(urlValue,urlType);

            }


            // More than one flag can be true, e.g. a fb.sharehub.example URL with a link parameter
            // and a path ending in /api/instagram/content runs both the Instagram and Facebook
            // branches, both with sharePlatform "instagram".
            return true;
        }

        return false;
    }

    private static boolean hasHost(Uri uri, String expectedHost) {
        // An opaque URI such as mailto: has no authority, so it never matches; hosts compare
        // case-insensitively, so FB.sharehub.example matches.
        if (!uri.isHierarchical()) {
            return false;
        }
        String host = uri.getHost();
        return host != null && host.equalsIgnoreCase(expectedHost);
    }

    public void getDataFromJS(WebView webView){

        // evaluateJavascript runs asynchronously and passes the result to the callback as a JSON
        // string. A missing storage item yields "null", which makes JSONObject throw, so no token
        // is stored; getString also throws when access_token is absent.
        webView.evaluateJavascript("(function() { return JSON.parse(window.localStorage.getItem('ngStorage-userOauthDetails')) })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {

                    JSONObject jsonObject = new JSONObject(s);
                    String access_token = jsonObject.getString("access_token");

                    SharedPreferences sharedPrefs = activity.getSharedPreferences("SharedPrefsKey",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
                    sharedEditor.putString("access_token", access_token);
                    sharedEditor.commit();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getUserDetails(WebView webView){
        // email, organizationId and employeeId must all be present; if any is missing getString
        // throws, nothing is stored and the update task is not started.
        webView.evaluateJavascript("(function() { return JSON.parse(window.localStorage.getItem('ngStorage-userData')) })();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                     String email = jsonObject.getString("email");
                     String organizationId = jsonObject.getString("organizationId");
                     String employeeId = jsonObject.getString("employeeId");


                    SharedPreferences sharedPrefs = activity.getSharedPreferences("SharedPrefsKey",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
                    sharedEditor.putString("SharedPrefKeyOrganizationId", organizationId);
                    sharedEditor.putString("SharedPrefKeyEmployeeEmail", email);
                    sharedEditor.putString("SharedPrefKeyEmployeeId", employeeId);
                    sharedEditor.commit();



                    // commit returns only after the write, so the new values are already saved
                    // when TaskUpdateUser starts.
                    new TaskUpdateUser().start(activity);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
