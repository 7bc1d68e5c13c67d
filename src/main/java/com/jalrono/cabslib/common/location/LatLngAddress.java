/*
 * Adds an address string to a LatLng. fromPlacesEntity copies the coordinates and address of a
 * PlacesEntity, so the place passed to it must not be null.
 */
package com.jalrono.cabslib.common.location;

import com.jalrono.cabslib.search.models.PlacesEntity;

public class LatLngAddress extends LatLng {

    private String address;

    public LatLngAddress(double latitude, double longitude, String address) {
        super(latitude, longitude);
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public static LatLngAddress fromPlacesEntity(PlacesEntity place) {
        return new LatLngAddress(place.getLatitude(), place.getLongitude(), place.getAddress());
    }
}
