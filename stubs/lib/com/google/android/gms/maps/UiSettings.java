package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings: keeps the flags it is given.
 */
public final class UiSettings {
    public boolean rotateGesturesEnabled = true;
    public boolean allGesturesEnabled = true;
    public boolean zoomControlsEnabled = true;
    public boolean myLocationButtonEnabled = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
        // Maps also sets scroll, zoom and tilt; this stub lacks those flags.
        rotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
