/*
 * Loads the user's saved places and routes from the server in the background. fetchUserPlaces GETs
 * the URL, and when the reply is non-empty and has a data object, it passes that object to
 * CabJsonParser.parseUserPlaces and returns the result. An empty reply, a reply without data, or
 * an IO or JSON failure returns null.
 */
package com.jalrono.cabslib.common.async;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.models.UserPlacesInfo;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserPlacesLoader extends AsyncTaskLoader<UserPlacesInfo> {

    public UserPlacesLoader(Context c) {
        super(c);
    }

    @Override
    public UserPlacesInfo loadInBackground() {
        return fetchUserPlaces();
    }

    public UserPlacesInfo fetchUserPlaces() {
        String url = UrlBuilder.placesAndRoutesUrl();

        try {
            String response = HttpClient.getInstance().get(String.class, url);

            if (StringUtils.isNotEmpty(response)) {
                JSONObject jObj = new JSONObject(response);
                if (JsonUtils.hasValue(jObj, "data")) {
                    // The outer reply object is replaced by its data member, so the parser sees
                    // only the inner object.
                    jObj = JsonUtils.getJSONObject(jObj, "data");
                    CabJsonParser parser = new CabJsonParser();
                    UserPlacesInfo userPlacesInfo = parser.parseUserPlaces(jObj);

                    return userPlacesInfo;

                }
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return null;
    }

}
