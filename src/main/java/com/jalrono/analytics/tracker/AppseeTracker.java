/*
 * Wraps the static Appsee calls so they run only when the registry reports Appsee as available.
 * The registry comes from ServiceRegistry.getInstance, so ServiceRegistry.init must run before
 * construction.
 */
package com.jalrono.analytics.tracker;

import android.content.Context;
import android.view.View;

import com.appsee.Appsee;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.analytics.service.ServiceRegistry;

/**
 * Appsee tracker that can be used to instrument activities on Appsee.
 */
public final class AppseeTracker {
    private Context context;
    private ServiceRegistry registry;

    private String appKey;

    public AppseeTracker(Context context, String appKey) {
        this.context = context;

        ServiceRegistry registry = ServiceRegistry.getInstance();

        // appKey stays null unless Appsee is both keyed and loadable.
        if (registry.isUsable(JalronoTracker.Service.APPSEE)) {
            this.appKey = appKey;
        }

        this.registry = registry;
    }

    /**
     * Marks a view as sensitive in Appsee.
     */
    public void markSensitive(View view) {
        // Without a key or a loadable Appsee class, calls here do nothing.
        if (registry.isAvailable(JalronoTracker.Service.APPSEE)) {
            Appsee.markViewAsSensitive(view);
        }
    }

    public void setUserId(String userID) {
        if (registry.isAvailable(JalronoTracker.Service.APPSEE)) {
            Appsee.setUserId(userID);
        }
    }

}
