/*
 * Exchanges a LoginRequest for an AuthResult by posting its token and grant type to the login URL
 * from a loader background thread. For email-and-password grants the token is built from the
 * credentials instead of being taken from the request. The result comes from AuthResponseParser,
 * and null means the call threw an IOException or returned an empty body.
 */
package com.jalrono.lib.auth.login.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public final class LoginRequestLoader extends AsyncTaskLoader<AuthResult> {


    /**
     * Supplied at construction and read only while loading; loadToken dereferences it without a
     * null check.
     */
    private LoginRequest loginRequest;

    public LoginRequestLoader(Context context, LoginRequest loginRequest) {
        super(context);
        this.loginRequest = loginRequest;
    }

    @Override
    public AuthResult loadInBackground() {
        return loadToken();
    }


    public AuthResult loadToken () {
        String url = AuthUrls.loginUrl();

        String token = loginRequest.getToken();

        // For the password grant the request's token is replaced. The user name and password are
        // joined by a tilde, so ann and pw become ann~pw, then Base64-encoded with the DEFAULT
        // flag, which wraps lines and ends the output with a newline.
        if (IxiAuth.GrantType.EMAILPSSWD == loginRequest.getGrantType()) {
            token = loginRequest.getUserName() + "~" + loginRequest.getPassword();
            token = Base64.encodeToString(token.getBytes(), Base64.DEFAULT);
        }

        RequestBody body = new FormEncodingBuilder()
                .add("token", token)
                .add("grant_type", loginRequest.getGrantType().getGrantValue())
                .build();
        Request.Builder requestBuilder = HttpClient.getInstance().newRequestBuilder(url);
        requestBuilder.post(body);
        Request request = requestBuilder.build();
        Response response;
        try {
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
}
