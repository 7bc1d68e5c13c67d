/*
 * Adds or deletes one saved place of a given type on the server as a fire-and-forget AsyncTask.
 * save turns the place into a JSON body with id, address, lat and lon and sends it to the places
 * URL for the type. ADD uses a POST and DELETE uses a DELETE request carrying a body. The varargs
 * parameters are never read and the task always yields null. A null type makes it send nothing,
 * and IO or JSON failures are only printed.
 */
package com.jalrono.cabslib.common.async;

import android.os.AsyncTask;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SavePlacesTask extends AsyncTask<Object, Void, Void> {

    /**
     * save sends a DELETE request only for DELETE; every other value takes the POST branch.
     */
    public enum ACTION {
        ADD, DELETE;
    }

    private ACTION action;
    private PlacesEntity place;
    private PlacesEntity.Type type;


    public SavePlacesTask(ACTION action, PlacesEntity place, PlacesEntity.Type placeType) {
        this.action = action;
        this.place = place;
        this.type = placeType;
    }

    @Override
    protected Void doInBackground(Object... params) {
        return save(params);
    }

    protected Void save(final Object... params) {
        // A null type returns before any URL is built or request is sent.
        if (type == null)
            return null;
        String url = UrlBuilder.placesUrl(type);
        try {
            JSONObject placesEntityJson = null;
            if (place != null) {
                placesEntityJson = new JSONObject();
                placesEntityJson.put("id", place.getPlaceId());
                placesEntityJson.put("address", place.getAddress());
                placesEntityJson.put("lat", place.getLatitude());
                placesEntityJson.put("lon", place.getLongitude());
            }

            // DELETE goes out even when place is null, with an empty body, whereas ADD returns
            // without a request if there is no place.
            if (action.equals(ACTION.DELETE)) {
                Request.Builder builder = HttpClient.getInstance().newRequestBuilder(url);
                builder.delete(RequestBody.create(HttpClient.MediaTypes.JSON, placesEntityJson == null ? "" : placesEntityJson.toString()));
                // The response body is closed at once without being read, so the result of the
                // delete is not checked.
                HttpClient.getInstance().executeWithRetries(builder.build()).body().close();
            } else {
                if (placesEntityJson == null)
                    return null;
                HttpClient.getInstance().post(String.class, url, HttpClient.MediaTypes.JSON, placesEntityJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
