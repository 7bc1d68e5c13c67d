/*
 * Sends a sign-up form to the auth service and turns the reply into an AuthResult.
 * loadInBackground runs submitSignUp on the loader's worker thread. submitSignUp copies the fields
 * of the SignUpRequest given at construction into a form body, sends it with PUT through the
 * shared HttpClient, and passes a non-empty reply body to AuthResponseParser. A null result means
 * an IOException was thrown or the server sent an empty body.
 */
package com.jalrono.lib.auth.signup.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.signup.model.SignUpRequest;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class SignUpLoader extends AsyncTaskLoader<AuthResult> {

    /**
     * Read only in submitSignUp, so a null request fails there at the first getter call rather
     * than at construction.
     */
    private SignUpRequest request;

    public SignUpLoader(Context context, SignUpRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    public AuthResult loadInBackground() {
        return submitSignUp();
    }

    /**
     * Blocks until the HTTP exchange and any retries finish, so it belongs off the main thread;
     * loadInBackground already calls it there, and direct callers must do the same.
     */
    public AuthResult submitSignUp() {
        Request.Builder builder;
        Response response;
        AuthResult authResult = null;

        String urlString = AuthUrls.signupUrl();

        // add the input parameters
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("firstName", request.getFirstName());
        formEncodingBuilder.add("lastName", request.getLastName());
        formEncodingBuilder.add("email", request.getEmail());
        formEncodingBuilder.add("password", request.getPassword());
        // The key field is sent on every request, carrying an empty string when the social token
        // is null or empty.
        formEncodingBuilder.add("key", StringUtils.isNotEmpty(request.getSocialToken())
                ? request.getSocialToken() : "");

        // The three phone fields are sent together or not at all, depending only on whether a
        // UserPhone was set.
        if (request.getUserPhone() != null) {
            // add phone details if present.
            formEncodingBuilder.add("phNo", request.getUserPhone().getPhoneNumber());
            formEncodingBuilder.add("prefix", request.getUserPhone().getIsdCode());
            formEncodingBuilder.add("countryCode", request.getUserPhone().getCountryCode());
        }

        RequestBody formBody = formEncodingBuilder.build();

        builder = HttpClient.getInstance().newRequestBuilder(urlString).put(formBody);

        Request loginRequest = builder.build();
        try {
            response = HttpClient.getInstance().executeWithRetries(loginRequest, new int[]{0});
            // string() reads the whole reply body into memory before it is checked for emptiness.
            String responseString = response.body().string();

            if (StringUtils.isNotEmpty(responseString)) {
                authResult = AuthResponseParser.parseAuthResponse(responseString);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return authResult;
    }
}
