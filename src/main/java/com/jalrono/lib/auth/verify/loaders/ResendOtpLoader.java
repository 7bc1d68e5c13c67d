/*
 * Asks the server to resend a verification code to a phone number. fetchResult posts the phone's
 * prefix and number to the verify-call URL through the shared HttpClient with retries. Any
 * non-empty reply goes to AuthResponseParser.parseAuthResponse, which decides the AuthResult type.
 * Network failures and empty replies give null.
 */
package com.jalrono.lib.auth.verify.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class ResendOtpLoader extends AsyncTaskLoader {

    public static final String TAG = "e";

    private UserPhone userPhone;
    private String email;

    public ResendOtpLoader(Context context, UserPhone userPhone, String email) {
        super(context);

        this.userPhone = userPhone;
        this.email = email;
    }

    @Override
    public Object loadInBackground() {
        return fetchResult();
    }

    public AuthResult fetchResult() {
        AuthResult authResult = null;
        String url = AuthUrls.verifyCallUrl();

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        // With no phone, the form is posted with no fields at all.
        if (userPhone != null) {
            // A null or empty ISD code falls back to the fixed prefix "+91".
            formEncodingBuilder.add("prefix", StringUtils.isNotEmpty(userPhone.getIsdCode()) ? userPhone.getIsdCode() : "+91");
            formEncodingBuilder.add("phNo", userPhone.getPhoneNumber());
        }

        RequestBody formBody = formEncodingBuilder.build();
        Request request = HttpClient.getInstance().newRequestBuilder(url).post(formBody).build();
        try {
            Response response = HttpClient.getInstance().executeWithRetries(request);
            String responseString = response.body().string();
            if (StringUtils.isNotEmpty(responseString))
                return AuthResponseParser.parseAuthResponse(responseString);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // authResult is never reassigned, so this return is always null; a success returns from
        // inside the try.
        return authResult;
    }
}
