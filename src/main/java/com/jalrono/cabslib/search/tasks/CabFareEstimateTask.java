/*
 * Requests a fare estimate from the server on a background thread and returns the search token it
 * sends back. requestFareEstimate builds a JSON body from the CabSearchRequest and provider ids
 * given to the constructor, posts it to the ride estimate URL, and passes any non-empty reply to
 * parseFareEstimate. A failure at any of these steps reaches onPostExecute as a null result, not
 * as an exception.
 */
package com.jalrono.cabslib.search.tasks;

import android.os.AsyncTask;

import com.jalrono.cabslib.CabsContextHolder;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.models.CabFareEstimateStaticResponse;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabFareEstimateTask extends AsyncTask<Object, Void, CabFareEstimateStaticResponse> {


    public static final String TAG = "d";
    private CabSearchRequest request;
    private Set<Long> providerIds;

    public CabFareEstimateTask(CabSearchRequest request, Set<Long> providerIds) {
        this.request = request;
        this.providerIds = providerIds;
    }

    @Override
    protected CabFareEstimateStaticResponse doInBackground(Object[] params) {
        // The params passed to execute are forwarded but never read; all input comes from the
        // constructor fields.
        return requestFareEstimate(params);
    }


    /**
     * A reply that parses but has no data object or no searchToken still gives a non-null response
     * with no token set; only malformed JSON gives null.
     */
    private CabFareEstimateStaticResponse parseFareEstimate(String result) {
        try {
            CabFareEstimateStaticResponse response = new CabFareEstimateStaticResponse();
            JSONObject data = new JSONObject(result);

            if (JsonUtils.hasValue(data, "data")) {
                JSONObject responseObject = data.getJSONObject("data");
                if (responseObject != null) {

                    if (JsonUtils.hasValue(responseObject, "searchToken")) {
                        response.setSearchToken(responseObject.getString("searchToken"));
                    }


                }


            }

            return response;


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    protected CabFareEstimateStaticResponse requestFareEstimate(Object... params) {

        try {
            String url = UrlBuilder.rideEstimateUrl();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("productSubType", request.getProductTypeEnum().getProductType());
            jsonObject.put("sourceLatitude", request.getLatitude());
            jsonObject.put("sourceLongitude", request.getLongitude());
            jsonObject.put("destinationLatitude", request.getDestinationLatitude());
            jsonObject.put("destinationLongitude", request.getDestinationLongitude());

            // The access token is added only when the auth manager reports a valid one for this
            // id, so a request without a valid token is sent without the accessToken key.
            if (AuthManager.getInstance(CabsContextHolder.getInstance().getContext()).hasValidToken(208)) {
                jsonObject.put("accessToken", AuthManager.getInstance(CabsContextHolder.getInstance().getContext()).getAccessToken(208).getAccessTokenValue());
            }

            JSONArray jsonArray = new JSONArray();
            // Each provider id becomes one array element; an empty set sends an empty providerIds
            // array.
            for (Object providerId : providerIds) {
                jsonArray.put(providerId);
            }

            jsonObject.put("providerIds", jsonArray);

            new StringBuilder("Request:").append(jsonObject.toString());

            String result = HttpClient.getInstance().post(String.class, url, HttpClient.MediaTypes.JSON, jsonObject.toString(), new int[]{1});
            // An empty or null reply skips parsing and falls through to return null.
            if (StringUtils.isNotEmpty(result)) {
                return parseFareEstimate(result);
            }
        } catch (JSONException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
