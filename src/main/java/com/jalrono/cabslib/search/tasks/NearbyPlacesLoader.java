/*
 * Loads the places near a coordinate for a loader-based screen. loadPlaces fetches the
 * nearby-places URL built from the constructor's coordinates and a fixed field list. parsePlaces
 * splits the reply into category groups and gives each group an icon, and parsePlaceArray turns
 * each item into a PlacesEntity. A failed request gives null, while a reply flagged as an
 * exception or one that fails to parse gives an empty list.
 */
package com.jalrono.cabslib.search.tasks;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPlacesLoader extends AsyncTaskLoader {

    public static final String TAG = "j";
    private Double latitude;
    private Double longitude;
    private String fields;

    @Override
    public Object loadInBackground() {
        return loadPlaces();
    }

    public NearbyPlacesLoader(Context context, Double latitude, Double longitude) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
        // parsePlaceArray reads r, la, ln and cn from each item, so a change to this list must be
        // matched there.
        this.fields = "count,r,la,ln,cn";
    }


    public List<PlacesEntity> loadPlaces() {

        String url = UrlBuilder.nearbyPlacesUrl(latitude, longitude,  fields);

        try {

            String result = HttpClient.getInstance().get(String.class, url, 1);
            if (StringUtils.isNotEmpty(result)) {
                return parsePlaces(result);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    private List<PlacesEntity> parsePlaces(String result) {

        try {
            JSONObject resultObject = new JSONObject(result);
            // A missing exception flag throws JSONException, which also ends in the empty list.
            boolean exception = resultObject.getBoolean("exception");
            if (!exception) {

                // data holds a JSON array encoded as a string, so it is read as text and then
                // parsed a second time.
                JSONArray dataArray = new JSONArray(resultObject.getString("data"));

                int size = dataArray.length();

                List<PlacesEntity> places = new ArrayList<PlacesEntity>();
                int placeType = 0;
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = dataArray.getJSONObject(i);
                    JSONObject dataObject = null;

                    // Each element is checked for these keys in this order and only the first
                    // match is used, so an element holding both Train Station and Airport yields
                    // only the stations; an element with none of the keys is skipped.
                    if (jsonObject.has("Places To Visit")) {
                        dataObject = jsonObject.getJSONObject("Places To Visit");
                        placeType = R.drawable.ic_location;
                    } else if (jsonObject.has("Train Station")) {
                        dataObject = jsonObject.getJSONObject("Train Station");
                        placeType = R.drawable.ic_railway_station;
                    } else if (jsonObject.has("Airport")) {
                        dataObject = jsonObject.getJSONObject("Airport");
                        placeType = R.drawable.ic_airport;
                    }


                    if (dataObject != null) {
                        places.addAll(parsePlaceArray(dataObject.getJSONArray("items"), placeType));
                    }

                }
                return places;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Collections.EMPTY_LIST;

    }

    /**
     * One bad item aborts the whole parse: an item without _id.$oid throws JSONException, which
     * parsePlaces turns into an empty list.
     */
    private List<PlacesEntity> parsePlaceArray(JSONArray dataArray, int placeType) throws JSONException {
        List<PlacesEntity> entities = new ArrayList<PlacesEntity>();
        for (int j = 0; j < dataArray.length(); j++) {
            JSONObject placeObj = dataArray.getJSONObject(j);

            PlacesEntity entity = new PlacesEntity();
            entity.setPlaceId(placeObj.getJSONObject("_id").getString("$oid"));

            if (placeObj.has("r")) {
                entity.setAddress(placeObj.getString("r"));
            }

            if (placeObj.has("la")) {
                entity.setLatitude(placeObj.getDouble("la"));
            }

            if (placeObj.has("ln")) {
                entity.setLongitude(placeObj.getDouble("ln"));
            }

            // cn is appended to any address taken from r, so r "12 Main St" with cn "Springfield"
            // gives "12 Main St, Springfield"; with no r, cn alone becomes the address.
            if (placeObj.has("cn")) {
                String placeAddress = placeObj.getString("cn");
                String existingAddress = entity.getAddress();
                if (StringUtils.isNotEmpty(existingAddress)) {
                    placeAddress = existingAddress + ", " + placeAddress;
                }

                entity.setAddress(placeAddress);
            }
            entity.setIcon(placeType);
            entities.add(entity);
        }

        return entities;
    }
}
