/*
 * Drives the outstation payment flow end to end against the stub server: a search through to the
 * Innova, its confirmation and payment screens, coupons applied and removed, the provider's page
 * in a web view and the thank-you screen. The before method signs in the demo user that every test
 * books for. The coupon helper types a code and presses the same submit/remove button that the
 * removal test presses without typing. Bookings made through the screens or directly by the
 * Outstation helper are read back from the stub server's booking module to check what the screens
 * sent.
 */
package com.jalrono.cabs.intercity.searchdetail;

import static com.jalrono.cabs.intercity.Outstation.day;
import static com.jalrono.cabs.intercity.Outstation.pickCity;
import static com.jalrono.cabs.intercity.Outstation.pickDate;
import static com.jalrono.cabs.intercity.Outstation.row;
import static com.jalrono.cabs.intercity.Outstation.text;
import static com.jalrono.cabslib.search.fragments.CabSearchFragmentTest.clickFilter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalrono.cabs.Cabs;
import com.jalrono.cabs.R;
import com.jalrono.cabs.intercity.Outstation;
import com.jalrono.cabs.intercity.searchresults.CabWebviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import phone.Browser;
import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.BookingEndpoints;
import stubserver.StubServer;

/** Booking an outstation cab, its advance with or without a coupon, the provider's payment page, thank-you. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class IntercityPaymentActivityTest {
    private final Device device = new Device();
    /**
     * Set before each test so that bookings can be made for this user and read back.
     */
    private Accounts.User user;

    @Before
    public void signedIn() {
        user = SignedIn.demoUser();
        SignedIn.as(user);
    }

    @Test
    public void aUserBooksAnOutstationCabAndPaysTheAdvanceLessACouponOnTheProvidersPage() throws Exception {
        Activity form = Outstation.searchForm(device);
        pickCity(form, R.id.et_origin_location, "Bengaluru");
        pickCity(form, R.id.et_destination_city, "Mysuru");
        pickDate(form, R.id.et_departure_date, day(1, 10));
        Activity results = Outstation.search(device, form);
        clickFilter(results, "SUV");
        Outstation.clickSubFilter(results, "7 Seater");
        row(results, "Innova").findViewById(R.id.btn_fare_details).performClick();
        Device.settle();
        // The per-km rate is checked in the fare dialog before booking. The 12900 total asserted
        // below matches three days of 250 km at ₹16/km (12000) plus the ₹900 driver allowance that
        // the results test shows for this Innova.
        assertEquals("\u20b916/km", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tv_fare_per_km_value));
        ShadowDialog.getLatestDialog().dismiss();
        row(results, "Innova").findViewById(R.id.btn_book_now).performClick();
        Activity confirmation = device.follow(results, 1);
        assertEquals("\u20b9 12900", text(confirmation, R.id.tv_total_approx_fare));

        confirmation.findViewById(R.id.tv_confirm).performClick();
        Device.settle();
        Activity payment = device.follow(confirmation, 1);
        // The advance is a fifth of the total: 12900 / 5 = 2580.
        assertEquals(String.format(payment.getString(R.string.pay_advance), "\u20b9 2580"), text(payment, R.id.tv_pay));

        // An unknown code is refused with a toast and leaves the advance unchanged. TRIP10 takes
        // ₹500 off the total (12900 to 12400), so the advance falls to 12400 / 5 = 2480.
        coupon(payment, "FREERIDE");
        assertEquals(payment.getString(R.string.invalid_coupon_message), Cabs.lastSuperToast());
        assertEquals(String.format(payment.getString(R.string.pay_advance), "\u20b9 2580"), text(payment, R.id.tv_pay));
        coupon(payment, "TRIP10");
        assertEquals(String.format(payment.getString(R.string.coupon_success_message), "TRIP10"), text(payment, R.id.tv_coupon_success));
        assertEquals("\u20b9 12400", text(payment, R.id.tv_total_approx_fare_value));
        assertEquals(String.format(payment.getString(R.string.pay_advance), "\u20b9 2480"), text(payment, R.id.tv_pay));

        payment.findViewById(R.id.tv_pay).performClick();
        Activity page = device.follow(payment, 1);
        assertTrue(page instanceof CabWebviewActivity);
        device.browse(page, R.id.webView);
        device.browse(page, R.id.webView);
        Browser.tapLink((WebView) page.findViewById(R.id.webView), "pay");
        device.browse(page, R.id.webView);
        device.browse(page, R.id.webView);
        Activity thanks = device.follow(page, 1);

        BookingEndpoints.Booking booking = StubServer.get().module(BookingEndpoints.class).bookings(user).get(0);
        assertTrue(thanks instanceof IntercityThankyouActivity);
        assertEquals(booking.id, text(thanks, R.id.tv_booking_id_val));
        assertEquals("\u20b9 2480", text(thanks, R.id.tv_advance_value));
        // The balance is the discounted total less the advance: 12400 - 2480 = 9920.
        assertEquals("\u20b9 9920", text(thanks, R.id.tv_balance_value));
        // Paying on the provider's page marks the stored booking as booked and keeps both the
        // coupon and the advance actually paid.
        assertEquals("BOOKED", booking.fixedStatus);
        assertEquals("TRIP10", booking.couponCode);
        assertEquals(2480, booking.advancePaid, 0);
    }

    @Test
    public void aCouponOnABookingAwaitingItsAdvanceFromALinkCanBeTakenOffAgain() throws Exception {
        BookingEndpoints.Booking booking = Outstation.booked(user, day(5, 8), day(6, 20));
        Activity link = device.open("jalrono-cabs://www.jalrono.com/cabs/intercity/booking-confirmation?bookingId=" + booking.id);
        Activity payment = device.follow(link, 1);
        assertTrue(payment instanceof IntercityPaymentActivity);
        // 2 days of 250 km at 11 a km and the driver's 250 a day; a fifth of it now.
        assertEquals(String.format(payment.getString(R.string.pay_advance), "\u20b9 1200"), text(payment, R.id.tv_pay));
        // TRIP10's ₹500 off takes the 6000 total to 5500, so the advance drops by 100, to 1100.
        coupon(payment, "TRIP10");
        assertEquals(String.format(payment.getString(R.string.pay_advance), "\u20b9 1100"), text(payment, R.id.tv_pay));

        // With a coupon applied, the same button removes it: the advance goes back to 1200 and the
        // stored booking no longer carries a code.
        payment.findViewById(R.id.tv_submit_remove).performClick();
        Device.settle();
        assertEquals(payment.getString(R.string.coupon_removed_success), Cabs.lastSuperToast());
        assertEquals(String.format(payment.getString(R.string.pay_advance), "\u20b9 1200"), text(payment, R.id.tv_pay));
        assertNull(booking.couponCode);
    }

    @Test
    public void theProvidersPageKeepsItsBridgeOnARotationAndThePaymentItReportsShowsTheThanks() throws Exception {
        BookingEndpoints.Booking booking = Outstation.booked(user, day(5, 8), day(6, 20));
        Activity link = device.open("jalrono-cabs://www.jalrono.com/cabs/intercity/booking-confirmation?bookingId=" + booking.id);
        device.follow(link, 1).findViewById(R.id.tv_pay).performClick();
        // The web view screen is built by hand from the intent the pay button started, so the test
        // holds its controller and can recreate it as a rotation would.
        ActivityController<CabWebviewActivity> controller = Robolectric.buildActivity(CabWebviewActivity.class, device.nextStartedIntent()).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The loaded URL is pushed into the shadow web view's history before recreating. After
        // recreation, the new web view must report that same URL and must have a web view client
        // set.
        shadowOf(web).pushEntryToHistory(page);
        controller.recreate();
        web = (WebView) controller.get().findViewById(R.id.webView);
        assertEquals(page, web.getUrl());
        assertNotNull(shadowOf(web).getWebViewClient());

        // The stub booking is paid through the helper before the bridge call, so the reported
        // success matches the server's state.
        Outstation.pay(booking);
        // The page's script calls the bridge on the web view's own thread.
        final CabWebviewActivity bridge = (CabWebviewActivity) shadowOf(web).getJavascriptInterface("cabEvents");
        // The call is made from another thread and joined. Settle then runs whatever main-thread
        // work the call posted, after which the thank-you screen must have been started.
        Thread javaBridge = new Thread(() -> bridge.paymentResponse(true));
        javaBridge.start();
        javaBridge.join();
        Device.settle();
        assertTrue(device.follow(controller.get(), 1) instanceof IntercityThankyouActivity);
    }

    /**
     * Types the code into the coupon field, presses submit/remove, then settles so the stub
     * server's reply reaches the screen before the caller asserts.
     */
    private static void coupon(Activity payment, String code) {
        ((EditText) payment.findViewById(R.id.et_coupon_code)).setText(code);
        payment.findViewById(R.id.tv_submit_remove).performClick();
        Device.settle();
    }
}
