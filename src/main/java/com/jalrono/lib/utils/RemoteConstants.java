/*
 * Holds a JSON object of configuration values that newer versions can replace. The versions come
 * from a copy saved in private preferences, a raw resource bundled with the app, or a document
 * fetched over HTTP. Each source passes through applyJson, which accepts a document only when its
 * integer "_remoteConstantVersion" is greater than the version already loaded, and then saves it
 * as the stored copy. init must run first: it sets the resource id and URL, applies the stored and
 * bundled copies, and may start a background fetch. The typed getters read the current object and
 * fall back to the caller's defaults.
 */
package com.jalrono.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalrono.lib.utils.http.HttpClient;

public final class RemoteConstants {
    /**
     * applyJson replaces this object wholesale, and each init resets it to an empty object.
     */
    private static JSONObject constants;
    private static int rawResourceId;
    private static String remoteUrl;
    /**
     * Starts at 0, so a document whose version is 0 or lower is never applied.
     */
    private static int constantsVersion;
    private static boolean isInitialized;

    public static void init(Context context, int resourceId, String url) {
        constants = new JSONObject();
        remoteUrl = url;
        rawResourceId = resourceId;

        SharedPreferences prefs = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE);

        // The stored copy is applied before the bundled resource, so the bundled JSON takes over
        // only when its version is newer. For example, stored version 5 and bundled version 4
        // leave version 5 in use.
        String previousJson = prefs.getString("RemoteConstantsJson", "");
        if (StringUtils.isNotEmpty(previousJson)) {
            applyJson(context, previousJson);
        }

        String json = loadRawJson(context, rawResourceId);
        applyJson(context, json);
        // With force false, a fetch happens only when none has been recorded or the last one is at
        // least an hour old.
        refreshIfNeeded(context, false);
    }

    /**
     * Missing keys and JSON nulls fall back to defaultVal, and hasValue also guards against a null
     * constants object.
     */
    public static String getString(String key, String defaultVal) {
        if (JsonUtils.hasValue(constants, key))
            return JsonUtils.getString(constants, key);
        else
            return defaultVal;
    }

    public static JSONArray getJSONArray(String key, JSONArray defaultVal) {
        if (JsonUtils.hasValue(constants, key))
            return JsonUtils.getJSONArray(constants, key);
        else
            return defaultVal;
    }

    /**
     * A present value that org.json cannot read as an int returns null, not defaultVal.
     */
    public static Integer getInteger(String key, Integer defaultVal) {
        if (JsonUtils.hasValue(constants, key))
            return JsonUtils.getInt(constants, key);
        else
            return defaultVal;
    }

    public static Boolean getBoolean(String key, Boolean defaultVal) {
        if (JsonUtils.hasValue(constants, key))
            return JsonUtils.getBoolean(constants, key);
        else
            return defaultVal;
    }

    private static void saveToPrefs(Context context, String json) {
        SharedPreferences prefs = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("RemoteConstantsJson", json);
        // commit writes synchronously, so the stored copy is saved before applyJson returns.
        prefsEditor.commit();
    }

    /**
     * Returns null if the resource cannot be opened or read. The error is logged, and the stream
     * is still closed in finally.
     */
    private static String loadRawJson(Context context, int resourceId) {
        String json = null;
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resourceId);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            json = new String(buffer);
        } catch (Exception ex) {
            Log.e("RemoteConstants", "Error loading json file! ", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        return json;
    }

    private static void refreshIfNeeded(Context context, boolean force) {
        // 3,600,000 ms between remote fetches.
        final long updateInterval = 1000 * 60 * 60; // 1 hour

        SharedPreferences prefs = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong("lastUpdate", 0);
        // A lastUpdate of 0 means no fetch has been recorded, so it is treated like a forced
        // refresh.
        if (lastUpdate == 0 || force) {
            force = true;
        }
        long now = System.currentTimeMillis();

        // With lastUpdate 1,000,000 and now 3,000,000 there is no fetch, since 3,000,000 <
        // 4,600,000. With no connected network, nothing is fetched even when forced.
        if (isNetworkAvailable(context) && (now >= (lastUpdate + updateInterval) || force)) {
            fetchRemote(context);
        }
    }

    private static boolean applyJson(Context context, String json) {
        if (StringUtils.isEmpty(json))
            return false;
        try {
            final JSONObject json1 = new JSONObject(json);
            // The cast needs the version stored as a JSON integer. A missing key or non-integer
            // value throws, is caught below, and the document is rejected.
            Integer ver = (Integer) json1.get("_remoteConstantVersion");
            // Only strictly newer versions replace the current object, so applying the same
            // document again changes nothing and returns false.
            if ((ver != null) && (ver > constantsVersion)) {
                constants = json1;
                constantsVersion = ver;
                StringBuilder sb = new StringBuilder();
                sb.append("RemoteConstants updated to version: ");
                sb.append(ver);
                // Every accepted document, whichever source it came from, becomes the stored copy
                // that the next init reads.
                RemoteConstants.saveToPrefs(context, json);
                return true;
            }
        } catch (Exception ex) {
            Log.e("RemoteConstants", "Error parsing from json string to hashmap! ", ex);
            return false;
        }
        return false;
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static void fetchRemote(final Context context) {
        try {
            // doInBackground runs the HTTP call off the main thread, and onPostExecute delivers
            // the reply on the main thread, where applyJson and the preference write run.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    return fetchRemoteJson(voids);
                }

                @Override
                protected void onPostExecute(String reply) {
                    handleResult(reply);
                }

                protected String fetchRemoteJson(Void... params) {
                    try {
                        return HttpClient.getInstance().get(String.class, remoteUrl);
                    } catch (Exception ex) {
                        // Any HTTP failure becomes null, which handleResult logs as a failed
                        // retrieval without touching lastUpdate.
                        return null;
                    }
                }

                protected void handleResult(String json) {
                    if (StringUtils.isNotEmpty(json)) {
                        applyJson(context, json);
                        SharedPreferences prefs = context.getSharedPreferences("REMOTE_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // The timestamp is written for any non-empty reply, even one that
                        // applyJson rejected as not newer, so the next check waits another hour.
                        prefsEditor.putLong("lastUpdate", System.currentTimeMillis());
                        prefsEditor.commit();
                    } else {
                        Log.e("RemoteConstants", "Error retrieving remote json");
                    }
                }
            };

            task.execute();

        } catch (Exception ex) {
            Log.e("RemoteConstants", "Error getting remote JSON file... ", ex);
        }
    }

    // Registered Constants - Allows reference to constants without literal

    public static Integer getVersion() {
        // Returns the version of the currently loaded object, or null when that object lacks the
        // key.
        return RemoteConstants.getInteger("_remoteConstantVersion", null);
    }

    public static String getRemoteUrl() {
        return remoteUrl;
    }
}
