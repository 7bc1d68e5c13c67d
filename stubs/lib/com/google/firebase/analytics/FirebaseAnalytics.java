package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics' entry point. The app only gets the instance and reports
 * nothing through it.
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
