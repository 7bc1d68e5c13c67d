/*
 * Holds a latitude and longitude set once by the constructor; with no setters, the pair never
 * changes after construction.
 */
package com.jalrono.cabslib.common.location;

/**
 * A location given by its coordinates.
 */
public class LatLng implements Location {

    private double latitude;
    private double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
