package com.jalrono.cabslib.login.provider.tasks;

import android.os.AsyncTask;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

/**
 * Removes the credentials the server stores for a provider, e.g. execute("208") after the user
 * disconnects Uber. The local token is deleted by the caller; the server's answer is not read.
 */
public class RemoveAccountCredentialTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        // params[0] is the provider id; a comma-separated list removes several providers.
        Request.Builder builder = HttpClient.getInstance()
                .newRequestBuilder(UrlBuilder.credentialsForProvidersUrl(params[0]));
        builder.delete();
        try {
            AppUtils.closeResponse(HttpClient.getInstance().executeWithRetries(builder.build()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
