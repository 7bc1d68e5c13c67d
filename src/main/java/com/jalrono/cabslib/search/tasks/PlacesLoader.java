/*
 * Resolves a place's address to coordinates, writing latitude and longitude into the PlacesEntity
 * passed in and returning it. The device Geocoder is tried first, taking the first of up to five
 * matches. If it finds nothing or throws IOException, a geocoding web request is made, and a
 * non-OK status or empty results there leads to fetchPlaceById, which looks the place up by its
 * place id. A missing address, failed request or error status gives null.
 */
package com.jalrono.cabslib.search.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesLoader extends AsyncTaskLoader<PlacesEntity> {

    public static final String TAG = "a";
    /**
     * Updated in place and returned by whichever lookup succeeds, so callers receive the same
     * object they passed in.
     */
    private PlacesEntity place;
    private Context context;

    public PlacesLoader(Context context, PlacesEntity place) {
        super(context);
        this.context = context;
        this.place = place;
    }

    @Override
    public PlacesEntity loadInBackground() {
        return resolvePlace();
    }

    public PlacesEntity resolvePlace() {
        // Without an address there is nothing to geocode, so no lookup is attempted.
        if (place == null || place.getAddress() == null) return null;

        PlacesEntity responsePlace;

        // Built before the Geocoder attempt so the web fallback below can use it.
        String geocodeAddressUrl = null;
        if (place != null && place.getAddress() != null) {
            geocodeAddressUrl = UrlBuilder.geocodeAddressUrl(place.getAddress());
        }

        // getFromLocationName blocks on I/O, which the loader's background thread allows; an
        // IOException only logs and moves on to the web request.
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addressList = geocoder.getFromLocationName(place.getAddress(), 5);
            if (addressList != null && !addressList.isEmpty()) {
                Address addr = addressList.get(0);
                place.setLatitude(addr.getLatitude());
                place.setLongitude(addr.getLongitude());
                return place;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String responseJson = null;

        try {
            responseJson = HttpClient.getInstance().
                    get(String.class, geocodeAddressUrl, 1);

            if (responseJson != null) {
                try {
                    JSONObject response = new JSONObject(responseJson);
                    String status = JsonUtils.getString(response, "status");
                    // The status is compared ignoring case, so "OK" and "Ok" both pass.
                    if (status.equalsIgnoreCase("Ok")) {
                        if (JsonUtils.hasValue(response, "results")) {
                            JSONArray results = JsonUtils.getJSONArray(response, "results");
                            // OK with zero results, like a non-OK status, falls back to the place
                            // id lookup, but a missing "results" key returns null without trying
                            // it.
                            if (results.length() > 0) {
                                if (place == null) {
                                    place = new PlacesEntity();
                                    place.setAddress(JsonUtils.getString(response, "formatted_address"));
                                }

                                // Coordinates come from the first result's geometry.location lat
                                // and lng; a missing level throws JSONException, which gives null.
                                JSONObject position = results.getJSONObject(0).getJSONObject("geometry")
                                        .getJSONObject("location");

                                place.setLatitude(JsonUtils.getDouble(position, "lat"));
                                place.setLongitude(JsonUtils.getDouble(position, "lng"));

                                responsePlace = place;
                            } else {
                                responsePlace = fetchPlaceById();
                            }
                        } else {
                            responsePlace = null;
                        }
                    } else {
                        responsePlace = fetchPlaceById();
                    }
                } catch (JSONException e) {
                    responsePlace = null;
                    e.printStackTrace();
                }
            } else {
                responsePlace = null;
            }
        } catch (IOException e) {
            responsePlace = null;
            e.printStackTrace();
        }

        return responsePlace;
    }

    /**
     * Needs a place id and returns null without one; an OK status without a "result" object
     * returns the place with its coordinates unchanged.
     */
    private PlacesEntity fetchPlaceById() {
        if (place == null || place.getPlaceId() == null) return null;

        String placesIdUrl = UrlBuilder.placeDetailsUrl(place.getPlaceId());

        String responseJson = null;
        PlacesEntity responsePlace;

        try {
            responseJson = HttpClient.getInstance().
                    get(String.class, placesIdUrl, 1);

            if (responseJson != null) {
                try {
                    JSONObject response = new JSONObject(responseJson);
                    String status = JsonUtils.getString(response, "status");
                    if (status.equalsIgnoreCase("Ok")) {
                        JSONObject result = JsonUtils.getJSONObject(response, "result");
                        if (result != null) {
                            if (place == null) {
                                place = new PlacesEntity();
                                place.setAddress(JsonUtils.getString(result, "formatted_address"));
                            }

                            // Same geometry.location shape as the geocoding response, read from
                            // the single details result.
                            JSONObject position = result.getJSONObject("geometry")
                                    .getJSONObject("location");

                            place.setLatitude(JsonUtils.getDouble(position, "lat"));
                            place.setLongitude(JsonUtils.getDouble(position, "lng"));
                        }

                        responsePlace = place;
                    } else {
                        responsePlace = null;
                    }
                } catch (JSONException e) {
                    responsePlace = null;
                    e.printStackTrace();
                }
            } else {
                responsePlace = null;
            }
        } catch (IOException e) {
            responsePlace = null;
            e.printStackTrace();
        }

        return responsePlace;
    }
}
