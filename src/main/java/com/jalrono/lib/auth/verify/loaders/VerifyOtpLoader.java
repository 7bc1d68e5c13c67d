/*
 * Submits a one-time code, or a forgotten-password reset, choosing the endpoint and form fields
 * from the VerifyRequest mode. fetchResult builds the form for the mode, posts it through the
 * shared HttpClient with retries and sends a non-empty reply to parseResponse. parseResponse turns
 * an "errors" object into an AuthError itself and otherwise defers to
 * AuthResponseParser.parseAuthResponse. Network and JSON failures and empty replies give null.
 */
package com.jalrono.lib.auth.verify.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;

import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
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

public final class VerifyOtpLoader extends AsyncTaskLoader {

    private VerifyRequest verifyRequest;

    public VerifyOtpLoader(Context context, VerifyRequest verifyRequest) {
        super(context);

        this.verifyRequest = verifyRequest;
    }

    @Override
    public Object loadInBackground() {
        return fetchResult();
    }

    public AuthResult fetchResult() {

        String url = "";
        RequestBody formBody;
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        // Sign-up verification sends only the code; the phone is not included.
        if (VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP == verifyRequest.getMode()) {
            url = AuthUrls.signupVerifyOtpUrl();
            formBuilder.add("otp", verifyRequest.getOtp());
        } else if (VerifyRequest.Mode.UPDATE_MOBILE == verifyRequest.getMode() || VerifyRequest.Mode.UPDATE_MOBILE_SIGN_UP == verifyRequest.getMode()) {
            url = AuthUrls.verifyOtpUrl();
            if (verifyRequest.getUserPhone() != null) {
                formBuilder.add("prefix", StringUtils.isNotEmpty(verifyRequest.getUserPhone().getIsdCode()) ? verifyRequest.getUserPhone().getIsdCode() : "+91");
                formBuilder.add("phNo", verifyRequest.getUserPhone().getPhoneNumber());
            }
            formBuilder.add("otp", verifyRequest.getOtp());
        } else if (VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL == verifyRequest.getMode() || VerifyRequest.Mode.FORGOT_PASSWORD_MOBILE == verifyRequest.getMode()) {
            url = AuthUrls.oauthForgotPasswordUrl();
            // Token carries email, otp and new password, Base64 encoded
            String token = verifyRequest.getEmail() + "~" + verifyRequest.getOtp() + "~" + verifyRequest.getPassword();
            formBuilder.add("token", Base64.encodeToString(token.getBytes(), Base64.DEFAULT));
        }

        formBody = formBuilder.build();
        Request request = HttpClient.getInstance().newRequestBuilder(url).post(formBody).build();
        try {
            Response response = HttpClient.getInstance().executeWithRetries(request);
            String responseString = response.body().string();
            if (StringUtils.isNotEmpty(responseString)) {
                return parseResponse(responseString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other parsers, this one does not check for empty text; fetchResult only calls it
     * with a non-empty body.
     */
    private AuthResult parseResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            if (JsonUtils.hasValue(jObj, "errors")) {
                JSONObject errorJObj = jObj.getJSONObject("errors");
                AuthError error = new AuthError(errorJObj.getInt("code"), errorJObj
                        .getString("message"));
                return error;
            } else {
                // The raw string is parsed again here by AuthResponseParser, which works from the
                // text rather than from jObj.
                return AuthResponseParser.parseAuthResponse(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
