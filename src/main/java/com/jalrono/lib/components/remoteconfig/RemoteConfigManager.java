package com.jalrono.lib.components.remoteconfig;

import android.content.Context;

import com.jalrono.lib.utils.RemoteConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-valued config read from the app's remote constants (a key whose value is a JSON object).
 * A parsed value is reused until cacheExpiryMillis have passed; it is then read again, so a newer
 * copy of the constants is picked up.
 */
public final class RemoteConfigManager {

    private static RemoteConfigManager instance;

    private final long cacheExpiryMillis;
    private final Map<String, JSONObject> cache = new HashMap<>();
    private long cacheTime;

    private RemoteConfigManager(long cacheExpiryMillis) {
        this.cacheExpiryMillis = cacheExpiryMillis;
    }

    /**
     * The values come from RemoteConstants, which the Application has set up with the context.
     */
    public static void init(Context context, long cacheExpiryMillis) {
        instance = new RemoteConfigManager(cacheExpiryMillis);
    }

    /**
     * Null until init has run.
     */
    public static RemoteConfigManager getInstance() {
        return instance;
    }

    /**
     * The JSON object stored under key, or fallback when the key is absent or not a JSON object.
     */
    public synchronized JSONObject getJson(String key, JSONObject fallback) {
        long now = System.currentTimeMillis();
        if (now - cacheTime > cacheExpiryMillis) {
            cache.clear();
            cacheTime = now;
        }
        if (!cache.containsKey(key)) {
            JSONObject value = null;
            String json = RemoteConstants.getString(key, null);
            if (json != null) {
                try {
                    value = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cache.put(key, value);
        }
        JSONObject value = cache.get(key);
        return value != null ? value : fallback;
    }
}
