package com.jalrono.cabslib.login.provider.tasks;

import android.os.AsyncTask;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.login.provider.AccessTokenRequest;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges a provider's refresh token for a new access token through the token endpoint. The
 * request and the answer use the keys of the credentials call: {"pId", "rfToken"} is posted,
 * {"data":{"token", "rfToken", "tokenType", "scope", "expiryTime"}} is read. Returns null when
 * the call fails or the answer holds no token; the caller stores the token it gets.
 */
public class AccessTokenTask extends AsyncTask<AccessTokenRequest, Void, AccessToken> {

    @Override
    protected AccessToken doInBackground(AccessTokenRequest... params) {
        AccessTokenRequest request = params[0];
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("pId", request.getProviderId());
            requestJson.put("rfToken", request.getRefreshToken());
            String response = HttpClient.getInstance().post(String.class, UrlBuilder.tokenUrl(),
                    HttpClient.MediaTypes.JSON, requestJson.toString());
            return parseAccessToken(request.getProviderId(), response);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private AccessToken parseAccessToken(int providerId, String response) throws JSONException {
        if (StringUtils.isEmpty(response)) {
            return null;
        }
        JSONObject dataJson = JsonUtils.getJSONObject(new JSONObject(response), "data");
        if (dataJson == null || StringUtils.isEmpty(JsonUtils.getString(dataJson, "token"))) {
            return null;
        }
        AccessToken.AccessTokenBuilder builder = new AccessToken.AccessTokenBuilder(providerId,
                JsonUtils.getString(dataJson, "token"))
                .refreshToken(JsonUtils.getString(dataJson, "rfToken"))
                .tokenType(JsonUtils.getString(dataJson, "tokenType"))
                .scope(JsonUtils.getString(dataJson, "scope"));
        Long expiryTime = JsonUtils.getLong(dataJson, "expiryTime");
        if (expiryTime != null) {
            builder.expireTime(expiryTime);
        }
        return builder.build();
    }
}
