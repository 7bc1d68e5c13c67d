/*
 * Sends a password change to the server in the background and turns the reply into an AuthResult.
 * loadInBackground delegates to fetchResult, which form-encodes the old and new passwords, PUTs
 * them through the shared HttpClient with retries, and hands a non-empty body to parseResponse. A
 * reply carrying an "errors" object becomes an AuthError, and any other JSON reply becomes an
 * enabled VerificationFlag. Network failures, empty bodies and JSON errors all give null.
 */
package com.jalrono.lib.auth.verify.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.verify.model.VerificationFlag;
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

public final class ChangePasswordLoader extends AsyncTaskLoader {

    /**
     * Both passwords are fixed at construction, so each attempt needs a new loader.
     */
    private String oldPassword;
    private String newPassword;

    public ChangePasswordLoader(Context context, String oldPassword, String newPassword) {
        super(context);

        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public Object loadInBackground() {
        return fetchResult();
    }

    public AuthResult fetchResult() {
        String url = AuthUrls.resetPasswordUrl();
        RequestBody formBody = new FormEncodingBuilder()
                .add("old_pass", oldPassword)
                .add("new_pass", newPassword)
                .build();
        // The request uses PUT, not POST, against the reset-password URL.
        Request request = HttpClient.getInstance().newRequestBuilder(url).put(formBody).build();
        try {

            Response response = HttpClient.getInstance().executeWithRetries(request);
            // string() reads the whole reply body into memory at once.
            String responseString = response.body().string();
            if (StringUtils.isNotEmpty(responseString))
                return parseResponse(responseString);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached on an IOException or an empty body, so callers must treat null as "no result".
        return null;
    }

    private AuthResult parseResponse(String response) {
        if (StringUtils.isNotEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                // Only the presence of "errors" decides the outcome; nothing else in a success
                // reply is read.
                if (JsonUtils.hasValue(jObj, "errors")) {
                    JSONObject errorJObj = jObj.getJSONObject("errors");
                    // The errors object must hold an int "code" and a string "message"; otherwise
                    // getInt or getString throws and the method falls through to null.
                    AuthError error = new AuthError(errorJObj.getInt("code"), errorJObj.getString("message"));
                    return error;
                } else {
                    VerificationFlag verificationFlag = new VerificationFlag();
                    verificationFlag.setEnabled(true);
                    return verificationFlag;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
