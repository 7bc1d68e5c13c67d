/*
 * Turns an incoming link into the launch of one of the app's screens, then finishes itself. Once
 * the attribution request reports back, handleIntent reads the intent's URI. A link on the "open"
 * host first goes through the Branch library, whose referring parameters may carry the real link
 * under "deeplink". handleDeepLink sends users whose profile is incomplete to onboarding, records
 * the campaign, and matches scheme, host and path to choose a target. Some targets need data
 * first, and three loaders supply it: station codes to coordinates (id 2), a booking by id (id 1)
 * and reverse-geocoded addresses (id 3). Their callbacks pick the final screen, often through
 * startActivityMaybeStacked.
 */
package com.jalrono.cabs;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.Loader;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.common.api.Status;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.analytics.tracker.AttributionRetry;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.SplashComponentSwitcher;
import com.jalrono.cabs.intercity.searchdetail.IntercityBookingCancelledActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityCabConfirmationActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityCancellationTermsActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityPaymentActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityThankyouActivity;
import com.jalrono.cabs.intercity.searchform.IntercityCabSearchActivity;
import com.jalrono.cabs.loaders.BookingLoader;
import com.jalrono.cabs.loaders.LocationLoader;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.location.LocationPair;
import com.jalrono.cabslib.search.LocationFetcher;
import com.jalrono.cabslib.search.filter.CabFilterUtils;
import com.jalrono.cabslib.search.tasks.ReverseGeocodeLoader;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;

import io.branch.referral.Branch;

import org.json.JSONObject;

import java.util.Locale;

public class DeepLinkingActivity extends BaseAppCompatActivity {

    private static final String TAG = "DeepLinkingActivity";
    /**
     * 15 × 60 × 1000 = 900000 ms, which is 15 minutes; onLocationReceived rejects device locations
     * older than this.
     */
    private final long locationMaxAgeMillis = 15L * 60L * 1000L;
    /**
     * Parts of the URI being routed, set by handleDeepLink and read by isDeepLinkPath. When a
     * Branch link carries a nested deeplink, these hold the nested URI's parts.
     */
    private String scheme;
    private String host;
    private String path;

    /**
     * Counts the reverse-geocode lookups started so far by this instance; searchPlacesForAddress
     * stops at four.
     */
    private int addressLoaderRunCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_linking);

        // No link is routed until onTarget runs; it applies the attribution setting through
        // SplashComponentSwitcher first, and only then reads the intent.
        new AttributionRetry(this).requestAttribution(new AttributionRetry.AttributionListener() {
            @Override
            public void onTarget(final JalronoTracker.AttributionTarget attributionTarget) {
                new SplashComponentSwitcher(DeepLinkingActivity.this).applyAttributionSetting();
                handleIntent();

            }
        });



        // Tracked as soon as the attribution request has been issued, not after the link has been
        // handled.
        JalronoTracker.getInstance().mainActivityOpen(this);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        new StringBuilder("Incoming intent: ").append(intent);
        final Uri data = intent.getData();

        // A link with the first accepted scheme and host "open" is handed to the Branch library
        // together with the link data. Every other link is routed directly, including one with the
        // same scheme and a different host.
        if ("ixigocabs".equals(data.getScheme()) && "open".equals(data.getHost())) {
            Branch.a(getApplicationContext()).a(new Branch.e() {
                @Override
                public void a(final JSONObject referringParams, final io.branch.referral.e error) {
                    // Only this callback's parameters decide the route. With no error and a
                    // "deeplink" value, that value is parsed as a new URI and routed like a direct
                    // link, so its own scheme, host and path choose the screen. An error, or a
                    // missing value, opens the plain cab screen.
                    if (error == null) {
                        new StringBuilder("Referring Params: ").append(referringParams);
                        if (JsonUtils.hasValue(referringParams, "deeplink")) {
                            Uri referringIntentUri = Uri.parse(JsonUtils.getString(referringParams, "deeplink"));
                            handleDeepLink(referringIntentUri);
                        } else {
                            startActivityMaybeStacked(new Intent(DeepLinkingActivity.this, CabActivity.class), false);
                            finish();
                        }
                    } else {
                        startActivityMaybeStacked(new Intent(DeepLinkingActivity.this, CabActivity.class), false);
                        finish();
                    }
                }
            }, data, this);
        } else {
            handleDeepLink(data);
        }

    }

    /**
     * Stores the URI's parts in the fields that isDeepLinkPath reads, so these assignments must
     * come before every path check. Paths are tried in order and the first match wins. A matched
     * branch either starts a screen and finishes, or starts a loader whose callbacks do that
     * later.
     */
    private void handleDeepLink(Uri data) {
        scheme = data.getScheme();
        host = data.getHost();
        path = data.getPath();

        JalronoTracker.getInstance().trackDeeplink(this, data);
        new StringBuilder("Data: ").append(data);
        new StringBuilder("Host: ").append(data.getHost());
        new StringBuilder("Path: ").append(path);
        new StringBuilder("Query: ").append(data.getQuery());

        // Read once here. Only the search-cabs link with no codes, the login link and the fallback
        // branches show it, one second after the next screen starts.
        String toast = data.getQueryParameter("toast");

        IxiAuth auth = IxiAuth.getInstance();

        // This check comes before all routing, so an incomplete profile sends any link, whatever
        // its path, to onboarding, and the link itself is not passed on.
        if(!auth.isProfileComplete()) {
            Intent intent = new Intent(DeepLinkingActivity.this, OnBoardingActivity.class);
            startActivityMaybeStacked(intent, false);
            finish();
            return;
        }

        // The lower-case key wins when it is present. For example, a link with only
        // ?UTM_CAMPAIGN=summer looks up the upper-case key and sets the channel to summer. If
        // neither key exists, the value is null and the channel is not touched.
        String utmCampaign = data.getQueryParameter("utm_campaign") != null ? "utm_campaign" : "UTM_CAMPAIGN";
        String utm_campaign = data.getQueryParameter(utmCampaign);

        // Tracking the attribution channel
        if (utm_campaign != null) {
            JalronoTracker.getInstance().setAttributionChannel(utm_campaign);
        }


        if (isDeepLinkPath("search-cabs")) {

            // Station codes are resolved to coordinates by loader 2 before any screen opens. The
            // three branches differ only in which code keys go into the bundle; an absent key
            // reads back as null in onCreateLoader, and the type travels in all three. The link
            // itself goes along under KEY_URI for the pickup-only case.
            if (data.getQueryParameter("pickup") != null & data.getQueryParameter("drop") != null) {
                Bundle bundle = new Bundle();
                bundle.putString("KEY_PICKUP_STATION_CODE", data.getQueryParameter("pickup"));
                bundle.putString("KEY_DROP_STATION_CODE", data.getQueryParameter("drop"));
                bundle.putString("KEY_STATION_TYPE", data.getQueryParameter("type"));
                bundle.putParcelable("KEY_URI", data);
                // restartLoader replaces any earlier loader under id 2 and builds a new one
                // through onCreateLoader; forceLoad then starts it.
                getSupportLoaderManager().restartLoader(2, bundle, locationLoaderCallbacks).forceLoad();
            } else if (data.getQueryParameter("pickup") != null) {
                Bundle bundle = new Bundle();
                bundle.putString("KEY_PICKUP_STATION_CODE", data.getQueryParameter("pickup"));
                bundle.putString("KEY_STATION_TYPE", data.getQueryParameter("type"));
                bundle.putParcelable("KEY_URI", data);
                getSupportLoaderManager().restartLoader(2, bundle, locationLoaderCallbacks).forceLoad();
            } else if (data.getQueryParameter("drop") != null) {
                Bundle bundle = new Bundle();
                bundle.putString("KEY_DROP_STATION_CODE", data.getQueryParameter("drop"));
                bundle.putString("KEY_STATION_TYPE", data.getQueryParameter("type"));
                bundle.putParcelable("KEY_URI", data);
                getSupportLoaderManager().restartLoader(2, bundle, locationLoaderCallbacks).forceLoad();
            } else {

                // With no station codes, the link goes unchanged to the cab screen as its intent
                // data.
                Intent intent = new Intent(DeepLinkingActivity.this, CabActivity.class);
                intent.setData(data);
                startActivityMaybeStacked(intent, false);
                showToastAndFinish(toast);
            }
        } else if (isDeepLinkPath("book-cab")) {
            CabResult cabResult = new CabResult();
            String appUrl = data.getQueryParameter("appUrl");
            String playStroreUrl = data.getQueryParameter("playStroreUrl");
            String providerId = data.getQueryParameter("providerId");


            String originLat = data.getQueryParameter("originLat");
            String originLng = data.getQueryParameter("originLng");

            String originAddress = data.getQueryParameter("originAddress");
            String destinationLat = data.getQueryParameter("destinationLat");
            String destinationLng = data.getQueryParameter("destinationLng");
            String destinationAddress = data.getQueryParameter("destinationAddress");

            String carType = data.getQueryParameter("carType");
            String baseFare = data.getQueryParameter("baseFare");
            String kmLimit = data.getQueryParameter("baseKm");
            String farePerKm = data.getQueryParameter("farePerKm");
            String eta = data.getQueryParameter("eta");
            String bookingSupported = data.getQueryParameter("bookingSupported");

            // The link carries one provider's cab and the trip. A provider that takes bookings
            // opens the booking screen with them; any other opens the cab screen searching the
            // trip. A link without a number where one is needed opens the cab screen.
            try {
                // A missing origin makes Double.parseDouble throw NullPointerException, and a
                // missing or non-numeric providerId throws NumberFormatException. Both are caught
                // below.
                CabSearchRequest request = CabSearchRequest.build(Double.parseDouble(originLat), Double.parseDouble(originLng), originAddress, ProductType.INTRACITY);
                // The destination is set only when both of its coordinates are non-empty. If one
                // is missing, the request has no destination and destinationAddress is dropped.
                if (StringUtils.isNotEmpty(destinationLat) && StringUtils.isNotEmpty(destinationLng)) {
                    request.setDestinationLatitude(Double.parseDouble(destinationLat));
                    request.setDestinationLongitude(Double.parseDouble(destinationLng));
                    request.setDestinationAddress(destinationAddress);
                }
                CabProvider cabProvider = new CabProvider();
                cabProvider.setCabProviderId(Long.parseLong(providerId));
                // The same id is parsed twice, as a long and as an int, so a value beyond int
                // range passes the first parse and throws here.
                cabProvider.setCabProviderName(CabUtils.getProviderName(Integer.parseInt(providerId)));
                cabProvider.setPlayStoreUrl(playStroreUrl);
                // Boolean.parseBoolean returns true only for "true", in any letter case. So
                // bookingSupported=TRUE gives SERVER and the booking screen, while
                // bookingSupported=1, yes, or no value at all gives DEEPLINK and the cab screen.
                cabProvider.setServerBookingSupported(Boolean.parseBoolean(bookingSupported));
                cabProvider.setBookingType(Boolean.parseBoolean(bookingSupported) ? CabProvider.BookingType.SERVER : CabProvider.BookingType.DEEPLINK);
                cabResult.setCabProvider(cabProvider);
                cabResult.setProductTypeEnum(ProductType.INTRACITY);
                cabResult.setRedirectUrl(appUrl);
                cabResult.setDisplayName(carType);
                // The car type names the cab's filter, as a search result's category does; a link
                // without one gets the sedan filter, the search's fallback.
                CabFilter cabFilter = CabFilterUtils.createSedanFilter();
                if (StringUtils.isNotEmpty(carType)) {
                    // Locale.US keeps the upper-casing independent of the device language:
                    // carType=suv becomes type SUV with display name suv.
                    cabFilter.setType(carType.toUpperCase(Locale.US));
                    cabFilter.setDisplayName(carType);
                }
                cabResult.setCabFilter(cabFilter);
                // The result's base fare is its per-km rate; the link's base fare covers baseKm.
                cabResult.setMinimumFare(StringUtils.isNotEmpty(baseFare) ? Double.parseDouble(baseFare) : 0);
                cabResult.setMinimumKM(StringUtils.isNotEmpty(kmLimit) ? Double.parseDouble(kmLimit) : 0);
                cabResult.setBaseFare(StringUtils.isNotEmpty(farePerKm) ? Double.parseDouble(farePerKm) : 0);
                // Each optional number falls back to 0 only when it is empty. A value that is
                // present but does not parse still throws and opens the plain cab screen; for
                // example, eta=5.5 fails Integer.parseInt.
                cabResult.setDuration(StringUtils.isNotEmpty(eta) ? Integer.parseInt(eta) : 0);

                Intent intent;
                if (cabProvider.isServerBookingSupported()) {
                    intent = new Intent(DeepLinkingActivity.this, BookCabActivity.class);
                    intent.putExtra("KEY_CAB_RESULT", cabResult);
                } else {
                    intent = new Intent(DeepLinkingActivity.this, CabActivity.class);
                }
                // Both targets receive the search request, and only the booking screen also
                // receives the cab result. Starting with a stack builds the target's parent
                // screens, so Back leads into the app.
                intent.putExtra("KEY_CAB_SEARCH_REQUEST", request);
                startActivityMaybeStacked(intent, true);
                finish();
            } catch (NumberFormatException | NullPointerException e) {
                openCabActivity();
            }
        } else if (isDeepLinkPath("cabs/intercity/booking-confirmation") || isDeepLinkPath("cabs/intracity/booking")) {
            String bookingId = data.getQueryParameter("bookingId");

            // A booking id hands routing to loader 1 and the booking's status; without an id the
            // bookings list opens.
            if (StringUtils.isNotEmpty(bookingId)) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_BOOKING_ID", bookingId);
                getSupportLoaderManager().restartLoader(1, bundle, bookingLoaderCallbacks).forceLoad();
            } else if (auth.isProfileComplete()) {
                startActivityMaybeStacked(new Intent(DeepLinkingActivity.this, BookingsActivity.class), false);
                finish();
            } else {
                openCabActivity();
                showToastAndFinish(toast);
            }

        } else if (isDeepLinkPath("cabs/account/login")) {

            // The login screen receives the whole link as its data.
            Intent intent = new Intent(DeepLinkingActivity.this, MyAccountsPreferenceActivity.class);
            intent.setData(data);
            startActivityMaybeStacked(intent, false);
            showToastAndFinish(toast);
            return;
        } else if (isDeepLinkPath("cabs/intercity/cancellation_policy")) {
            Intent intent = new Intent(DeepLinkingActivity.this, IntercityCancellationTermsActivity.class);
            startActivityMaybeStacked(intent, false);
            finish();

        } else if (isDeepLinkPath("cabs/help")) {

            Intent intent = new Intent(DeepLinkingActivity.this, HelpActivity.class);
            // The type is matched ignoring case. "faq" and "terms" become the actions HelpActivity
            // reads to choose its opening tab; any other value sets no action, so that screen
            // opens on its first page.
            String type = data.getQueryParameter("type");
            if ("faq".equalsIgnoreCase(type)) {
                intent.setAction("ACTION_OPEN_FAQ");
            } else if ("terms".equalsIgnoreCase(type)) {
                intent.setAction("ACTION_OPEN_TERMS");
            }
            startActivityMaybeStacked(intent, false);
            finish();

        } else if (isDeepLinkPath("cabs/invite-friends")) {

            Intent intent = new Intent(DeepLinkingActivity.this, InviteFriendsActivity.class);
            startActivityMaybeStacked(intent, false);
            finish();

        } else {
            // Any link that matches no path ends here, including links with another scheme or
            // host.
            openCabActivity();
            showToastAndFinish(toast);
        }


    }

    /**
     * A match needs one of the two schemes and the exact host. The path comparison adds the
     * leading slash and ignores case, so the path /Cabs/Help matches "cabs/help", while a trailing
     * slash or an extra segment does not.
     */
    private boolean isDeepLinkPath(String path) {
        return ("ixigocabs".equals(scheme) || "jalrono-cabs".equals(scheme)) &&
                "www.jalrono.com".equals(host) &&
                ("/" + path).equalsIgnoreCase(this.path);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Otherwise we won't call this activity's getIntent() later
        setIntent(intent);
    }

    /**
     * The common fallback: the cab screen with no search, after which this screen finishes.
     */
    private void openCabActivity() {
        startActivityMaybeStacked(new Intent(DeepLinkingActivity.this, CabActivity.class), false);
        finish();
    }

    /**
     * The booking travels under BookingDetailsActivity.BOOKING_KEY.
     */
    private void openBookingDetails(Booking booking) {
        Intent intent = new Intent(DeepLinkingActivity.this, BookingDetailsActivity.class);
        intent.putExtra(BookingDetailsActivity.BOOKING_KEY, booking);
        startActivityMaybeStacked(intent, false);
        finish();
    }

    /**
     * Finishing waits one second. A non-empty message is shown for seven seconds through the
     * application context, so the toast is not tied to this activity. A null or empty message only
     * delays finish.
     */
    private void showToastAndFinish(final String message) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isNotEmpty(message)) {
                    SuperToast.create(getApplicationContext(), message, 7000, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                }
                finish();
            }
        }, 1000);
    }

    private void searchPlacesForAddress(Location lastLocation, CabSearchRequest request) {
        // Lookups are capped at four per instance, and the count is never reset. If both addresses
        // resolve, calls 1 and 2 fill pickup then destination and the search opens. If every
        // lookup comes back empty, calls 1 to 4 run and call 5 opens the plain cab screen.
        if(addressLoaderRunCount < 4){
            addressLoaderRunCount++;
            new StringBuilder("addressLoaderRunCount: ").append(addressLoaderRunCount);
            Bundle bundle = new Bundle();
            bundle.putDouble("KEY_LATITUDE", lastLocation.getLatitude());
            bundle.putDouble("KEY_LONGITUDE", lastLocation.getLongitude());
            bundle.putSerializable("KEY_LOCAL_CAB_SEARCH_REQ", request);
            // Loader 3 carries the coordinates and the request; onCreateLoader keeps the request
            // in the callbacks' field for handlePlaces.
            getSupportLoaderManager().restartLoader(3, bundle, placesLoaderCallbacks).forceLoad();
        } else {
            openCabActivity();
        }
    }



    /**
     * Only the first flag counts. No flag, or false, starts the single screen. True also adds the
     * target's declared parent activities beneath it, so Back returns through them.
     */
    public void startActivityMaybeStacked(Intent intent, boolean... stack) {
        if (stack.length > 0 && stack[0]) {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            taskStackBuilder.addNextIntentWithParentStack(intent);
            taskStackBuilder.startActivities();
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Reverse-geocode results arrive here. Each onCreateLoader overwrites the request field with
     * the request from its bundle, so handlePlaces works on the request of the latest lookup.
     */
    LoaderManager.LoaderCallbacks<PlacesEntity> placesLoaderCallbacks = new LoaderManager.LoaderCallbacks<PlacesEntity>() {
        @Override
        public Loader<PlacesEntity> onCreateLoader(int id, Bundle args) {
            request = (CabSearchRequest) args.getSerializable("KEY_LOCAL_CAB_SEARCH_REQ");
            return new ReverseGeocodeLoader(DeepLinkingActivity.this, args.getDouble("KEY_LATITUDE"), args.getDouble("KEY_LONGITUDE"));
        }

        @Override
        public void onLoadFinished(Loader<PlacesEntity> loader, PlacesEntity data) {
            handlePlaces(loader, data);
        }

        CabSearchRequest request;

        public void handlePlaces(Loader<PlacesEntity> loader, PlacesEntity data) {
            // Each result fills at most one address. Each lookup uses the coordinates of the
            // first address still missing, pickup then destination, and this repeats until both
            // addresses are set or the count reaches 4. A failed lookup (null) fills nothing.
            String address = data != null ? data.getAddress() : null;
            if (StringUtils.isEmpty(request.getAddress())) {
                request.setAddress(address);
            } else if (StringUtils.isEmpty(request.getDestinationAddress())) {
                request.setDestinationAddress(address);
            }

            // Once both addresses are set, the search opens stacked with both coordinate pairs and
            // both addresses filled.
            if (StringUtils.isNotEmpty(request.getAddress()) && StringUtils.isNotEmpty(request.getDestinationAddress())) {
                Intent intent = new Intent(DeepLinkingActivity.this, CabActivity.class);
                intent.putExtra("KEY_CAB_SEARCH_REQUEST", request);
                startActivityMaybeStacked(intent, true);
                finish();
            } else {
                Location location = new Location("");
                boolean pickupMissing = StringUtils.isEmpty(request.getAddress());
                location.setLatitude(pickupMissing ? request.getLatitude() : request.getDestinationLatitude());
                location.setLongitude(pickupMissing ? request.getLongitude() : request.getDestinationLongitude());
                searchPlacesForAddress(location, request);
            }
        }

        @Override
        public void onLoaderReset(Loader<PlacesEntity> loader) {
        }
    };


    private LoaderManager.LoaderCallbacks<Booking> bookingLoaderCallbacks = new LoaderManager.LoaderCallbacks<Booking>() {
        @Override
        public Loader<Booking> onCreateLoader(int id, Bundle args) {
            return new BookingLoader(DeepLinkingActivity.this, args.getString("KEY_BOOKING_ID"));
        }

        @Override
        public void onLoadFinished(Loader<Booking> loader, Booking data) {
            handleBooking(loader, data);
        }

        // Checks run in order and the first match wins, so a status check that fails only for lack
        // of a cab result falls through to the product check. For example, an APPROVED intercity
        // booking with no cab result opens intercity search when intercity is enabled, not
        // confirmation. CALL_DRIVER and IN_PROGRESS reach ride tracking only when that product
        // check does not apply.
        public void handleBooking(Loader<Booking> loader, final Booking booking) {
            if (booking != null) {
                if (Booking.BookingStatus.APPROVED == booking.getBookingStatus() && booking.getCabResult() != null) {
                    Intent intent = new Intent(DeepLinkingActivity.this, IntercityCabConfirmationActivity.class);
                    intent.putExtra("KEY_LAUNCH_MODE", IntercityCabConfirmationActivity.MODE.LAUNCH_FROM_BOOKING);
                    intent.putExtra("KEY_BOOKING", booking);
                    startActivityMaybeStacked(intent, false);
                    finish();
                } else if (Booking.BookingStatus.PAYMENT_PENDING == booking.getBookingStatus() && booking.getCabResult() != null) {
                    Intent intent = new Intent(DeepLinkingActivity.this, IntercityPaymentActivity.class);
                    intent.putExtra("KEY_BOOKING", booking);
                    intent.putExtra("KEY_CAB_RESULT", booking.getCabResult());
                    // Along with the booking and its cab result, the payment screen also receives
                    // an intercity search request rebuilt from the booking.
                    intent.putExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST", IntercityCabSearchRequest.build(booking));
                    startActivityMaybeStacked(intent, false);
                    finish();
                } else if (Booking.BookingStatus.DRIVER_ASSIGNED == booking.getBookingStatus()) {
                    openBookingDetails(booking);
                } else if (Booking.BookingStatus.REJECTED == booking.getBookingStatus() || Booking.BookingStatus.CANCELLED == booking.getBookingStatus()) {
                    // The cancelled screen appears only with a positive refundable amount. A zero
                    // amount, or a missing cab result or rates, shows the booking details instead.
                    if (booking.getCabResult() != null && booking.getCabResult().getRates() != null && booking.getCabResult().getRates().getRefundableAmount() > 0) {
                        Intent intent = new Intent(DeepLinkingActivity.this, IntercityBookingCancelledActivity.class);
                        intent.putExtra("KEY_BOOKING", booking);
                        intent.putExtra("KEY_REFUND_AMOUNT", booking.getCabResult().getRates().getRefundableAmount());
                        startActivityMaybeStacked(intent, false);
                        finish();
                    } else {
                        openBookingDetails(booking);
                    }
                } else if (Booking.BookingStatus.BOOKED == booking.getBookingStatus()) {
                    // The thank-you screen needs a positive advance amount; without one the
                    // booking details open.
                    if (booking.getCabResult() != null && booking.getCabResult().getAdvanceAmount() > 0) {
                        Intent intent = new Intent(DeepLinkingActivity.this, IntercityThankyouActivity.class);
                        intent.putExtra("KEY_BOOKING", booking);
                        intent.putExtra("KEY_CAB_RESULT", booking.getCabResult());
                        startActivityMaybeStacked(intent, false);
                        finish();
                    } else {
                        openBookingDetails(booking);
                    }
                } else if (CabUtils.isIntercityEnabled() && (booking.getProductType() == ProductType.ONEWAY_INTERCITY || booking.getProductType() == ProductType.INTERCITY || booking.getProductType() == ProductType.MULTIWAY_INTERCITY)) {
                    startActivityMaybeStacked(new Intent(DeepLinkingActivity.this, IntercityCabSearchActivity.class), false);
                    finish();
                } else {
                    if (Booking.BookingStatus.CALL_DRIVER == booking.getBookingStatus() || Booking.BookingStatus.IN_PROGRESS == booking.getBookingStatus()) {
                        Intent intent = new Intent(DeepLinkingActivity.this, RideTrackingActivity.class);
                        intent.putExtra("KEY_BOOKING", booking);
                        startActivity(intent);
                        finish();
                    } else {
                        openCabActivity();
                    }
                }

            } else {
                // When no booking is loaded, the cab screen opens.
                startActivityMaybeStacked(new Intent(DeepLinkingActivity.this, CabActivity.class), false);
                finish();
            }
        }

        @Override
        public void onLoaderReset(Loader<Booking> loader) {
        }
    };


    private LoaderManager.LoaderCallbacks<LocationPair> locationLoaderCallbacks = new LoaderManager.LoaderCallbacks<LocationPair>() {

        // The link that started the station lookup, saved in onCreateLoader and read only in the
        // pickup-only branch.
        Uri sourceUri;

        @Override
        public Loader<LocationPair> onCreateLoader(int id, Bundle args) {
            sourceUri = args.getParcelable("KEY_URI");
            return new LocationLoader(DeepLinkingActivity.this, args.getString("KEY_PICKUP_STATION_CODE"), args.getString("KEY_DROP_STATION_CODE"), args.getString("KEY_STATION_TYPE"));
        }

        @Override
        public void onLoadFinished(Loader<LocationPair> loader, LocationPair data) {
            handleLocationPair(loader, data);
        }

        public void handleLocationPair(Loader<LocationPair> loader, final LocationPair data) {
            // Neither code could be resolved: the cab screen opens without a search.
            if (data == null || (data.getStart() == null && data.getEnd() == null)) {
                openCabActivity();
                return;
            }
            if (data != null) {

                // Both ends resolved: a search request with both coordinate pairs starts the
                // reverse-geocode chain, beginning at the pickup.
                if (data.getStart() != null && data.getEnd() != null) {
                    new StringBuilder().append(data.getStart().getLongitude()).append("\n")
                            .append(data.getStart().getLatitude()).append("\n")
                            .append(data.getEnd().getLongitude()).append("\n")
                            .append(data.getEnd().getLatitude());
                    CabSearchRequest request = new CabSearchRequest();
                    request.setLongitude(data.getStart().getLongitude());
                    request.setLatitude(data.getStart().getLatitude());
                    request.setDestinationLongitude(data.getEnd().getLongitude());
                    request.setDestinationLatitude(data.getEnd().getLatitude());
                    request.setProductType(ProductType.INTRACITY);

                    Location location = new Location("");
                    location.setLatitude(data.getStart().getLatitude());
                    location.setLongitude(data.getStart().getLongitude());

                    searchPlacesForAddress(location, request);
                } else if (data.getStart() != null) {
                    Intent intent = new Intent(DeepLinkingActivity.this, CabActivity.class);
                    new StringBuilder().append(data.getStart().getLongitude()).append("\n")
                            .append(data.getStart().getLatitude());
                    // Pickup only: the original link gains lng then lat parameters and opens in
                    // the cab screen, stacked. For example, ?pickup=X&type=Y becomes
                    // ?pickup=X&type=Y&lng=77.1&lat=28.6.
                    Uri uriToSend = sourceUri.buildUpon().appendQueryParameter("lng", String.valueOf(data.getStart().getLongitude())).appendQueryParameter("lat", String.valueOf(data.getStart().getLatitude())).build();
                    new StringBuilder("uriToSend: ").append(uriToSend);
                    intent.setData(uriToSend);
                    startActivityMaybeStacked(intent, true);
                    finish();
                } else if (data.getEnd() != null) {
                    // Drop only: the device's current location is used as the pickup.
                    LocationFetcher.getInstance(DeepLinkingActivity.this).fetchLocation(new LocationFetcher.Callback() {
                        // Without a fix the pickup is unknown: the cab screen opens without a
                        // search.
                        @Override
                        public void onLocationError(Status status) {
                            openCabActivity();
                        }

                        @Override
                        public void onLocationUnavailable() {
                            openCabActivity();
                        }

                        @Override
                        public void onLocationFailed() {
                            openCabActivity();
                        }

                        @Override
                        public void onLocationReceived(Location lastLocation) {
                            // A location counts only if it has a time and is less than
                            // locationMaxAgeMillis old. One taken 20 minutes ago fails, and so
                            // does a time of 0, and both open the plain cab screen.
                            if (lastLocation != null && lastLocation.getTime() > 0 && System.currentTimeMillis() - lastLocation.getTime() < locationMaxAgeMillis) {
                                new StringBuilder().append(lastLocation.getLongitude()).append("\n")
                                        .append(lastLocation.getLatitude()).append("\n")
                                        .append(data.getEnd().getLongitude()).append("\n")
                                        .append(data.getEnd().getLatitude());
                                CabSearchRequest request = new CabSearchRequest();
                                request.setLongitude(lastLocation.getLongitude());
                                request.setLatitude(lastLocation.getLatitude());
                                request.setDestinationLongitude(data.getEnd().getLongitude());
                                request.setDestinationLatitude(data.getEnd().getLatitude());
                                request.setProductType(ProductType.INTRACITY);

                                Location location2 = new Location("");
                                location2.setLatitude(lastLocation.getLatitude());
                                location2.setLongitude(lastLocation.getLongitude());

                                searchPlacesForAddress(location2, request);

                            } else {
                                openCabActivity();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<LocationPair> loader) {
        }
    };

}
