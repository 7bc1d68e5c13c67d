/*
 * Sends stored provider access tokens to the credentials endpoint on a background worker thread
 * and marks each token synced only when the server reports success. The provider id list and
 * origin come from the launching intent. After all tokens are tried, the service broadcasts
 * completion, but only when the origin matches SplashActivity, so the splash can resume routing.
 * The broadcast is sent whether each sync succeeded or not.
 */
package com.jalrono.cabs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.lib.auth.common.AuthUtils;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncAccountService extends IntentService {

    public static final String TAG = "SyncAccountService";

    /**
     * Replaced by each handled intent's list.
     */
    List<Integer> providerIds;

    public SyncAccountService() {
        super("SyncAccountService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        providerIds = intent.getIntegerArrayListExtra("KEY_PROVIDER_ID_LIST");
        // A provider whose token is no longer stored is skipped.
        if (!providerIds.isEmpty()) {
            for (int providerId : providerIds) {
                AccessToken accessToken = AuthManager.getInstance(this)
                        .getAccessToken(providerId);
                if (accessToken != null) {
                    syncAccountToServer(accessToken);
                }
            }
        }
        String originActivityClass = intent.getStringExtra("KEY_ORIGIN_ACTIVITY");
        // The broadcast depends only on the origin, not on how many syncs succeeded, so an
        // unsynced token is simply offered again on the next launch.
        if (StringUtils.isNotEmpty(originActivityClass) && originActivityClass
                .equalsIgnoreCase(SplashActivity.CLASS_CANONICAL_NAME)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                    "KEY_ACTION_SYNC_ACCOUNT_DONE"));
        }
    }

    /**
     * Returns true only when data.status equals success in any case. For example,
     * {"data":{"status":"SUCCESS"}} is true, while a missing data object or malformed JSON is
     * false.
     */
    private boolean parseSyncResponse(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            if (JsonUtils.hasValue(responseJson, "data")) {
                JSONObject dataJson = JsonUtils.getJSONObject(responseJson,
                        "data");
                if (JsonUtils.getString(dataJson, "status")
                        .equalsIgnoreCase("success")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void syncAccountToServer(AccessToken accessToken) {
        // Request time goes both into the body and at the end of the rqId source string.
        String requestTime = System.currentTimeMillis() + "";
        // Collects the same values as the body, each followed by "~", in a fixed order, then the
        // request time. For example, provider 202, token t1 and time 1000 give "202~t1~1000".
        // Reordering these appends changes the header value.
        StringBuilder rqId = new StringBuilder();
        Request.Builder request = null;
        JSONObject requestJson = new JSONObject();
        try {

            // Empty or missing fields are left out of both the body and the rqId source.
            if (StringUtils.isNotEmpty(accessToken.getEmail())) {
                rqId.append(accessToken.getEmail()).append("~");
                requestJson.put("email", accessToken.getEmail());
            }

            // The user reference id is added twice, once as uId and once as rfCode, so it appears
            // twice in the rqId source too.
            if (StringUtils.isNotEmpty(accessToken.getUserReferenceId())) {
                rqId.append(accessToken.getUserReferenceId()).append("~");
                requestJson.put("uId", accessToken.getUserReferenceId());
            }

            if (StringUtils.isNotEmpty(accessToken.getPhone())) {
                rqId.append(accessToken.getPhone()).append("~");
                requestJson.put("mobile", accessToken.getPhone());
            }

            if (StringUtils.isNotEmpty(accessToken.getUserReferenceId())) {
                rqId.append(accessToken.getUserReferenceId()).append("~");
                requestJson.put("rfCode", accessToken.getUserReferenceId());
            }

            if (StringUtils.isNotEmpty(accessToken.getName())) {
                rqId.append(accessToken.getName()).append("~");
                requestJson.put("name", accessToken.getName());
            }

            rqId.append(accessToken.getProviderId()).append("~");
            requestJson.put("pId", accessToken.getProviderId());

            if (StringUtils.isNotEmpty(accessToken.getAccessTokenValue())) {
                rqId.append(accessToken.getAccessTokenValue()).append("~");
                requestJson.put("token", accessToken.getAccessTokenValue());
            }

            if (StringUtils.isNotEmpty(accessToken.getRefreshToken())) {
                rqId.append(accessToken.getRefreshToken()).append("~");
                requestJson.put("rfToken", accessToken.getRefreshToken());
            }

            if (StringUtils.isNotEmpty(accessToken.getTokenType())) {
                rqId.append(accessToken.getTokenType()).append("~");
                requestJson.put("tokenType", accessToken.getTokenType());
            }

            if (StringUtils.isNotEmpty(accessToken.getScope())) {
                rqId.append(accessToken.getScope()).append("~");
                requestJson.put("scope", accessToken.getScope());
            }

            // An expiry of zero or less is left out.
            if (accessToken.getExpireTime() > 0) {
                rqId.append(accessToken.getExpireTime()).append("~");
                requestJson.put("expiryTime", accessToken.getExpireTime());
            }
            rqId.append(requestTime);
            requestJson.put("requestTime", requestTime);

            // The joined string is passed to AuthUtils.generateToken, and its result is sent as
            // the rqId header.
            String id = AuthUtils.generateToken(rqId.toString());
            request = HttpClient.getInstance().newRequestBuilder(UrlBuilder.credentialsUrl());
            RequestBody body = RequestBody.create(HttpClient.MediaTypes.JSON, requestJson.toString());
            request.addHeader("rqId", id);
            request.post(body);
            String response;
            try {
                response = HttpClient.getInstance().call(String.class, request.build());
                // The token is marked synced and saved only on a confirmed success; the splash
                // screen's unsynced check reads this flag.
                if (StringUtils.isNotEmpty(response)) {
                    if (parseSyncResponse(response)) {
                        accessToken.setSynched(true);
                        AuthManager.getInstance(getApplicationContext()).saveAccessToken
                                (accessToken);
                    }
                }
            } catch (IOException e) {
                // A network failure leaves the token unsynced, so the next launch offers it again.
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
