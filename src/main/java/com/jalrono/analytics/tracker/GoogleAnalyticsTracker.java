/*
 * Sends Google Analytics screen views and events through one tracker built in the constructor,
 * which also turns on automatic activity reports, activity tracking and advertising id collection.
 * The tracker exists only when the registry marks GA usable, and every send checks availability
 * first and returns early otherwise. Each send sets the screen name, sends one hit, then resets
 * the name to null.
 */
package com.jalrono.analytics.tracker;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.analytics.service.ServiceRegistry;

/**
 * Tracks events on google analytics.
 */
public final class GoogleAnalyticsTracker {

    private Tracker tracker;

    private ServiceRegistry registry;

    public GoogleAnalyticsTracker(Application application, String trackingId) {
        ServiceRegistry registry = ServiceRegistry.getInstance();

        if (registry.isUsable(JalronoTracker.Service.GA)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            analytics.enableAutoActivityReports(application);

            this.tracker = analytics.newTracker(trackingId);
            this.tracker.enableAdvertisingIdCollection(true);
            this.tracker.enableAutoActivityTracking(true);
        }

        this.registry = registry;
    }

    public void sendScreenView(String name, Uri params) {
        if (!this.registry.isAvailable(JalronoTracker.Service.GA))
            return;

        tracker.setScreenName(name);
        // params must be non-null because its string form supplies the campaign parameters.
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCampaignParamsFromUrl(params.toString())
                .build());

        // clear the screen name once the hit is sent
        tracker.setScreenName(null);
    }

    /**
     * Event with no screen name: null is passed as the screen.
     */
    public void sendEvent(String category, String action, String label) {
        this.sendEvent(null, category, action, label);
    }

    /**
     * screen may be null, which sends the event with no screen name.
     */
    public void sendEvent(String screen, String category, String action, String label) {
        if (!this.registry.isAvailable(JalronoTracker.Service.GA))
            return;

        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());

        // clear the screen name once the hit is sent
        tracker.setScreenName(null);
    }
}
