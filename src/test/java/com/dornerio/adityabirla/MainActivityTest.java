/*
 * Robolectric tests that launch MainActivity through AppTest and check it by its views, the
 * WebView's last loaded url, started intents and toasts. Robolectric gives each test a fresh
 * application, so settings and network state set in one test do not carry into the next.
 */
package com.dornerio.adityabirla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dornerio.adityabirla.Activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Opening the portal, outside links, link routing, the loading notice, the back key */
public class MainActivityTest extends AppTest {

    @Test
    public void launcherLoadsThePortal() {
        MainActivity activity = launch(launcherIntent());
        // With no url setting saved, the portal opens at this host.
        assertEquals("https://mobile-portal.example", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.noConnection).getVisibility());
    }

    @Test
    public void withoutNetworkRetryLoadsOnceConnected() {
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        // Only the mobile network is reported, and as disconnected, so the activity finds no
        // active connection at launch.
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity activity = launch(launcherIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noConnection).getVisibility());
        assertEquals("No active network connection!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        // The lifecycle is cycled while still offline, before the network returns.
        controller.pause().resume();

        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The retry button checks the network again. Wifi is now connected, so the notice hides
        // and the portal loads.
        activity.findViewById(R.id.noConnectionButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.noConnection).getVisibility());
        assertEquals("https://mobile-portal.example", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void portalLinkFromOutsideIsLoadedOnTheAppHost() {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/#/mycampaign")));
        // Only the host changes: portal.example becomes mobile-portal.example, and the fragment
        // #/mycampaign is kept.
        assertEquals("https://mobile-portal.example/#/mycampaign", shadowOf(webView(activity)).getLastLoadedUrl());
        // Back from another screen, the page stays where the user went
        webView(activity).loadUrl("https://mobile-portal.example/#/feeds");
        // A resume must not reload the launch link over the page the user reached.
        controller.pause().resume();
        assertEquals("https://mobile-portal.example/#/feeds", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void linksAreRouted() {
        MainActivity activity = launch(launcherIntent());
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:hr@portal.example?subject=Leave"));
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"hr@portal.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Leave", email.getStringExtra(Intent.EXTRA_SUBJECT));

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/story"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://mobile-portal.example/#/feeds"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://news.example/story"));
        // getNextStartedActivity removes what it returns, so null here means none of the three
        // links started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // From an article page, other links open outside the app
        webView.loadUrl("https://mobile-portal.example/#/hub/article/7");
        // The same outside url now returns true, because the current page is an article.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.example/story"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/story", outside.getDataString());
    }

    @Test
    public void loadingNoticeOnlyOutsideThePortal() {
        MainActivity activity = launch(launcherIntent());
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        client.onPageStarted(webView(activity), "https://mobile-portal.example/#/feeds", null);
        // A portal page shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
        client.onPageStarted(webView(activity), "https://www.linkedin.com/feed", null);
        // A page on another host shows the loading notice.
        assertEquals(app.getString(R.string.str_loading_please_wait), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesBackInThePageThenLeaves() {
        MainActivity activity = launch(launcherIntent());
        // The shadow reports a page history, so the first back key has somewhere to go.
        shadowOf(webView(activity)).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press back again to leave.", ShadowToast.getTextOfLatestToast());
        // The first press makes one goBack call and shows a toast, and the activity stays open.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A second press right after finishes the activity, even though the WebView still reports
        // history.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }
}
