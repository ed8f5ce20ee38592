package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Google's analytics service, which needs Google Play services and its config: the
 * app only takes an instance and records nothing, so this one records nothing either.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }
}
