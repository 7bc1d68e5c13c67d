/*
 * Opens BookingsActivity over bookings made on the stub server, with KEY_PAST_BOOKINGS choosing
 * the all-bookings or the past list, and checks paging, newest-first order and a card's tracking
 * action. Setup signs in the demo user, freezes the booking server and builds the server-booked
 * Prime cab of provider 301 that both tests book.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalrono.cabslib.search.models.CabResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;

/** My bookings, upcoming and past, paged; refreshing one opens the screen its state needs. */
@RunWith(RobolectricTestRunner.class)
public class BookingsActivityTest {
    private final Device device = new Device();
    private Accounts.User user;
    private CabResult prime;

    @Before
    public void signedIn() throws Exception {
        user = SignedIn.demoUser();
        SignedIn.as(user);
        Cabs.server().freeze();
        prime = Cabs.cab(301, "CityCabs", false, "Prime", ",\"rideTrackingSupported\":true");
    }

    @Test
    public void myBookingsPageThroughAllAndPastBookingsHoldOnlyThoseOver() throws Exception {
        // Eleven rides, then 60 minutes, then a twelfth: the twelve fill a first page of ten plus
        // two more, and the eleven older ones make up the whole past list.
        for (int i = 0; i < 11; i++) {
            Cabs.booked(user, prime, Cabs.MG_ROAD, Cabs.KORAMANGALA);
        }
        Cabs.server().advance(60);
        Cabs.booked(user, prime, Cabs.MG_ROAD, Cabs.INDIRANAGAR);

        RecyclerView mine = list(false);
        assertEquals(10, mine.getAdapter().getItemCount());
        TextView newest = mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_drop_location);
        assertEquals("Indiranagar, Bengaluru", newest.getText().toString());
        // A large scroll reaches the list's end and settling lets the next page load, growing the
        // count from 10 to 12.
        mine.scrollBy(0, 100000);
        Device.settle();
        assertEquals(12, mine.getAdapter().getItemCount());

        RecyclerView past = list(true);
        past.scrollBy(0, 100000);
        Device.settle();
        assertEquals(11, past.getAdapter().getItemCount());
    }

    @Test
    public void trackingARideRefreshesItAndOpensTracking() throws Exception {
        Cabs.booked(user, prime, Cabs.MG_ROAD, Cabs.KORAMANGALA);
        // Two server minutes on, the card's next action reads Track ride.
        Cabs.server().advance(2);
        RecyclerView mine = list(false);
        TextView next = mine.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_next_action);
        assertEquals(mine.getContext().getString(R.string.track_ride), next.getText().toString());
        next.performClick();
        Device.settle();
        Activity tracking = device.follow((Activity) mine.getContext(), 1);
        assertTrue(tracking instanceof RideTrackingActivity);
        // The bookings list finishes once tracking is started.
        assertTrue(((Activity) mine.getContext()).isFinishing());
    }

    private RecyclerView list(boolean past) {
        // false lists all bookings, true only past ones.
        Activity bookings = device.start(new Intent(RuntimeEnvironment.getApplication(), BookingsActivity.class)
                .putExtra("KEY_PAST_BOOKINGS", past));
        return bookings.findViewById(R.id.rv_bookings);
    }
}
