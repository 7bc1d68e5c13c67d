/*
 * Opens a booking-confirmation deep link for a booking whose stub status is set to approved and
 * checks that the confirmation screen shows that booking's pickup and cab. It then confirms the
 * booking. Confirming leads to the payment screen and leaves a new booking on the stub server,
 * with its own id but the same pickup coordinates and destination city id as the approved one.
 */
package com.jalrono.cabs.intercity.searchdetail;

import static com.jalrono.cabs.intercity.Outstation.day;
import static com.jalrono.cabs.intercity.Outstation.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrono.cabs.R;
import com.jalrono.cabs.intercity.Outstation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.BookingEndpoints;
import stubserver.StubServer;

/** A booking the provider approved is confirmed again from its own details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class IntercityCabConfirmationActivityTest {
    private final Device device = new Device();

    @Test
    public void anApprovedBookingConfirmedAgainFromALinkIsBookedFromTheSamePickUp() throws Exception {
        Accounts.User user = SignedIn.demoUser();
        SignedIn.as(user);
        BookingEndpoints.Booking approved = Outstation.booked(user, day(3, 9), day(4, 23));
        // The provider has approved the booking; the user is to confirm it.
        approved.fixedStatus = "approved";
        Activity link = device.open("jalrono-cabs://www.jalrono.com/cabs/intercity/booking-confirmation?bookingId=" + approved.id);
        Activity confirmation = device.follow(link, 1);
        assertTrue(confirmation instanceof IntercityCabConfirmationActivity);
        assertEquals("Bengaluru, Karnataka", text(confirmation, R.id.tv_pickup_location));
        assertEquals("Dzire", text(confirmation, R.id.tv_cab_type));

        confirmation.findViewById(R.id.tv_confirm).performClick();
        Device.settle();
        assertTrue(device.follow(confirmation, 1) instanceof IntercityPaymentActivity);
        BookingEndpoints.Booking again = StubServer.get().module(BookingEndpoints.class).bookings(user).get(0);
        // A different id shows that confirming made a fresh booking rather than reusing the
        // approved one; the 1e-6 tolerances below compare the pickup latitude and longitude as
        // doubles.
        assertNotEquals(approved.id, again.id);
        assertEquals(12.9716, again.pickup[0], 1e-6);
        assertEquals(77.5946, again.pickup[1], 1e-6);
        assertEquals(1002, again.request.getLong("destinationCityId"));
    }
}
