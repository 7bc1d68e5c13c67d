package com.clevertap.android.sdk;

import android.content.Context;

import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for CleverTap's CleverTapAPI. One instance per process, with a CleverTap ID made once
 * (a random UUID). What the app pushes is kept in memory: the user profile in PROFILE, and each
 * event, as its name plus properties, in EVENTS.
 */
public final class CleverTapAPI {
    public static final Map<String, Object> PROFILE = new ConcurrentHashMap<>();
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private static CleverTapAPI instance;

    /**
     * One pushed event.
     */
    public static final class Event {
        public final String name;
        public final Map<String, Object> properties;

        Event(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    public final ProfileHandler profile = new ProfileHandler();
    public final EventHandler event = new EventHandler();

    private final String cleverTapId = UUID.randomUUID().toString();
    private boolean personalization;
    private SyncListener syncListener;

    private CleverTapAPI() {
    }

    /**
     * The context is ignored and neither checked exception is ever thrown in this stub, unlike
     * CleverTap, which throws them when account meta-data or permissions are missing.
     */
    public static synchronized CleverTapAPI getInstance(Context context)
            throws CleverTapMetaDataNotFoundException, CleverTapPermissionsNotSatisfied {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public void enablePersonalization() {
        personalization = true;
    }

    public String getCleverTapID() {
        return cleverTapId;
    }

    /**
     * The listener is only stored in this stub and never called, unlike CleverTap, which calls
     * profileDidInitialize once the CleverTap ID is ready.
     */
    public void setSyncListener(SyncListener listener) {
        syncListener = listener;
    }

    public final class ProfileHandler {
        public void push(Map<String, Object> properties) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                if (entry.getValue() == null) {
                    PROFILE.remove(entry.getKey());
                } else {
                    PROFILE.put(entry.getKey(), entry.getValue());
                }
            }
        }

        public void setMultiValuesForKey(String key, ArrayList<String> values) {
            PROFILE.put(key, new ArrayList<>(values));
        }

        public Object getProperty(String name) {
            return personalization ? PROFILE.get(name) : null;
        }

        /**
         * Copies the Facebook user's fields into the profile under their own names.
         */
        public void pushFacebookUser(JSONObject user) {
            if (user == null) {
                return;
            }
            for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                String key = keys.next();
                PROFILE.put(key, user.opt(key));
            }
        }
    }

    public final class EventHandler {
        public void push(String eventName, Map<String, Object> properties) {
            EVENTS.add(new Event(eventName, properties == null ? null : new HashMap<>(properties)));
        }
    }
}
