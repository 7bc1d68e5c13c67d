/*
 * Typed accessors over org.json that return null in place of an exception. A missing key or JSON
 * null gives null, and a value of the wrong type makes org.json throw a JSONException that is
 * caught, printed and turned into null. Only JSONException is caught, so json must not be null for
 * any method except hasValue. getBooleanOrDefault and hasValue build on the same has/isNull test.
 */
package com.jalrono.lib.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    public static String getString(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key))
                return json.getString(key);
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Long getLong(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key))
                return json.getLong(key);
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * org.json coerces the value here, so 3.9 becomes 3 and the string "42" becomes 42, while a
     * string such as "abc" throws and gives null.
     */
    public static Integer getInt(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key))
                return json.getInt(key);
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Double getDouble(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key))
                return json.getDouble(key);
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key))
                return json.getBoolean(key);
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Any null from getBoolean falls back to defaultValue. For example, {"a":"yes"} with a default
     * of true returns true, because "yes" is not a boolean and org.json throws.
     */
    public static boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {
        Boolean value = getBoolean(json, key);
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key))
                return json.getJSONObject(key);
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        try {
            if (json.has(key) && !json.isNull(key))
                return json.getJSONArray(key);
            else
                return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the getters, this method accepts a null json and returns false for it.
     */
    public static boolean hasValue(JSONObject json, String key) {
        return (json != null && json.has(key) && !json.isNull(key));
    }
}
