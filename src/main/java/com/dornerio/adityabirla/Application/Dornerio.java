package com.dornerio.adityabirla.Application;

import android.app.Application;
import android.content.Context;

import com.dornerio.adityabirla.Receivers.OneSignalNotificationOpenedHandler;
import com.onesignal.OneSignal;

/**
 * OneSignal is set up once per process here, because Application.onCreate runs before any
 * activity, service or receiver of the app.
 */
public class Dornerio extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Tapped pushes reach the app through this handler
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler(this))
                .init();
    }

    /**
     * Keeps the install referrer in the app's preferences
     */
    public static void setReferrerData(Context context, String referrer) {
        // commit() writes synchronously, so a getReferrerData right after this call sees the new
        // value.
        context.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE).edit()
                .putString("SharedPrefKeyReferrer", referrer)
                .commit();
    }

    /**
     * The stored install referrer, or null when there is none
     */
    public static String getReferrerData(Context context) {
        return context.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE)
                .getString("SharedPrefKeyReferrer", null);
    }
}
