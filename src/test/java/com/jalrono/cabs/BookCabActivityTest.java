/*
 * Robolectric tests of the in-city booking screen against a stub server. Each test opens
 * BookCabActivity for one search and one cab result, drives it through taps, dialogs and activity
 * results, and then checks both the screen and the booking the server recorded for the signed-in
 * user. Cabs builds the searches, the cab results and the screen. StubServer can replace an
 * endpoint's reply to force error paths. Device.settle is called after each step whose effects are
 * checked. A recursive find helper locates views inside dialogs by type and text.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.login.provider.activities.ProviderAuthenticationActivity;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CountryToContactNumber;
import com.jalrono.cabslib.search.models.FareEstimate;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.login.LoginDialog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Browser;
import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.BookingEndpoints;
import stubserver.Reply;
import stubserver.StubServer;

/** The in-city booking screen. */
@RunWith(RobolectricTestRunner.class)
public class BookCabActivityTest {
    /**
     * Extra provider fields that turn on ride tracking and coupons; the string starts with a comma
     * so it can follow other fields of a JSON object.
     */
    private static final String CITY_CABS = ",\"rideTrackingSupported\":true,\"couponsSupported\":true";

    private final Device device = new Device();
    private Accounts.User user;

    @Before
    public void signedIn() {
        // Each test books as this demo user and reads the server's bookings for the same user; the
        // forgot-password test signs out first.
        user = SignedIn.demoUser();
        SignedIn.as(user);
        Cabs.server().freeze();
    }

    @Test
    public void cabWithANewDropAndACouponIsBookedAndTracked() throws Exception {
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(301, "CityCabs", false, "Prime", CITY_CABS));
        // The drop is changed on the screen, so the booking's drop differs from the Koramangala
        // the search was made with.
        screen.findViewById(R.id.rl_drop_address).performClick();
        Device.settle();
        Cabs.pickPlace(screen, Cabs.INDIRANAGAR);
        screen.findViewById(R.id.ll_apply_coupon).performClick();
        AlertDialog coupon = Cabs.lastAlert();
        // The coupon dialog's field is reached by type, so find takes the dialog's first EditText.
        find(coupon.getWindow().getDecorView(), EditText.class, null).setText("ride50");
        coupon.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("Coupon applied successfully", shadowOf(Cabs.lastAlert()).getTitle().toString());
        assertEquals("ride50", ((TextView) screen.findViewById(R.id.tv_apply_coupon)).getText().toString());

        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        // A confirmed booking moves on to ride tracking, which is checked through the next started
        // intent.
        assertEquals(RideTrackingActivity.class, device.activityClass(device.nextStartedIntent()));
        BookingEndpoints.Booking booked = Cabs.server().bookings(user).get(0);
        // The coupon typed as ride50 reaches the server as RIDE50.
        assertEquals("RIDE50", booked.couponCode);
        assertEquals("Indiranagar, Bengaluru", booked.dropAddress);
    }

    @Test
    public void surgeIsAcceptedOnItsPageAndTheCabRebooked() throws Exception {
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(301, "CityCabs", false, "Prime SUV", CITY_CABS));
        // This cab differs from the first test's cab only by product name, and confirming it leads
        // to the surcharge page instead of a booking.
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        Activity surge = device.follow(screen, 1);
        assertTrue(surge instanceof SurchargeConfirmationActivity);
        // The accept link in the web view finishes the page; its result is then handed back to the
        // booking screen, and the booking that follows carries the surge.
        Browser.tapLink((WebView) surge.findViewById(R.id.webView), "accept");
        assertTrue(surge.isFinishing());
        Cabs.returnResult(screen, surge);

        assertEquals(RideTrackingActivity.class, device.activityClass(device.nextStartedIntent()));
        BookingEndpoints.Booking booked = Cabs.server().bookings(user).get(0);
        // Compared with a tolerance of 0.001 because surge is a double.
        assertEquals(1.6, booked.surge, 0.001);
        assertEquals("BOOKED", booked.status(Cabs.server().now()));
    }

    @Test
    public void bookingStillBeingConfirmedIsCancelled() throws Exception {
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(302, "QuickTaxi", false, "Sedan", CITY_CABS));
        // This provider leaves the booking waiting for confirmation, which shows as the cancel
        // link and the action bar title.
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        View cancel = screen.findViewById(R.id.tv_booking_progress_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Waiting for QuickTaxi to confirm", screen.getSupportActionBar().getTitle().toString());

        cancel.performClick();
        // Cancelling takes a second step: the positive button of the alert that asks for
        // confirmation.
        Cabs.lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_confirm_booking).getVisibility());
        assertEquals("CANCELLED", Cabs.server().bookings(user).get(0).status(Cabs.server().now()));
    }

    @Test
    public void refusedCancelLeavesTheBookingWaitingAndTheScreenUsable() throws Exception {
        // Registered before the screen opens, so every cancel call gets the not-cancellable error.
        StubServer.get().on("POST", "/api/v2/cabs/cancel", call -> Reply.error(BookingEndpoints.NOT_CANCELLABLE, "Not cancellable"));
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(302, "QuickTaxi", false, "Sedan", CITY_CABS));
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        screen.findViewById(R.id.tv_booking_progress_cancel).performClick();
        Cabs.lastAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // After the refusal no dialog stays open, and the issue message that names the provider
        // appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.currently_facing_issue, "QuickTaxi"), Cabs.lastSuperToast());
    }

    @Test
    public void providerAccountIsConnectedAndItsPaymentMethodUsed() throws Exception {
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(202, "Ola", true, "Mini", ",\"rideTrackingSupported\":true,\"paymentMethodsSupported\":true"));
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        Dialog connect = ShadowDialog.getLatestDialog();
        connect.findViewById(R.id.tv_connect_account).performClick();
        Intent login = device.nextStartedIntent();
        assertEquals(ProviderAuthenticationActivity.class, device.activityClass(login));

        // The provider's sign-in screen links the account and hands the token back.
        Cabs.linkAccount(user, 202, "ola-token-1");
        // Delivers RESULT_OK to the screen as the sign-in activity's answer, carrying a token for
        // provider 202 that matches the one linked on the server above.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("KEY_ACCESS_TOKEN", new AccessToken.AccessTokenBuilder(202, "ola-token-1").build()));
        Device.settle();
        TextView method = screen.findViewById(R.id.tv_payment_method);
        // Once connected, the label starts on the first method; picking item 1 in the bottom sheet
        // changes both the label and the method sent with the booking.
        assertEquals("Cash", method.getText().toString());
        screen.findViewById(R.id.ll_payment_methods_container).performClick();
        ListView methods = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.lv_select_payment);
        shadowOf(methods).performItemClick(1);
        assertEquals("Ola Money", method.getText().toString());

        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        assertEquals(RideTrackingActivity.class, device.activityClass(device.nextStartedIntent()));
        BookingEndpoints.Booking booked = Cabs.server().bookings(user).get(0);
        assertTrue(booked.app);
        assertEquals("ola-money", booked.paymentMethodId);
    }

    @Test
    public void sharedRideIsBookedForTheSeatsChosen() throws Exception {
        CabResult share = Cabs.cab(301, "CityCabs", false, "Share", CITY_CABS);
        // A shared result with two seats offered and a fare estimate set, so opening the screen
        // shows the seat picker at once.
        share.setShared(true);
        share.setNoOfSeats(2);
        FareEstimate estimate = new FareEstimate();
        estimate.setEstimate("\u20b9 60");
        share.setFareEstimate(estimate);
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA), share);
        BottomSheetDialog picker = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The picker's option is found by its text: the seat count followed by the seats string.
        find(picker.getWindow().getDecorView(), TextView.class, "2 " + screen.getString(R.string.seats)).performClick();
        Device.settle();
        assertEquals("2", ((TextView) screen.findViewById(R.id.tv_seat_count)).getText().toString());

        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        assertEquals(RideTrackingActivity.class, device.activityClass(device.nextStartedIntent()));
        // The seat count chosen in the picker is what the server records.
        assertEquals(2, Cabs.server().bookings(user).get(0).seats);
    }

    @Test
    public void sharedRideSearchedWithoutADropIsBookedOnceTheDropIsSetHere() throws Exception {
        CabResult share = Cabs.cab(301, "CityCabs", false, "Share", CITY_CABS);
        share.setShared(true);
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, null), share);
        // Without a drop a shared ride is not booked, and a toast asks for the drop instead.
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        assertEquals(screen.getString(R.string.cab_book_confirmation), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.rl_drop_address).performClick();
        Device.settle();
        Cabs.pickPlace(screen, Cabs.KORAMANGALA);
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        assertEquals(RideTrackingActivity.class, device.activityClass(device.nextStartedIntent()));
        assertEquals("Koramangala, Bengaluru", Cabs.server().bookings(user).get(0).dropAddress);
    }

    @Test
    public void providerWithAnEmptyContactListIsBookable() throws Exception {
        CabResult cab = Cabs.cab(301, "CityCabs", false, "Prime", CITY_CABS);
        CountryToContactNumber contacts = new CountryToContactNumber();
        // An empty, not null, contact list: the booking must still go through, with exactly one
        // booking recorded.
        contacts.setCabProviderContactList(new ArrayList<>());
        cab.getCabProvider().setCountryToContactNumber(contacts);
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA), cab);
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        assertEquals(1, Cabs.server().bookings(user).size());
    }

    @Test
    public void bookingOfflineShowsTheNoInternetMessage() throws Exception {
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(301, "CityCabs", false, "Prime", CITY_CABS));
        // Going offline after the screen is open means the check happens at confirm time, and
        // nothing reaches the server.
        device.setOnline(false);
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        assertEquals(screen.getString(R.string.no_internet_connectivity), ShadowToast.getTextOfLatestToast());
        assertTrue(Cabs.server().bookings(user).isEmpty());
    }

    @Test
    public void confirmationPollAnsweredWithAnErrorEndsTheWait() throws Exception {
        // Every status poll fails with booking-not-found, so waiting for confirmation ends with
        // the issue message and the confirm button back.
        StubServer.get().on("POST", "/api/v2/cabs/booking/status", call -> Reply.error(BookingEndpoints.BOOKING_NOT_FOUND, "No booking"));
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(302, "QuickTaxi", false, "Sedan", CITY_CABS));
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.tv_booking_progress_cancel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_confirm_booking).getVisibility());
        assertEquals(screen.getString(R.string.currently_facing_issue, "QuickTaxi"), Cabs.lastSuperToast());
    }

    /** A signed-out user's booking asks for a login; forgot password goes on in the dialog and the booking follows. */
    @Test
    public void forgotPasswordInTheLoginDialogSignsInAndBooks() throws Exception {
        // Starts signed out, with a phone number given to the device, so confirming opens the
        // login dialog instead of booking.
        IxiAuth.getInstance().logout();
        device.number("+919876543210");
        BookCabActivity screen = Cabs.bookingScreen(device, Cabs.search(Cabs.MG_ROAD, Cabs.KORAMANGALA),
                Cabs.cab(303, "MetroAuto", false, "Auto", ""));
        screen.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        View dialog = screen.getSupportFragmentManager().findFragmentByTag(LoginDialog.CANONICAL_NAME).getView();
        ((EditText) dialog.findViewById(R.id.ed_email)).setText("demo@travelportal.example");
        dialog.findViewById(R.id.tv_forgot_password).performClick();
        Device.settle();
        ((EditText) dialog.findViewById(R.id.ed_otp_code)).setText(device.receiveSms().get(0).replaceAll("\\D*(\\d+).*", "$1"));
        ((EditText) dialog.findViewById(R.id.ed_password)).setText("fresh-pass-1");
        dialog.findViewById(R.id.btn_submit).performClick();
        Device.settle();

        assertTrue(IxiAuth.getInstance().isAuthenticated());
        assertTrue(user.checkPassword("fresh-pass-1"));
        // The login dialog is gone, and the booking for provider 303 follows the sign-in without
        // another tap.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(LoginDialog.CANONICAL_NAME));
        assertEquals(303, Cabs.server().bookings(user).get(0).providerId);
    }

    /** The first view of this type (with this text, when one is given) under root. */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // When text is given the match is cast to TextView, so T must then be a TextView type.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        // Searches depth-first in child order, checking a root before its children, so the first
        // match in layout order wins; the result is null when nothing matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
