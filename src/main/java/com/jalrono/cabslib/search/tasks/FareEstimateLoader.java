/*
 * Requests a fare estimate for one booking from its single provider and returns the estimate whose
 * display name matches the booking's. loadInBackground runs fetchFareEstimate on the loader's
 * worker thread, which builds a JSON body from the booking details and posts it. parseFareEstimate
 * then picks the matching entry and convertFareEstimate turns it into a FareEstimate through
 * CabJsonParser. JSON or I/O failure, an empty response or no matching entry gives null rather
 * than an exception.
 */
package com.jalrono.cabslib.search.tasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.CabsContextHolder;
import com.jalrono.cabslib.booking.models.CabBookingDetails;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.models.FareEstimate;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FareEstimateLoader extends AsyncTaskLoader<FareEstimate> {

    /**
     * Read twice: to build the request body and to match an estimate by display name in the
     * response.
     */
    private CabBookingDetails bookingRequest;

    public FareEstimateLoader(Context context, CabBookingDetails bookingRequest) {
        super(context);
        this.bookingRequest = bookingRequest;
    }

    @Override
    public FareEstimate loadInBackground() {
        return fetchFareEstimate();
    }

    /**
     * Performs blocking network I/O, so a direct call must also be made off the main thread.
     */
    public FareEstimate fetchFareEstimate() {
        String fetchEstimateUrl = UrlBuilder.rideEstimateDetailsUrl();

        JSONObject params = new JSONObject();
        try {
            params.put("productSubType", bookingRequest.getProductType().getProductType());
            params.put("sourceLatitude", bookingRequest.getPickUpAddress().getLatitude());
            params.put("sourceLongitude", bookingRequest.getPickUpAddress().getLongitude());
            params.put("destinationLatitude", bookingRequest.getDropAddress().getLatitude());
            params.put("destinationLongitude", bookingRequest.getDropAddress().getLongitude());
            params.put("displayName", bookingRequest.getDisplayName());
            params.put("typeId", bookingRequest.getTypeId());
            params.put("seats", bookingRequest.getPosition());

            // The access token is sent only when one is held for this booking's provider.
            if (AuthManager.getInstance(CabsContextHolder.getInstance().getContext()).getAccessToken(bookingRequest.getProviderId()) != null) {
                params.put("accessToken", AuthManager.getInstance(CabsContextHolder.getInstance().getContext()).getAccessToken(bookingRequest.getProviderId()).getAccessTokenValue());
            }


            // The provider list always holds just the booking's provider.
            JSONArray arr = new JSONArray();
            arr.put(bookingRequest.getProviderId());

            params.put("providerIds", arr);

            String responseJson = HttpClient.getInstance()
                    .post(String.class, fetchEstimateUrl, HttpClient.MediaTypes.JSON,
                            params.toString());

            // A null or empty response falls through to the final null.
            if (StringUtils.isNotEmpty(responseJson)) {
                FareEstimate fareEstimate = parseFareEstimate(responseJson);
                return fareEstimate;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when "data" or "fareEstimateResponses" is missing or no entry matches; the
     * first entry whose display name equals the booking's ignoring case wins, e.g. "MINI" matches
     * "Mini".
     */
    private FareEstimate parseFareEstimate(String responseStr) {
        FareEstimate resultEstimate = null;

        try {
            JSONObject response = new JSONObject(responseStr);
            if (JsonUtils.hasValue(response, "data")) {

                JSONObject contentJson = response.getJSONObject("data");
                if (JsonUtils.hasValue(contentJson, "fareEstimateResponses")) {
                    JSONArray estimates = contentJson.getJSONArray("fareEstimateResponses");
                    JSONObject estimate = null;
                    if (estimates != null && estimates.length() > 0) {
                        for (int i = 0; i < estimates.length(); i++) {
                            JSONObject candidate = estimates.getJSONObject(i);
                            String name;
                            if (JsonUtils.hasValue(candidate, "displayName")) {
                                name = candidate.getString("displayName");
                                if (StringUtils.isNotEmpty(name) && name.equalsIgnoreCase(bookingRequest.getDisplayName())) {
                                    estimate = candidate;
                                    break;
                                }
                            }
                        }
                    }

                    resultEstimate = convertFareEstimate(estimate);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return resultEstimate;
    }

    /**
     * Accepts the null left by a failed match and passes it on as null.
     */
    private FareEstimate convertFareEstimate(JSONObject json) {
        if (json != null) {
            return CabJsonParser.parseFareEstimate(json);
        }
        return null;
    }

}
