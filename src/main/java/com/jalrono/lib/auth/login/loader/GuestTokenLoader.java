/*
 * Posts a form request to the migrate URL on a loader background thread, sending as its Cookie
 * header the value IxiAuth supplies, and turns the response text into an AuthResult through
 * AuthResponseParser. loadInBackground only delegates to loadToken, so loadToken can also be
 * called directly off the main thread.
 */
package com.jalrono.lib.auth.login.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class GuestTokenLoader extends AsyncTaskLoader<AuthResult> {

    public GuestTokenLoader(Context context) {
        super(context);
    }

    public AuthResult loadToken () {
        String url = AuthUrls.migrateUrl();

        // The body carries one field with an empty value, so the call goes out as a form POST with
        // a body.
        RequestBody body = new FormEncodingBuilder()
                .add("dummy", "")
                .build();
        Request.Builder requestBuilder = HttpClient.getInstance().newRequestBuilder(url);
        requestBuilder.addHeader("Cookie", IxiAuth.getInstance().getFbLoginParam());
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        Response response;
        try {
            // Any IOException, including one raised while reading the body, is printed and falls
            // through to return null. An empty body also yields null.
            response = HttpClient.getInstance().executeWithRetries(request);
            String responseStr = response.body().string();
            if (StringUtils.isNotEmpty(responseStr)) {
                AuthResult authResult = AuthResponseParser.parseAuthResponse(responseStr);
                return authResult;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AuthResult loadInBackground() {
        return loadToken();
    }
}
