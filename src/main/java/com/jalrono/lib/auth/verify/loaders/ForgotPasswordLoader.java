/*
 * Requests password recovery for an email address and reports how the server will deliver it.
 * fetchResult builds a form with the email and a token that AuthUtils.generateToken derives from a
 * "~"-joined string. It posts the form with device id and device time headers and passes a
 * non-empty reply to parseResponse. Errors in the reply become an AuthError. Otherwise the
 * optional "attr" and "channel" fields of the "data" object fill a ForgotPasswordResponse. IO or
 * JSON failures and empty bodies give null.
 */
package com.jalrono.lib.auth.verify.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.common.AuthUtils;
import com.jalrono.lib.auth.verify.model.ForgotPasswordResponse;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForgotPasswordLoader extends AsyncTaskLoader {

    private String email;

    public ForgotPasswordLoader(Context context, String email) {
        super(context);

        this.email = email;
    }

    @Override
    public Object loadInBackground() {
        return fetchResult();
    }

    public AuthResult fetchResult() {
        String url = AuthUrls.forgotPasswordUrl();
        // One timestamp is captured and reused for both the token input and the deviceTime header,
        // so the two carry the same value; reading the clock twice could make them differ.
        long timeStamp = System.currentTimeMillis();
        // Token is derived from the email, request source, device id and request time
        String token = AuthUtils.generateToken(email + "~" + HttpClient.getInstance().getSource() + "~" + AppUtils.getAndroidId(getContext()) + "~" + timeStamp);
        RequestBody formBody = new FormEncodingBuilder()
                .add("email", email)
                .add("token", token)
                .build();
        // The deviceId header repeats the same Android id that was folded into the token.
        Request request = HttpClient.getInstance().newRequestBuilder(url)
                .addHeader("deviceId", AppUtils.getAndroidId(getContext()))
                .addHeader("deviceTime", String.valueOf(timeStamp))
                .post(formBody).build();
        try {
            Response response = HttpClient.getInstance().executeWithRetries(request);
            String responseString = response.body().string();
            if (StringUtils.isNotEmpty(responseString))
                return parseResponse(responseString);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null here means a network failure or an empty reply body.
        return null;
    }

    private AuthResult parseResponse(String response) {
        if (StringUtils.isNotEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                if (JsonUtils.hasValue(jObj, "errors")) {
                    JSONObject errorJObj = jObj.getJSONObject("errors");
                    AuthError error = new AuthError(errorJObj.getInt("code"), errorJObj.getString("message"));
                    return error;
                } else {
                    ForgotPasswordResponse forgotPasswordResponse = new ForgotPasswordResponse();
                    // The body is parsed a second time here; a success reply without a "data"
                    // object throws JSONException, and the method then returns null.
                    JSONObject dataObject = new JSONObject(response).getJSONObject("data");
                    // "attr" and "channel" are each optional; a missing one leaves that field of
                    // the response unset.
                    if (JsonUtils.hasValue(dataObject, "attr")) {
                        forgotPasswordResponse.setAttribute(JsonUtils.getString(dataObject, "attr"));
                    }
                    if (JsonUtils.hasValue(dataObject, "channel")) {
                        forgotPasswordResponse.setChannel(JsonUtils.getString(dataObject, "channel"));
                    }
                    return forgotPasswordResponse;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
