/*
 * Starts the Kochava SDK for an app guid when the registry marks Kochava available, and forwards
 * named events with key-value data. The registry is captured once in the constructor, and
 * trackEvent returns early whenever Kochava is unavailable.
 */
package com.jalrono.analytics.tracker;

import android.content.Context;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.analytics.service.ServiceRegistry;
import com.jalrono.lib.utils.AppInfo;

import java.util.Date;
import java.util.Map;

public final class KochavaTracker {

    private final ServiceRegistry registry;

    public KochavaTracker(Context context, String appGuid) {
        ServiceRegistry registry = ServiceRegistry.getInstance();

        //Is the SDK correctly set up?
        if (registry.isAvailable(JalronoTracker.Service.KOCHAVA)) {
            // Passes 3 for a debug build and 1 otherwise, as decided by AppInfo.isDebugBuild.
            com.kochava.base.c.a(
                    new com.kochava.base.c.a(context)
                            .a(appGuid)
                            .a(AppInfo.isDebugBuild(context) ? 3 : 1));
        }

        this.registry = registry;
    }

    public void trackEvent(String name, Map<String, Object> kvPairs) {

        if (!registry.isAvailable(JalronoTracker.Service.KOCHAVA))

            return;

        com.kochava.base.c.b event = new com.kochava.base.c.b(name);

        // kvPairs must be non-null. Values are sent by runtime type: Date, Long, Double and
        // Boolean keep their types, any other non-null value is sent as its toString, and null
        // values are skipped. For example, 5 as a Long stays numeric, while 5 as an Integer goes
        // out as the string "5".
        for (String key : kvPairs.keySet()) {

            if (kvPairs.get(key) instanceof Date)

                event.a(key, (Date) kvPairs.get(key));

            else if (kvPairs.get(key) instanceof Long)

                event.a(key, (long) kvPairs.get(key));

            else if (kvPairs.get(key) instanceof Double)

                event.a(key, (double) kvPairs.get(key));

            else if (kvPairs.get(key) instanceof Boolean)

                event.a(key, (boolean) kvPairs.get(key));

            else if (kvPairs.get(key) instanceof Date)

                event.a(key, (Date) kvPairs.get(key));

            else if (kvPairs.get(key) != null)
                event.a(key, kvPairs.get(key).toString());

        }

        com.kochava.base.c.a(event);

    }

}
