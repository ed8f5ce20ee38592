/*
 * Launches the app against the local server before each test and drives share links through the
 * page's WebViewClient. followLink hands a URL to shouldOverrideUrlLoading, then runs each service
 * the app started as a DownloadService, so fetched content and downloaded images are in place
 * before a test reads the started activity, toast or clipboard. install makes a package visible to
 * the package manager, switching the app between its "install the app" path and its share path.
 * facebookScreenAnswers plays back the Facebook SDK's result so the app's share callback runs as
 * it would on a device.
 */
package com.dornerio.adityabirla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.dornerio.adityabirla.Activity.MainActivity;
import com.dornerio.adityabirla.Network.DownloadService;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shares through the portal's API (the stub server) and their results */
public class ShareTest extends AppTest {

    private MainActivity activity;

    @Before
    public void launchWithStubServer() {
        useStubServer(server);
        // Robolectric reports permissions as denied unless granted this way, so this is done
        // before launch.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = launch(launcherIntent());
    }

    /** The page follows a share link; the API's answer and the downloads it starts come through */
    private void followLink(String link) {
        // Each share link must be intercepted (true), not loaded into the page.
        assertTrue(shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), link));
        ShadowLooper.idleMainLooper();
        Intent service;
        // getNextStartedService removes the intent it returns, so the loop ends once no service is
        // pending, including ones started while an earlier download was handled.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // handleIntent runs onHandleIntent on this thread; the idle that follows lets the app
            // react to the finished download.
            Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
            ShadowLooper.idleMainLooper();
        }
    }

    private void install(String packageName) {
        // A PackageInfo with only a package name is enough for the app's installed-package checks
        // in these tests.
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    /** Facebook's own screen can't run here: it answers as on a device, with its error or a posted share */
    private void facebookScreenAnswers(ShadowActivity.IntentForResult dialog) {
        // A pass-through cancel intent carries the SDK's error in its method arguments; it is
        // rebuilt into the exception so the result reports that same error, and any other dialog
        // counts as a successful post.
        FacebookException error = FacebookActivity.PASS_THROUGH_CANCEL_ACTION.equals(dialog.intent.getAction())
                ? NativeProtocol.getExceptionFromErrorData(NativeProtocol.getMethodArgumentsFromIntent(dialog.intent)) : null;
        Bundle posted = new Bundle();
        // "1_2" is the post id the success result reports.
        posted.putString("post_id", "1_2");
        // receiveResult looks up the request code under which dialog.intent was started, so the
        // activity's onActivityResult gets the same code the SDK expects.
        shadowOf(activity).receiveResult(dialog.intent, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog.intent, error == null ? posted : null, error));
        // Runs callbacks the SDK posts to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static String fileProviderUri(String fileName) {
        return "content://com.dornerio.adityabirla.fileprovider/downloads/" + fileName;
    }

    @Test
    public void instagramGetsTheImageAndTheCaption() {
        followLink(server.url() + "api/instagram/content?contentId=c1&employeeId=e1");
        // Without Instagram installed the app only toasts and starts nothing.
        assertEquals("Install Instagram mobile app to make a share.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        install("com.instagram.android");
        followLink(server.url() + "api/instagram/content?contentId=c1&employeeId=e1");
        // After install the same link yields an Instagram-targeted share of the c1 record's
        // downloaded image, shortened URL and caption.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(fileProviderUri("share.png"), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("https://sho.rt/c1", share.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The caption goes to the clipboard, not into the share intent, whose text is the
        // shortened URL.
        assertEquals("Our new plant opens today", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void unknownContentIsNotShared() {
        install("com.instagram.android");
        // "gone" matches no record, so the server answers 404 and the app reports the fetch
        // failure instead of sharing.
        followLink(server.url() + "api/instagram/content?contentId=gone&employeeId=e1");
        assertEquals("The content could not be fetched, please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookPostOpensTheShareDialogAndItsResultReloads() {
        followLink("https://fb.sharehub.example/?employeeId=e1&link=" + Uri.encode("https://portal.example/#/hub/article/c1"));
        // The share dialog is started for a result; its request code must be the SDK's Share
        // offset so the result reaches the share callback.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode(), dialog.requestCode);
        // The dialog shares c1's shortened URL, not the article link that was followed.
        assertTrue(dialog.intent.getExtras().toString().contains("https://sho.rt/c1"));

        facebookScreenAnswers(dialog);
        // A successful post reloads the page exactly once.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void campaignsShareByType() {
        // Images: the photo share, which fails without the Facebook app
        followLink("https://campaign_fb.sharehub.example/?type=images&hashtag=%23green&image=" + Uri.encode(server.url() + "images/share.png"));
        // This photo share comes back as a pass-through cancel with the SDK's error, which the app
        // turns into the experience message.
        facebookScreenAnswers(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.fb_experience_message), ShadowToast.getTextOfLatestToast());

        // type=url shares the URL given in contentId as a link.
        followLink("https://campaign_fb.sharehub.example/?type=url&hashtag=%23green&contentId=" + Uri.encode("https://sho.rt/c9"));
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        assertTrue(dialog.intent.getExtras().toString().contains("https://sho.rt/c9"));

        followLink("https://campaign_fb.sharehub.example/?type=text");
        // type=text opens no dialog and only toasts that Facebook sharing is disabled.
        assertEquals(app.getString(R.string.sharing_disabled_facebook), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatsappSharesTheImageOrTheText() {
        // Only the WhatsApp package is installed, so shares can target it.
        install("com.whatsapp");
        followLink("https://whatsapp.sharehub.example/?employeeId=e1&link=" + Uri.encode("https://portal.example/#/hub/article/c1"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // c1 has an image, so the downloaded file is attached.
        assertEquals(fileProviderUri("share.png"), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        followLink("https://whatsapp.sharehub.example/?employeeId=e1&link=" + Uri.encode("https://portal.example/#/hub/article/c2"));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // The server answers an empty imageUrl for a record without an image, and the app then
        // shares plain text.
        assertEquals("text/plain", share.getType());
        assertEquals("Record quarter for the team", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void birthdayBannerIsShared() {
        // The banner is downloaded from the server before the share starts.
        followLink("https://share.sharehub.example/?banner=" + Uri.encode(server.url() + "images/share.png"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        // A generic ACTION_SEND with the fixed "Happy Birthday" text.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Happy Birthday", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(fileProviderUri("share.png"), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void deeplinkOpensThePlatformAppElseTheBrowser() {
        String deeplink = "https://deeplink.sharehub.example/?platform=Linkedin&url=" + Uri.encode("https://www.linkedin.com/feed/");
        followLink(deeplink);
        // Platform Linkedin maps to com.linkedin.android; by default Robolectric records a started
        // intent even when nothing resolves it.
        assertEquals("com.linkedin.android", shadowOf(activity).getNextStartedActivity().getPackage());

        // Without the app only a browser takes the link
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no activity resolves, so the
        // LinkedIn-targeted intent now fails and the app must fall back; this component with a
        // VIEW/DEFAULT/https filter is then the only resolver.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        followLink(deeplink);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNull(opened.getPackage());
        // The fallback opens the decoded url with no package, leaving the choice to the resolver.
        assertEquals("https://www.linkedin.com/feed/", opened.getDataString());
    }
}
