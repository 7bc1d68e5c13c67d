/*
 * Handles the passive location updates registered by ActiveLocationReceiver. With fine location
 * permission, it takes the last passive-provider fix and reverse-geocodes it off the main thread.
 * A resolved place is broadcast with the location to CabWidgetProvider. Unlike the active
 * receiver, it leaves location update registrations unchanged, so each passive update repeats this
 * work.
 */
package com.jalrono.cabs.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.jalrono.cabs.widget.CabWidgetProvider;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.tasks.ReverseGeocodeLoader;

public class PassiveLocationReceiver extends BroadcastReceiver {

    public static final String TAG = PassiveLocationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }

        // Reads the last passive fix rather than the received intent's payload, and returns when
        // that fix is null.
        final Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if (location == null) {
            return;
        }

        // onPostExecute runs on the main thread and sends the widget broadcast only for a non-null
        // place.
        PassiveLocationGeocodeTask geocodeTask = new PassiveLocationGeocodeTask(context.getApplicationContext()) {
            @Override
            protected void onPostExecute(Object result) {
                onPlacesResolved((PlacesEntity) result);
            }

            protected void onPlacesResolved(PlacesEntity placesEntity) {
                if (placesEntity != null) {
                    Intent intent = new Intent(context, CabWidgetProvider.class);
                    intent.setAction("ACTION_UPDATE_LOCATION");
                    intent.putExtra("KEY_LOCATION", location);
                    intent.putExtra("KEY_ADDRESS", placesEntity.getAddress());
                    intent.setPackage(context.getPackageName());
                    // The broadcast targets CabWidgetProvider explicitly, and setPackage keeps
                    // delivery inside this app.
                    context.sendBroadcast(intent);
                }
            }
        };
        geocodeTask.execute(new Location[]{location});
    }

    /**
     * Raw AsyncTask: params arrive as Object[] and are cast to Location[]. The result is cast back
     * to PlacesEntity by the caller.
     */
    private static class PassiveLocationGeocodeTask extends AsyncTask {

        private Context context;

        public PassiveLocationGeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return reverseGeocode((Location[])params);
        }

        protected PlacesEntity reverseGeocode(Location... locations) {
            // Only the first location is geocoded; the caller always passes exactly one.
            Location location = locations[0];
            PlacesEntity placesEntity =
                    ReverseGeocodeLoader.reverseGeocode(context, location.getLatitude(), location.getLongitude());
            return placesEntity;
        }
    }

}
