/*
 * Gets the FirebaseAnalytics instance only when the registry marks Firebase usable, leaving the
 * field null otherwise. The registry must be initialized first or the constructor throws.
 */
package com.jalrono.analytics.tracker;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.analytics.service.ServiceRegistry;

public final class FirebaseTracker{
    private FirebaseAnalytics firebase;

    private ServiceRegistry registry;

    public FirebaseTracker(Application application) {
        ServiceRegistry registry = ServiceRegistry.getInstance();

        if (registry.isUsable(JalronoTracker.Service.FIREBASE)) {
            this.firebase = FirebaseAnalytics.getInstance(application);
        }

        this.registry = registry;
    }
}
