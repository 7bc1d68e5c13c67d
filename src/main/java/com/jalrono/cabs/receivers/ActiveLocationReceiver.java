/*
 * With fine location permission, takes the last network-provider fix. It then drops location
 * updates registered with a PendingIntent matching the received intent. It registers passive
 * updates, at least 90 s apart, that go to PassiveLocationReceiver. The fix is reverse-geocoded
 * off the main thread. A non-null place is broadcast with the location to CabWidgetProvider. Each
 * early return leaves the existing registrations untouched.
 */
package com.jalrono.cabs.receivers;

import android.Manifest;
import android.app.PendingIntent;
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

public class ActiveLocationReceiver extends BroadcastReceiver {

    public static final String TAG = ActiveLocationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) {
            return;
        }

        // The last known network fix may be null, for example when the provider has none cached;
        // the receiver then stops.
        final Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location == null) {
            return;
        }

        // Built from the received intent with request code 0, so it matches a registration made
        // with an equal intent. FLAG_CANCEL_CURRENT replaces any existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        locationManager.removeUpdates(pendingIntent);

        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,
                PassiveLocationReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);

        // Passive updates arrive when other requests produce fixes, at least 90000 ms apart and
        // with no minimum distance.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 90000, 0, pendingIntent);

        ActiveLocationGeocodeTask geocodeTask = new ActiveLocationGeocodeTask(context.getApplicationContext()) {
            @Override
            protected void onPostExecute(Object result) {
                onPlacesResolved((PlacesEntity)result);
            }

            protected void onPlacesResolved(PlacesEntity placesEntity) {
                // A null place sends no broadcast, so the widget keeps its previous location.
                if(placesEntity != null) {
                    Intent intent = new Intent(context, CabWidgetProvider.class);
                    intent.setAction("ACTION_UPDATE_LOCATION");
                    intent.putExtra("KEY_LOCATION", location);
                    intent.putExtra("KEY_ADDRESS", placesEntity.getAddress());
                    // Limits delivery to this app's own package.
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            }
        };
        geocodeTask.execute(new Location[]{location});
    }

    /**
     * Raw AsyncTask: the result arrives as Object and onPostExecute casts it to PlacesEntity.
     */
    private static class ActiveLocationGeocodeTask extends AsyncTask {
        private Context context;

        public ActiveLocationGeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return reverseGeocode((Location[])params);
        }

        protected PlacesEntity reverseGeocode(Location... locations) {
            // Only the first location passed in is geocoded.
            Location location = locations[0];
            PlacesEntity placesEntity =
                    ReverseGeocodeLoader.reverseGeocode(context, location.getLatitude(), location.getLongitude());
            return placesEntity;
        }
    }

}
