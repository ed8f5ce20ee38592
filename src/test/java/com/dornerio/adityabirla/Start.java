package com.dornerio.adityabirla;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dornerio.adityabirla.Activity.MainActivity;

import org.junit.Test;

/**
 * The start: `mvn test -Dtest=Start` launches the app in Robolectric, its host here, with the stub
 * API server on localhost, and prints what it did.
 */
public class Start extends AppTest {

    @Test
    public void start() {
        // Set before launch, as in the other tests, so the activity starts with the stub server in
        // place.
        useStubServer(server);
        MainActivity activity = launch(launcherIntent());
        System.out.println("application: " + app.getClass().getName());
        System.out.println("portal API (stub server): " + server.url());
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("WebView loaded: " + shadowOf(webView(activity)).getLastLoadedUrl());
        // Both views should be hidden on a normal start with the stub server answering.
        System.out.println("no-connection view shown: " + (activity.findViewById(R.id.noConnection).getVisibility() == View.VISIBLE));
        System.out.println("pop-up Close button shown: " + (activity.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE));
    }
}
