package com.dornerio.adityabirla;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornerio.adityabirla.Activity.MainActivity;
import com.facebook.internal.FacebookInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import portalstub.PortalApiServer;

/**
 * Android's part for the tests and the start: the app as Robolectric creates it from the manifest,
 * the stub API server on localhost, and MainActivity launched the way Android launches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * These fields are set up again for each test.
     */
    protected Application app;
    protected PortalApiServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The stub files are read from a path relative to the test's working directory.
        server = new PortalApiServer(Paths.get("stubs/portalstub"), 2);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Downloads and camera files under external storage, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Background tasks run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDownHost() {
        server.stop();
        // Static caches outlive Robolectric's per-test application and folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Points the app's URL setting, and so its API calls, at the stub server */
    protected void useStubServer(PortalApiServer apiServer) {
        // commit() makes the setting stored before any launch reads it.
        app.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE).edit()
                .putString("SharedPrefKeyApplicationUrl", apiServer.url()).commit();
    }

    protected Intent launcherIntent() {
        // This is the launcher intent declared in the app's manifest, the same one a device uses.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    protected MainActivity launch(Intent intent) {
        // The Facebook SDK's init provider is set up before MainActivity is built.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dornerio.adityabirla.FacebookInitProvider");
        // setup() takes the activity through create, start, resume and visible, like a real
        // launch.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    protected static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainWebView);
    }
}
