/*
 * Covers the home screen, CabActivity: a finished search's rows lead to a seat picker, the booking
 * screen, the provider's own app or a phone call; the drawer has its first-run guide, its rows,
 * logout and login; and the one-tap switch waits for the draw-over-apps permission. Most tests
 * reach home through home(), which signs in the demo user and launches the app, while the login
 * test launches signed out. Each started screen is checked through the intents Device records,
 * read in order with nextStartedIntent.
 */
package com.jalrono.cabs;

import static com.jalrono.cabslib.search.fragments.CabSearchFragmentTest.clickFilter;
import static com.jalrono.cabslib.search.fragments.CabSearchFragmentTest.finishSearch;
import static com.jalrono.cabslib.search.fragments.CabSearchFragmentTest.row;
import static com.jalrono.cabslib.search.fragments.CabSearchFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jalrono.cabs.service.OneTapBookService;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.lib.auth.IxiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import phone.Device;
import phone.SignedIn;

/**
 * The home screen around the search: acting on a chosen cab and the navigation drawer
 * with its one-tap switch and first-run guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CabActivityTest {
    private final Device device = new Device();

    @Test
    public void aChosenCabIsBookedInTheAppOpenedInItsProvidersAppOrCalled() {
        // This fix is the pickup that the provider-app link below carries: 12.9763, 77.5929.
        device.setLocation(12.9763, 77.5929);
        Activity home = home();
        // finishSearch, shared with CabSearchFragmentTest, completes the search so the result rows
        // exist.
        finishSearch();

        // A shared ride opens its seat picker.
        row(home, "301 Share").performClick();
        // Starting what the Share row asked for shows the seat picker as a BottomSheetDialog.
        device.start(device.nextStartedIntent());
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);

        // Ola books with the user's Ola account, which the user is asked to connect.
        clickFilter(home, "Sedan");
        row(home, "202 Prime").performClick();
        Intent book = device.nextStartedIntent();
        assertEquals(BookCabActivity.class, device.activityClass(book));
        assertEquals("Prime", ((CabResult) book.getSerializableExtra("KEY_CAB_RESULT")).getDisplayName());
        Activity booking = device.start(book);
        // No token for provider 202 is saved in this test, and confirming brings up the connect
        // dialog.
        booking.findViewById(R.id.tv_confirm_booking).performClick();
        Device.settle();
        assertEquals("Connect with Ola", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_connect_account)).getText().toString());

        // Once the Auto provider's app package counts as installed, its row opens that app through
        // an ACTION_VIEW link carrying the pickup fix and the product type.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.autowale.app";
        shadowOf(home.getPackageManager()).installPackage(installed);
        clickFilter(home, "Auto");
        row(home, "210 Auto").performClick();
        Intent app = device.nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("autowale://book?pickup_lat=12.9763&pickup_lng=77.5929&type=autowale_auto", app.getDataString());

        clickFilter(home, "Sedan");
        // The call button starts a screen first; starting it leads to the ACTION_CALL intent,
        // which started() finds past any others.
        row(home, "City Taxi").findViewById(R.id.btn_call).performClick();
        device.start(device.nextStartedIntent());
        Intent call = started(Intent.ACTION_CALL);
        // The leading plus of the number is percent-encoded as %2B in the tel: URI.
        assertEquals("tel:%2B918022223333", call.getDataString());
    }

    @Test
    public void drawerOpensTheUsersScreensAfterTheFirstRunGuideAndLogsOut() {
        Activity home = home();
        // On a first run the guide is showing; the first Next moves to the one-tap heading and the
        // second hides it.
        View guide = home.findViewById(R.id.layout_intercity_overlay);
        assertEquals(View.VISIBLE, guide.getVisibility());
        home.findViewById(R.id.btn_next).performClick();
        assertEquals(home.getString(R.string.one_tap_book_heading_1), text(home, R.id.tv_heading));
        home.findViewById(R.id.btn_next).performClick();
        assertEquals(View.GONE, guide.getVisibility());

        assertEquals(IxiAuth.getInstance().getUserName(), text(home, R.id.tv_user_name));
        // Each drawer row must start its screen next; assertOpens reads that screen from the next
        // recorded intent.
        assertOpens(home, R.id.rl_user_details, MyProfileActivity.class);
        assertOpens(home, R.id.ll_current_bookings, BookingsActivity.class);
        assertOpens(home, R.id.ll_help, HelpActivity.class);
        assertOpens(home, R.id.ll_wallet, WalletActivity.class);
        assertOpens(home, R.id.ll_invite_and_earn, InviteFriendsActivity.class);
        assertOpens(home, R.id.ll_my_accounts, MyAccountsPreferenceActivity.class);
        assertOpens(home, R.id.ll_about, AboutActivity.class);

        home.findViewById(R.id.ll_log_out).performClick();
        // Confirming logout signs the user out, starts onboarding and finishes home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(OnBoardingActivity.class, device.activityClass(device.nextStartedIntent()));
        assertFalse(IxiAuth.getInstance().isAuthenticated());
        assertTrue(home.isFinishing());

        // A fresh home after logout keeps the guide hidden, so having seen it outlasts the
        // session.
        Activity again = device.start(new Intent(home, CabActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.layout_intercity_overlay).getVisibility());
    }

    @Test
    public void loginFromTheDrawerShowsTheUserOnReturn() {
        // A user who is not signed in starts the app and reaches the home screen, as the provider
        // accounts screen's skip opens it.
        device.launch();
        Activity home = device.start(new Intent(RuntimeEnvironment.getApplication(), CabActivity.class));
        // Signed out, the drawer shows the login row.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_log_in).getVisibility());
        home.findViewById(R.id.ll_log_in).performClick();
        Intent onboarding = device.nextStartedIntent();
        assertEquals(OnBoardingActivity.class, device.activityClass(onboarding));

        // The user signs in during onboarding and comes back.
        SignedIn.as(SignedIn.demoUser());
        // The onboarding intent comes back with RESULT_OK after sign-in, and home then hides the
        // login row and shows the user's name.
        shadowOf(home).receiveResult(onboarding, Activity.RESULT_OK, null);
        Device.settle();
        assertEquals(View.GONE, home.findViewById(R.id.ll_log_in).getVisibility());
        assertEquals(IxiAuth.getInstance().getUserName(), text(home, R.id.tv_user_name));
    }

    @Test
    public void oneTapSwitchGoesOnOnceDrawingOverAppsIsAllowed() {
        Activity home = home();
        // Provider 202's token, expiring an hour from now, is saved before the switch is tapped.
        AuthManager.getInstance(home).saveAccessToken(new AccessToken.AccessTokenBuilder(202, "ola-token")
                .expireTime(System.currentTimeMillis() + 3600_000L).build());
        // With drawing over apps refused, tapping one-tap offers a snackbar whose action opens the
        // overlay permission settings.
        ShadowSettings.setCanDrawOverlays(false);

        home.findViewById(R.id.ll_one_tap_bookings).performClick();
        Device.settle();
        home.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        Intent settings = device.nextStartedIntent();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());

        // The user allows it in the system settings and comes back.
        ShadowSettings.setCanDrawOverlays(true);
        // Settings answers RESULT_CANCELED, yet the service still starts and the switch turns on,
        // so the app goes by the permission it finds on return, not by the result code.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        device.follow(home, 3);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OneTapBookService.class.getName(), service.getComponent().getClassName());
        assertEquals("ACTION_BOOK", service.getAction());
        assertTrue(((Switch) home.findViewById(R.id.sw_one_tap)).isChecked());
    }

    private Activity home() {
        SignedIn.as(SignedIn.demoUser());
        Activity home = device.follow(device.launch(), 1);
        device.follow(home, 3);
        Device.settle();
        return home;
    }

    /** The next intent the app started with this action, skipping the others. */
    private Intent started(String action) {
        // Each intent read here is consumed, matching or not, so later reads begin after the one
        // returned.
        for (Intent next = device.nextStartedIntent(); next != null; next = device.nextStartedIntent()) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        // Running out of intents fails the test, naming the action.
        throw new AssertionError("nothing started with " + action);
    }

    /**
     * Clicks one drawer row and expects the next started intent to open the given screen.
     */
    private void assertOpens(Activity home, int row, Class<? extends Activity> screen) {
        home.findViewById(row).performClick();
        assertEquals(screen, device.activityClass(device.nextStartedIntent()));
    }
}
