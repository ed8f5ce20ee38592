/*
 * Runs the app's push, install-referrer and login code in Robolectric and checks what each leaves
 * behind. receivePush starts the app's OneSignalNotificationExtenderService with a push intent and
 * returns the notification it posts; tests then inspect that notification or fire its tap intent
 * and read the script the activity's WebView was given. logIn ends a page load with a WebView
 * whose evaluateJavascript returns canned JSON, so the activity's login capture runs and posts to
 * a server; the last two tests compare the version handling of two servers.
 */
package com.dornerio.adityabirla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dornerio.adityabirla.Activity.MainActivity;
import com.dornerio.adityabirla.Receivers.OneSignalNotificationExtenderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import portalstub.PortalApiServer;

/** Login capture, pushes, the install referrer and the version check */
public class PushTest extends AppTest {

    /** A push arrives through the OneSignal stand-in and is posted */
    private Notification receivePush(String additionalData) {
        // These three extras are the ones OSNotificationPayload reads into title, body and
        // additionalData.
        Intent push = new Intent(app, OneSignalNotificationExtenderService.class)
                .putExtra("title", "New campaign")
                .putExtra("message", "Share it today")
                .putExtra("additionalData", additionalData);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clears earlier notifications so that get(0) below is this push's, even when one test
        // receives two pushes.
        manager.cancelAll();
        // startCommand(0, 1) calls onStartCommand at once, which runs the app's
        // onNotificationProcessing on this thread, so anything it displays is already posted on
        // the next line.
        Robolectric.buildService(OneSignalNotificationExtenderService.class, push).create().startCommand(0, 1);
        // Throws IndexOutOfBoundsException if the app's processing posted nothing.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushIsPostedWithTheAppsLook() {
        Notification notification = receivePush("{\"objectId\":\"42\",\"location\":\"campaign\"}");
        // The stub's builder sets only title, text and tap intent, so icon, color, auto-cancel and
        // priority can only come from the app's extender.
        assertEquals(R.drawable.ic_stat_onesignal_default, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.common_google_signin_btn_tint), notification.color);
        // FLAG_AUTO_CANCEL is one bit of the flags mask; a nonzero AND means it is set.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals("New campaign", shadowOf(notification).getContentTitle());
    }

    @Test
    public void tappedPushSendsThePageToItsLocation() throws Exception {
        MainActivity activity = launch(launcherIntent());
        // Sending the tap intent broadcasts to NotificationOpenedReceiver, which rebuilds the
        // payload from the same extras and calls the handler the app registered.
        receivePush("{\"objectId\":\"42\"}").contentIntent.send();
        // Idling for a second also runs main-looper tasks posted with a delay of up to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A push without "location" gives no navigation script.
        assertNull(shadowOf(webView(activity)).getLastEvaluatedJavascript());

        receivePush("{\"objectId\":\"42\",\"location\":\"campaign\"}").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // objectId 42 with location "campaign" becomes the campaign details route ending in /42.
        assertEquals("window.location.href = 'https://mobile-portal.example/#/mycampaign/campaigndetails/42'",
                shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void installReferrerIsStoredAndBecomesTheAppUrl() {
        MainActivity activity = launch(launcherIntent());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=google-play"));
        // Broadcasts are delivered on the main looper, so it is idled before the private "url"
        // field is read by reflection.
        ShadowLooper.idleMainLooper();
        // A referrer that is only "utm_source=google-play" leaves url at the portal root.
        assertEquals("https://mobile-portal.example/", ReflectionHelpers.getField(activity, "url"));

        String referrer = "https://mobile-portal.example/?utm_source=mail";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        ShadowLooper.idleMainLooper();
        assertEquals("referrer_data: " + referrer, ShadowToast.getTextOfLatestToast());
        // A referrer that is a full https URL is toasted with a "referrer_data: " prefix and
        // replaces url.
        assertEquals(referrer, ReflectionHelpers.getField(activity, "url"));
    }

    /** The feeds page finishes loading; its localStorage holds the login */
    private MainActivity logIn() {
        MainActivity activity = launch(launcherIntent());
        // evaluateJavascript answers synchronously, so the capture gets both values before
        // onPageFinished returns.
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                // A script mentioning userOauthDetails gets the token JSON; any other script gets
                // the user JSON.
                resultCallback.onReceiveValue(script.contains("userOauthDetails") ? "{\"access_token\":\"token-1\"}"
                        : "{\"email\":\"asha@portal.example\",\"organizationId\":\"org-1\",\"employeeId\":\"e1\"}");
            }
        };
        // Calling the activity's own WebViewClient with the fake page makes its script calls hit
        // the canned answers, while assertions still read the activity's real WebView.
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(page, "https://mobile-client.sharehub.example/#/feeds");
        // Lets main-looper work queued by the capture run before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void loginIsSentAndANewVersionClearsTheCache() {
        useStubServer(server);
        MainActivity activity = logIn();
        // The captured employee id is kept in the app's preferences.
        assertEquals("e1", app.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE).getString("SharedPrefKeyEmployeeId", null));
        Map<String, String> user = server.users.get("e1");
        // The server takes access_token from the Authorization header, so "token-1" shows the app
        // sent "Bearer token-1".
        assertEquals("token-1", user.get("access_token"));
        assertEquals("org-1", user.get("organizationId"));
        assertEquals("asha@portal.example", user.get("email"));
        // Contrast with sameVersionKeepsTheCache, whose server answers latestVersion 1 and leaves
        // the cache alone.
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled());
        assertTrue(shadowOf(webView(activity)).wasClearHistoryCalled());
    }

    @Test
    public void sameVersionKeepsTheCache() throws Exception {
        // A separate server on its own free port, reading the same data directory relative to the
        // working directory, answering latestVersion 1.
        PortalApiServer sameVersion = new PortalApiServer(Paths.get("stubs/portalstub"), 1);
        useStubServer(sameVersion);
        MainActivity activity = logIn();
        // Stopped as soon as login has run; the assertions after it read only local state.
        sameVersion.stop();
        // -1 is the default for a missing key, so 1 proves the answered version was stored.
        assertEquals(1, app.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE).getInt("SharedPrefKeyLatestVersionNumber", -1));
        assertFalse(shadowOf(webView(activity)).wasClearCacheCalled());
    }
}
