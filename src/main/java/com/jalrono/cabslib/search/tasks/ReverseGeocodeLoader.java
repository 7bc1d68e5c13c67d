/*
 * Turns a coordinate into a PlacesEntity with a readable address for a loader. The device Geocoder
 * is tried first; when it returns nothing or fails, a remote geocoding endpoint is queried and its
 * first formatted_address is used. The static reverseGeocode can also be called without the
 * loader.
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeLoader extends AsyncTaskLoader {

    public static String TAG = "i";


    private double latitude;
    private double longitude;

    Context context;

    @Override
    public Object loadInBackground() {
        return fetchPlace();
    }

    public ReverseGeocodeLoader(Context context, double latitude, double longitude) {
        super(context);
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public PlacesEntity fetchPlace() {

        // Without a context no Geocoder can be built, so the loader returns null.
        if (context == null) {
            return null;
        }

        return reverseGeocode(context, latitude, longitude);

    }

    public static PlacesEntity reverseGeocode(Context context, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // An I/O failure or out-of-range coordinates leave addresses null, which sends the
            // call to the remote lookup below.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            Address adr = addresses.get(0);

            // Four parts are always joined with commas, with empty strings for missing ones, so an
            // address without a sub-locality reads like "1 Main St, , Springfield, Country"; the
            // first address line is used only when at least one line exists.
            return PlacesEntity.build(String.format("%s, %s, %s, %s", (adr.getMaxAddressLineIndex() >= 0) ? adr.getAddressLine(0) : "", (adr.getSubLocality() != null) ? adr.getSubLocality() : "", (adr.getLocality() != null) ? adr.getLocality() : "", (adr.getCountryName() != null) ? adr.getCountryName() : ""), latitude, longitude);
        } else {
            // fall back to the remote geocoding service
            return lookupPlaceRemote(latitude, longitude);
        }

    }

    /**
     * Returns null for a null body, a network or JSON error, a missing results key, or an empty
     * results array; only the first result is used.
     */
    private static PlacesEntity lookupPlaceRemote(double latitude, double longitude) {
        String url = UrlBuilder.geocodeLatLngUrl(latitude, longitude);

        try {
            String response = HttpClient.getInstance().get(String.class, url, 1);
            if (response != null) {
                try {
                    JSONObject searchResponse = new JSONObject(response);
                    if (JsonUtils.hasValue(searchResponse, "results")) {
                        JSONArray  responseArray = JsonUtils.getJSONArray(searchResponse, "results");

                        if (responseArray.length() > 0) {
                            JSONObject placeJSON = responseArray.getJSONObject(0);
                            return PlacesEntity.build(JsonUtils.getString(placeJSON, "formatted_address"), latitude, longitude);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
