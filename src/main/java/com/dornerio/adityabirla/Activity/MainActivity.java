/*
 * Hosts the portal web app in a full-screen WebView and connects it to the device. Local
 * broadcasts drive sharing, deep links and in-page redirects, popups opened by page scripts go
 * into a second WebView, and file-chooser results return through onActivityResult. onCreate reads
 * a stored URL in initActivityFlow and derives portalHost and webUrl from it; the host checks and
 * link rewriting later depend on those two fields. The receiver is registered in onResume and
 * unregistered in onPause and onDestroy, so broadcasts are handled only while the screen is in the
 * foreground. onResume either loads a portal link from the launching intent or falls back to
 * checkNetworkState, which loads the portal page when a network is connected.
 */
package com.dornerio.adityabirla.Activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornerio.adityabirla.Application.Dornerio;
import com.dornerio.adityabirla.CustomChromeClient;
import com.dornerio.adityabirla.CustomWebViewClient;
import com.dornerio.adityabirla.Helpers.CommonMethods;
import com.dornerio.adityabirla.Interface.ICustomChromeClientListener;
import com.dornerio.adityabirla.Interface.IWebviewClientListener;
import com.dornerio.adityabirla.Models.Download;
import com.dornerio.adityabirla.Network.DownloadService;
import com.dornerio.adityabirla.Network.TaskUpdateUser;
import com.dornerio.adityabirla.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Acts as its own click listener and as the listener for both web clients, so page-finished,
 * URL-loading, new-window and file-chooser events from the WebViews all come back to methods on
 * this instance.
 */
public class MainActivity extends Activity implements View.OnClickListener, IWebviewClientListener, ICustomChromeClientListener {
    @SuppressWarnings("unused")
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Application context assigned at the end of onCreate; the share-intent builders use it for
     * the FileProvider lookup, and they run only from broadcasts received after onResume, so it is
     * set by then.
     */
    private Context context;
    private Activity activity;
    private Button closeButton, noConnectionButton;
    /**
     * The portal page itself; every redirect script and reload targets this view, never the popup.
     */
    protected WebView mainWebView;
    /**
     * The single popup WebView, or null when none is open; onCustomChromeClientWindowCreated
     * refuses a new window while this is non-null, and closePopUp resets it to null.
     */
    private WebView webViewPop;
    private ClipboardManager clipboard;

    /**
     * Created in initActivityFlow; the three Facebook share actions in the receiver call show on
     * it.
     */
    private ShareDialog shareDialog = null;
    /**
     * Receives every activity result that gets past the early returns in onActivityResult, so the
     * share dialog's callback can learn the outcome.
     */
    private CallbackManager callbackManager;


    /**
     * True for two seconds after a back press that moved the WebView back; a second back press
     * inside that window leaves the activity instead of going further back.
     */
    private boolean backPressed = false;
    private boolean largeFileFlag = false;
    /**
     * Reused only by createInstagramIntent; the other share builders use a local intent.
     */
    Intent share;


    /**
     * Single-Uri file callback used below Lollipop, answered and cleared in the legacy branch of
     * onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending file-chooser callback; each one is answered exactly once, with results or null, and
     * then set to null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Path returned by CommonMethods.openDialogFileChooser, used as the result when the chooser
     * comes back with no data.
     */
    private String mCameraPhotoPath;

    /**
     * Base for every redirect script; replaced by the stored URL in initActivityFlow, by a
     * portal-host install referrer, and by a portal link in the launching intent.
     */
    private String url = "https://mobile-portal.example/";
    /**
     * After initActivityFlow this holds a bare host, portalHost with "mobile-" removed, e.g.
     * "mobile-portal.example" becomes "portal.example"; onResume replaces it in incoming links.
     */
    private String webUrl = "https://portal.example/";
    /**
     * Host of url, set in initActivityFlow; isPortalHost, urlOnPageFinished and the popup's web
     * client compare against it.
     */
    private String portalHost = "mobile-portal.example";
    /**
     * Shown by checkNetworkState when no mobile or Wi-Fi connection is up, hidden once one is.
     */
    private LinearLayout noConnectionView;
    /**
     * Parent that popup WebViews are added to and removed from.
     */
    private FrameLayout webViewContainer;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SharedPreferences sharedpreferences;

    /**
     * Null until the first onPause or onSaveInstanceState; checkNetworkState loads the default
     * page only while this is null or the WebView has no URL.
     */
    private Bundle webViewBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Preferences must exist before initActivityFlow, which reads the stored application URL
        // from them.
        sharedpreferences = getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE);

        // Runs before any view setup, so url and portalHost already reflect the stored URL when
        // the WebViews are configured.
        initActivityFlow();
        mainWebView = findViewById(R.id.mainWebView);
        noConnectionView = findViewById(R.id.noConnection);

        noConnectionButton = findViewById(R.id.noConnectionButton);
        noConnectionButton.setOnClickListener(this);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);

        // Cookies are accepted process-wide, covering both the main WebView and any popup.
        CookieManager.getInstance().setAcceptCookie(true);
        webViewContainer = findViewById(R.id.webview_frame);

        setWebViewSettings(mainWebView);
        mainWebView.setWebViewClient(new CustomWebViewClient(this, this, "mobile-portal.example"));
        mainWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The chrome client routes new-window requests and file-chooser calls back into this
        // activity.
        mainWebView.setWebChromeClient(new CustomChromeClient(this, this));
        context = getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    }


    @Override
    public void onClick(View v) {
        // The close button removes the popup; the retry button on the offline view checks the
        // network again and loads the page if a connection is up.
        switch (v.getId()) {
            case R.id.closeButton:
                closePopUp();
                break;
            case R.id.noConnectionButton:
                checkNetworkState();
                break;
        }
    }

    /**
     * One receiver handles every action registered in initReceiver and dispatches on the action
     * string; a registered action without a case, such as "registrationComplete", does nothing.
     * Most cases read extras through getExtras(), so senders must attach a bundle.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intent_action = intent.getAction();
            switch (intent_action) {
                case "VersionCallBroadCast":
                    int existing_app_version_number = sharedpreferences.getInt("SharedPrefKeyExistingVersionNumber", -1);
                    int latest_app_version_number = sharedpreferences.getInt("SharedPrefKeyLatestVersionNumber", -1);
                    // Acts only when both stored numbers exist and differ; e.g. existing 5 and
                    // latest 6 clears cache and history, while a missing value (-1) on either side
                    // leaves them alone.
                    if (latest_app_version_number != -1 && existing_app_version_number != -1 && (latest_app_version_number != existing_app_version_number)) {
                        if (mainWebView != null) {
                            try {
                                // clearCache(false) clears the in-memory cache only; the following
                                // clearCache(true) also removes cached files on disk.
                                mainWebView.clearCache(false);
                                mainWebView.clearCache(true);
                                mainWebView.clearHistory();
                            } catch (Exception exception) {
                                Log.e("cache_error", exception.toString());
                            }
                        }
                    }
                    break;
                case "ACTION_RECEIVE_INSTALL_REFERRER":
                    // The referrer is shown in a toast whenever present, but adopted as url only
                    // when its host is a portal host; isPortalHost returns false when the parsed
                    // host is null.
                    String referrer_data = Dornerio.getReferrerData(MainActivity.this);
                    if (referrer_data != null) {
                        Toast.makeText(getApplicationContext(), "referrer_data: " + referrer_data, Toast.LENGTH_LONG).show();
                        if (isPortalHost(Uri.parse(referrer_data).getHost()))
                            url = referrer_data;
                        Log.i("referrer_data", referrer_data);
                    }
                    break;
                case "facebook_share":
                case "facebook_share_link":
                case "facebook_share_download":
                    String shortenedUrl = intent.getExtras().getString("shortenedUrl");
                    String textContent = intent.getExtras().getString("textContent");
                    String fileName = intent.getExtras().getString("fileName");
                    // The shortened URL is persisted with commit, a synchronous write, before any
                    // dialog opens.
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("share_shortned_url", shortenedUrl);
                    editor.commit();

                    // The action picks the content: "_link" shares a link for a campaign link,
                    // "_download" shares the downloaded photo, and plain "facebook_share" shares a
                    // link as a post.
                    if (intent_action.equals("facebook_share_link")) {
                        CommonMethods.ShareContentClass content = CommonMethods.createFacebookShareContent("campaign_link", shortenedUrl, textContent, false);
                        shareDialog.show(content.shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                    } else if (intent_action.equals("facebook_share_download")) {
                        // The photo is expected in the public Downloads directory under the given
                        // file name, the same directory the WebView download listener prepares.
                        String sharePhotoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                + "/" + fileName;

                        // The trailing true selects photo content, so sharePhotoContent is shown
                        // instead of shareLinkContent.
                        CommonMethods.ShareContentClass content = CommonMethods.createFacebookShareContent("campaign", sharePhotoPath, textContent, true);
                        shareDialog.show(content.sharePhotoContent, ShareDialog.Mode.AUTOMATIC);
                    } else {
                        CommonMethods.ShareContentClass content = CommonMethods.createFacebookShareContent("post", shortenedUrl, textContent, false);
                        shareDialog.show(content.shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                    }
                    break;
                case "whatsapp_share_noimage":

                    // Sends plain text only, restricted to the single package set below, with no
                    // attachment.
                    String whatsappShareContent = intent.getExtras().getString("textContent");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, whatsappShareContent);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                    break;
                case "facebook_error":
                    Toast.makeText(getApplicationContext(), R.string.fb_experience_message, Toast.LENGTH_SHORT).show();
                    break;

                case "whatsapp_share":
                    // Progress broadcasts arrive repeatedly; every update below 100 is ignored and
                    // only the final one shares or reports.
                    Download downloadWhatsApp = intent.getParcelableExtra("download");
                    boolean canShare;
                    int progressWhatsApp = downloadWhatsApp.getProgress();
                    if (progressWhatsApp == 100) {
                        String fileNameWhatsApp = intent.getExtras().getString("fileName");
                        String textContentWhatsApp = intent.getExtras().getString("textContent");
                        // canShare false marks a plain download, which only gets a "File
                        // Downloaded" toast.
                        canShare = intent.getExtras().getBoolean("canShare");
                        if (canShare) {
                            String sharePhotoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    + "/" + fileNameWhatsApp;
                            createWhatsappIntent(sharePhotoPath, textContentWhatsApp);

                        } else {
                            Toast.makeText(getApplicationContext(), "File Downloaded", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case "birthday_share":
                    Download download = intent.getParcelableExtra("download");
                    boolean canShareImage;
                    int progress = download.getProgress();
                    if (progress == 100) {
                        String fileNameBirthday = intent.getExtras().getString("fileName");
                        String textContentBirthday = intent.getExtras().getString("textContent");
                        canShareImage = intent.getExtras().getBoolean("canShare");
                        if (canShareImage) {
                            String sharePhotoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    + "/" + fileNameBirthday;
                            // createShareIntent sets no package, so the system lets the user pick
                            // the receiving app.
                            createShareIntent(sharePhotoPath, textContentBirthday);
                        } else {
                            Toast.makeText(getApplicationContext(), "File Downloaded", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case "message_progress":
                    // Same completion check as above, but the finished file goes to
                    // createInstagramIntent together with the shortened URL.
                    Download downloadFile = intent.getParcelableExtra("download");
                    boolean canShareFile;
                    int progressFile = downloadFile.getProgress();
                    if (progressFile == 100) {
                        String fileNameFile = intent.getExtras().getString("fileName");
                        String shortenedUrlFile = intent.getExtras().getString("shortenedUrl");
                        String textContentFile = intent.getExtras().getString("textContent");
                        canShareFile = intent.getExtras().getBoolean("canShare");
                        if (canShareFile) {
                            String sharePhotoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    + "/" + fileNameFile;
                            createInstagramIntent(sharePhotoPath, shortenedUrlFile, textContentFile);

                        } else {
                            Toast.makeText(getApplicationContext(), "File Downloaded", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "facebook_share_done":
                    // After a completed share the popup is closed and the portal page reloaded.
                    closePopup();
                    mainWebView.reload();
                    break;

                case "download":
                    // Fields from the payload are passed as-is to redirectWebviewUsingJavascript;
                    // location selects the route there.
                    String location = intent.getExtras().getString("location");
                    String cid = intent.getExtras().getString("objectId");
                    String start_date = intent.getExtras().getString("start_date");
                    String end_date = intent.getExtras().getString("end_date");
                    String broadcast = intent.getExtras().getString("broadcast_broadcast");
                    String broadcast_type = intent.getExtras().getString("broadcast_broadcasttype");
                    redirectWebviewUsingJavascript(location, cid, start_date, end_date, broadcast, broadcast_type);


                    break;
                case "deeplink":
                    String deeplinkPlatform = intent.getExtras().getString("deeplink_platform");
                    String deeplinkUrl = intent.getExtras().getString("deeplink_url");
                    // Unknown platform names map to the default package in getPackage.
                    String uri_package = getPackage(deeplinkPlatform);
                    Uri uri = Uri.parse(deeplinkUrl);
                    Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
                    deepLinkIntent.setPackage(uri_package);
                    // The app for the platform is tried first; if it is not installed,
                    // ActivityNotFoundException sends the same URL to any app that can view it.
                    try {
                        startActivity(deepLinkIntent);
                    } catch (ActivityNotFoundException exception) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl)));
                    }
                    break;
            }

        }
    };


    private void redirectWebviewUsingJavascript(String location, String cid, String start_date, String end_date, String broadcast, String broadcast_type) {

        switch (location) {
            case "campaign":
                String redirectScript = "window.location.href = '"
                        + url
                        + "#/mycampaign/campaigndetails/" + cid + "'";
                mainWebView.evaluateJavascript(redirectScript, null);
                break;
            case "weekly":
                // For "weekly" with start_date S and end_date E the target is url +
                // "#/weeklyletter?start_date=S&end_date=E"; "monthly" differs only in the route
                // name.
                redirectScript = "window.location.href = '"
                        + url
                        + "#/weeklyletter" + "?start_date=" + start_date + "&end_date=" + end_date + "'";
                mainWebView.evaluateJavascript(redirectScript, null);
                break;
            case "monthly":
                redirectScript = "window.location.href = '"
                        + url
                        + "#/monthlyletter" + "?start_date=" + start_date + "&end_date=" + end_date + "'";
                mainWebView.evaluateJavascript(redirectScript, null);
                break;
            case "birthday":
                redirectScript = "window.location.href = '" + url + "#/birthday" + "'";
                mainWebView.evaluateJavascript(redirectScript, null);
                break;
            case "broadcast":
                // The broadcast value becomes the url query parameter and is tagged source=push,
                // e.g. url + "#/deeplink?url=B&source=push&type=T".
                redirectScript = "window.location.href = '" + url + "#/deeplink?url=" + broadcast + "&source=push&type=" + broadcast_type + "'";
                mainWebView.evaluateJavascript(redirectScript, null);
                break;
            case "profile":
                redirectScript = "window.location.href = '" + url + "#/myprofile'";
                mainWebView.evaluateJavascript(redirectScript, null);
                break;
            default:
                // Any other location is passed as a type with cid as location, e.g. "news" and "7"
                // give url + "#/?type=news&location=7", and the script runs 500 ms later through a
                // Handler on the calling thread.
                final String delayedRedirectScript = "window.location.href = '" + url + "#/?type=" + location
                        + "&location=" + cid + "'";
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainWebView.evaluateJavascript(delayedRedirectScript, null);
                    }
                }, 500);

        }
    }

    /**
     * Matching is exact and case-sensitive: "Instagram" maps to its package, but "instagram" or
     * any unknown value falls through to the default package, and "youtube" must be lower-case.
     */
    private String getPackage(String deeplinkPlatform) {
        switch (deeplinkPlatform) {
            case "Instagram":
                return "com.instagram.android";
            case "Linkedin":
                return "com.linkedin.android";
            case "Twitter":
                return "com.twitter.android";
            case "youtube":
                return "com.google.android.youtube";
            default:
                return "com.facebook.katana";
        }
    }

    /**
     * Puts textContent on the clipboard and sends the file as a content URI with the shortened URL
     * as intent text, so the caption travels only through the clipboard. getUriForFile throws
     * IllegalArgumentException when the path lies outside the provider's configured paths.
     */
    private void createInstagramIntent(String sharePhotoPath, String shortenedUrl, String textContent) {
        if (share != null) {
            share = null;
        }

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("textContent", textContent);
        clipboard.setPrimaryClip(clip);

        share = new Intent(Intent.ACTION_SEND);
        File file = new File(sharePhotoPath); // Parse the file you want to send

        // The authority is the app package name plus ".fileprovider" and has to match the provider
        // declared for this app.
        String authority = context.getPackageName()+".fileprovider";
        Uri uri = FileProvider.getUriForFile(context,
                authority, file);
        // The MIME type comes from the content resolver for the provider URI, not from the file
        // name.
        String type = getContentResolver().getType(uri);
        share.setDataAndType(uri, type);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, shortenedUrl);
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Bound to one package, so startActivity fails with ActivityNotFoundException when that
        // app is not installed.
        share.setPackage("com.instagram.android");

        startActivity(share);
    }

    /**
     * Builds the same file share as createShareIntent but bound to a single package; textContent
     * goes to the clipboard, the intent text and the subject.
     */
    private void createWhatsappIntent(String sharePhotoPath, String textContent) {
        if (share != null) {
            share = null;
        }

        if (share != null) {
            share = null;
        }

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("textContent", textContent);
        clipboard.setPrimaryClip(clip);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        File file = new File(sharePhotoPath); // Parse the file you want to send
        String authority = context.getPackageName()+".fileprovider";
        Uri uri = FileProvider.getUriForFile(context,
                authority, file);
        sharingIntent.setDataAndType(uri, getContentResolver().getType(uri));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, textContent);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, textContent);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sharingIntent.setPackage("com.whatsapp");

        startActivity(sharingIntent);
    }

    /**
     * Shares the downloaded file through the system chooser; textContent is put on the clipboard
     * and in both the intent text and subject.
     */
    private void createShareIntent(String sharePhotoPath, String textContent) {
        if (share != null) {
            share = null;
        }

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("textContent", textContent);
        clipboard.setPrimaryClip(clip);

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        File file = new File(sharePhotoPath); // Parse the file you want to send

        String authority = context.getPackageName()+".fileprovider";
        Uri uri = FileProvider.getUriForFile(context,
                authority, file);
        sharingIntent.setDataAndType(uri, getContentResolver().getType(uri));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, textContent);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, textContent);
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivity(sharingIntent);
    }

    /**
     * Consumes every back key press while mainWebView exists. Example: a press at 0 s with history
     * goes back one page and arms the window, a press at 1 s leaves, a press at 3 s would go back
     * again. super.onBackPressed here is the Activity version, not the override below.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (mainWebView != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (backPressed) {
                    super.onBackPressed();
                    return true;
                }

                if (mainWebView.canGoBack()) {
                    this.backPressed = true;
                    Toast toast = Toast.makeText(getApplicationContext(), "Press back again to leave.", Toast.LENGTH_SHORT);
                    toast.show();
                    // Disarms the double-press window 2000 ms after it was armed.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            backPressed = false;
                        }
                    }, 2000);
                    mainWebView.goBack();
                } else {
                    super.onBackPressed();
                }
                return true;
            }

        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getIntent returns the intent that launched the activity, so every resume re-examines it
        // until its data is cleared below.
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // Registration on each resume is balanced by the unregister in onPause, so filters do not
        // accumulate.
        initReceiver();

        // Only VIEW or MAIN intents with data whose host is a portal host are loaded directly;
        // anything else goes to checkNetworkState.
        boolean isUriValid = (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_MAIN.equals(action)) && data != null
                && isPortalHost(data.getHost());
        if (isUriValid) {
            String receivedUrl;

            if (data.getHost().equals("portal.example"))
                receivedUrl = String.valueOf(data).replace(webUrl, portalHost);
            else
                receivedUrl = String.valueOf(data);

            if (receivedUrl != null)
                url = receivedUrl;
            else
                url = sharedpreferences.getString("SharedPrefKeyApplicationUrl", receivedUrl);

            mainWebView.loadUrl(url);
            // Clearing the data makes later resumes with the same intent skip this branch and keep
            // the current page.
            intent.setData(null);
        } else {
            checkNetworkState();
        }
    }

    /**
     * The desktop host is matched case-sensitively and portalHost case-insensitively; a null host,
     * as from an opaque or relative URI, is never a portal host.
     */
    private boolean isPortalHost(String host) {
        if (host == null) {
            return false;
        }
        return host.equals("portal.example") || host.equalsIgnoreCase(portalHost);
    }

    /**
     * Registers one receiver under a separate filter for each action; a single unregisterReceiver
     * call removes all of them.
     */
    private void initReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(broadcastReceiver,
                new IntentFilter("ACTION_RECEIVE_INSTALL_REFERRER"));
        localBroadcastManager.registerReceiver(broadcastReceiver,
                new IntentFilter("VersionCallBroadCast"));



        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("message_progress"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("registrationComplete"));

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("download"));

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("facebook_share"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("facebook_share_download"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("facebook_share_link"));

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("whatsapp_share"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("birthday_share"));

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("facebook_share_done"));
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("facebook_error"));

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("whatsapp_share_noimage"));

        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter
                ("deeplink"));

        // Started on every resume, alongside the receiver registration.
        new TaskUpdateUser().start(this);
    }

    @Override
    protected void onDestroy() {
        // LocalBroadcastManager ignores unregistering a receiver that is not registered, so this
        // is harmless after onPause already removed it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field now refers to the framework's outState, and the WebView's history is written
        // into that same bundle.
        webViewBundle = outState;
        Log.i("saving", "save instance");
        mainWebView.saveState(webViewBundle);
    }

    /**
     * Closes the popup when a finished page signals the end of a share or login. The share
     * dialog's submit URL closes it after one second. A page on portalHost without a redirect_url
     * closes it at once, unless the URL looks like an auth callback, e.g. one containing "code=",
     * which waits one second. Since the host check comes first, opaque URIs such as "about:blank"
     * never reach getQueryParameter.
     */
    @Override
    public void urlOnPageFinished(String url) {
        String domain = Uri.parse(url).getHost();
        Uri uri = Uri.parse(url);
        Log.i("saving", url);

        if (url.trim().equals("https://m.facebook.com/v3.1/dialog/share/submit")) {
            Log.i("saving", "In close dialog");
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    closePopup();

                }
            }, 1000);
        }

        // The host comparison is case-sensitive here, unlike isPortalHost.
        if (domain != null && domain.equals(portalHost)) {
            if (uri.getQueryParameter("redirect_url") == null) {
                if (url.contains("auth/instagram") || url.contains("code=") || url.contains("STATE")) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            closePopup();

                        }
                    }, 1000);

                } else {
                    closePopup();

                }
            }
        }
    }

    @Override
    public void closePopup() {
        closePopUp();
    }

    @Override
    public void onBackPressed() {
        // Goes back only when the WebView both has focus and has history; otherwise the activity
        // is finished.
        if (mainWebView.isFocused() && mainWebView.canGoBack()) {
            mainWebView.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onUrlLoading(String url) {
        if ((mainWebView.getUrl().contains("#/hub/article/"))) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        }

        return false;
    }

    @Override
    public boolean onCustomChromeClientWindowCreated(Message resultMsg) {
        if (webViewPop == null) {
            closeButton.setVisibility(View.VISIBLE);
            webViewPop = new WebView(this);
            webViewPop.setVerticalScrollBarEnabled(false);
            webViewPop.setHorizontalScrollBarEnabled(false);
            webViewPop.setWebViewClient(new CustomWebViewClient(this, this, portalHost));
            setWebViewSettings(webViewPop);


            // FILL_PARENT is the older name for MATCH_PARENT, so the popup covers the whole
            // container.
            webViewPop.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            webViewContainer.addView(webViewPop);

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webViewPop);
            resultMsg.sendToTarget();

            return true;
        }
        return false;
    }

    @Override
    public void onReceiveUploadMessage(ValueCallback<Uri> valueCallback) {
        mUploadMessage = valueCallback;
    }


    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> filePathCallback) {
        if (mFilePathCallback != null) {
            largeFileFlag = false;
            mFilePathCallback.onReceiveValue(null);
        }

        mFilePathCallback = filePathCallback;
        mCameraPhotoPath = CommonMethods.openDialogFileChooser(this, mCameraPhotoPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A fresh empty bundle on each pause receives the WebView state, which makes webViewBundle
        // non-null for later network checks.
        webViewBundle = new Bundle();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(broadcastReceiver);
        mainWebView.saveState(webViewBundle);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri[] results = null;
            if (requestCode == 1) {

                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if (mFilePathCallback == null) {
                        return;
                    }
                    if (intent == null || intent.getData() == null) {
                        // If there is not data, then we may have taken a photo
                        if (mCameraPhotoPath != null) {
                            results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        Log.i("dataString",dataString);
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            // Any pending file chooser callback is answered, also for other request codes
            if (mFilePathCallback != null) {
                if (results == null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                    return;
                }
                // Size is in whole MiB by integer division: 20.9 MiB gives 20 and is accepted, 21
                // MiB gives 21 and is rejected.
                long fileSizeLarge = new File(results[0].getPath()).length() / (1024 * 1024);


                // A 0 means the URI path is not a readable file or the file is under 1 MiB; the
                // MediaStore lookup is tried, and an empty path from it also measures 0, which
                // passes.
                if (0 == fileSizeLarge) {
                    fileSizeLarge = new File(getPathAPI19(results[0])).length() / (1024 * 1024);
                }
                Log.i("dornerio_log", "file size : " + fileSizeLarge);
                if (fileSizeLarge > 20) {

                    Toast.makeText(getApplicationContext(), "Image upload must be 20MB or lesser in size", Toast.LENGTH_LONG).show();
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                    return;
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            }
        } else {
            // Below Lollipop the stored single-Uri callback gets the returned data, or null when
            // the result was cancelled or had no intent.
            if (requestCode == 1) {
                if (mUploadMessage == null) {
                    return;
                }
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
        // Reached only when none of the early returns above fired, so the Facebook callback sees
        // just those results.
        callbackManager.onActivityResult(requestCode, resultCode, intent);
    }


    private void initActivityFlow() {
        activity = this;

        shareDialog = new ShareDialog(activity);

        callbackManager = CallbackManager.Factory.create();
        FacebookCallback<Sharer.Result> callback = CommonMethods.getCallbackForFacebookShare(this);
        // Share results reach this callback only because onActivityResult forwards them to
        // callbackManager.
        shareDialog.registerCallback(callbackManager, callback);

        url = sharedpreferences.getString("SharedPrefKeyApplicationUrl", url);
        try {
            URL siteUrl = new URL(url);
            portalHost = siteUrl.getHost();
            webUrl = portalHost.replace("mobile-", "");
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
            Log.i("url", portalHost);
        }
    }

    /**
     * Applied to both the main and popup WebViews. Multiple-window support together with
     * script-opened windows is what lets a page request a popup, which the chrome client passes to
     * onCustomChromeClientWindowCreated.
     */
    private void setWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSavePassword(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some insecure subresources; the call
            // exists only from Lollipop.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //--- Enable database for webview cache
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        // Cache and database files live under the app's own databases directory.
        webSettings.setAppCachePath(getApplicationContext().getDatabasePath("myAppCache").getAbsolutePath());
        webSettings.setDatabasePath(getApplicationContext().getDatabasePath("myDatabase").getAbsolutePath());

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                File path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                // Makes sure the public Downloads directory exists before the download starts.
                path.mkdirs();
                String[] pathExtension = url.split("/");

                String fileName = pathExtension[pathExtension.length - 1];

                Intent intent = new Intent(MainActivity.this, DownloadService.class);
                intent.putExtra("fileUrl", url);
                intent.putExtra("fileName", fileName);
                intent.putExtra("shortenedUrl", "NULL");
                intent.putExtra("sharePlatform", "");
                intent.putExtra("textContent", "");
                intent.putExtra("canShare", false);
                // Requests storage permission with request code 1; if it is not granted yet, the
                // download is dropped, not queued.
                boolean permission = CommonMethods.requestPermissionFromUser(activity, 1);

                if (permission) {
                    startService(intent);
                } else {
                    return;
                }
            }
        });
    }

    /**
     * Tears the popup down in the order WebView needs: detach from the container, clear and blank
     * it, pause, then destroy. Setting the field to null afterwards lets the next window request
     * create a new popup.
     */
    private void closePopUp() {
        if (webViewPop != null) {
            closeButton.setVisibility(View.GONE);
            webViewPop.setVisibility(View.VISIBLE);
            webViewContainer.removeView(webViewPop);
            webViewPop.clearHistory();
            webViewPop.clearCache(true);
            webViewPop.loadUrl("about:blank");
            webViewPop.onPause();
            webViewPop.removeAllViews();
            webViewPop.destroy();
            webViewPop = null;
        } else {
            Log.i("empty_webview", "true");
        }
    }

    private void checkNetworkState() {

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either type may be missing on the device
        NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
            noConnectionView.setVisibility(View.GONE);
            // Loads the fixed portal address, not the url field, and only before any state was
            // saved or while the WebView has no page; otherwise the current page stays.
            if (webViewBundle == null || mainWebView.getUrl() == null)
                mainWebView.loadUrl("https://mobile-portal.example");
            else if (webViewBundle.isEmpty()) {
            }
        } else {
            // Offline: the retry view is shown over the content and a toast explains why.
            noConnectionView.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(), "No active network connection!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a documents-provider image URI to a file path through MediaStore. A document id
     * such as "image:1234" yields "1234", which is matched against the image _ID. Returns "" when
     * no row matches, and also when any step throws, e.g. a URI that is not a document, an id
     * without a colon, or a null cursor.
     */
    public String getPathAPI19(Uri uri) {
        String filePath = "";
        String wholeID = null;
        String id = null;
        try {
            wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            id = wholeID.split(":")[1];

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            String column[] = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    column, sel, new String[]{id}, null);

            // Only the external images table is queried, so non-image documents find no row and
            // give "".
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        } catch (Exception e) {
            filePath = "";
            e.printStackTrace();
            return filePath;
        }
    }

}//end of class
