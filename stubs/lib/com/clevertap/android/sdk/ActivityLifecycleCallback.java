package com.clevertap.android.sdk;

import android.app.Application;

/**
 * Stand-in for CleverTap's ActivityLifecycleCallback. The stand-in tracks no activities;
 * register only notes that it was called.
 */
public final class ActivityLifecycleCallback {
    public static volatile boolean registered;

    private ActivityLifecycleCallback() {
    }

    public static synchronized void register(Application application) {
        registered = true;
    }
}
