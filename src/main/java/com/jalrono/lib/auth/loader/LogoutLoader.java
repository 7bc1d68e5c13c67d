/*
 * Performs a logout request on a loader background thread and reduces the reply to an AuthResult.
 * loadInBackground delegates to logout, which posts a one-field form to the logout endpoint
 * through the shared HttpClient with retries and passes the body text to parseLogoutResponse. The
 * result is an AuthError when the reply carries "errors", an enabled VerificationFlag for any
 * other JSON object, and null on I/O failure, an empty body or unparseable JSON.
 */
package com.jalrono.lib.auth.loader;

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

public final class LogoutLoader
    extends AsyncTaskLoader<AuthResult>
{
    @Override
    public AuthResult loadInBackground()
    {
        return logout();
    }

    public LogoutLoader(Context context)
    {
        super(context);
    }

    /**
     * This is a blocking call, and because it is public, calling it outside the loader runs the
     * request on the caller's thread. An IOException from the call or from reading the body is
     * printed and yields null.
     */
    public AuthResult logout()
    {
        String url = AuthUrls.logoutUrl();

        RequestBody formBody = new FormEncodingBuilder().add("token", "").build();

        Request request =
            HttpClient.getInstance().newRequestBuilder(url).post(formBody).build();

        try
        {
            Response response =
                HttpClient.getInstance().executeWithRetries(request);
            return parseLogoutResponse(response.body().string());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private AuthResult parseLogoutResponse(String response)
    {
        if (StringUtils.isNotEmpty(response))
        {
            try
            {
                // If the logout is success, we return an object
                // of type VerificationFlag.
                // If the logout is failure, we get a response
                // of object as AuthError in Json.
                JSONObject rootObject = new JSONObject(response);
                if (JsonUtils.hasValue(rootObject, "errors"))
                {
                    JSONObject errorObject = rootObject.getJSONObject("errors");
                    return new AuthError(errorObject.getInt("code"),
                        errorObject.getString("message"));
                }
                else
                {
                    // Success is inferred from the absence of "errors" alone; nothing else in the
                    // body is inspected.
                    VerificationFlag verificationFlag = new VerificationFlag();
                    verificationFlag.setEnabled(true);
                    return verificationFlag;
                }
            }
            catch (JSONException e)
            {
                return null;
            }
        }
        return null;
    }
}
