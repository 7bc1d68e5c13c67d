/*
 * Drives the home screen's in-city cab search on a Robolectric device against a stub server. A
 * test picks addresses through the place search, idles the main looper so the search polls and
 * fare estimates run, then reads the result rows under a vehicle filter. The tests cover listing
 * across providers, a pick-up taken from the location and then from a map drag, and fares that
 * follow the trip distance and reappear on the booking screen. They also cover a drop that is too
 * close, and searches that still finish without provider 202, with an empty search token or with
 * failing server estimates. expectedFare recomputes each fare from the stub's rate card for
 * comparison.
 */
package com.jalrono.cabslib.search.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalrono.cabs.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import phone.Device;
import phone.SignedIn;
import stubserver.GoogleMapsEndpoints;
import stubserver.Reply;
import stubserver.SearchEndpoints;
import stubserver.StubServer;

/**
 * The home screen's in-city search: a tall phone, so every result row is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CabSearchFragmentTest {
    /**
     * One Device per test instance, used to launch the app, follow and start activities, and set
     * the location.
     */
    private final Device device = new Device();

    @Test
    public void typedPickUpAndDropListCabsOfSeveralProvidersByVehicleFilter() {
        Activity home = home();
        pick(home, R.id.rl_pick_up_address, "Cubbon");
        pick(home, R.id.rl_drop_address, "Airport");
        // Results arrive only after the polls have run, so the rows are read after finishSearch.
        finishSearch();

        assertEquals("Cubbon Park", text(home, R.id.tv_pick_up_address_line_1));
        assertEquals("Kempegowda International Airport", text(home, R.id.tv_drop_address_line_1));
        // Shared rides come first.
        assertTrue(rows(home).toString(), rows(home).contains("301 Share"));

        // The Sedan filter must list rows from several provider ids plus an offline provider,
        // which rows() labels by its provider name.
        clickFilter(home, "Sedan");
        List<String> sedans = rows(home);
        assertTrue(sedans.toString(), sedans.contains("202 Prime") && sedans.contains("208 UberX")
                && sedans.contains("203 Sedan") && sedans.contains("301 Prime") && sedans.contains("City Taxi"));

        clickFilter(home, "Mini");
        List<String> minis = rows(home);
        assertTrue(minis.toString(), minis.contains("202 Micro") && minis.contains("208 UberGo"));
        // Switching to Mini replaces the sedan rows rather than adding to them, so Prime must be
        // gone.
        assertTrue(minis.toString(), !minis.contains("202 Prime"));
    }

    @Test
    public void pickUpComesFromTheCurrentLocationThenFromTheMap() {
        // The location is set before the home screen starts, so the first search already sends
        // 12.9763 as its latitude.
        device.setLocation(12.9763, 77.5929);
        Activity home = home();
        assertEquals("Cubbon Park", text(home, R.id.tv_pick_up_address_line_1));
        assertEquals("12.9763", StubServer.get().lastCall("/api/v2/cabs/search").json().optString("latitude"));

        // The user drags the map to Koramangala and lets go.
        CabMapFragment map = (CabMapFragment) ((FragmentActivity) home).getSupportFragmentManager()
                .findFragmentByTag(CabSearchFragment.TAG).getChildFragmentManager()
                .findFragmentByTag(CabMapContainerFragment.CLASS_NAME).getChildFragmentManager()
                .findFragmentByTag(CabMapFragment.MAP_TAG);
        // A one-element array lets the lambda hand the GoogleMap out. The callback has run only
        // after the device settles.
        GoogleMap[] googleMap = new GoogleMap[1];
        map.getMapAsync(m -> googleMap[0] = m);
        Device.settle();
        googleMap[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(12.9346, 77.6113)));
        long now = SystemClock.uptimeMillis();
        // After the camera moves, an ACTION_UP on the touch wrapper acts as the release of the
        // drag. Two seconds are then idled before the new pick-up and the search latitude are
        // checked.
        map.touchableWrapper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 200, 0));
        later(Duration.ofSeconds(2));

        assertEquals("Forum Mall", text(home, R.id.tv_pick_up_address_line_1));
        assertEquals("12.9346", StubServer.get().lastCall("/api/v2/cabs/search").json().optString("latitude"));
    }

    @Test
    public void faresFollowFromTheTripDistance() throws Exception {
        Activity home = home();
        pick(home, R.id.rl_pick_up_address, "Cubbon");
        pick(home, R.id.rl_drop_address, "Forum");
        finishSearch();
        clickFilter(home, "Sedan");
        // Both near fares are read under the Sedan filter, the filter whose rows include Prime and
        // UberX.
        long nearPrime = fare(home, "202 Prime");
        long nearUberX = fare(home, "208 UberX");

        // A new drop starts a new search, so finishSearch and the filter click are repeated before
        // the far fare is read.
        pick(home, R.id.rl_drop_address, "Airport");
        finishSearch();
        clickFilter(home, "Sedan");
        long farPrime = fare(home, "202 Prime");

        GoogleMapsEndpoints places = StubServer.get().module(GoogleMapsEndpoints.class);
        // Each shown fare must equal the rate-card fare for the straight distance, which is why
        // the airport trip must cost more than the trip to Forum.
        assertEquals(expectedFare(202, "Prime", places.byId("cubbon"), places.byId("forum")), nearPrime);
        assertEquals(expectedFare(208, "UberX", places.byId("cubbon"), places.byId("forum")), nearUberX);
        assertEquals(expectedFare(202, "Prime", places.byId("cubbon"), places.byId("kia")), farPrime);
        assertTrue(farPrime > nearPrime);

        // The chosen cab's booking screen shows its estimate, and asks for a new one when the
        // drop changes there.
        row(home, "202 Prime").performClick();
        // Tapping the row starts the booking screen, and device.start launches the intent that was
        // just started.
        Activity booking = device.start(device.nextStartedIntent());
        assertEquals(farPrime, amount(text(booking, R.id.tv_approx_fare_value)));
        pick(booking, R.id.rl_drop_address, "ITPL");
        // Changing the drop on the booking screen must send a new estimate request naming the
        // chosen cab type.
        assertEquals("Prime", StubServer.get().lastCall("/api/v1/cabs/ride-estimate-details").json().getString("displayName"));
        assertEquals(expectedFare(202, "Prime", places.byId("cubbon"), places.byId("itpl")),
                amount(text(booking, R.id.tv_approx_fare_value)));
    }

    @Test
    public void aDropCloserThanHalfAKilometreShowsTheMessageAndIsNotSet() {
        Activity home = home();
        pick(home, R.id.rl_pick_up_address, "MG Road Metro");
        pick(home, R.id.rl_drop_address, "Brigade");

        // The drop is refused with a toast, so the drop row keeps its placeholder and the last
        // search went out with an empty destination.
        assertEquals(home.getString(R.string.same_pick_up_drop_for_fare_estimate), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.drop_location), text(home, R.id.tv_drop_address_line_1));
        assertEquals("", StubServer.get().lastCall("/api/v2/cabs/search").json().optString("destinationAddress"));
    }

    @Test
    public void scrapedFaresCompleteAlsoWithoutProvider202() throws Exception {
        SearchEndpoints search = StubServer.get().module(SearchEndpoints.class);
        // With 202 removed from the stub's provider list, the scraped-fare call to /v1/estimates
        // must still happen, and provider 208's fare must still fill in.
        search.providers.remove(search.provider(202));
        Activity home = home();
        pick(home, R.id.rl_pick_up_address, "Cubbon");
        pick(home, R.id.rl_drop_address, "Forum");
        finishSearch();
        clickFilter(home, "Sedan");

        GoogleMapsEndpoints places = StubServer.get().module(GoogleMapsEndpoints.class);
        assertNotNull(StubServer.get().lastCall("/v1/estimates"));
        assertEquals(expectedFare(208, "UberX", places.byId("cubbon"), places.byId("forum")), fare(home, "208 UberX"));
    }

    @Test
    public void searchAnsweredWithoutASearchTokenStillEnds() throws Exception {
        SearchEndpoints search = StubServer.get().module(SearchEndpoints.class);
        // This stubbed reply lists only provider 203 online and gives an empty searchToken. The
        // search must still end with its search icon view hidden.
        StubServer.get().on("POST", "/api/v2/cabs/search", call -> Reply.data(Reply.obj("filters", search.filters,
                "countryCode", search.countryCode, "providers", Reply.obj("online", new JSONArray().put(search.provider(203)),
                        "offline", new JSONArray()), "searchProviders", new JSONArray().put(203), "searchToken", "")));
        Activity home = home();
        pick(home, R.id.rl_pick_up_address, "Cubbon");
        finishSearch();
        assertEquals(View.GONE, home.findViewById(R.id.iv_cab_search).getVisibility());
    }

    @Test
    public void phonesOwnFaresComeAlsoWhenTheServerGivesNoEstimates() throws Exception {
        // Every ride-estimate call fails with 500, yet the UberX fare must still match the rate
        // card.
        StubServer.get().on("POST", "/api/v2/cabs/ride-estimate", call -> Reply.error(500, "Estimates are down"));
        Activity home = home();
        pick(home, R.id.rl_pick_up_address, "Cubbon");
        pick(home, R.id.rl_drop_address, "Forum");
        finishSearch();
        clickFilter(home, "Sedan");

        GoogleMapsEndpoints places = StubServer.get().module(GoogleMapsEndpoints.class);
        assertEquals(expectedFare(208, "UberX", places.byId("cubbon"), places.byId("forum")), fare(home, "208 UberX"));
    }

    /**
     * Every test starts through this helper, so each one begins on a settled home screen with the
     * demo user signed in.
     */
    private Activity home() {
        SignedIn.as(SignedIn.demoUser());
        Activity home = device.follow(device.launch(), 1);
        device.follow(home, 3);
        Device.settle();
        return home;
    }

    /** Taps an address row, types into the place search and picks its first suggestion. */
    public static void pick(Activity home, int row, String typed) {
        // The device settles after each step, so the picker opens, its suggestions load and the
        // pick is applied before the next step reads the screen.
        home.findViewById(row).performClick();
        Device.settle();
        ((EditText) home.findViewById(R.id.ed_places)).setText(typed);
        Device.settle();
        ListView list = home.findViewById(R.id.lv_places);
        // Passes the first laid-out child with position 0 and id 0, the way a tap on the top
        // suggestion would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Device.settle();
    }

    /** Lets the polls, each 3 s after the last, and the fare estimates that follow them run. */
    public static void finishSearch() {
        // Four steps of 3.1 s each make 12.4 s in all. The extra 100 ms per step carries each
        // poll, due 3 s after the last, just past its due time.
        for (int i = 0; i < 4; i++) {
            later(Duration.ofMillis(3100));
        }
    }

    static void later(Duration time) {
        // Advances the paused main looper's clock by the given time, running whatever was posted
        // for that span, then settles the device.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Device.settle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void clickFilter(Activity home, String name) {
        ViewGroup filters = home.findViewById(R.id.ll_cab_filters);
        for (int i = 0; i < filters.getChildCount(); i++) {
            View filter = filters.getChildAt(i);
            // Matches the filter by its shown label and clicks the first match.
            if (name.equals(((TextView) filter.findViewById(R.id.tv_filter_type)).getText().toString())) {
                filter.performClick();
                Device.settle();
                return;
            }
        }
        // An unknown filter name fails the test instead of leaving the previous filter in place.
        throw new AssertionError("no filter " + name);
    }

    /** Each listed cab as "providerId cabType", an offline provider by its name. */
    public static List<String> rows(Activity home) {
        List<String> rows = new ArrayList<>();
        for (View row : rowViews(home)) {
            rows.add(label(row));
        }
        return rows;
    }

    public static View row(Activity home, String label) {
        for (View row : rowViews(home)) {
            if (label(row).equals(label)) {
                return row;
            }
        }
        throw new AssertionError("no row " + label + " in " + rows(home));
    }

    private static List<View> rowViews(Activity home) {
        RecyclerView list = home.findViewById(R.id.rv_cab_results);
        // Forcing a measure and layout at the list's current bounds makes the RecyclerView create
        // its rows now. Only the children attached after that are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String label(View row) {
        // An offline provider shows its details block and is labelled by provider name. Other rows
        // join provider id and cab type, as in "202 Prime".
        if (row.findViewById(R.id.rl_offline_provider_details).getVisibility() == View.VISIBLE) {
            return ((TextView) row.findViewById(R.id.tv_provider_name)).getText().toString();
        }
        return ((TextView) row.findViewById(R.id.tv_provider_id)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_cab_type)).getText();
    }

    /** The low end of the fare a row shows, e.g. 412 of "₹412-453". */
    static long fare(Activity home, String label) {
        return amount(((TextView) row(home, label).findViewById(R.id.tv_fixed_fare)).getText().toString());
    }

    private static long amount(String shown) {
        // Keeps the first run of digits, so "₹412-453" gives 412. With no digit the pattern fails
        // to match, the text stays unchanged, and parseLong throws NumberFormatException.
        return Long.parseLong(shown.replaceAll("^[^0-9]*([0-9]+).*$", "$1"));
    }

    /** The rate card's fare for the straight trip between two places, at the city speed. */
    static long expectedFare(long providerId, String cabType, GoogleMapsEndpoints.Place from,
            GoogleMapsEndpoints.Place to) throws Exception {
        SearchEndpoints search = StubServer.get().module(SearchEndpoints.class);
        JSONObject rate = null;
        // Scans the provider's rates and keeps the last one whose displayName matches. If none
        // matches, rate stays null.
        for (JSONObject each : SearchEndpoints.rates(search.provider(providerId), 2)) {
            if (each.getString("displayName").equals(cabType)) {
                rate = each;
            }
        }
        double km = GoogleMapsEndpoints.km(from.lat, from.lng, to.lat, to.lng);
        // Minutes come from the distance at the stub's city speed, rounded up: 6 km at 30 km/h
        // gives ceil(12.0) = 12 minutes.
        return SearchEndpoints.fare(rate, km, (int) Math.ceil(km / search.citySpeedKmph * 60));
    }
}
