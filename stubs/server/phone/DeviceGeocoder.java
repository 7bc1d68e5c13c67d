/*
 * The phone's geocoder, a Robolectric shadow of android.location.Geocoder (robolectric.properties):
 * like many devices, this one has no geocoding backend installed, so every lookup, by coordinates
 * or by name, fails at once with "Service not Available" (an IOException to a synchronous caller).
 * Robolectric's own shadow leaves a lookup by name waiting a minute for a backend that never answers.
 */
package phone;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static final String NO_BACKEND = "Service not Available";

    @Implementation
    protected static boolean isPresent() {
        return false;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        throw new IOException(NO_BACKEND);
    }

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onError(NO_BACKEND);
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude,
            Geocoder.GeocodeListener listener) {
        listener.onError(NO_BACKEND);
    }
}
