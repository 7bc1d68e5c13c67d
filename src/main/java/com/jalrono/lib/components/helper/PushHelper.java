/*
 * Sends this device's CleverTap ID to the backend's token-sync endpoint and stores, in default
 * shared preferences, whether the last send succeeded. initialize must run before either nested
 * receiver fires, because both call getInstance, which throws otherwise.
 * InstallAttributionSetupReceiver skips the send when the flag is already true, and waits for the
 * profile to initialize when no ID exists yet. AuthStateChangeReceiver clears the flag and resends
 * on every auth change. Each send runs its HTTP post on a new thread.
 */
package com.jalrono.lib.components.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.SyncListener;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {

    public static final String TAG = "PushHelper";

    private static PushHelper instance;

    public static void initialize(Context context) {
        instance = new PushHelper(context);
    }

    public static PushHelper getInstance() {
        if (instance == null) {
            throw new RuntimeException("PushWrapper has not been initialized.");
        }
        return instance;
    }

    private PushHelper(Context context) {
    }

    private void sendTokenToServer(final Context context, final String token) {
        // A new HandlerThread per call keeps the blocking post off the caller's thread; since run
        // is overridden, no Looper is prepared and the thread ends once the post finishes.
        HandlerThread thread = new HandlerThread("CleverTapTokenPushThread") {
            @Override
            public void run() {
                try {
                    // The body has the shape
                    // {"serviceIdentifiers":[{"client":"CLEVERTAP","fieldName":"oId","fieldValue":token}]}.
                    JSONObject jsonObject = new JSONObject()
                            .put("serviceIdentifiers", new JSONArray().put(new JSONObject()
                                    .put("client", "CLEVERTAP")
                                    .put("fieldName", "oId")
                                    .put("fieldValue", token)));
                    Response response = HttpClient.getInstance().post(Response.class, TokenSyncUrlHelper.getTokenSyncUrl(context), HttpClient.MediaTypes.JSON, jsonObject.toString());
                    AppUtils.closeResponse(response);
                    // The flag reflects this attempt only: a non-2xx reply stores false so the
                    // install receiver tries again, while a JSONException or IOException skips
                    // this line and leaves the stored value unchanged.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean("KEY_CLEVERTAP_TOKEN_SENT_TO_SERVER", response.isSuccessful()).apply();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    public static class InstallAttributionSetupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            boolean tokenSentToServer = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("KEY_CLEVERTAP_TOKEN_SENT_TO_SERVER", false);
            if (tokenSentToServer) {
                return;
            }

            try {
                final CleverTapAPI cleverTap = CleverTapAPI.getInstance(context);
                final String token = cleverTap.getCleverTapID();

                // When there is no ID yet, a listener waits for profileDidInitialize, sends the ID
                // it reports and then unregisters itself; a null ID there leaves the listener
                // registered.
                if (StringUtils.isEmpty(token)) {
                    cleverTap.setSyncListener(new SyncListener() {
                        @Override
                        public void profileDataUpdated(JSONObject updates) {
                            // Do nothing
                        }

                        @Override
                        public void profileDidInitialize(String CleverTapID) {
                            if (CleverTapID == null) {
                                return;
                            }
                            getInstance().sendTokenToServer(context, CleverTapID);
                            cleverTap.setSyncListener(null);
                        }
                    });
                } else {
                    getInstance().sendTokenToServer(context, token);
                }
            } catch (CleverTapMetaDataNotFoundException | CleverTapPermissionsNotSatisfied e) {
                e.printStackTrace();
            }
        }
    }

    public static class AuthStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // The flag is reset first, so a skipped or failed send leaves it false and lets
            // InstallAttributionSetupReceiver retry.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_CLEVERTAP_TOKEN_SENT_TO_SERVER", false).apply();

            String token = JalronoTracker.getInstance().getCleverTapId();
            if (token == null) {
                return;
            }

            getInstance().sendTokenToServer(context, token);
        }
    }
}
