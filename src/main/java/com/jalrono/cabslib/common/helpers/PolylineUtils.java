package com.jalrono.cabslib.common.helpers;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes as the directions service sends them (an encoded polyline) and as the map draws them.
 */
public final class PolylineUtils {

    private PolylineUtils() {
    }

    /**
     * Decodes an encoded polyline: each point is a latitude and a longitude delta from the
     * previous point, in units of 1e-5 degrees, zig-zag signed and written in 5-bit chunks
     * offset by 63. An empty or null string gives an empty list.
     */
    public static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        if (encoded == null) {
            return points;
        }
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;
        while (index < length) {
            int[] result = decodeValue(encoded, index);
            lat += result[0];
            index = result[1];
            if (index >= length) {
                break;
            }
            result = decodeValue(encoded, index);
            lng += result[0];
            index = result[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    /**
     * Reads one signed value starting at index. Returns the value and the index after it.
     */
    private static int[] decodeValue(String encoded, int index) {
        int shift = 0;
        int result = 0;
        int chunk;
        do {
            chunk = encoded.charAt(index++) - 63;
            result |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20 && index < encoded.length());
        int value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return new int[]{value, index};
    }

    /**
     * The route line in the look the search map uses. Null for a null or empty route, so callers
     * draw nothing.
     */
    public static PolylineOptions buildPolylineOptions(List<LatLng> points) {
        if (points == null || points.isEmpty()) {
            return null;
        }
        PolylineOptions options = new PolylineOptions().width(10).color(Color.parseColor("#52A2D9")).geodesic(true);
        for (LatLng point : points) {
            options.add(point);
        }
        return options;
    }
}
