/*
 * Covers cancelled outstation bookings end to end against the stub server. Bookings are made on
 * the server through Outstation.booked and paid through Outstation.pay before the app starts.
 * cancelFromMyBookings then drives the drawer, the bookings list and the confirm dialog. A paid
 * booking cancelled well ahead opens the cancelled screen with its refund, and the confirmation
 * deep link later opens that screen too. One cancelled within a day only shows a success message.
 * The cancellation terms open from their own deep link and, as a web page, from an approved
 * booking's confirmation.
 */
package com.jalrono.cabs.intercity.searchdetail;

import static com.jalrono.cabs.intercity.Outstation.day;
import static com.jalrono.cabs.intercity.Outstation.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.jalrono.cabs.R;
import com.jalrono.cabs.WebViewActivity;
import com.jalrono.cabs.intercity.Outstation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import phone.Browser;
import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.BookingEndpoints;

/** A cancelled outstation booking and its refund; the cancellation terms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class IntercityBookingCancelledActivityTest {
    /**
     * Base of the app's own deep links; the tests append a path, and device.open starts the app on
     * it.
     */
    private static final String LINK = "jalrono-cabs://www.jalrono.com/cabs/intercity/";
    private final Device device = new Device();
    private Accounts.User user;

    @Before
    public void signedIn() {
        user = SignedIn.demoUser();
        SignedIn.as(user);
    }

    @Test
    public void aPaidBookingCancelledFromMyBookingsShowsItsRefundAsItsLinkDoesLater() throws Exception {
        // Pick-up is five days out at 08:00, return the next day at 20:00, well beyond the 24-hour
        // free-cancellation limit, so the paid advance is refunded.
        BookingEndpoints.Booking booking = Outstation.booked(user, day(5, 8), day(6, 20));
        Outstation.pay(booking);
        Activity bookings = cancelFromMyBookings();

        Activity cancelled = device.follow(bookings, 1);
        assertTrue(cancelled instanceof IntercityBookingCancelledActivity);
        assertEquals(booking.id, text(cancelled, R.id.tv_booking_id_val));
        // The refund shown is the advance paid, 1200, with the currency sign and no space.
        assertEquals("\u20b91200", text(cancelled, R.id.tv_advance_value));
        // Cancelling pins the server booking's status.
        assertEquals("CANCELLED", booking.fixedStatus);

        // Opening the confirmation deep link for a cancelled booking lands on the cancelled screen
        // again rather than the confirmation.
        Activity again = device.follow(device.open(LINK + "booking-confirmation?bookingId=" + booking.id), 1);
        assertTrue(again instanceof IntercityBookingCancelledActivity);
        assertEquals("\u20b91200", text(again, R.id.tv_advance_value));
    }

    @Test
    public void aBookingCancelledWithinADayOfItsPickUpKeepsItsAdvance() throws Exception {
        // A pick-up twelve hours from now falls inside the 24-hour window, so the advance is kept
        // and only a success message is shown.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 12);
        Outstation.pay(Outstation.booked(user, soon, day(2, 20)));
        Activity bookings = cancelFromMyBookings();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(bookings.getString(R.string.canceled_success_message), shadowOf(done).getMessage().toString());
        // No screen starts after the dialog, unlike the refunded case, which goes on to the
        // cancelled screen.
        assertEquals(null, device.nextStartedIntent());
    }

    @Test
    public void theCancellationTermsOpenFromALinkAndFromTheBookingsConfirmation() throws Exception {
        Activity terms = device.follow(device.open(LINK + "cancellation_policy"), 1);
        assertTrue(terms instanceof IntercityCancellationTermsActivity);
        // The terms text must begin with the free-cancellation rule followed by a blank line.
        assertTrue(text(terms, R.id.tv_cancellation_terms_val).startsWith("Free cancellation up to 24 hours before the pick-up time.\n\n"));

        BookingEndpoints.Booking approved = Outstation.booked(user, day(3, 9), day(4, 23));
        // An approved status makes the confirmation deep link open the confirmation screen rather
        // than the cancelled one.
        approved.fixedStatus = "approved";
        Activity confirmation = device.follow(device.open(LINK + "booking-confirmation?bookingId=" + approved.id), 1);
        confirmation.findViewById(R.id.tv_cancellation_terms).performClick();
        Intent open = device.nextStartedIntent();
        assertEquals(WebViewActivity.class, device.activityClass(open));
        Activity page = device.start(open);
        device.browse(page, R.id.webView);
        // The terms link opens in the in-app web view, and the page loaded there must state that
        // the advance is forfeit within 24 hours.
        assertTrue(Browser.page((WebView) page.findViewById(R.id.webView)).contains("Cancellations within 24 hours of pick-up forfeit the advance paid."));
    }

    /** My bookings from the drawer: the newest booking's Cancel, confirmed. */
    private Activity cancelFromMyBookings() {
        Activity home = device.follow(device.launch(), 1);
        device.follow(home, 3);
        home.findViewById(R.id.ll_current_bookings).performClick();
        Activity bookings = device.follow(home, 1);
        RecyclerView list = bookings.findViewById(R.id.rv_bookings);
        // Row 0 is the booking just made, since each caller books a single trip; its cancel is
        // then confirmed with the dialog's positive button.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_cancel_booking).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        return bookings;
    }
}
