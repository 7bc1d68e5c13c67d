/*
 * Tests the home-screen cab widget by placing CabWidgetProvider through the shadow
 * AppWidgetManager and acting as the launcher: taps send the PendingIntent stored on a view, and
 * the displayed child of the widget's ViewFlipper tells which screen is up. placeWidget must run
 * first, since widget(), screen(), text() and click() all read the widgetId it stores. The main
 * flow goes from address, to three options, to fares, to a stub booking, then to dialling the
 * driver, cancelling and the idle screen after a few seconds, and finally a new search at a second
 * location. Other tests check a cancel made in BookingDetailsActivity, a missing location
 * permission, and a provider opened through its installed app's package.
 */
package com.jalrono.cabs.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrono.cabs.BookingDetailsActivity;
import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.Cabs;
import com.jalrono.cabs.R;
import com.jalrono.cabslib.search.CabJsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.BookingEndpoints;
import stubserver.SearchEndpoints;
import stubserver.StubServer;

/**
 * The home-screen widget shows where the phone is, finds cabs nearby, shows an option's fares,
 * books it, and calls the driver or cancels; a cancel elsewhere resets it; used again at another
 * place, it searches there.
 */
@RunWith(RobolectricTestRunner.class)
public class CabWidgetTest {
    /**
     * Child indexes of view_flipper compared against getDisplayedChild; only these five screens
     * are checked here.
     */
    private static final int IDLE = 0, RESULTS = 2, DETAIL = 3, BOOKED = 6, CANCELLED = 8;

    private final Device device = new Device();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private Accounts.User user;
    private int widgetId;

    @Before
    public void signedIn() {
        user = SignedIn.demoUser();
        SignedIn.as(user);
        // Each test starts signed in as the demo user, whose stub bookings are read back after
        // confirming.
        StubServer.get().module(BookingEndpoints.class).freeze();
    }

    @Test
    public void bookNowShowsThreeCabsAndOneIsBookedItsDriverCalledAndItIsCancelledThenAgainElsewhere() {
        // The user let the app use the location before.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        placeWidget();
        device.setLocation(12.9763, 77.5929);
        Device.settle();
        // The widget resolves the address from the location set just before; settling lets that
        // finish.
        assertEquals("Cubbon Park, Sampangi Rama Nagar, Bengaluru, India", text(R.id.tv_address));

        click(R.id.btn_book_now);
        assertTrue(shows(RESULTS));
        for (int option : new int[]{R.id.btn_cab_option1_duration, R.id.btn_cab_option2_duration, R.id.btn_cab_option3_duration}) {
            // Accepts "1 min away" as well as "12 mins away"; the s is optional.
            assertTrue(text(option).matches("\\d+ mins? away"));
        }
        assertEquals("SUV", text(R.id.btn_cab_option1_type));

        click(R.id.btn_cab_option1);
        assertEquals(DETAIL, screen());
        // The SUV option's fares: a base fare covering the first 4.0 km, then a per-km rate.
        assertEquals("₹150", text(R.id.tv_base_fare));
        assertEquals("for first 4.0 km", text(R.id.tv_base_fare_details));
        assertEquals("₹18/km", text(R.id.tv_per_km_fare));

        click(R.id.btn_confirm_booking);
        assertTrue(shows(BOOKED));
        BookingEndpoints.Booking booking = bookings().bookings(user).get(0);
        // The first option, the SUV, is expected to book with provider 203.
        assertEquals(203, booking.providerId);
        assertEquals(booking.id, text(R.id.tv_booking_id));
        assertEquals(booking.driver.optString("name"), text(R.id.tv_driver_name));

        click(R.id.btn_call_driver);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + booking.driver.optString("number"), dial.getDataString());

        click(R.id.btn_cancel_booking);
        assertTrue(shows(CANCELLED));
        assertEquals("CANCELLED", booking.fixedStatus);
        // Four seconds after the cancelled screen, the widget is expected back on IDLE without a
        // tap.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(IDLE, screen());

        // Used again at another place: the new session searches there.
        device.setLocation(12.9346, 77.6113);
        Device.settle();
        click(R.id.btn_book_now);
        assertTrue(shows(RESULTS));
        // The search request's latitude must be the second location's, within 1e-6, so the new
        // session searched there.
        assertEquals(12.9346, StubServer.get().lastCall("/api/v2/cabs/search").json().optDouble("latitude"), 1e-6);
    }

    @Test
    public void aBookingCancelledFromItsDetailsResetsTheWidget() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        placeWidget();
        device.setLocation(12.9763, 77.5929);
        Device.settle();
        click(R.id.btn_book_now);
        assertTrue(shows(RESULTS));
        click(R.id.btn_cab_option1);
        click(R.id.btn_confirm_booking);
        assertTrue(shows(BOOKED));

        // The user opens the booking in the app and cancels it there.
        BookingEndpoints.Booking booking = bookings().bookings(user).get(0);
        // The stub booking's JSON is parsed into the app's booking model and passed as the
        // activity's extra, as if opened from the app.
        Activity details = device.start(new Intent(app, BookingDetailsActivity.class)
                .putExtra("KEY_BOOKING", new CabJsonParser().parseBooking(bookings().json(booking), null)));
        details.findViewById(R.id.tv_cancel_booking).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        assertEquals("CANCELLED", booking.fixedStatus);
        // The widget resets to IDLE with no tap on it, only from the cancel made in the app.
        assertEquals(IDLE, screen());
    }

    @Test
    public void bookNowWithoutTheLocationPermissionOpensTheAppWhichAsksForIt() throws Exception {
        placeWidget();
        device.setLocation(12.9763, 77.5929);
        Device.settle();

        click(R.id.btn_book_now);
        // This local Intent named app hides the Application field for the rest of the method, so
        // device.start(app) below starts the intent.
        Intent app = device.nextStartedIntent();
        assertEquals(CabActivity.class, device.activityClass(app));
        device.follow(device.start(app), 3);
        // Allowed now: the next tap fetches the location, which the network soon reports.
        click(R.id.btn_book_now);
        // The toast confirms the tap waits for a location fix; setting the location afterwards
        // completes the address.
        assertEquals("Please wait while we fetch your location", Cabs.lastSuperToast());
        device.setLocation(12.9763, 77.5929);
        Device.settle();
        assertEquals("Cubbon Park, Sampangi Rama Nagar, Bengaluru, India", text(R.id.tv_address));
    }

    @Test
    public void aProvidersAppThatDoesNotTakeTheLinkIsOpenedByItsPackage() {
        // Nearby there are only autos booked in their provider's own app, which is installed.
        for (Iterator<JSONObject> it = StubServer.get().module(SearchEndpoints.class).providers.iterator(); it.hasNext(); ) {
            if (it.next().optInt("_id") != 210) {
                it.remove();
            }
        }
        installLauncherApp("com.autowale.app");
        // With activity checking on, starting an activity no installed app resolves fails, so only
        // the registered launcher app can open.
        shadowOf(app).checkActivities(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        placeWidget();
        device.setLocation(12.9763, 77.5929);
        Device.settle();
        click(R.id.btn_book_now);
        assertTrue(shows(RESULTS));
        click(R.id.btn_cab_option1);
        click(R.id.btn_confirm_booking);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.autowale.app", opened.getComponent().getPackageName());
        // The widget stays on DETAIL, since the booking happens in the other app and no stub
        // booking is made.
        assertEquals(DETAIL, screen());
    }

    /**
     * Installs a package with one launcher activity and registers it for a MAIN/LAUNCHER intent
     * limited to that package, so a launch intent for that package resolves to it.
     */
    private void installLauncherApp(String packageName) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".MainActivity";
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.activities = new ActivityInfo[]{launcher.activityInfo};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    private static BookingEndpoints bookings() {
        return StubServer.get().module(BookingEndpoints.class);
    }

    /** The user puts the widget on the home screen; the launcher tells the provider. */
    private void placeWidget() {
        // createWidget returns the new id; the update broadcast with that id is what makes the
        // provider fill the widget.
        widgetId = shadowOf(widgets).createWidget(CabWidgetProvider.class, R.layout.widget_cab);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, CabWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        Device.settle();
    }

    private View widget() {
        // The view is rebuilt from the RemoteViews the provider last set, so every read sees the
        // current screen.
        return shadowOf(widgets).getViewFor(widgetId);
    }

    private int screen() {
        return ((ViewFlipper) widget().findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    /** Whether the widget comes to show this screen within two minutes of the phone's time. */
    private boolean shows(int child) {
        // Up to 120 one-second steps of looper time, stopping early; the result is false if the
        // screen never appears.
        for (int i = 0; i < 120 && screen() != child; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Device.settle();
        }
        return screen() == child;
    }

    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    /** The user taps a view of the widget: the launcher sends the PendingIntent the app set on it. */
    private void click(int id) {
        View view = widget().findViewById(id);
        // The click PendingIntent set on a widget view is kept as a tag under the framework id
        // pending_intent_tag; a view with no click action gives null here.
        PendingIntent action = (PendingIntent) view.getTag(app.getResources().getIdentifier("pending_intent_tag", "id", "android"));
        try {
            action.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the test instead of passing silently.
            throw new AssertionError(e);
        }
        Device.settle();
    }
}
