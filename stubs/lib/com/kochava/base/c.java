package com.kochava.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Kochava's tracker, under the one-letter names the app's code uses: a(c.a)
 * configures it, a(c.b) sends an event. The configuration is kept in configuration and each event
 * sent in EVENTS.
 */
public final class c {
    public static final List<b> EVENTS = Collections.synchronizedList(new ArrayList<b>());
    public static volatile a configuration;

    private c() {
    }

    public static void a(a configuration) {
        c.configuration = configuration;
    }

    public static void a(b event) {
        EVENTS.add(event);
    }

    /**
     * The tracker's configuration: a(String) sets the app GUID, a(int) the log level.
     */
    public static final class a {
        public String appGuid;
        public int logLevel;

        public a(Context context) {
        }

        public a a(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public a a(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }

    /**
     * One event: a name and custom values, each added with a(key, value).
     */
    public static final class b {
        public final String name;
        public final Map<String, Object> values = new LinkedHashMap<>();

        public b(String name) {
            this.name = name;
        }

        public b a(String key, Date value) {
            values.put(key, value);
            return this;
        }

        public b a(String key, long value) {
            values.put(key, value);
            return this;
        }

        public b a(String key, double value) {
            values.put(key, value);
            return this;
        }

        public b a(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public b a(String key, String value) {
            values.put(key, value);
            return this;
        }
    }
}
