/*
 * Looks up place suggestions for a typed query, with optional coordinates passed to the URL
 * builder, and returns them as PlacesEntity objects. fetchPredictions GETs the URL and accepts the
 * reply only when its status equals Ok, ignoring case. An Ok reply without a predictions array
 * gives an empty list. A null reply, any other status, or an IO or JSON failure gives null, so
 * callers can tell an empty result from a failed lookup.
 */
package com.jalrono.cabslib.common.async;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutocompleteLoader extends AsyncTaskLoader<List<PlacesEntity>> {
    public static final String TAG = "c";
    private String query;
    /**
     * Boxed so either coordinate can be null; both are handed unchanged to
     * UrlBuilder.placeAutocompleteUrl.
     */
    private Double latitude;
    private Double longitude;

    public PlacesAutocompleteLoader(final Context context, final String query, final Double latitude, final Double longitude) {
        super(context);
        this.query = query;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public List<PlacesEntity> loadInBackground() {
        return fetchPredictions();
    }

    public List<PlacesEntity> fetchPredictions() {
        String url = UrlBuilder.placeAutocompleteUrl(query, latitude, longitude);
        try {
            String response = HttpClient.getInstance().get(String.class, url, 1);
            // Only null is screened out here; an empty string reaches the JSONObject constructor,
            // which throws, and the method then returns null.
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (JsonUtils.hasValue(jsonObject, "status") && JsonUtils.getString(jsonObject, "status").equalsIgnoreCase("Ok")) {
                        List<PlacesEntity> predictions = new ArrayList<>();
                        if (JsonUtils.hasValue(jsonObject, "predictions")) {
                            final JSONArray predictionsJson = JsonUtils.getJSONArray(jsonObject, "predictions");
                            for (int i = 0; i < predictionsJson.length(); i++) {
                                // Each entry gets only an address taken from description and a
                                // place id; its latitude and longitude are left unset.
                                final PlacesEntity place = new PlacesEntity();
                                JSONObject pred = predictionsJson.getJSONObject(i);
                                place.setAddress(JsonUtils.getString(pred, "description"));
                                place.setPlaceId(JsonUtils.getString(pred, "place_id"));
                                predictions.add(place);
                            }
                        }
                        return predictions;
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }
}
