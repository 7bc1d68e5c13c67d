/*
 * Fetches the cancellation reasons for a booking in the background. fetchCancellationReasons
 * builds the URL from the request's provider id and car type id and looks up that provider's
 * access token. It then sends an authenticated GET and hands the body to parseReasons, which reads
 * data.reasons as a list of strings.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Loader to fetch Cancellation reasons for a cab booking
 */
public final class CancelCabLoader extends AsyncTaskLoader<List<String>> {

    private Context context;
    private CancelCabRequest cancelRequest;

    public CancelCabLoader(Context context, CancelCabRequest cancelRequest) {
        super(context);
        this.cancelRequest = cancelRequest;
        this.context = context;

    }

    @Override
    public List<String> loadInBackground() {
        return fetchCancellationReasons();
    }

    public List<String> fetchCancellationReasons() {
        // cancelRequest must be non-null; it is dereferenced here without a check.
        int providerId = cancelRequest.getProviderId();
        String reasonsUrl = UrlBuilder.cancelReasonsUrl(providerId, cancelRequest.getCarTypeId());

        AccessToken accessToken = AuthManager.getInstance(context).getAccessToken(providerId);
        // With no stored access token for the provider, no request is made and the loader returns
        // null.
        if (accessToken != null) {
            // The token travels in the pAccessToken header rather than in the URL.
            Request request = HttpClient.getInstance()
                    .newRequestBuilder(reasonsUrl)
                    .addHeader("pAccessToken", accessToken.getAccessTokenValue())
                    .get()
                    .build();

            try {
                String body = HttpClient.getInstance().call(String.class, request, 1);
                if (StringUtils.isNotEmpty(body)) {
                    return parseReasons(body);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null when data or data.reasons is absent or the JSON is malformed. An empty reasons
     * array gives an empty list, so a caller can tell "no reasons" apart from a failed fetch.
     * Reasons keep the order of the array.
     */
    private List<String> parseReasons(String string) {

        try {
            JSONObject json = new JSONObject(string);
            if (JsonUtils.hasValue(json, "data")) {
                JSONObject data = JsonUtils.getJSONObject(json, "data");
                if (JsonUtils.hasValue(data, "reasons")) {
                    List<String> reasons = new ArrayList<String>();
                    JSONArray reasonsArray = JsonUtils.getJSONArray(data, "reasons");
                    for (int i = 0; i < reasonsArray.length(); i++) {
                        String reason = reasonsArray.getString(i);
                        reasons.add(reason);
                    }
                    return reasons;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
