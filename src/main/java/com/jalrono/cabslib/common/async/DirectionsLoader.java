/*
 * Fetches a route between an origin and a destination, optionally through waypoints, on a loader
 * background thread, and returns the first route's encoded overview polyline as a string.
 * loadInBackground only calls fetchRoutePolyline. That method picks one of two URLs, issues a GET
 * through the shared HttpClient and passes a non-empty body to parsePolyline. An IO or JSON
 * failure, an empty body or an empty routes array each ends as a null result rather than a thrown
 * exception, so callers must read null as no route.
 */
package com.jalrono.cabslib.common.async;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.WayPoint;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectionsLoader extends AsyncTaskLoader<String> {

    private double originLatitude;
    private double originLongitude;
    private double destinationLatitude;
    private double destinationLongitude;

    /**
     * Stays null when the first constructor is used; a null or empty list makes fetchRoutePolyline
     * use the plain directions URL without waypoints.
     */
    private List<WayPoint> waypoints;

    public DirectionsLoader(final Context context, final double originLatitude,
                            final double originLongitude, final double destinationLatitude,
                            final double destinationLongitude) {
        super(context);
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        this.destinationLatitude = destinationLatitude;
        this.destinationLongitude = destinationLongitude;
    }

    public DirectionsLoader(final Context context, final double originLatitude,
                            final double originLongitude, final double destinationLatitude,
                            final double destinationLongitude, final List<WayPoint> wayPoints) {
        super(context);
        this.originLatitude = originLatitude;
        this.originLongitude = originLongitude;
        this.destinationLatitude = destinationLatitude;
        this.destinationLongitude = destinationLongitude;
        this.waypoints = wayPoints;
    }

    @Override
    public String loadInBackground() {
        return fetchRoutePolyline();
    }

    /**
     * Public, so it can be called directly as well as through the loader; it blocks on the network
     * call and must not run on the main thread.
     */
    public String fetchRoutePolyline() {
        String url;
        if (waypoints != null && waypoints.size() > 0)
            url = UrlBuilder.directionsWithWaypointsUrl(originLatitude, originLongitude,
                    destinationLatitude, destinationLongitude, waypoints);
        else
            url = UrlBuilder.directionsUrl(originLatitude, originLongitude, destinationLatitude,
                    destinationLongitude);
        try {
            String response = HttpClient.getInstance().get(String.class, url);
            if (StringUtils.isNotEmpty(response)) {
                return parsePolyline(response);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return null;
    }

    private String parsePolyline(final String response) {

        try {
            // getJSONArray throws JSONException when there is no routes key, so that case also
            // ends as null through the catch below.
            JSONArray routesJson = new JSONObject(response).getJSONArray("routes");
            if (routesJson != null && routesJson.length() > 0) {

                // Only the first route is read. A missing overview_polyline or points key throws
                // JSONException rather than giving null, and the catch turns it into a null
                // result.
                JSONObject pointsJson = routesJson.getJSONObject(0).getJSONObject("overview_polyline");

                if (pointsJson != null) {
                    return pointsJson.getString("points");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
