package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polyline: keeps its points and look; remove() takes it off the map
 * that added it. Nothing is drawn.
 */
public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    public final float width;
    public final int color;
    public final boolean geodesic;
    private boolean visible = true;

    /**
     * For GoogleMap.addPolyline: owner is the map's list of polylines.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.geodesic = options.geodesic;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        visible = false;
        owner.remove(this);
    }
}
