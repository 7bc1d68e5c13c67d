/*
 * Drives the ride-tracking screens against the stub server with its clock frozen, so a ride's
 * status moves only when a test moves time with minutesPass or advance. A ride is booked or seeded
 * through the Cabs helpers and opened from the booking screen, from My bookings via track, or
 * built directly from an intent. The tests then read the toolbar title, map markers, dialogs and
 * toasts on screen, and the server's own record of the booking or review. Branch credits are
 * static, so they are reset after each test.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalrono.cabslib.booking.RideSummaryActivity;
import com.jalrono.cabslib.booking.detail.RideTrackingFragment;
import com.jalrono.cabslib.search.models.PlacesEntity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.branch.referral.Branch;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.BookingEndpoints;

/**
 * A ride followed live to its summary (redeeming the user's invite credits), the drop changed
 * on the way, cancelled from tracking, rated.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTrackingActivityTest {
    /**
     * The leading comma lets this JSON fragment be appended after other fields; it marks the cab
     * as supporting ride tracking and coupons.
     */
    private static final String TRACKED = ",\"rideTrackingSupported\":true,\"couponsSupported\":true";

    private final Device device = new Device();
    private Accounts.User user;

    @Before
    public void signedIn() {
        user = SignedIn.demoUser();
        SignedIn.as(user);
        // Freezing the server's clock keeps each status step repeatable: time passes only through
        // the calls the tests make.
        Cabs.server().freeze();
    }

    @After
    public void noCredits() {
        // Without this reset, the 150 credits set in the first test would carry into every later
        // one.
        Branch.setCredits(0);
    }

    @Test
    public void bookedRideIsFollowedToItsSummary() throws Exception {
        // The user has credits from friends' invites.
        Branch.setCredits(150);
        BookCabActivity booking = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(301, "CityCabs", false, "Prime", TRACKED));
        booking.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        // Confirming the booking opens the tracking screen and finishes the booking screen, so
        // Back does not return to it.
        RideTrackingActivity tracking = (RideTrackingActivity) device.follow(booking, 1);
        assertTrue(booking.isFinishing());
        RideTrackingFragment fragment = Cabs.fragment(tracking, RideTrackingFragment.CLASS_NAME, RideTrackingFragment.class);
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        GoogleMap map = map(fragment);
        // The first marker is the pick-up pin; it has no bitmap icon until the driver's wait is
        // shown on it.
        Marker pickUp = map.getMarkers().get(0);
        assertNull(pickUp.getIcon().bitmap);

        // The driver is assigned and drives toward the pick-up; the pick-up pin shows the wait.
        Cabs.minutesPass(1.5, 5);
        assertEquals(tracking.getString(R.string.driver_on_the_way), toolbar.getTitle().toString());
        Marker cab = map.getMarkers().get(1);
        // The cab's distance to the pick-up is taken here and again after two more time steps, to
        // show the cab moved closer.
        double before = distance(cab.getPosition(), Cabs.MG_ROAD);
        assertNotNull(pickUp.getIcon().bitmap);
        Cabs.minutesPass(2, 5);
        Cabs.minutesPass(0, 5);
        assertTrue(distance(cab.getPosition(), Cabs.MG_ROAD) < before);
        Cabs.minutesPass(2.5, 5);
        assertEquals(tracking.getString(R.string.arriving_now), toolbar.getTitle().toString());

        // The ride starts; the drop is changed on the way.
        Cabs.minutesPass(3, 5);
        assertEquals(tracking.getString(R.string.ride_in_progress), toolbar.getTitle().toString());
        // Tapping the drop row opens the place picker; the new drop must reach the server as the
        // place's full address.
        fragment.getView().findViewById(R.id.rl_drop_address).performClick();
        Device.settle();
        Cabs.pickPlace(tracking, Cabs.INDIRANAGAR);
        assertEquals("Indiranagar, Bengaluru", Cabs.server().bookings(user).get(0).dropAddress);

        // The finished ride redeems once, however long its dialog stays open.
        Cabs.minutesPass(40, 30);
        Cabs.minutesPass(0, 15);
        AlertDialog credits = Cabs.lastAlert();
        assertEquals(tracking.getString(R.string.citrus_transfer_title), ((TextView) credits.findViewById(R.id.tv_title)).getText().toString());
        // Against the 150 set at the start, f() must read 100 even after the extra wait, a single
        // drop of 50 rather than one per poll.
        assertEquals(100, Branch.getInstance().f());
        credits.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.settle();
        // The dismissed dialog must be gone before the summary is checked.
        assertNull(Cabs.lastAlert());
        Activity summary = device.follow(tracking, 1);
        assertTrue(summary instanceof RideSummaryActivity);
        // Nothing may start after the summary, so the finished ride opens it only once.
        assertNull(device.nextStartedIntent());
        JSONObject trip = Cabs.server().json(Cabs.server().bookings(user).get(0)).getJSONObject("tripInfo");
        // The fare is compared with the payable amount the server reports for this booking, with
        // the currency sign and a space in front.
        assertEquals("\u20b9 " + trip.getLong("payable_amount"), text(summary, R.id.tv_total_fare));
        // The summary's drop is the changed drop, not Koramangala.
        assertEquals(summary.getString(R.string.summary_to, "Indiranagar, Bengaluru"), text(summary, R.id.tv_drop_address));
    }

    @Test
    public void rideIsCancelledFromTracking() throws Exception {
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(301, "CityCabs", false, "Prime", TRACKED), Cabs.MG_ROAD, Cabs.KORAMANGALA);
        // Two minutes on falls in the span where the first test's timeline shows the driver on the
        // way, before the ride starts.
        Cabs.server().advance(2);
        RideTrackingActivity tracking = track(ride);
        Toolbar toolbar = Cabs.fragment(tracking, RideTrackingFragment.CLASS_NAME, RideTrackingFragment.class).getView().findViewById(R.id.toolbar);
        // Invoking the first toolbar menu item by its id, as a tap would, is the cancel action
        // here; the status check below bears that out.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        Device.settle();
        // A booking's status depends on the time it is read at, so it is read at the server's
        // current time.
        assertEquals("CANCELLED", ride.status(Cabs.server().now()));
        AlertDialog done = Cabs.lastAlert();
        assertEquals(tracking.getString(R.string.canceled_success_message), shadowOf(done).getMessage().toString());
        // Acknowledging the success dialog must close the tracking screen.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertTrue(tracking.isFinishing());
    }

    @Test
    public void dropChangeTheProviderRefusesPutsTheOldDropBack() throws Exception {
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(302, "QuickTaxi", false, "Sedan", TRACKED), Cabs.MG_ROAD, Cabs.KORAMANGALA);
        Cabs.server().advance(5);
        RideTrackingActivity tracking = track(ride);
        Fragment fragment = Cabs.fragment(tracking, RideTrackingFragment.CLASS_NAME, RideTrackingFragment.class);
        fragment.getView().findViewById(R.id.rl_drop_address).performClick();
        Device.settle();
        Cabs.pickPlace(tracking, Cabs.INDIRANAGAR);
        // The provider's refusal reaches the user as a toast naming it. The screen's drop line
        // goes back to Koramangala, and the server keeps the old drop address.
        assertEquals("QuickTaxi does not take a new drop during a ride", Cabs.lastSuperToast());
        assertEquals("Koramangala", ((TextView) fragment.getView().findViewById(R.id.tv_drop_address_line_1)).getText().toString());
        assertEquals("Koramangala, Bengaluru", ride.dropAddress);
    }

    @Test
    public void recreatedTrackingScreenKeepsOneTrackingFragment() throws Exception {
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(301, "CityCabs", false, "Prime", TRACKED), Cabs.MG_ROAD, Cabs.KORAMANGALA);
        // The activity is built directly with the booking in its intent, so recreate can mimic a
        // configuration change on it.
        ActivityController<RideTrackingActivity> controller = Robolectric.buildActivity(RideTrackingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RideTrackingActivity.class).putExtra("KEY_BOOKING", Cabs.appBooking(ride)));
        controller.setup();
        Device.settle();
        controller.recreate();
        Device.settle();
        // Counting RideTrackingFragment instances catches a second fragment added on top of the
        // one restored by the recreate.
        int trackers = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            trackers += f instanceof RideTrackingFragment ? 1 : 0;
        }
        assertEquals(1, trackers);
    }

    @Test
    public void cabFoundAfterTheSearchForADriverIsShown() throws Exception {
        BookingEndpoints.Booking ride = Cabs.booked(user, Cabs.cab(301, "CityCabs", false, "Prime", TRACKED), Cabs.MG_ROAD, Cabs.KORAMANGALA);
        // Pinning the status makes the server keep reporting the search for a driver while the
        // screen opens.
        ride.fixedStatus = "allotment_retrying";
        RideTrackingActivity tracking = Robolectric.buildActivity(RideTrackingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RideTrackingActivity.class).putExtra("KEY_BOOKING", Cabs.appBooking(ride))).setup().get();
        Device.settle();
        // Releasing the pin lets the status follow the clock again, so the next poll brings a cab
        // and its details must appear.
        ride.fixedStatus = null;
        Cabs.minutesPass(1.5, 5);
        assertTrue(tracking.findViewById(R.id.ll_cab_details_container).isShown());
        assertTrue(tracking.findViewById(R.id.tv_cab_number).isShown());
    }

    @Test
    public void completedRideIsRated() throws Exception {
        // This cab asks for a cancellation reason and lacks tracking support; after sixty minutes
        // the ride is over, and its details screen offers feedback.
        Cabs.booked(user, Cabs.cab(303, "MetroAuto", false, "Auto", ",\"cancellationReasonRequired\":true"), Cabs.MG_ROAD, Cabs.KORAMANGALA);
        Cabs.server().advance(60);
        Activity bookings = device.start(new Intent(RuntimeEnvironment.getApplication(), BookingsActivity.class));
        ((RecyclerView) bookings.findViewById(R.id.rv_bookings)).findViewHolderForAdapterPosition(0).itemView.performClick();
        BookingDetailsActivity details = (BookingDetailsActivity) device.follow(bookings, 1);
        TextView feedback = details.findViewById(R.id.tv_action_1);
        assertEquals(details.getString(R.string.feedback_caps), feedback.getText().toString());
        assertTrue(feedback.isShown());
        feedback.performClick();
        Device.settle();
        ((RatingBar) details.findViewById(R.id.rb_driver)).setRating(5);
        ((RatingBar) details.findViewById(R.id.rb_car)).setRating(4);
        ((RatingBar) details.findViewById(R.id.rb_on_time)).setRating(3);
        ((RatingBar) details.findViewById(R.id.rb_cleanliness)).setRating(4);
        // The four ratings are sent on Done; the server's review must carry the driver's 5 as
        // driverQuality, the on-time 3 as punctualityQuality, and provider 303.
        details.findViewById(R.id.tv_done).performClick();
        Device.settle();
        assertEquals(details.getString(R.string.rating_posted_successfully), Cabs.lastSuperToast());
        JSONObject review = Cabs.server().reviews.get(user.uid).get(0);
        assertEquals(303, review.getInt("providerId"));
        assertEquals(5, review.getInt("driverQuality"));
        assertEquals(3, review.getInt("punctualityQuality"));
    }

    /** My bookings, then track ride on the newest. */
    private RideTrackingActivity track(BookingEndpoints.Booking ride) {
        // Taps the next action of row 0, so the ride to track must be the first booking in the
        // list.
        Activity bookings = device.start(new Intent(RuntimeEnvironment.getApplication(), BookingsActivity.class));
        ((RecyclerView) bookings.findViewById(R.id.rv_bookings)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.tv_next_action).performClick();
        Device.settle();
        return (RideTrackingActivity) device.follow(bookings, 1);
    }

    private static GoogleMap map(RideTrackingFragment fragment) {
        // getMapAsync hands the map over in a callback; settling runs that callback, so the
        // one-slot array holds the map on return, and without the settle it would still be null.
        SupportMapFragment mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        Device.settle();
        return map[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static double distance(LatLng a, PlacesEntity b) {
        // A plain distance in degrees that ignores the Earth's curvature; it is used only to
        // compare two nearby distances.
        return Math.hypot(a.latitude - b.getLatitude(), a.longitude - b.getLongitude());
    }
}
