/*
 * Requests a one-time code for the phone number given at construction and reports whether the
 * server accepted the request. fetchResult captures one timestamp and builds a form with the
 * identifier and a token. AuthUtils.generateToken derives the token from a "~"-joined string of
 * identifier, request source, device id and that timestamp. The form is posted with the timestamp
 * as a deviceTime header. parseResponse maps an "errors" object to an AuthError and any other JSON
 * reply to an enabled VerificationFlag; empty bodies and IO or JSON failures give null.
 */
package com.jalrono.lib.auth.verify.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.common.AuthUtils;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.auth.verify.model.VerificationFlag;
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

public final class SendOtpLoader extends AsyncTaskLoader {

    private String email;
    private UserPhone userPhone;

    public SendOtpLoader(Context context, UserPhone userPhone) {
        super(context);

        this.userPhone = userPhone;
    }

    @Override
    public Object loadInBackground() {
        return fetchResult();
    }

    public AuthResult fetchResult() {

        AuthResult authResult = null;
        // The same timestamp goes into both the token and the deviceTime header, so they always
        // agree.
        long timeStamp = System.currentTimeMillis();

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        if (userPhone != null) {
            String prefix;
            // A null or empty ISD code falls back to "+91", and the chosen prefix is used both in
            // the form and inside the token.
            if (StringUtils.isNotEmpty(userPhone.getIsdCode()))
                prefix = userPhone.getIsdCode();
            else
                prefix = "+91";

            // For prefix "+1", number "5550100", source "app", device id "d1" and time 1700, this
            // gives "+1~5550100~app~d1~1700", which is passed through generateToken before
            // sending.
            String token = prefix + "~" + userPhone.getPhoneNumber() + "~" + HttpClient.getInstance().getSource() + "~" + AppUtils.getAndroidId
                    (getContext()) + "~" + timeStamp;

            formEncodingBuilder.add("prefix", prefix);
            formEncodingBuilder.add("phNo", userPhone.getPhoneNumber());
            formEncodingBuilder.add("token", AuthUtils.generateToken(token));
        } else if (email != null) {

            String token = email + "~" + HttpClient.getInstance().getSource() + "~" + AppUtils.getAndroidId(getContext()) + "~"
                    + timeStamp;
            formEncodingBuilder.add("email", email);
            formEncodingBuilder.add("token", AuthUtils.generateToken(token));

        }
        // If neither identifier is set, an empty form is still posted.
        RequestBody formBody = formEncodingBuilder.build();

        Request request = HttpClient.getInstance().newRequestBuilder(AuthUrls.sendOtpUrl())
                .addHeader("deviceTime", String.valueOf(timeStamp))
                .post(formBody).build();
        try {

            Response response = HttpClient.getInstance().executeWithRetries(request);
            String responseString = response.body().string();
            // Unlike the other loaders here, the body goes to parseResponse even when empty;
            // parseResponse itself returns null for empty text.
            authResult = parseResponse(responseString);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return authResult;
    }

    private AuthResult parseResponse(String response) {

        if (StringUtils.isNotEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                // Only the presence of "errors" is checked; the content of a success reply is
                // ignored.
                if (JsonUtils.hasValue(jObj, "errors")) {
                    JSONObject errorJObj = jObj.getJSONObject("errors");
                    AuthError error = new AuthError(errorJObj.getInt("code"), errorJObj
                            .getString("message"));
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
