/*
 * Makes one poll of a fare estimate session for a set of providers on an AsyncTask background
 * thread. poll builds the URL from the session id and provider ids and fetches it with a GET.
 * parsePollingResponse turns the body into a CabFareEstimatePollingResponse holding the providers
 * that have completed and, for each, its estimates keyed by lowercased display name. I/O or JSON
 * failure, an empty body, a missing "data" object or no completed providers all give null.
 */
package com.jalrono.cabslib.search.tasks;

import android.os.AsyncTask;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.models.CabFareEstimatePollingResponse;
import com.jalrono.cabslib.search.models.FareEstimate;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FareEstimatePollingTask extends AsyncTask<Object, Void, CabFareEstimatePollingResponse> {

    /**
     * Together with providerIds, fixes the URL of every poll this task makes.
     */
    private String sessionId;
    private Set<Long> providerIds;

    @Override
    protected CabFareEstimatePollingResponse doInBackground(Object... params) {
        // Runs the poll on the AsyncTask worker thread; the result is handed back by AsyncTask
        // once done.
        return poll((Object[]) params);
    }

    public FareEstimatePollingTask(String sessionId, Set<Long> providerIds) {
        this.sessionId = sessionId;
        this.providerIds = providerIds;
    }

    protected CabFareEstimatePollingResponse poll(Object... params) {
        String pollUrl = UrlBuilder.pollUrlWithProviders(sessionId, providerIds);
        CabFareEstimatePollingResponse resultResponse = null;

        try {
            String responseJson = HttpClient.getInstance().
                    get(String.class, pollUrl, 1);

            // A null or empty body leaves the result null.
            if (StringUtils.isNotEmpty(responseJson)) {
                resultResponse = parsePollingResponse(responseJson);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultResponse;
    }


    /**
     * Static, so it reads only the JSON passed in; a missing "completedProviders" or
     * "providerToResults" throws JSONException, which is caught below and gives null.
     */
    private static CabFareEstimatePollingResponse parsePollingResponse(String jsonString) {
        try {
            JSONObject response = new JSONObject(jsonString);

            if (response.has("data")) {
                JSONObject jsonObject = response.getJSONObject("data");

                CabFareEstimatePollingResponse pollingResponse = new CabFareEstimatePollingResponse();

                JSONArray completedProviders = jsonObject.getJSONArray("completedProviders");
                // An empty completed list also returns null, the same as a failure, so null cannot
                // tell "nothing done yet" from an error.
                if (completedProviders != null && completedProviders.length() > 0) {

                    Set<Long> completedProvidersList = new HashSet<>();
                    for (int i = 0; i < completedProviders.length(); i++) {
                        // Provider ids arrive as strings and are parsed to Long to match the Long
                        // ids used elsewhere in the response.
                        completedProvidersList.add(Long.parseLong(completedProviders.getString(i)));
                    }

                    pollingResponse.setCompletedProviders(completedProvidersList);

                    JSONObject providerToResults = jsonObject.getJSONObject("providerToResults");

                    Map<Long, Map<String, FareEstimate>> providerToFareEstimateMap = new HashMap<>();
                    // A completed provider with no entry under "providerToResults" stays in the
                    // completed set but gets no map entry.
                    for (long providerId : completedProvidersList) {

                        if (providerToResults.has(String.valueOf(providerId))) {
                            JSONArray fareEstimates = providerToResults.getJSONObject(String.valueOf(providerId))
                                    .getJSONArray("fareEstimateResponses");

                            providerToFareEstimateMap.put(providerId, parseFareEstimates(fareEstimates));
                        }
                    }

                    pollingResponse.setProviderToDisplayNameToFareEstimate(providerToFareEstimateMap);
                    return pollingResponse;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keys are lowercased display names, so "Mini" and "MINI" share the key "mini" and the later
     * entry overwrites the earlier; a null or empty array gives an empty map.
     */
    private static Map<String, FareEstimate> parseFareEstimates(JSONArray fareEstimates) throws JSONException {
        Map<String, FareEstimate> displayNameToFareEstimate = new HashMap<>();

        if (fareEstimates != null && fareEstimates.length() > 0) {
            int length = fareEstimates.length();
            for (int i = 0; i < length; ++i) {
                JSONObject jsonObject = fareEstimates.getJSONObject(i);
                FareEstimate fareEstimate = CabJsonParser.parseFareEstimate(jsonObject);
                displayNameToFareEstimate.put(fareEstimate.getDisplayName().toLowerCase(), fareEstimate);
            }
        }

        return displayNameToFareEstimate;
    }
}
