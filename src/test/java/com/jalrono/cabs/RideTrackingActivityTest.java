package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalrono.cabslib.booking.RideSummaryActivity;
import com.jalrono.cabslib.booking.detail.RideTrackingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Device;
import phone.SignedIn;
import stubserver.Call;
import stubserver.StubServer;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RideTrackingActivityTest {
    private final Device device = new Device().screensTo(new java.io.File("target/phone-ride"));

    @Test
    public void bookedRideIsFollowedToItsSummary() throws Exception {
        SignedIn.as(SignedIn.demoUser());
        BookCabActivity booking = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(301, "CityCabs", false, "Prime", ",\"rideTrackingSupported\":true,\"couponsSupported\":true"));
        booking.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        RideTrackingActivity tracking = (RideTrackingActivity) device.follow(booking, 1);
        assertTrue(booking.isFinishing());
        RideTrackingFragment fragment = Cabs.fragment(tracking, RideTrackingFragment.CLASS_NAME, RideTrackingFragment.class);
        Toolbar toolbar = fragment.getView().findViewById(com.jalrono.cabslib.R.id.toolbar);
        GoogleMap map = map(fragment);

        Cabs.minutesPass(1.5, 5);
        assertEquals(tracking.getString(R.string.driver_on_the_way), toolbar.getTitle().toString());
        Marker cab = map.getMarkers().get(1);
        double before = distance(cab.getPosition(), Cabs.MG_ROAD);
        Cabs.minutesPass(2, 5);
        Cabs.minutesPass(0, 5);
        assertTrue(distance(cab.getPosition(), Cabs.MG_ROAD) < before);

        Cabs.minutesPass(2.5, 5);
        assertEquals(tracking.getString(R.string.arriving_now), toolbar.getTitle().toString());
        Cabs.minutesPass(3, 5);
        assertEquals(tracking.getString(R.string.ride_in_progress), toolbar.getTitle().toString());

        fragment.getView().findViewById(com.jalrono.cabslib.R.id.rl_drop_address).performClick();
        Device.settle();
        Cabs.pickPlace(tracking, Cabs.INDIRANAGAR);
        Call change = StubServer.get().lastCall("/api/v2/cabs/address");
        assertNotNull(change);
        TextView drop = fragment.getView().findViewById(com.jalrono.cabslib.R.id.tv_drop_address_line_1);
        System.out.println("drop now " + drop.getText());

        Cabs.minutesPass(40, 30);
        Activity summary = device.follow(tracking, 1);
        assertTrue(summary instanceof RideSummaryActivity);
        System.out.println("total " + ((TextView) summary.findViewById(com.jalrono.cabslib.R.id.tv_total_fare)).getText());
    }

    private static GoogleMap map(RideTrackingFragment fragment) {
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(com.jalrono.cabslib.R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        Device.settle();
        return map[0];
    }

    private static double distance(LatLng a, com.jalrono.cabslib.search.models.PlacesEntity b) {
        return Math.hypot(a.latitude - b.getLatitude(), a.longitude - b.getLongitude());
    }
}
