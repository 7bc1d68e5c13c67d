/*
 * Pairs a start and an end LatLng. Both are set once in the constructor and only read afterwards,
 * and either may be null.
 */
package com.jalrono.cabslib.common.location;

public final class LocationPair {

    private LatLng start;
    private LatLng end;

    public LocationPair(final LatLng start, final LatLng end) {
        this.start = start;
        this.end = end;
    }

    public LatLng getStart() {
        return start;
    }

    public LatLng getEnd() {
        return end;
    }
}
