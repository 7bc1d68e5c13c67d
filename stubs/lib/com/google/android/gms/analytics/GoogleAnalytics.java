package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Google Analytics' GoogleAnalytics: makes Trackers, which keep their hits in memory
 * (Tracker.HITS).
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public boolean autoActivityReports;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Only sets a flag in this stub; Google Analytics would report activity starts as screen
     * views.
     */
    public void enableAutoActivityReports(Application application) {
        autoActivityReports = true;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
