/*
 * Opens jalrono-cabs links with device.open and checks which screen each one starts and what it
 * carries. Search links turn pickup and drop codes into points, name each point through the maps
 * geocoding call stubbed here, and hand the request to CabActivity, whose own search request the
 * tests read back from the server. Links that resolve to nothing, lack a location or name an
 * unknown path open home, and the link screen finishes. Other paths open their screens; booking
 * and account links first consult the server or check the provider id.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalrono.cabs.intercity.searchdetail.IntercityCancellationTermsActivity;
import com.jalrono.cabslib.login.provider.activities.ProviderAuthenticationActivity;
import com.jalrono.cabslib.search.models.CabSearchRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import phone.Device;
import phone.SignedIn;
import stubserver.Call;
import stubserver.Reply;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkingActivityTest {
    private static final String LINK = "jalrono-cabs://www.jalrono.com/";
    private final Device device = new Device();
    /**
     * Counts geocoding calls across the default handler and a test's replacement, which uses the
     * count to fail only the first call.
     */
    private final AtomicInteger geocodes = new AtomicInteger();

    @Before
    public void signedInWithAGeocoder() {
        SignedIn.as(SignedIn.demoUser());
        // The address of a point, as the maps geocoding service names it (the device's own
        // Geocoder finds nothing under Robolectric).
        StubServer.get().on("GET", "maps.googleapis.com", "/maps/api/geocode/json", call -> {
            geocodes.incrementAndGet();
            return Reply.json(Reply.obj("results", new org.json.JSONArray().put(
                    Reply.obj("formatted_address", "Place at " + call.query("latlng")))));
        });
    }

    /** Every activity the app asked to start (a stacked start asks for the parents too). */
    private List<Intent> started() {
        List<Intent> intents = new ArrayList<>();
        // Drains the queue: intents read here are gone for later calls.
        for (Intent next = device.nextStartedIntent(); next != null; next = device.nextStartedIntent()) {
            intents.add(next);
        }
        return intents;
    }

    /**
     * Returns the first app intent for that screen class, or null; because it drains every started
     * intent, call it once per link opened.
     */
    private Intent startedScreen(Class<? extends Activity> type) {
        for (Intent intent : started()) {
            if (device.isAppActivity(intent) && device.activityClass(intent) == type) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void searchLinkWithTwoStationCodesOpensHomeSearchingBetweenThem() throws Exception {
        // NDLS and NZM are station codes; the link screen finishes once it has handed the search
        // on.
        Activity link = device.open(LINK + "search-cabs?pickup=NDLS&drop=NZM&type=station");
        assertTrue(link.isFinishing());
        Intent home = startedScreen(CabActivity.class);
        CabSearchRequest request = (CabSearchRequest) home.getSerializableExtra("KEY_CAB_SEARCH_REQUEST");
        // The pickup's latitude and the drop's longitude arrive already resolved in the request
        // extra.
        assertEquals(28.6430, request.getLatitude(), 1e-6);
        assertEquals(77.2534, request.getDestinationLongitude(), 1e-6);

        device.start(home);
        JSONObject search = new JSONObject(StubServer.get().lastCall("/api/v2/cabs/search").body);
        assertEquals(28.6430, search.getDouble("latitude"), 1e-6);
        assertEquals(77.2193, search.getDouble("longitude"), 1e-6);
        // The latlng query reads 28.643,77.2193: the coordinates joined by a comma, with the
        // trailing zero of 28.6430 dropped.
        assertEquals("Place at 28.643,77.2193", search.getString("address"));
        assertEquals(28.5882, search.getDouble("destinationLatitude"), 1e-6);
        assertEquals("Place at 28.5882,77.2534", search.getString("destinationAddress"));
    }

    @Test
    public void pickupOnlyLinkSearchesFromThatPickup() throws Exception {
        // An airport code with no drop still gives a search from that airport's point.
        device.open(LINK + "search-cabs?pickup=DEL&type=airport");
        device.start(startedScreen(CabActivity.class));
        JSONObject search = new JSONObject(StubServer.get().lastCall("/api/v2/cabs/search").body);
        assertEquals(28.5562, search.getDouble("latitude"), 1e-6);
        assertEquals(77.1000, search.getDouble("longitude"), 1e-6);
    }

    @Test
    public void failedAddressLookupIsRepeatedForThePickup() {
        // The first geocoding call answers 503 and every later one succeeds; both addresses are
        // still filled, so the failed lookup was made again.
        StubServer.get().on("GET", "maps.googleapis.com", "/maps/api/geocode/json", call ->
                geocodes.incrementAndGet() == 1 ? Reply.text(503, "busy")
                        : Reply.json(Reply.obj("results", new org.json.JSONArray().put(
                        Reply.obj("formatted_address", "Place at " + call.query("latlng"))))));
        device.open(LINK + "search-cabs?pickup=NDLS&drop=NZM&type=station");
        CabSearchRequest request = (CabSearchRequest) startedScreen(CabActivity.class).getSerializableExtra("KEY_CAB_SEARCH_REQUEST");
        assertEquals("Place at 28.643,77.2193", request.getAddress());
        assertEquals("Place at 28.5882,77.2534", request.getDestinationAddress());
    }

    @Test
    public void codesThatResolveToNothingOpenHome() {
        // Unresolvable codes give home with no search request, though the drop code YYYY was still
        // looked up on the named-entity endpoint.
        Activity link = device.open(LINK + "search-cabs?pickup=XXXX&drop=YYYY&type=station");
        assertTrue(link.isFinishing());
        assertNull(startedScreen(CabActivity.class).getSerializableExtra("KEY_CAB_SEARCH_REQUEST"));
        assertNotNull(StubServer.get().lastCall("/api/v2/namedentity/code/YYYY"));
    }

    @Test
    public void dropOnlyLinkWithoutALocationFixOpensHome() {
        // No location fix is set here, so a drop alone leaves nothing to search from.
        Activity link = device.open(LINK + "search-cabs?drop=DEL&type=airport");
        assertTrue(link.isFinishing());
        assertNull(startedScreen(CabActivity.class).getSerializableExtra("KEY_CAB_SEARCH_REQUEST"));
    }

    @Test
    public void bookCabLinkOpensTheBookingScreenWithItsCab() {
        // Every cab detail rides in the query; the screen shows the car type, both addresses and
        // the fares 80 and 14 per km behind the rupee sign.
        Activity link = device.open(LINK + "book-cab?providerId=303&originLat=12.9716&originLng=77.5946"
                + "&originAddress=Cubbon%20Park&destinationLat=12.9507&destinationLng=77.5848&destinationAddress=Lalbagh"
                + "&carType=Sedan&baseFare=80&baseKm=4&farePerKm=14&eta=5&bookingSupported=true");
        assertTrue(link.isFinishing());
        Activity booking = device.start(startedScreen(BookCabActivity.class));
        assertEquals("Sedan", ((TextView) booking.findViewById(R.id.tv_car_type)).getText().toString());
        assertTrue(Device.visibleTexts().containsAll(Arrays.asList("Cubbon Park", "Lalbagh", "\u20b9 80", "\u20b9 14 / km")));
    }

    @Test
    public void eachOtherPathOpensItsScreen() {
        device.open(LINK + "cabs/intercity/cancellation_policy");
        assertNotNull(startedScreen(IntercityCancellationTermsActivity.class));
        // Path matching ignores case, and type=Terms picks Help's ACTION_OPEN_TERMS.
        device.open(LINK + "CABS/HELP?type=Terms");
        assertEquals("ACTION_OPEN_TERMS", startedScreen(HelpActivity.class).getAction());
        device.open(LINK + "cabs/invite-friends");
        assertNotNull(startedScreen(InviteFriendsActivity.class));
        device.open(LINK + "cabs/intracity/booking");
        assertNotNull(startedScreen(BookingsActivity.class));
        // An unknown path opens home, and the link screen finishes after settling.
        Activity unknown = device.open(LINK + "offers?toast=Welcome");
        assertNotNull(startedScreen(CabActivity.class));
        Device.settle();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void bookingLinkOpensTheScreenForTheBookingsState() {
        // The booking as the server holds it (the bookings helper's endpoint).
        StubServer.get().on("GET", "/api/v2/cabs/user/booking", call -> "B77".equals(call.query("bookingId"))
                ? Reply.data(Reply.obj("bookingId", "B77", "status", "driver_assigned", "providerId", 202))
                : Reply.data(Reply.obj("code", "NOT_FOUND")));
        device.open(LINK + "cabs/intracity/booking?bookingId=B77");
        Intent details = startedScreen(BookingDetailsActivity.class);
        // The details screen receives the fetched booking under BOOKING_KEY.
        assertEquals("B77", ((com.jalrono.cabslib.booking.models.Booking) details
                .getSerializableExtra(BookingDetailsActivity.BOOKING_KEY)).getBookingId());

        // The intercity booking-confirmation path opens home instead of a screen of its own.
        Activity unknown = device.open(LINK + "cabs/intercity/booking-confirmation?bookingId=B78");
        assertTrue(unknown.isFinishing());
        assertNotNull(startedScreen(CabActivity.class));
    }

    @Test
    public void accountLinkConnectsTheProviderItNamesAndIgnoresAMalformedId() {
        // A non-numeric providerId reaches the accounts screen in its data URI but starts no
        // provider login; the numeric 202 below does.
        device.open(LINK + "cabs/account/login?providerId=ola");
        Intent accounts = startedScreen(MyAccountsPreferenceActivity.class);
        assertEquals("ola", accounts.getData().getQueryParameter("providerId"));
        device.start(accounts);
        assertNull(startedScreen(ProviderAuthenticationActivity.class));

        device.open(LINK + "cabs/account/login?providerId=202");
        device.start(startedScreen(MyAccountsPreferenceActivity.class));
        assertNotNull(startedScreen(ProviderAuthenticationActivity.class));
    }

    @Test
    public void linkBeforeTheProfileIsCompleteOpensOnboarding() {
        // Logged out, a link to invite friends opens onboarding instead.
        com.jalrono.lib.auth.IxiAuth.getInstance().logout();
        device.open(LINK + "cabs/invite-friends");
        assertNotNull(startedScreen(OnBoardingActivity.class));
    }
}
