/*
 * Process-wide record of which tracker services are set up. A service counts as usable only when a
 * key was supplied for it and its SDK class can be loaded. init must run before getInstance, and
 * the trackers read the registry in their constructors. Each init call builds a new registry and
 * replaces the shared one.
 */
package com.jalrono.analytics.service;

import android.content.Context;

import com.jalrono.analytics.JalronoTracker;

import java.util.HashMap;
import java.util.Map;

public final class ServiceRegistry {

    public static ServiceRegistry instance;

    private Map<JalronoTracker.Service, Boolean> availability;

    private Map<JalronoTracker.Service, String> serviceKeys;

    public static ServiceRegistry init(Context context, Map<JalronoTracker.Service, String> keys) {
        instance = new ServiceRegistry(context, keys);
        return instance;
    }

    public static ServiceRegistry getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("ServiceHelper has not been initialized!");
        }
        return instance;
    }

    private ServiceRegistry(Context context, Map<JalronoTracker.Service, String> keys) {
        this.serviceKeys = keys;

        this.availability = new HashMap<>();

        // a service counts as available only if its SDK class is on the classpath
        for (JalronoTracker.Service service : JalronoTracker.Service.values()) {
            boolean available;
            try {
                // Every enum value gets an entry, so the unboxing in isAvailable and isUsable
                // never meets a missing key.
                Class.forName(service.getCanonicalClassName());
                available = true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                available = false;
            }
            this.availability.put(service, available);
        }
    }

    public boolean isConfigured(JalronoTracker.Service service) {
        return serviceKeys.containsKey(service);
    }

    public boolean isAvailable(JalronoTracker.Service service) {
        // isAvailable and isUsable make the same check. A service with a key but no loadable class
        // yields false.
        return this.isConfigured(service) && this.availability.get(service);
    }

    public boolean isUsable(JalronoTracker.Service service) {
        return this.isConfigured(service) && this.availability.get(service);
    }

    public Map<JalronoTracker.Service, String> getServiceKeys() {
        return serviceKeys;
    }
}
