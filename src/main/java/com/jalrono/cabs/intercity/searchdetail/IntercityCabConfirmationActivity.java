/*
 * Shows the confirmation screen for an intercity cab and turns the user's confirmation into a
 * booking. onCreate picks the cab result and search request either from an existing booking or
 * from search extras, depending on the launch mode, and initViews renders fares, trip details,
 * terms and via cities from them. On confirm, a complete profile builds a BookCabRequest and binds
 * CabBookingControllerService, which starts booking once connected. Otherwise MmxAuthService is
 * bound to fetch user info, or the profile update screen opens. bookingCallback then routes the
 * outcome to payment, booking details, a processing message, logout, profile update or an error
 * toast, and onDestroy unbinds whatever was bound.
 */
package com.jalrono.cabs.intercity.searchdetail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.BookingDetailsActivity;
import com.jalrono.cabs.OnBoardingActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.WebViewActivity;
import com.jalrono.cabs.fragments.BookingIdMessageFragment;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.intercity.searchresults.FareDetailDialog;
import com.jalrono.cabs.login.LoginHelper;
import com.jalrono.cabs.login.SignUpActivity;
import com.jalrono.cabs.login.UpdateProfileActivity;
import com.jalrono.cabslib.booking.CabBookingControllerService;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CabBookingStatus;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.mmx.MmxAuthService;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class IntercityCabConfirmationActivity extends BaseAppCompatActivity {

    public static final String TAG = "IntercityCabConfirmationActivity";

    private TextView providerName;

    private TextView pricePerKm;

    private TextView pricePerKmDesc;

    private TextView totalFare;

    private TextView totalFareDesc;

    private TextView cabType;

    private TextView pickupLocation;

    private TextView pickupDateTime;

    private TextView dropLocation;

    private TextView dropDateTime;

    private TextView fareDetails;

    private TextView termsLabel;

    private TextView confirmButton;

    private TextView numOfSeats;

    private TextView cancellationTerms;

    private TextView termsValue;

    private LinearLayout viaLocationsContainer;

    private LinearLayout termsContainer;

    private LinearLayout cabDetailsContainer;

    private LinearLayout pricePerKmContainer;

    /**
     * Created in confirmBooking when user info is requested, and dismissed and set to null by
     * either auth callback.
     */
    private ProgressDialog loginDialog;

    private IntercityCabSearchRequest searchRequest;

    private CabResult cabResult;

    private ImageView cancelIcon;

    private Booking booking;

    /**
     * Chooses which extras onCreate reads. If it is neither value, cabResult stays null and
     * initViews shows only the no-provider layout.
     */
    private MODE launchMode;

    private RelativeLayout noProviderLayout;

    private FrameLayout progressBar;

    private MmxAuthService authService;

    private CabBookingControllerService bookingService;

    /**
     * Kept so bookingConnection can start the booking once the bind completes, since the bind
     * returns before the service is connected.
     */
    private BookCabRequest bookCabRequest;

    private Dialog loadingDialog;

    /**
     * Held in a field because the cancellation-terms click listener reads it later.
     */
    private String cancellationUrl;

    private String bookingId;

    /**
     * Set when bindService returns true, and OR-ed with the old value so a later failed bind never
     * clears it. onDestroy uses it to decide whether to unbind.
     */
    private boolean authBound;

    private boolean bookingBound;

    public enum MODE {
        LAUNCH_FROM_BOOKING,
        LAUNCH_FROM_REQUEST
    }

    /**
     * onAuthSuccess only dismisses the login dialog. onMmxAuth also sends the returned response to
     * SignUpActivity with the update action.
     */
    private MmxAuthService.AuthCallback authCallback = new MmxAuthService.AuthCallback() {
        @Override
        public void onAuthSuccess(LoginSuccess response) {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
                loginDialog = null;
            }
        }

        @Override
        public void onMmxAuth(MmxResponse mmxResponse) {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
                loginDialog = null;
            }

            Intent intent = new Intent(IntercityCabConfirmationActivity.this, SignUpActivity.class);
            intent.setAction("ACTION_UPDATE");
            intent.putExtra("KEY_MMX_RESPONSE", mmxResponse);
            startActivity(intent);
        }
    };

    /**
     * Runs only for the first bind. It registers the callback and makes the first user-info
     * request; later confirms call requestUserInfo on the stored service directly.
     */
    private ServiceConnection authConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            authService = ((MmxAuthService.LocalBinder) service).getService();
            authService.setListener(authCallback);
            authService.requestUserInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private CabBookingControllerService.BookingListener bookingCallback = new CabBookingControllerService.BookingListener() {
        @Override
        public void onBookingPending(Booking booking) {
        }

        @Override
        public void onBookingStarted() {
            // Stored so the confirmed, rejected and error callbacks can dismiss it.
            loadingDialog = DialogHelper.showProgressDialog(IntercityCabConfirmationActivity.this, "Please wait...", false);
        }

        @Override
        public void onBookingConfirmed(Booking b) {
            DialogHelper.dismissSafely(loadingDialog);

            if (b == null) {
                showGenericError();
                return;
            }

            // With a booking id present, the status selects the next screen: PROCESSING overlays a
            // message fragment, PAYMENT_PENDING opens payment, and BOOKED opens booking details.
            // Any other status does nothing beyond dismissing the loading dialog.
            if (StringUtils.isNotEmpty(b.getBookingId())) {
                if (Booking.BookingStatus.PROCESSING == b.getBookingStatus()) {
                    BookingIdMessageFragment bookingIdMessageFragment =
                            BookingIdMessageFragment.newInstance(b.getBookingId());

                    // commitAllowingStateLoss lets the fragment be added even if this callback
                    // arrives after the activity has saved its state, where a plain commit would
                    // throw.
                    getSupportFragmentManager().beginTransaction()
                            .add(android.R.id.content, bookingIdMessageFragment,
                                    BookingIdMessageFragment.CLASS_NAME).commitAllowingStateLoss();
                } else if (Booking.BookingStatus.PAYMENT_PENDING == b.getBookingStatus()) {
                    Intent intent = new Intent(IntercityCabConfirmationActivity.this, IntercityPaymentActivity.class);
                    intent.putExtra("KEY_CAB_RESULT", cabResult);
                    intent.putExtra("KEY_BOOKING", b);
                    intent.putExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST", searchRequest);
                    startActivity(intent);
                    finish();
                } else if (Booking.BookingStatus.BOOKED == b.getBookingStatus()) {

                    JalronoTracker.getInstance().sendEvent(
                            IntercityCabConfirmationActivity.this, TAG,
                            "intercity_cab_book",
                            "provider",
                            String.valueOf(b.getProviderId()));
                    CabAnalytics.trackCabBook(IntercityCabConfirmationActivity.this, b.getPickupAddress(), b.getDropAddress(), b.getProviderName(), b.getProductType());
                    Intent intent = new Intent(IntercityCabConfirmationActivity.this, BookingDetailsActivity.class);
                    // The confirmed booking gets this screen's cab result attached before it is
                    // put into the intent, so the details screen receives it.
                    b.setCabResult(cabResult);
                    intent.putExtra(BookingDetailsActivity.BOOKING_KEY, b);
                    startActivity(intent);
                    finish();
                }
            } else {
                showGenericError();
            }
        }

        @Override
        public void onBookingRejected(Booking bookingResult) {
            DialogHelper.dismissSafely(loadingDialog);
            showGenericError();
        }

        @Override
        public void onBookingError(CabBookingStatus status) {
            DialogHelper.dismissSafely(loadingDialog);

            // A null status gets the generic error. An invalid session logs out, and error code
            // 1091 opens profile update. Any other status shows its own message, falling back to
            // the generic provider message when that message is empty.
            if (status == null) {
                showGenericError();
                return;
            }

            if (status.isSessionInvalid()) {
                IxiAuth.getInstance().logout();
                Intent intent = new Intent(IntercityCabConfirmationActivity.this, OnBoardingActivity.class);
                // These flags clear the whole task, so after logout, back cannot return to screens
                // that need a session.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else if (status.getErrorCode() == 1091) {
                Intent intent = new Intent(IntercityCabConfirmationActivity.this, UpdateProfileActivity.class);
                intent.setAction("ACTION_UPDATE_PROFILE");
                startActivity(intent);
            } else {
                showErrorToast(status.getMessage());
            }
        }

        @Override
        public void onStatusUpdate(CabBookingControllerService.StatusUpdate message) {

        }

        @Override
        public void onBookingProgress(Booking booking, String authHeaders) {

        }
    };


    ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
        }
    };

    /**
     * The listener is registered before startBooking so that callbacks such as onBookingStarted
     * reach this activity. Only the first booking goes through this path.
     */
    private ServiceConnection bookingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bookingService = ((CabBookingControllerService.ServiceBinder) service).getService();
            bookingService.setBookingListener(bookingCallback);
            bookingService.startBooking(bookCabRequest);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercity_cab_confirmation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.confirmation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (FrameLayout) findViewById(R.id.fl_progress_bar);

        // LAUNCH_FROM_BOOKING rebuilds the cab result and search request from the passed booking,
        // which must therefore be non-null. LAUNCH_FROM_REQUEST takes both directly from the
        // extras.
        launchMode = (MODE) getIntent().getSerializableExtra("KEY_LAUNCH_MODE");
        if (launchMode == MODE.LAUNCH_FROM_BOOKING) {
            this.booking = (Booking) getIntent().getSerializableExtra("KEY_BOOKING");
            this.cabResult = booking.getCabResult();
            this.searchRequest = IntercityCabSearchRequest.build(booking);
            bookingId = booking.getBookingId();
        } else if (launchMode == MODE.LAUNCH_FROM_REQUEST) {
            this.cabResult = (CabResult) getIntent().getSerializableExtra("KEY_CAB_RESULT");
            this.searchRequest = (IntercityCabSearchRequest) getIntent().getSerializableExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST");
            bookingId = getIntent().getStringExtra("KEY_BOOKING_ID");
        }

        initViews();
    }

    private void initViews() {

        providerName = (TextView) findViewById(R.id.tv_provider_name);
        providerName.setTypeface(AppTypefaces.getRegularTypeface());

        pricePerKm = (TextView) findViewById(R.id.tv_price_per_km);
        pricePerKm.setTypeface(AppTypefaces.getRegularTypeface());

        pricePerKmDesc = (TextView) findViewById(R.id.tv_price_per_km_desc);
        pricePerKmDesc.setTypeface(AppTypefaces.getRegularTypeface());

        cabType = (TextView) findViewById(R.id.tv_cab_type);
        cabType.setTypeface(AppTypefaces.getRegularTypeface());

        numOfSeats = (TextView) findViewById(R.id.tv_num_of_seats);
        numOfSeats.setTypeface(AppTypefaces.getRegularTypeface());

        totalFare = (TextView) findViewById(R.id.tv_total_approx_fare);
        totalFare.setTypeface(AppTypefaces.getRegularTypeface());

        totalFareDesc = (TextView) findViewById(R.id.tv_total_approx_fare_desc);
        totalFareDesc.setTypeface(AppTypefaces.getRegularTypeface());

        pickupLocation = (TextView) findViewById(R.id.tv_pickup_location);
        pickupLocation.setTypeface(AppTypefaces.getRegularTypeface());

        pickupDateTime = (TextView) findViewById(R.id.tv_pickup_date_time);
        pickupDateTime.setTypeface(AppTypefaces.getRegularTypeface());

        dropLocation = (TextView) findViewById(R.id.tv_drop_location);
        dropLocation.setTypeface(AppTypefaces.getRegularTypeface());

        dropDateTime = (TextView) findViewById(R.id.tv_drop_date_time);
        dropDateTime.setTypeface(AppTypefaces.getRegularTypeface());

        fareDetails = (TextView) findViewById(R.id.tv_fare_details);
        fareDetails.setTypeface(AppTypefaces.getRegularTypeface());

        cancellationTerms = (TextView) findViewById(R.id.tv_cancellation_terms);
        cancellationTerms.setTypeface(AppTypefaces.getRegularTypeface());

        termsLabel = (TextView) findViewById(R.id.tv_terms_and_conditions);
        termsLabel.setTypeface(AppTypefaces.getRegularTypeface());

        termsValue = (TextView) findViewById(R.id.tv_terms_and_conditions_val);
        termsValue.setTypeface(AppTypefaces.getRegularTypeface());

        noProviderLayout = (RelativeLayout) findViewById(R.id.rl_no_provider);

        cabDetailsContainer = (LinearLayout) findViewById(R.id.ll_cab_details_container);
        pricePerKmContainer = (LinearLayout) findViewById(R.id.ll_price_per_km_container);

        // Returning early here leaves the confirm, cancel and fare-details views without listeners
        // and skips the via locations.
        if (cabResult == null) {
            noProviderLayout.setVisibility(View.VISIBLE);
            return;
        }

        // The provider's cancellation URL comes first, then the terms URL from CabUtils. If both
        // are empty the link is hidden.
        cancellationUrl = cabResult.getCabProvider().getCancellationUrl();

        if (StringUtils.isEmpty(cancellationUrl)) {
            cancellationUrl = CabUtils.getTermsUrl(cabResult.getCabProvider());
        }

        if (StringUtils.isNotEmpty(cancellationUrl)) {
            cancellationTerms.setVisibility(View.VISIBLE);

            cancellationTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUrl(cancellationUrl);
                }
            });
        } else {
            cancellationTerms.setVisibility(View.GONE);
        }

        viaLocationsContainer = (LinearLayout) findViewById(R.id.ll_via_locations_container);

        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        confirmButton.setTypeface(AppTypefaces.getRegularTypeface());

        termsContainer = (LinearLayout) findViewById(R.id.ll_terms_and_conditions);

        cancelIcon = (ImageView) findViewById(R.id.iv_cancel_booking);

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmBooking();
            }
        });

        fareDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FareDetailDialog.newInstance(
                        cabResult, searchRequest
                ).show(getSupportFragmentManager(), FareDetailDialog.CLASS_NAME);
            }
        });

        // The provider's own terms text wins when it is non-empty. Otherwise the text is chosen by
        // product type: one-way and multi-city have their own strings, and any other type keeps
        // the round-trip default.
        String tc = getResources().getString(R.string.terms_condtion_round_trip);

        if (cabResult.getCabProvider() != null && StringUtils.isNotEmpty(cabResult.getCabProvider().getTermsAndConditions())) {
            tc = cabResult.getCabProvider().getTermsAndConditions();
        } else {
            if (ProductType.ONEWAY_INTERCITY == cabResult.getProductTypeEnum()) {
                tc = getResources().getString(R.string.terms_condtion_one_way);
            } else if (ProductType.MULTIWAY_INTERCITY == cabResult.getProductTypeEnum()) {
                tc = getResources().getString(R.string.terms_condition_multicity);
            }
        }

        termsValue.setText(tc);

        providerName.setText(cabResult.getCabProvider().getCabProviderName());


        DecimalFormat df = new DecimalFormat("###.##");
        String currencySymbol = cabResult.getCurrencySymbol();

        // A positive base fare shows one rate, for example "Rs 12/km". Otherwise a positive
        // minimum shows a range such as "Rs 10 - Rs 14/km" with the range label. With neither, the
        // price row is hidden and the details are left-aligned.
        if (cabResult.getBaseFare() > 0) {
            pricePerKm.setText(currencySymbol + " " + df.format(cabResult.getBaseFare()) + "/km");
        } else if (cabResult.getMinBaseFare() > 0) {
            pricePerKmDesc.setText(R.string.fare_range);
            pricePerKm.setText(currencySymbol + " " + df.format(cabResult.getMinBaseFare()) + " - " + currencySymbol + " " + df.format(cabResult.getMaxBaseFare()) + "/km");
        } else {
            pricePerKmContainer.setVisibility(View.GONE);
            cabDetailsContainer.setGravity(Gravity.LEFT);
        }

        if (StringUtils.isNotEmpty(cabResult.getDisplayName())) {
            cabType.setText(cabResult.getDisplayName());
        } else {
            cabType.setVisibility(View.INVISIBLE);
        }

        if (cabResult.getNoOfSeats() > 0) {
            numOfSeats.setText(cabResult.getNoOfSeats() + " seats");
        } else {
            numOfSeats.setVisibility(View.INVISIBLE);
        }

        // Without a positive estimate the range is shown, and the int casts truncate rather than
        // round, so 1999.9 shows as 1999. The range is shown even when both ends are 0.
        if (cabResult.getEstimatedFare() > 0) {
            totalFare.setText(currencySymbol + " " + df.format(cabResult.getEstimatedFare()));
        } else {
            totalFareDesc.setText(R.string.estimated_price_range);
            totalFare.setText(currencySymbol + " " + (int) cabResult.getMinEstimatedFare() + " - " + currencySymbol + " " + (int) cabResult.getMaxEstimatedFare());
        }

        // The doubled quote yields a literal apostrophe before the two-digit year. Month and
        // weekday names follow the device's default locale.
        SimpleDateFormat df1 = new SimpleDateFormat("h:mm aa, d MMM''yy - EEE");
        pickupLocation.setText(searchRequest.getAddress());
        pickupDateTime.setText(df1.format(searchRequest.getDepartureDate()));
        dropLocation.setText(searchRequest.getDestinationCity().getCity() + stateSuffix(searchRequest.getDestinationCity().getState()));

        // Runs after the fare block, so for one-way trips it overwrites the fare labels set above
        // with the package and extra-per-km labels. INVISIBLE keeps the empty drop-date slot's
        // space in the layout.
        if (ProductType.ONEWAY_INTERCITY != searchRequest.getProductTypeEnum()) {
            dropDateTime.setText(DateUtils.formatDate(searchRequest.getReturnDate(), "d MMM''yy - EEE"));
        } else {
            dropDateTime.setVisibility(View.INVISIBLE);

            totalFareDesc.setText(getResources().getString(R.string.package_fare_small));
            pricePerKmDesc.setText(getResources().getString(R.string.extra_fare_per_km_small));
        }

        addViaLocations();
    }

    /**
     * A null state adds nothing, so "Pune" stays "Pune", while state "Maharashtra" gives "Pune,
     * Maharashtra".
     */
    private String stateSuffix(String state) {
        return state != null ? ", " + state : "";
    }

    /**
     * Opens the URL in WebViewActivity titled with the provider name, which requires cabResult and
     * its provider to be set.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("KEY_TITLE", cabResult.getCabProvider().getCabProviderName());
        intent.putExtra("KEY_URL", url);

        startActivity(intent);
    }

    /**
     * Only multi-city searches have via rows. One inflated row per via city is appended in list
     * order, after any rows already in the container.
     */
    private void addViaLocations() {
        if (searchRequest.getProductTypeEnum().equals(ProductType.MULTIWAY_INTERCITY)) {
            List<CityEntity> viaCities = searchRequest.getViaCities();

            for (int i = 0; i < viaCities.size(); i++) {
                LinearLayout viaLocationLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_via_location, null, false);

                TextView viaLocationText = (TextView) viaLocationLayout.findViewById(R.id.tv_via_location);
                viaLocationText.setTypeface(AppTypefaces.getRegularTypeface());

                viaLocationText.setText(viaCities.get(i).getCity() + stateSuffix(viaCities.get(i).getState()));
                viaLocationsContainer.addView(viaLocationLayout);
            }
        }
    }

    /**
     * Public and taking a View, so it can serve as a layout click handler. It behaves exactly like
     * pressing back.
     */
    public void cancelBooking(View view) {
        onBackPressed();
    }

    /**
     * Only a complete profile leads to booking here. The SSO branch only fetches user info, and
     * the last branch opens profile update only for an authenticated user; an unauthenticated user
     * sees nothing happen.
     */
    private void confirmBooking() {

        boolean isInternetAvailable = NetworkUtils.isConnected(this);
        if (!isInternetAvailable) {
            AppUtils.showNoInternetToast(this);
            return;
        }

        if (IxiAuth.getInstance().isProfileComplete()) {

            BookCabRequest request = BookCabRequest.createFromIntercitySearch(
                    this, searchRequest, cabResult, true);

            startBooking(request);

        } else if (LoginHelper.isMicromaxSsoAvailable(this)) {

            if (authService == null) {
                Intent authServiceIntent = new Intent(this, MmxAuthService.class);
                // The first request goes out from authConnection once the bind completes, not from
                // here.
                authBound = bindService(authServiceIntent, authConnection, Context.BIND_AUTO_CREATE) || authBound;
            } else {
                authService.requestUserInfo();
            }

            // Shown on both the bind and the direct-request paths, and dismissed by either auth
            // callback.
            loginDialog = ProgressDialog.show(this, "Logging in...", "Please wait...", true);

        } else {
            if (IxiAuth.getInstance().isAuthenticated()) {
                Intent intent = new Intent(this, UpdateProfileActivity.class);
                intent.setAction("ACTION_UPDATE_PROFILE");
                startActivity(intent);
            }
        }
    }

    /**
     * Unbinds only the connections for which bindService was called, whether or not the bind
     * has completed.
     */
    @Override
    protected void onDestroy() {
        if (authBound) {
            unbindService(authConnection);
        }

        if (bookingBound) {
            unbindService(bookingConnection);
        }

        super.onDestroy();
    }

    /**
     * Checks connectivity again before any service work. The first call binds the service and the
     * booking starts from bookingConnection; later calls reuse the connected service directly.
     */
    private void startBooking(BookCabRequest request) {
        boolean isInternetAvailable = NetworkUtils.isConnected(this);

        if (!isInternetAvailable) {
            AppUtils.showNoInternetToast(this);
            return;
        }

        bookCabRequest = request;

        if (bookingService == null) {
            Intent bookingServiceIntent = new Intent(this, CabBookingControllerService.class);
            bookingBound = bindService(bookingServiceIntent, bookingConnection, Context.BIND_AUTO_CREATE) || bookingBound;
        } else {
            bookingService.startBooking(request);
        }
    }

    private void showGenericError() {
        showErrorToast(null);
    }

    /**
     * A non-empty message is shown as is for 3500 ms. Otherwise a fixed string formatted with the
     * provider name is used, which needs cabResult and its provider to be non-null.
     */
    private void showErrorToast(String message) {
        if (StringUtils.isNotEmpty(message)) {
            SuperToast.create(
                    this, message, 3500,
                    com.github.johnpersano.supertoasts.util.Style.getStyle(
                            2,
                            SuperToast.Animations.FLYIN
                    )
            ).show();
        } else {
            SuperToast.create(
                    this,
                    String.format(getResources().getString(R.string.currently_facing_issue), cabResult.getCabProvider().getCabProviderName()),
                    3500,
                    com.github.johnpersano.supertoasts.util.Style.getStyle(
                            2,
                            SuperToast.Animations.FLYIN
                    )
            ).show();
        }
    }

}
