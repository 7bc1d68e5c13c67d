/*
 * Turns free-text pickup and drop queries into coordinates for one city. Each non-empty query gets
 * its own lookup request, and the results are paired in a LocationPair. Each side resolves on its
 * own: a failed lookup leaves that side null while the other side can still succeed. When both
 * queries are null or empty, the loader returns null instead of a pair.
 */
package com.jalrono.cabs.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.common.location.LatLng;
import com.jalrono.cabslib.common.location.LocationPair;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationLoader extends AsyncTaskLoader<LocationPair> {

	public static String TAG = "e";

	private String pickupQuery;
	private String dropQuery;
	private String cityCode;

	public LocationLoader(Context context, String pickupQuery, String dropQuery, String cityCode) {
		super(context);
		this.pickupQuery = pickupQuery;
		this.dropQuery = dropQuery;
		this.cityCode = cityCode;
	}

	@Override
	public LocationPair loadInBackground() {
		return resolveLocations();
	}
	
	public LocationPair resolveLocations() {
	    // With both queries set, two requests run one after the other, pickup first.
	    if (StringUtils.isNotEmpty(pickupQuery) && StringUtils.isNotEmpty(dropQuery)) {
	        return new LocationPair(resolveLatLng(pickupQuery), resolveLatLng(dropQuery));
	    } else if (StringUtils.isNotEmpty(pickupQuery))  {
	        return new LocationPair(resolveLatLng(pickupQuery), null);
	    } else if (StringUtils.isNotEmpty(dropQuery)) {
	        return new LocationPair(null, resolveLatLng(dropQuery));
	    }
	    return null;
	}

	/**
	 * Resolves one query through the named-entity URL scoped by cityCode. It reads data.ln and
	 * data.la from the response and returns null on an empty body, a missing data object or any
	 * request or parse error.
	 */
	private LatLng resolveLatLng(String query) {
	    if (StringUtils.isNotEmpty(query)) {
    	    try {
    		    String url = UrlBuilder.namedEntityCodeUrl(query, cityCode);
                String respStr = HttpClient.getInstance().get(String.class, url);
                if (StringUtils.isNotEmpty(respStr)) {
                    JSONObject locationObj = new JSONObject(respStr);
                    if (JsonUtils.hasValue(locationObj, "data")) {
                        locationObj = JsonUtils.getJSONObject(locationObj, "data");
                        // Both slots start at 0.0, so a missing ln or la gives 0.0 on that axis
                        // instead of null. For example, data {la: 12.9} gives LatLng(12.9, 0.0).
                        double[] latLng = new double[2];
                        if (JsonUtils.hasValue(locationObj, "ln")) {
                            latLng[0] = JsonUtils.getDouble(locationObj, "ln");
                        }
                        
                        if (JsonUtils.hasValue(locationObj, "la")) {
                            latLng[1] = JsonUtils.getDouble(locationObj, "la");
                        }
                        // Slot 1 (la) goes first and slot 0 (ln) second, the reverse of the order
                        // in which they were read.
                        return new LatLng(latLng[1], latLng[0]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
	    }
	    return null;
	}
}
