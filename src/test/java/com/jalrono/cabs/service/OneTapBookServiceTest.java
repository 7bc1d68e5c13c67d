package com.jalrono.cabs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.AuthEndpoints;
import stubserver.BookingEndpoints;
import stubserver.OneTapEndpoints;
import stubserver.Reply;
import stubserver.StubServer;

/**
 * The one-tap floating button, switched on in the drawer or started by another app's booking
 * request; a long press books an Ola cab where the user is (or at the station asked for) through
 * the API, or by SMS when the phone is offline, and shows the cab, which can be called or
 * cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class OneTapBookServiceTest {
    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();
    private Accounts.User user;

    @Before
    public void olaLinkedAndDrawingOverAppsAllowed() {
        user = SignedIn.demoUser();
        SignedIn.as(user);
        user.providerAccounts.put(202, Reply.obj("token", "ola-token"));
        AuthManager.getInstance(app).saveAccessToken(new AccessToken.AccessTokenBuilder(202, "ola-token")
                .expireTime(System.currentTimeMillis() / 1000 + 3600).build());
        ShadowSettings.setCanDrawOverlays(true);
        StubServer.get().module(BookingEndpoints.class).freeze();
        device.setLocation(12.9763, 77.5929);
    }

    @Test
    public void aLongPressBooksAnOlaCabWhereTheUserIsWhoseDriverIsCalledOrWhichIsCancelled() {
        switchOnFromTheDrawer();
        longPress();

        assertTrue(sees("Ola cab booked"));
        BookingEndpoints.Booking booking = bookings().bookings(user).get(0);
        assertEquals(12.9763, booking.pickup[0], 1e-6);
        assertTrue(sees(booking.driver.optString("cabNumber")));

        // The user allowed calls before.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        view(R.id.tv_call_driver).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + booking.driver.optString("number"), call.getDataString());

        view(R.id.iv_floating_button).performClick();
        view(R.id.tv_cancel_ride).performClick();
        assertTrue(until(() -> "CANCELLED".equals(booking.fixedStatus) && !Device.visibleTexts().contains("CANCEL RIDE")));
    }

    @Test
    public void offlineTheLongPressBooksAndTheCancelCancelsBySmsThroughTheGateway() {
        longPressOffline();

        String[] sms = new String[1];
        assertTrue(until(() -> (sms[0] = device.sendSms()) != null));
        assertTrue(sms[0].startsWith("IXIGOC "));
        assertTrue(sees("Confirming your ride"));
        device.receiveSms();

        assertTrue(sees("Ola cab booked"));
        BookingEndpoints.Booking booking = bookings().bookings(user).get(0);
        assertTrue(sees(booking.driver.optString("cabNumber")));
        assertEquals(12.9763, booking.pickup[0], 1e-6);

        view(R.id.tv_cancel_ride).performClick();
        assertTrue(until(() -> device.sendSms() != null));
        device.receiveSms();
        assertTrue(until(() -> !Device.visibleTexts().contains("CANCEL RIDE")));
        assertEquals("CANCELLED", booking.fixedStatus);
    }

    @Test
    public void offlineAConfirmationSmsCutShortFailsTheBooking() {
        longPressOffline();

        assertTrue(until(() -> device.sendSms() != null));
        AuthEndpoints network = StubServer.get().module(AuthEndpoints.class);
        network.takeSms(device.number());
        network.sendSms(OneTapEndpoints.SENDER, device.number(), "BS\nYour cab is booked");
        device.receiveSms();
        assertTrue(sees("Sorry, we could not book a cab."));
    }

    @Test
    public void anotherAppsStationRequestShowsTheButtonWhichBooksAtThatStation() {
        Device.settle();
        app.sendBroadcast(new Intent("com.jalrono.cabs.ONE_TAP_BOOK_USING_STATION_CODE").putExtra("STATION_CODE", "SBC"));
        Device.settle();
        // A first-time user's long press explains One Tap first.
        longPress();
        topWindow().performClick();
        view(R.id.btn_next).performClick();
        longPress();

        assertTrue(sees("Ola cab booked"));
        assertEquals("KSR Bengaluru City Junction", bookings().bookings(user).get(0).pickupAddress);
    }

    @Test
    public void aRefusedBookingFailsAndTheButtonIsReadyAgainTenSecondsLater() {
        user.providerAccounts.remove(202);
        switchOnFromTheDrawer();
        longPress();

        assertTrue(until(() -> StubServer.get().lastCall("/api/v2/cabs/onetap/book") != null));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(bookings().bookings(user).isEmpty());
        assertFalse(Device.visibleTexts().contains("Sorry, we could not book a cab."));
    }

    private void switchOnFromTheDrawer() {
        Activity home = device.follow(device.launch(), 1);
        device.follow(home, 3);
        home.findViewById(R.id.ll_one_tap_bookings).performClick();
        Device.settle();
        device.follow(home, 3);
        // The first time, One Tap explains itself on two pages.
        topWindow().performClick();
        view(R.id.btn_next).performClick();
    }

    /** One Tap switched on, then a long press with the phone offline. */
    private void longPressOffline() {
        switchOnFromTheDrawer();
        // The user allowed SMS before, and this phone is the account's.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        device.number(user.prefix + user.mobile);
        device.setOnline(false);
        longPress();
    }

    private static BookingEndpoints bookings() {
        return StubServer.get().module(BookingEndpoints.class);
    }

    private static void longPress() {
        view(R.id.iv_floating_button).performLongClick();
    }

    /** The view with this id in the newest window that shows one (the overlays come last), once it shows. */
    private static View view(int id) {
        View[] found = new View[1];
        until(() -> (found[0] = shown(id)) != null);
        if (found[0] == null) {
            throw new AssertionError("no view " + id + " on screen");
        }
        return found[0];
    }

    private static View shown(int id) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View view = WindowManagerGlobal.getInstance().getRootView(names[i]).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    private static View topWindow() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    private static boolean sees(String text) {
        return until(() -> Device.visibleTexts().contains(text));
    }

    /**
     * Whether the condition comes true within a minute of the phone's time. The button's pulse
     * never stops moving, so Device.settle() would wait out its limit each time; this lets the
     * phone's time and the app's background work run only until the condition holds.
     */
    private static boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
