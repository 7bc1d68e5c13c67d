/*
 * Saves a user's profile to the server. fetchResult form-encodes the first name, phone prefix and
 * number, plus any non-empty email and last name. It posts them to the user URL through the shared
 * HttpClient with retries. AuthResponseParser.parseAuthResponse turns a non-empty reply into an
 * AuthResult, and IO failures or empty replies give null.
 */
package com.jalrono.lib.auth.verify.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.verify.model.UpdateProfileRequest;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class UpdateProfileLoader extends AsyncTaskLoader {

    private UpdateProfileRequest profile;

    public UpdateProfileLoader(Context context, UpdateProfileRequest profile) {
        super(context);

        this.profile = profile;
    }

    @Override
    public Object loadInBackground() {
        return fetchResult();
    }

    public AuthResult fetchResult() {
        String url = AuthUrls.userUrl();

        // profile and its UserPhone must be non-null. firstName, prefix and phNo are always sent,
        // and the ISD code is passed as is, with no "+91" default here.
        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder()
                .add("firstName", profile.getFirstName())
                .add("prefix", profile.getUserPhone().getIsdCode())
                .add("phNo", profile.getUserPhone().getPhoneNumber());
        // Optional fields are left out entirely when null or empty rather than sent blank.
        if (StringUtils.isNotEmpty(profile.getEmail()))
            formBodyBuilder.add("email", profile.getEmail());
        if (StringUtils.isNotEmpty(profile.getLastName()))
            formBodyBuilder.add("lastName", profile.getLastName());

        RequestBody formBody = formBodyBuilder.build();
        Request request = HttpClient.getInstance().newRequestBuilder(url).post(formBody).build();

        try {

            Response response = HttpClient.getInstance().executeWithRetries(request);
            String responseString = response.body().string();
            if (StringUtils.isNotEmpty(responseString))
                return AuthResponseParser.parseAuthResponse(responseString);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
