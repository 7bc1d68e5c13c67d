/*
 * Exercises the booking details screen as users reach it, through the My bookings list: each test
 * makes a booking on the stub booking server with Cabs.booked, then openDetails taps the newest
 * card. Before each test the demo user is signed in and the booking server is frozen; tests move
 * it on with advance. Assertions check both the server's booking and what the screen shows.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalrono.cabslib.booking.models.Booking;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.BookingEndpoints;

/** Booking details, calling the driver, cancelling with a reason. */
@RunWith(RobolectricTestRunner.class)
public class BookingDetailsActivityTest {
    private final Device device = new Device();
    private Accounts.User user;

    @Before
    public void signedIn() {
        user = SignedIn.demoUser();
        SignedIn.as(user);
        Cabs.server().freeze();
    }

    @Test
    public void bookingIsCancelledWithTheReasonPicked() throws Exception {
        // Provider 202's account is linked on the server's user and in the phone's AuthManager
        // before an app-booked cab (third argument true) of that provider is booked.
        Cabs.linkAccount(user, 202, "ola-token-2");
        // The attribute text starts with a comma because Cabs.cab splices it into the
        // otherAttributes object right after bookingType.
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(202, "Ola", true, "Mini",
                ",\"rideTrackingSupported\":true,\"cancellationReasonRequired\":true"), Cabs.MG_ROAD, Cabs.KORAMANGALA);
        BookingDetailsActivity details = openDetails();
        assertEquals(ride.id, ((TextView) details.findViewById(R.id.tv_booking_id_val)).getText().toString());

        details.findViewById(R.id.tv_cancel_booking).performClick();
        // Confirms the cancel alert; after settling, the newest alert still showing is the list of
        // reasons.
        Cabs.lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        AlertDialog reasons = Cabs.lastAlert();
        // Item 2 is the third reason, which the server records as "Changed my plans" below.
        shadowOf(reasons).clickOnItem(2);
        Device.settle();

        assertEquals("CANCELLED", ride.status(Cabs.server().now()));
        assertEquals("Changed my plans", ride.cancelReason);
        assertEquals(details.getString(R.string.canceled_success_message), shadowOf(Cabs.lastAlert()).getMessage().toString());
        assertEquals(Booking.BookingStatus.CANCELLED.getDisplayName(), ((TextView) details.findViewById(R.id.tv_status_value)).getText().toString());
    }

    @Test
    public void driverIsCalledFromTheDetails() throws Exception {
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(301, "CityCabs", false, "Prime", ",\"rideTrackingSupported\":true"),
                Cabs.MG_ROAD, Cabs.KORAMANGALA);
        // Two minutes on the server (advance takes minutes, as Cabs.minutesPass shows) moves the
        // ride far enough for the first action to read Call driver.
        Cabs.server().advance(2);
        BookingDetailsActivity details = openDetails();
        TextView call = details.findViewById(R.id.tv_action_1);
        assertEquals(details.getString(R.string.call_driver), call.getText().toString());
        call.performClick();
        Device.settle();
        device.follow(details, 1);
        Intent dial = device.nextStartedIntent();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dialled URI is tel: followed by the driver's number from the server's booking.
        assertEquals("tel:" + ride.driver.getString("number"), dial.getDataString());
    }

    @Test
    public void cancelWithoutTheReasonTheProviderNeedsShowsItsMessage() throws Exception {
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(303, "MetroAuto", false, "Auto", ",\"cancellationReasonRequired\":true"),
                Cabs.MG_ROAD, Cabs.KORAMANGALA);
        BookingDetailsActivity details = openDetails();
        details.findViewById(R.id.tv_cancel_booking).performClick();
        Cabs.lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // Confirming shows the provider's message as a SuperToast instead of a reasons list, and
        // the ride stays BOOKED on the server.
        assertEquals("MetroAuto needs a reason to cancel this ride", Cabs.lastSuperToast());
        assertEquals("BOOKED", ride.status(Cabs.server().now()));
    }

    @Test
    public void pastTrackedRideWithItsDriverOffersItsSummary() throws Exception {
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(301, "CityCabs", false, "Prime", ",\"rideTrackingSupported\":true"),
                Cabs.MG_ROAD, Cabs.KORAMANGALA);
        Cabs.server().advance(2);
        ride.fixedStatus = "call_driver";
        // A pickup 5 × 3,600,000 ms = 18,000,000 ms (five hours) before the server's now makes the
        // tracked ride a past one, with its status pinned to call_driver.
        ride.pickupTime = Cabs.server().now() - 5 * 3600_000L;
        BookingDetailsActivity details = openDetails();
        assertTrue(details.findViewById(R.id.btn_ride_summary).isShown());
    }

    /** My bookings, then the newest booking's card. */
    private BookingDetailsActivity openDetails() {
        // Starts a fresh BookingsActivity, taps the card at adapter position 0 and follows the
        // screen that tap starts, which must be the details screen or the cast fails.
        Activity bookings = device.start(new Intent(RuntimeEnvironment.getApplication(), BookingsActivity.class));
        RecyclerView list = bookings.findViewById(R.id.rv_bookings);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (BookingDetailsActivity) device.follow(bookings, 1);
    }
}
