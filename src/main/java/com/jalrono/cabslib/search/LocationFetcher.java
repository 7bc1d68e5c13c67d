package com.jalrono.cabslib.search;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.Status;

/**
 * Fetches the device's current location once, through the framework LocationManager. The newest
 * last-known fix of the GPS and network providers is handed over as it is, however old (callers
 * judge its age); without one, a single update is requested from the first enabled of the two.
 * The answer comes on the calling thread, or on the main thread when an update had to be requested.
 */
public class LocationFetcher {

    public interface Callback {

        void onLocationReceived(Location location);

        /**
         * Location is switched off: neither GPS nor network positioning is enabled.
         */
        void onLocationUnavailable();

        /**
         * The app may not read the location, or the update could not be requested.
         */
        void onLocationFailed();

        /**
         * A Play services location error. The LocationManager fetch has none to report.
         */
        void onLocationError(Status status);
    }

    private static LocationFetcher instance;

    private final Context context;

    private LocationFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new LocationFetcher(context);
        }
        return instance;
    }

    public void fetchLocation(final Callback callback) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onLocationFailed();
            return;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location lastLocation = null;
            String enabledProvider = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider)
                        || (LocationManager.GPS_PROVIDER.equals(provider)
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    continue;
                }
                if (enabledProvider == null) {
                    enabledProvider = provider;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
            if (lastLocation != null) {
                callback.onLocationReceived(lastLocation);
            } else if (enabledProvider == null) {
                callback.onLocationUnavailable();
            } else {
                locationManager.requestSingleUpdate(enabledProvider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocationReceived(location);
                    }
                }, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            callback.onLocationFailed();
        }
    }
}
