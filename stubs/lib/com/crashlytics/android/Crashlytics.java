package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Fabric's Crashlytics kit: keeps the exceptions logged (EXCEPTIONS), the keys set
 * (KEYS) and the user's identifier and name in memory, whether or not the kit was built disabled.
 */
public class Crashlytics {
    public static final List<Throwable> EXCEPTIONS = Collections.synchronizedList(new ArrayList<Throwable>());
    public static final Map<String, String> KEYS = new ConcurrentHashMap<>();
    public static volatile String userIdentifier;
    public static volatile String userName;

    public final boolean disabled;

    Crashlytics(boolean disabled) {
        this.disabled = disabled;
    }

    public static void logException(Throwable throwable) {
        EXCEPTIONS.add(throwable);
    }

    public static void setString(String key, String value) {
        if (value == null) {
            KEYS.remove(key);
        } else {
            KEYS.put(key, value);
        }
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }
}
