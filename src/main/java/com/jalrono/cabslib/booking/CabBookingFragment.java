/*
 * Shows the confirmation screen for one chosen cab result and carries it through booking. The
 * arguments hold the search request and the result, and onCreate builds one BookCabRequest from
 * them. The drop picker, seat picker, payment picker, coupon loader, fare loader, provider login
 * and token refresh each update that same request before it is handed to
 * CabBookingControllerService. Four loaders (fare, route, payment methods, coupon) run on the
 * fragment's LoaderManager and write their results into the views and the request. The service is
 * bound on first use, and its listener callbacks switch the screen between the confirm state and
 * the in-progress state or turn errors into dialogs, retries or a token refresh; the host activity
 * must implement Callbacks.
 */
package com.jalrono.cabslib.booking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.maps.model.LatLng;
import com.jalrono.cabslib.R;
import com.jalrono.cabslib.booking.payment.PaymentMethodAdapter;
import com.jalrono.cabslib.booking.loader.CouponLoader;
import com.jalrono.cabslib.booking.loader.PaymentMethodsLoader;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CabBookingStatus;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.booking.models.Coupon;
import com.jalrono.cabslib.booking.models.PaymentMethod;
import com.jalrono.cabslib.booking.models.CabBookingDetails;
import com.jalrono.cabslib.booking.models.PaymentInfo;
import com.jalrono.cabslib.booking.ui.CabCancelHelper;
import com.jalrono.cabslib.common.async.DirectionsLoader;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabslib.common.helpers.PolylineUtils;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.PartnerSsoChecker;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.login.provider.AccessTokenRequest;
import com.jalrono.cabslib.login.provider.DatabaseHelper;
import com.jalrono.cabslib.login.provider.activities.ProviderAuthenticationActivity;
import com.jalrono.cabslib.login.provider.tasks.AccessTokenTask;
import com.jalrono.cabslib.search.fragments.CabMapFragment;
import com.jalrono.cabslib.search.fragments.PlacesAutoCompleterFragment;
import com.jalrono.cabslib.search.fragments.PickDropFragment;
import com.jalrono.cabslib.search.tasks.FareEstimateLoader;
import com.jalrono.cabslib.search.models.BookingAddresses;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.FareEstimate;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.login.LoginDialog;
import com.jalrono.cabs.WebViewActivity;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.AppUtils;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.sql.SQLException;
import java.text.ChoiceFormat;
import java.util.List;

/**
 * The fragment responsible for confirming and booking a selected cab.
 */
public class CabBookingFragment extends Fragment implements CabMapFragment.MapListener, PickDropFragment.PickDropListener {

    public static final String TAG = "a";

    public static final String CLASS_NAME = CabBookingFragment.class.getCanonicalName();

    /**
     * Argument keys read back in onCreate. The search request and result are stored with
     * putSerializable, so both types must be Serializable.
     */
    private static final String KEY_CAB_SEARCH_REQUEST = "KEY_CAB_SEARCH_REQUEST";

    private static final String KEY_CAB_RESULT = "KEY_CAB_RESULT";

    /**
     * Loader-argument key that carries the entered coupon code from the coupon dialog into
     * couponLoaderCallbacks.onCreateLoader.
     */
    private static final String KEY_COUPON_CODE = "KEY_COUPON_CODE";


    /**
     * Request code used for starting the provider authentication activity
     */
    private static final int REQUEST_CODE_UBER_AUTH = 101;

    /**
     * Each loader needs its own id: restartLoader with an id already in use drops that loader and
     * replaces it, so a shared id would let a fare reload cancel a route or coupon load.
     */
    private static final int LOADER_ID_FARE = 1;

    private static final int LOADER_ID_DIRECTIONS = 2;

    private static final int LOADER_ID_PAYMENT_METHODS = 3;

    private static final int LOADER_COUPON = 4;

    private LinearLayout fareDescriptionContainer;

    private LinearLayout seatSelectionContainer;

    private FrameLayout resultDetailContainer;

    private ProgressBar fetchingPricesProgress;

    private ProgressBar requestingProgress;

    private Callbacks callbacks;

    /**
     * One field serves both the seat sheet and the payment sheet. It holds the behavior of
     * whichever sheet was opened last, and item clicks hide the sheet through it.
     */
    private BottomSheetBehavior sheetBehavior;

    private CabResult cabResult;

    private CabSearchRequest searchRequest;

    /**
     * Progress dialog shared by the payment, fare and coupon loaders; a loader that starts later
     * overwrites the reference held for an earlier one.
     */
    private Dialog loadingDialog;

    /**
     * Stays 0 until a row is picked in the seat picker, even though the seat label starts at 1;
     * the fare loader reads this value when it is created.
     */
    private int selectedSeats;

    private PaymentMethod selectedPaymentMethod;

    /**
     * Picasso holds Target objects only weakly, so this field keeps the payment icon target
     * reachable until its bitmap arrives.
     */
    private Target paymentIconTarget;

    /**
     * Last PaymentInfo returned by the payment loader; the payment picker and the cash fallback
     * both read their method list from it.
     */
    private PaymentInfo paymentResponse;

    /**
     * The single request object that every picker, loader and token step edits, and that is passed
     * to the booking service.
     */
    private BookCabRequest bookCabRequest;

    // Booking progress
    private CabBookingControllerService bookingService;

    /**
     * Set as soon as a bind is requested, so onDestroy unbinds even if the connection never
     * arrived.
     */
    private boolean serviceBound = false;

    /**
     * Dialog for booking and cancel progress, kept separate from loadingDialog so the service
     * callbacks dismiss only their own dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Latest booking the service reported as in progress. The cancel link and cancelPendingBooking
     * act on it, and it is null while nothing is pending.
     */
    private Booking pendingBooking;

    /**
     * True between onBookingProgress and a rejection, a null error status or a successful cancel;
     * it drives updateBookingState.
     */
    private boolean bookingInProgress = false;

    private ImageView providerIcon;

    private TextView fixedFareText;

    private TextView fixedFareDescriptionText;

    private TextView farePerKmText;

    private TextView farePerMinuteText;

    private TextView surchargeText;

    private TextView carTypeText;

    private TextView approxFareText;

    private TextView seatCountText;

    private TextView actualCostText;

    private TextView disclaimerText;

    private TextView totalApproxFareText;

    private TextView confirmButton;

    private TextView applyCouponText;

    private TextView paymentMethodText;

    private TextView cancelBookingText;

    private LinearLayout couponAndFareContainer;

    private LinearLayout applyCouponContainer;

    private LinearLayout paymentMethodsContainer;

    private LinearLayout fareDetailsContainer;

    /**
     * Only this factory sets the arguments that onCreate reads, so a fragment made through the
     * bare constructor has no search request, result or booking request.
     */
    public static CabBookingFragment newInstance(CabSearchRequest searchRequest, CabResult result) {
        CabBookingFragment bookingFragment = new CabBookingFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CAB_SEARCH_REQUEST, searchRequest);
        args.putSerializable(KEY_CAB_RESULT, result);
        bookingFragment.setArguments(args);
        return bookingFragment;
    }

    public CabBookingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the booking request once, from the search request and the chosen result; later
        // changes are applied to this same instance rather than to a rebuilt one.
        if (getArguments() != null) {
            searchRequest = (CabSearchRequest) getArguments().getSerializable(KEY_CAB_SEARCH_REQUEST);
            cabResult = (CabResult) getArguments().getSerializable(KEY_CAB_RESULT);
            bookCabRequest = BookCabRequest.createFromSearch(getActivity(), searchRequest, cabResult, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Callbacks; any other host makes attach fail at once with a
        // RuntimeException.
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cab_booking_map_container, null, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views must be bound before this point. Fare details, the address child fragment, the map
        // child fragment and the payment load all write into bound views, and the local receiver
        // registered here is unregistered in onDestroy.
        setupFareDetails();
        setupAddressSearch();
        setupMap();
        loadPaymentMethods();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fareEstimateReceiver,
                new IntentFilter("BROADCAST_FARE_ESTIMATE"));
    }

    private void bindViews(View view) {
        providerIcon = (ImageView) view.findViewById(R.id.iv_provider);
        fixedFareText = (TextView) view.findViewById(R.id.tv_fixed_fare);
        fixedFareDescriptionText = (TextView) view.findViewById(R.id.tv_fixed_fare_description);
        farePerKmText = (TextView) view.findViewById(R.id.tv_fare_per_km);
        farePerMinuteText = (TextView) view.findViewById(R.id.tv_fare_per_minute_charge);
        surchargeText = (TextView) view.findViewById(R.id.tv_surcharge);
        // Places the surcharge icon above its text.
        surchargeText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_surcharge, 0, 0);
        carTypeText = (TextView) view.findViewById(R.id.tv_car_type);
        approxFareText = (TextView) view.findViewById(R.id.tv_approx_fare_value);
        totalApproxFareText = (TextView) view.findViewById(R.id.tv_total_approx_fare);
        seatCountText = (TextView) view.findViewById(R.id.tv_seat_count);
        actualCostText = (TextView) view.findViewById(R.id.tv_actual_cost);
        disclaimerText = (TextView) view.findViewById(R.id.tv_disclaimer);
        applyCouponText = (TextView) view.findViewById(R.id.tv_apply_coupon);
        applyCouponContainer = (LinearLayout) view.findViewById(R.id.ll_apply_coupon);
        couponAndFareContainer = (LinearLayout) view.findViewById(R.id.ll_coupon_and_fare_detail_container);
        fareDetailsContainer = (LinearLayout) view.findViewById(R.id.ll_fare_details_container);
        fareDescriptionContainer = (LinearLayout) view.findViewById(R.id.ll_fare_description);
        confirmButton = (TextView) view.findViewById(R.id.tv_confirm_booking);
        fetchingPricesProgress = (ProgressBar) view.findViewById(R.id.pb_fetching_prices);
        requestingProgress = (ProgressBar) view.findViewById(R.id.pb_requesting);
        paymentMethodText = (TextView) view.findViewById(R.id.tv_payment_method);
        paymentMethodsContainer = (LinearLayout) view.findViewById(R.id.ll_payment_methods_container);
        seatSelectionContainer = (LinearLayout) view.findViewById(R.id.ll_seat_selection_container);
        resultDetailContainer = (FrameLayout) view.findViewById(R.id.fl_result_detail_container);
        cancelBookingText = (TextView) view.findViewById(R.id.tv_booking_progress_cancel);
        cancelBookingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel link does nothing until the service has reported a booking in
                // progress.
                if (pendingBooking != null) {
                    confirmCancelBooking(pendingBooking);
                }
            }
        });
        paymentMethodsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentPicker();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBooking();
            }
        });
    }

    private void confirmBooking() {
        // A shared ride can be confirmed only after a fare estimate exists. For type "SHARE" with
        // no estimate the user gets a toast and nothing is sent.
        if ("SHARE".equalsIgnoreCase(cabResult.getCabFilter().getType()) && cabResult.getFareEstimate() == null) {
            Toast.makeText(getActivity(), R.string.cab_book_confirmation, Toast.LENGTH_SHORT).show();
            return;
        }
        // When the user is not logged in, the login dialog runs startBookingFlow on dismissal
        // whatever the outcome, and the flow's own checks then decide what happens.
        if (IxiAuth.getInstance().isAuthenticated()) {
            startBookingFlow();
        } else {
            IxiAuth.getInstance().showLoginDialog(getActivity(), getResources().getString(R.string.login_book_cab),
                    new LoginDialog.DismissCallback() {
                        @Override
                        public void onDismiss() {
                            startBookingFlow();
                        }
                    });
        }
    }

    private void startBookingFlow() {
        // The provider account must be connected first. Otherwise the connect dialog opens, and
        // its result comes back through onActivityResult.
        if (!CabCancelHelper.checkProviderLogin(getActivity(), cabResult)) {
            showConnectDialog(cabResult.getCabProvider());
            return;
        }
        // The checks run in order: a complete profile books at once, a logged-in user with an
        // incomplete profile goes to the host's payment step, and otherwise the host is asked to
        // log in if partner SSO is installed. If none of these holds, nothing happens.
        if (IxiAuth.getInstance().isProfileComplete()) {
            startBookingService(bookCabRequest);
        } else if (IxiAuth.getInstance().isAuthenticated()) {
            callbacks.onProceedToPayment();
        } else if (PartnerSsoChecker.isPartnerSsoInstalled(getActivity())) {
            callbacks.onLoginRequested();
        }
    }

    private void showConnectDialog(final CabProvider provider) {
        // The dialog is shown before its views are looked up, because findViewById on a dialog
        // only finds views once its content exists.
        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.cab_dialog_one_time_connect)
                .show();
        ImageView imageViewLogo = (ImageView) dialog.findViewById(R.id.iv_cab_provider_logo);

        // Provider icon paths are relative and are appended to NetworkUtils' base URL, here and
        // for the other icons in this class.
        Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + provider.getProviderIcon()).into(imageViewLogo);

        TextView textViewConnect = (TextView) dialog.findViewById(R.id.tv_connect_account);
        textViewConnect.setText("Connect with " + provider.getCabProviderName());

        textViewConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connecting opens the provider's auth URL in ProviderAuthenticationActivity and
                // closes the dialog.
                openProviderAuth(cabResult.getCabProvider().getAuthUrl());
                dialog.dismiss();
            }
        });
        // The sign-up link appears only when the provider supplies a sign-up URL, and that URL
        // gets extra parameters from AuthManager before it is opened.
        if (StringUtils.isNotEmpty(provider.getSignupURL())) {
            TextView textViewSignUp = (TextView) dialog.findViewById(R.id.tv_sign_up);
            textViewSignUp.setVisibility(View.VISIBLE);
            textViewSignUp.setText("New to " + provider.getCabProviderName() + "? Sign Up");
            textViewSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProviderAuth(AuthManager.appendUberParams(cabResult.getCabProvider().getSignupURL()));
                    dialog.dismiss();
                }
            });
        }
    }

    private void openProviderAuth(String url) {
        // The provider id is a long narrowed to int for the auth activity. The result returns to
        // onActivityResult under the provider-auth request code.
        int providerId = (int) cabResult.getCabProvider().getCabProviderId();
        startActivityForResult(ProviderAuthenticationActivity.newInstance(getActivity(), providerId,
                url), REQUEST_CODE_UBER_AUTH);
    }

    private void setupFareDetails() {
        // Whatever estimate the result already carries is shown before the rest of the fare rows
        // are filled.
        showFareEstimate(cabResult.getFareEstimate());
        if (cabResult.getCabProvider().isCouponSupported()) {
            applyCouponContainer.setVisibility(View.VISIBLE);
            applyCouponContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showCouponDialog(getActivity(),
                            "ENTER COUPON CODE", cabResult.getCabProvider().getPromotionalInfo(),
                            new DialogHelper.OnCouponAppliedListener() {
                                @Override
                                public void onCouponApplied(String couponCode) {
                                    // An empty code starts no loader. Otherwise the code travels
                                    // in the loader bundle, restartLoader replaces any earlier
                                    // coupon load, and forceLoad starts the request right away.
                                    if (StringUtils.isNotEmpty(couponCode)) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(KEY_COUPON_CODE, couponCode);
                                        getLoaderManager().restartLoader(LOADER_COUPON, bundle,
                                                couponLoaderCallbacks).forceLoad();
                                    }
                                }
                            });
                }
            });
        } else {
            applyCouponContainer.setVisibility(View.GONE);
        }
        Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + cabResult.getCabProvider().getProviderIcon())
                .into(providerIcon);
        // The fixed fare and its description are filled only when a formatted minimum fare exists;
        // otherwise the layout's default text stays.
        String fixedFare = cabResult.getFormattedMinimumFare(true);
        if (StringUtils.isNotEmpty(fixedFare)) {
            fixedFareText.setText(fixedFare);
            fixedFareDescriptionText.setText(cabResult.getFormattedFixedFareDesc());
        }
        String farePerKm = cabResult.getFormattedBaseFare(true);
        if (StringUtils.isNotEmpty(farePerKm)) {
            farePerKmText.setText(farePerKm);
        }
        // With neither a minimum fare nor a per-km fare, prices are treated as still loading: the
        // description block is hidden and the spinner is shown.
        if (StringUtils.isEmpty(fixedFare) && StringUtils.isEmpty(farePerKm)) {
            fareDescriptionContainer.setVisibility(View.GONE);
            fetchingPricesProgress.setVisibility(View.VISIBLE);
        } else {
            fetchingPricesProgress.setVisibility(View.GONE);
        }
        // The per-minute rate is shown with a leading "+" because it adds to the per-km fare, and
        // the row is hidden when no rate is formatted.
        if (StringUtils.isNotEmpty(cabResult.getFormattedPerMinuteRate(true))) {
            farePerMinuteText.setText("+ " + cabResult.getFormattedPerMinuteRate(true));
        } else {
            farePerMinuteText.setVisibility(View.GONE);
        }
        carTypeText.setText(cabResult.getDisplayName());
        // The icon under the car type is chosen case-insensitively from the filter type; "suv" and
        // "luxury" share one icon, and an unknown type gets no icon.
        String carType = cabResult.getCabFilter().getType();
        if ("auto".equalsIgnoreCase(carType)) {
            carTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_auto);
        } else if ("hatchback".equalsIgnoreCase(carType)) {
            carTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_hatchback);
        } else if ("sedan".equalsIgnoreCase(carType)) {
            carTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_sedan);
        } else if ("suv".equalsIgnoreCase(carType) || "luxury"
                .equalsIgnoreCase(carType)) {
            carTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_luxury);
        } else if ("bike".equalsIgnoreCase(carType)) {
            carTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_bike_listing);
        }
        // Runs after the type icons, so a shared ride always shows the share icon in place of its
        // car-type icon.
        if (cabResult.isShared()) {
            carTypeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_share);
        }
        // Besides the coupon row, this also reveals the container that holds both the coupon and
        // the fare detail rows.
        if (cabResult.getCabProvider().isCouponSupported()) {
            applyCouponContainer.setVisibility(View.VISIBLE);
            couponAndFareContainer.setVisibility(View.VISIBLE);
        }
        String surchargeTxt = cabResult.getFormattedSurchargeValue();
        if (StringUtils.isNotEmpty(surchargeTxt)) {
            surchargeText.setVisibility(View.VISIBLE);
            surchargeText.setText(surchargeTxt);
        } else {
            surchargeText.setVisibility(View.GONE);
        }
        // Seat choice exists only for shared rides that report a seat count above 0, and the
        // picker opens at once during setup. For example, 3 seats opens a sheet with rows 1 to 3.
        if (cabResult.getNoOfSeats() > 0 && cabResult.isShared()) {
            seatSelectionContainer.setVisibility(View.VISIBLE);
            showSeatPicker();
            seatSelectionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSeatPicker();
                }
            });
        } else {
            seatSelectionContainer.setVisibility(View.GONE);
        }
        // The label starts at 1 while selectedSeats is still 0, so the first fare request is sent
        // with 0 until the user picks a row.
        seatCountText.setText(String.valueOf(1));
        // The disclaimer is shown only when the current estimate has non-empty disclaimer text.
        if (cabResult.getFareEstimate() != null && StringUtils.isNotEmpty(cabResult.getFareEstimate().getDisclaimer())) {
            disclaimerText.setVisibility(View.VISIBLE);
            disclaimerText.setText(cabResult.getFareEstimate().getDisclaimer());
        }
    }

    private void setupMap() {
        // After recreation the child fragment manager has already restored the map, so only the
        // listener is attached again and no second map is added.
        CabMapFragment mapFragment = (CabMapFragment) getChildFragmentManager().findFragmentByTag(CabMapFragment.MAP_TAG);
        if (mapFragment != null) {
            mapFragment.setListener(this);
            return;
        }
        mapFragment = CabMapFragment.newInstance(searchRequest, CabMapFragment.Mode.BOOKING, cabResult);
        mapFragment.setListener(this);
        // commitAllowingStateLoss lets the add go through even after state was saved; in that case
        // the add may be lost on restore.
        getChildFragmentManager().beginTransaction().add(R.id.fl_container_map, mapFragment,
                CabMapFragment.MAP_TAG).commitAllowingStateLoss();
    }


    private void showFareEstimate(FareEstimate fareEstimate) {
        // Fare details need both an estimate and a destination. For example, clearing the drop
        // passes null here, which hides the detail rows and shows the fare description block
        // again.
        if (fareEstimate == null || searchRequest == null
                || StringUtils.isEmpty(searchRequest.getDestinationAddress())) {
            fareDetailsContainer.setVisibility(View.GONE);
            fareDescriptionContainer.setVisibility(View.VISIBLE);
        } else {
            approxFareText.setText(fareEstimate.getEstimate());
            // The total is replaced only when a discount text is present; otherwise the previous
            // total text is left as it was.
            if (StringUtils.isNotEmpty(fareEstimate.getFareDiscount())) {
                totalApproxFareText.setText(fareEstimate.getFareDiscount());
            }
            // When an actual cost is present it is shown struck through, next to the estimate.
            if (fareEstimate.getActualCost() != null) {
                actualCostText.setVisibility(View.VISIBLE);
                actualCostText.setText(String.valueOf(fareEstimate.getActualCost()));
                actualCostText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
            fareDetailsContainer.setVisibility(View.VISIBLE);
            fareDescriptionContainer.setVisibility(View.GONE);
            // The confirm button is shown only in this branch, so it appears once a usable
            // estimate has arrived.
            confirmButton.setVisibility(View.VISIBLE);
            fetchingPricesProgress.setVisibility(View.GONE);
        }
    }

    private void setupAddressSearch() {
        PickDropFragment addressFragment = (PickDropFragment) getChildFragmentManager()
                .findFragmentByTag(PickDropFragment.CANONICAL_NAME);
        // Same reuse as the map, but here the listener is set only on a newly created address
        // fragment.
        if (addressFragment == null) {
            addressFragment = PickDropFragment.newInstance(BookingAddresses.build(searchRequest), false, false);
            addressFragment.setListener(this);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_search_address_container, addressFragment,
                            PickDropFragment.CANONICAL_NAME)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Update booking state
     *
     * @param pending      the latest pending booking or null if no request pending
     * @param bookingState if booking is in progress
     */
    private void updateBookingState(Booking pending, boolean bookingState) {
        // Assumes the host is an AppCompatActivity; a missing action bar is allowed and simply
        // skipped.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // In progress: the title shows the booking's display text, or a wait message, and the
        // cancel link replaces the details and the confirm button. Otherwise the confirmation
        // title and the details return.
        if (bookingState) {
            if (actionBar != null) {
                if (pending != null && StringUtils.isNotEmpty(pending.getDisplayText())) {
                    actionBar.setTitle(pending.getDisplayText());
                } else {
                    actionBar.setTitle(getResources().getString(R.string.wait));
                }
            }
            requestingProgress.setVisibility(View.VISIBLE);
            resultDetailContainer.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            cancelBookingText.setVisibility(View.VISIBLE);
        } else {
            if (actionBar != null) {
                actionBar.setTitle(R.string.confirmation);
            }
            requestingProgress.setVisibility(View.GONE);
            resultDetailContainer.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            cancelBookingText.setVisibility(View.GONE);
        }
    }

    public void reloadFareEstimate() {
        // Shows the price spinner, then starts a new fare load that replaces any running one; the
        // loader reads searchRequest, cabResult and selectedSeats when it is created.
        fetchingPricesProgress.setVisibility(View.VISIBLE);
        getLoaderManager().restartLoader(LOADER_ID_FARE, null, fareEstimateLoaderCallbacks).forceLoad();
    }

    public void showCouponState(Coupon coupon) {
        // A null or invalid coupon resets the row to its default "APPLY COUPON" look; a valid one
        // shows its code in green bold with the applied icon.
        if (coupon == null || !coupon.isValid()) {
            applyCouponText.setText("APPLY COUPON");
            applyCouponText.setTextColor(getResources().getColor(R.color.text_medium));
            applyCouponText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon, 0, 0, 0);
            applyCouponText.setTypeface(Typeface.SANS_SERIF);
        } else if (coupon.isValid()) {
            applyCouponText.setText(coupon.getCouponCode());
            applyCouponText.setTextColor(Color.parseColor("#599419"));
            applyCouponText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coupon_applied, 0, 0, 0);
            applyCouponText.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    private void loadRoute() {
        // The route goes from the pickup coordinates to the current destination in searchRequest,
        // and the result is drawn on the map.
        getLoaderManager().restartLoader(LOADER_ID_DIRECTIONS, null, routeLoaderCallbacks).forceLoad();
    }

    private BroadcastReceiver fareEstimateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                @SuppressWarnings("unchecked")
                List<CabResult> results = (List<CabResult>)
                        intent.getSerializableExtra("KEY_CAB_RESULT_LIST");
                // Matching relies on CabResult.equals. The broadcast copy replaces the local
                // result and its estimate is shown, but the request's fare id is not updated here,
                // unlike the fare loader.
                if (results != null && results.contains(cabResult)) {
                    cabResult = results.get(results.indexOf(cabResult));
                    showFareEstimate(cabResult.getFareEstimate());
                }
            }
        }
    };

    @Override
    public void onDropCleared() {
        // Resets the destination to null and the coordinates to 0.0, and removes the estimate so a
        // shared ride cannot be confirmed until a new drop is chosen.
        if (searchRequest != null) {
            searchRequest.setDestinationAddress(null);
            searchRequest.setDestinationLongitude(0.0);
            searchRequest.setDestinationLatitude(0.0);
            cabResult.setFareEstimate(null);
            showFareEstimate(null);
        }
    }

    @Override
    public void onLocationSelected(PlacesEntity entity, PlacesAutoCompleterFragment.Mode mode,
                                   CabResult searchResult) {
        // Only drop-location changes are handled; a pickup selection is ignored here.
        if (mode.equals(PlacesAutoCompleterFragment.Mode.DROP_LOCATION)) {
            // searchRequest is updated before the fare and route loaders restart, because both
            // loaders build their inputs from it when they are created.
            searchRequest.setDestinationAddress(entity.getAddress());
            searchRequest.setDestinationLatitude(entity.getLatitude());
            searchRequest.setDestinationLongitude(entity.getLongitude());
            reloadFareEstimate();
            loadRoute();
            bookCabRequest.setDropAddress(entity.getAddress());
            // The drop area is filled with the full address, the same value as the drop address.
            bookCabRequest.setDropArea(entity.getAddress());
            bookCabRequest.setDropLatitude(entity.getLatitude());
            bookCabRequest.setDropLongitude(entity.getLongitude());
        }
    }

    private void showSeatPicker() {
        // Builds a new bottom sheet on every call, with one row per available seat.
        final LinearLayout layoutBottomSheet = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.cab_layout_select_seat, null);
        final BottomSheetDialog fareBreakUpDialog = new BottomSheetDialog(getActivity());
        fareBreakUpDialog.setContentView(layoutBottomSheet);
        // The sheet's behavior belongs to the content view's parent container, which exists only
        // after setContentView.
        sheetBehavior = BottomSheetBehavior.from((View) layoutBottomSheet.getParent());
        for (int i = 1; i <= cabResult.getNoOfSeats(); i++) {
            TextView cabTypeLayput = (TextView) getActivity().getLayoutInflater().
                    inflate(R.layout.cab_layout_seat_content, null);

            // The limits pick the first string for counts from 0 up to just below the next double
            // after 1, and the second string above that. For example, 1 gives "1 " plus the
            // single-seat string, and 2 gives "2 " plus the plural one.
            double[] limits = {0, ChoiceFormat.nextDouble(1)};
            String[] seatStrings = {getResources().getString(R.string.ride_seat),
                    getResources().getString(R.string.seats)};
            ChoiceFormat choiceFormat = new ChoiceFormat(limits, seatStrings);

            cabTypeLayput.setText(i + " " + choiceFormat.format(i));
            layoutBottomSheet.addView(cabTypeLayput);
            // A final copy of the loop index for the click listener.
            final int seatCount = i;
            cabTypeLayput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    seatCountText.setText(String.valueOf(seatCount));
                    // selectedSeats is set before reloadFareEstimate so the new loader prices the
                    // chosen count; the request's seat count is set just after.
                    selectedSeats = seatCount;
                    reloadFareEstimate();
                    bookCabRequest.setSeatCount(seatCount);
                }
            });
        }
        fareBreakUpDialog.show();
    }

    private void showPaymentPicker() {
        // The picker opens only when a method is already selected and the payment response lists
        // at least one method; otherwise a tap on the row does nothing.
        if (selectedPaymentMethod != null && paymentResponse != null && !paymentResponse.getPaymentMethods().isEmpty()) {
            final LinearLayout selectPaymentLayout = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.cab_layout_select_payment, null);
            final ListView list = (ListView) selectPaymentLayout.findViewById(R.id.lv_select_payment);
            PaymentMethodAdapter adapter = new PaymentMethodAdapter(getActivity(),
                    paymentResponse.getPaymentMethods(), selectedPaymentMethod);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position indexes the same list the adapter shows, so the chosen
                    // method matches the tapped row.
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    selectPaymentMethod(paymentResponse.getPaymentMethods().get(position));
                    bookCabRequest.setPaymentMethod(paymentResponse.getPaymentMethods().get(position));
                }
            });
            BottomSheetDialog fareBreakUpDialog = new BottomSheetDialog(getActivity());
            fareBreakUpDialog.setContentView(selectPaymentLayout);
            // sheetBehavior now points at this sheet, and the item click above hides the sheet
            // through it.
            sheetBehavior = BottomSheetBehavior.from((View) selectPaymentLayout.getParent());
            fareBreakUpDialog.show();

            fareBreakUpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {

                }
            });
        }
    }

    private void selectPaymentMethod(PaymentMethod paymentMethod) {
        // Choosing a method also makes the payment and coupon containers visible and writes the
        // method into the booking request.
        selectedPaymentMethod = paymentMethod;
        paymentMethodsContainer.setVisibility(View.VISIBLE);
        couponAndFareContainer.setVisibility(View.VISIBLE);
        paymentMethodText.setText(paymentMethod.getName());
        bookCabRequest.setPaymentMethod(paymentMethod);
        Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + paymentMethod
                .getIconUrl()).into(paymentIconTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                BitmapDrawable drawable = new BitmapDrawable(CabBookingFragment.this.getResources(), bitmap);
                // Padding of 15 pixels between the loaded icon and the method name.
                paymentMethodText.setCompoundDrawablePadding(15);
                paymentMethodText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }
            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
        });
    }

    private LoaderManager.LoaderCallbacks<AuthResult> paymentLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<AuthResult>() {
        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            // The dialog cannot be cancelled, so the screen stays blocked until the payment
            // methods load finishes.
            loadingDialog = ProgressDialog.show(getActivity(), null,
                    getActivity().getResources().getString(R.string.wait_payment_message), false, false);
            return new PaymentMethodsLoader(getActivity(), (int) cabResult.getCabProvider().getCabProviderId());
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            // The dialog is cleared before the null check, so it is dismissed whether or not data
            // came back.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (data == null) {
                return;
            }
            // Only a PaymentInfo result is used. When the server reports a payment id, the
            // matching method is preselected through CabCancelHelper.
            if (data instanceof PaymentInfo) {
                paymentResponse = (PaymentInfo) data;
                if (StringUtils.isNotEmpty(paymentResponse.getPaymentId())) {
                    String paymentId = paymentResponse.getPaymentId();
                    PaymentMethod paymentMethod = CabCancelHelper.findPaymentMethod(paymentResponse, paymentId);
                    selectPaymentMethod(paymentMethod);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<FareEstimate> fareEstimateLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<FareEstimate>() {
        @Override
        public Loader<FareEstimate> onCreateLoader(int id, Bundle args) {
            // Unlike the payment dialog, this one can be cancelled by the user. Its inputs are
            // taken from searchRequest, cabResult and selectedSeats at the moment the loader is
            // created.
            loadingDialog = ProgressDialog.show(getActivity(), null,
                    getResources().getString(R.string.wait), false, true);
            return new FareEstimateLoader(getActivity(),
                    CabBookingDetails.fromSearch(searchRequest, cabResult, selectedSeats));
        }

        @Override
        public void onLoadFinished(Loader<FareEstimate> loader, FareEstimate data) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // A failed estimate hides the price spinner and shows the provider's generic error.
            if (data == null) {
                fetchingPricesProgress.setVisibility(View.GONE);
                showGenericError();
                return;
            }
            // The estimate is kept on the result, which a shared ride's confirm checks, and its fare
            // id is copied into the booking request so the booking refers to this quote.
            cabResult.setFareEstimate(data);
            bookCabRequest.setFareId(data.getFareId());
            showFareEstimate(data);
        }

        @Override
        public void onLoaderReset(Loader<FareEstimate> loader) {

        }
    };

    private LoaderManager.LoaderCallbacks<String> routeLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // Uses the pickup and destination coordinates as they are when the loader is created.
            return new DirectionsLoader(getActivity(),
                    searchRequest.getLatitude(), searchRequest.getLongitude(),
                    searchRequest.getDestinationLatitude(),
                    searchRequest.getDestinationLongitude());
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String result) {
            // The result is an encoded polyline, decoded into map points. It is drawn only if the
            // map fragment is found by its tag.
            if (StringUtils.isNotEmpty(result)) {
                List<LatLng> directionPoints = PolylineUtils.decodePolyline(result);
                CabMapFragment mapFragment = (CabMapFragment) getChildFragmentManager()
                        .findFragmentByTag(CabMapFragment.MAP_TAG);
                if (mapFragment != null) {
                    mapFragment.drawRoute(directionPoints, bookCabRequest);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The listeners are attached before startBooking so that the first callbacks already
            // reach this fragment. The booking uses the bookCabRequest field rather than the
            // argument given to startBookingService.
            bookingService = ((CabBookingControllerService.ServiceBinder) binder).getService();
            bookingService.setBookingListener(bookingListener);
            bookingService.setCancelListener(cancelListener);
            bookingService.startBooking(bookCabRequest);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    private CabBookingControllerService.BookingListener bookingListener
            = new CabBookingControllerService.BookingListener() {

        @Override
        public void onBookingStarted() {
            // A new attempt clears any earlier pending booking before the progress dialog is
            // shown.
            pendingBooking = null;
            showProgress(getString(R.string.booking_progress));
        }

        @Override
        public void onStatusUpdate(CabBookingControllerService.StatusUpdate update) {
            dismissProgress();
        }

        @Override
        public void onBookingPending(final Booking booking) {
            dismissProgress();
            callbacks.onBookingCancelled(booking);
        }

        @Override
        public void onBookingError(final CabBookingStatus bookingStatus) {
            dismissProgress();
            // A null status returns the screen to its confirm state and shows the generic error.
            if (bookingStatus == null) {
                bookingInProgress = false;
                showGenericError();
                updateBookingState(null, bookingInProgress);
                return;
            }
            // The checks run in order and the first match wins; an invalid session logs the user
            // out of the app and removes this fragment.
            if (bookingStatus.isSessionInvalid()) {
                IxiAuth.getInstance().logout();
                dismissFragment();
            } else if (bookingStatus.getErrorCode() == 1091) {
                callbacks.onProceedToPayment();
            } else if (bookingStatus.isConfirmed()) {
                // For provider id 208, a confirmed status opens a web page titled for mobile
                // number verification.
                if (cabResult.getCabProvider().getCabProviderId() == 208L) {
                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                    i.putExtra("KEY_TITLE", "Verify Mobile Number");
                    i.putExtra("KEY_URL", "https://help.uber.com/h/b2719820-a8ad-4655-a3b9-3f3e91110b39");
                    startActivity(i);
                }
            } else if (bookingStatus.isUpcoming()) {
                if (StringUtils.isNotEmpty(bookingStatus.getMessage())) {
                    SuperToast.create(getActivity(), bookingStatus.getMessage(),
                            3500, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                }
            } else if (bookingStatus.isPaymentPending()) {
                reloadFareEstimate();
                StringUtils.isNotEmpty(bookingStatus.getMessage());
            } else if (bookingStatus.isCancellable()) {
                showError(bookingStatus.getMessage());
                showPaymentPicker();
            } else if (bookingStatus.isCancelledByUser()) {
                DialogHelper.showOutstandingBalanceAlert(getActivity(), bookingStatus.getMessage(),
                        "OPEN " + cabResult.getCabProvider().getCabProviderName(),
                        new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                openProviderApp();
                            }
                        });
            } else if (bookingStatus.isStarted()) {
                DialogHelper.showLowBalanceAlert(getActivity(), bookingStatus.getMessage(),
                        "OPEN " + cabResult.getCabProvider().getCabProviderName(),
                        new DialogHelper.ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                selectCashPayment();
                            }
                        });
            } else if (bookingStatus.getErrorCode() == 40303) {
                showError(bookingStatus.getMessage());
            } else if ("invalid_access_token".equalsIgnoreCase(bookingStatus.getMessage())
                    || bookingStatus.isNoShow()) {
                // Clears the stored provider token, then tries a refresh with its refresh token;
                // the refresh retries the booking when it succeeds.
                AuthManager authManager = AuthManager.getInstance(getActivity());
                AccessToken accessToken = authManager
                        .getAccessToken((int) cabResult.getCabProvider().getCabProviderId());
                if (accessToken != null) {
                    // The refresh token is read before the stored token is deleted so that it is
                    // still available for the refresh request.
                    String refreshToken = accessToken.getRefreshToken();
                    authManager.deleteToken(accessToken);
                    if (StringUtils.isNotEmpty(refreshToken)) {
                        refreshAccessToken(refreshToken);
                    }
                }
            } else if ("BOOKING_ALREADY_IN_PROGRESS".equalsIgnoreCase(bookingStatus.getMessage())) {
                // Shows a local message string instead of the server's text.
                showError(getString(R.string.booking_already_in_progress));
            } else if (bookingStatus.getErrorCode() == 500) {
                showError(bookingStatus.getMessage());
            } else {
                showError(bookingStatus.getMessage());
            }
        }

        @Override
        public void onBookingProgress(final Booking booking, final String status) {
            dismissProgress();
            // Storing the booking makes the cancel link and cancelPendingBooking work for it.
            pendingBooking = booking;
            bookingInProgress = true;
            updateBookingState(booking, bookingInProgress);
        }

        @Override
        public void onBookingConfirmed(final Booking booking) {
            dismissProgress();
            // The host decides what happens after a confirmed booking; this fragment only closes
            // its progress dialog.
            callbacks.onBookingConfirmed(booking);
        }

        @Override
        public void onBookingRejected(Booking booking) {
            dismissProgress();
            // The booking's own message is shown, with the provider fallback if it is empty, and
            // the screen returns to the confirm state.
            bookingInProgress = false;
            showError(booking.getMessage());
            updateBookingState(null, bookingInProgress);
        }
    };
    public CabBookingControllerService.CancelListener cancelListener = new CabBookingControllerService.CancelListener() {
        @Override
        public void onCancelStarted() {
            // Each cancel attempt shows its own non-cancellable progress dialog.
            showProgress(getString(R.string.cancelling));
        }

        @Override
        public void onCancelSucceeded(CancelCabResponse response) {
            // A successful cancel clears the booking state and restores the confirm view before
            // the dialog closes.
            bookingInProgress = false;
            pendingBooking = null;
            updateBookingState(null, bookingInProgress);
            dismissProgress();
        }

        @Override
        public void onCancelFailed(AuthError error) {
            // The in-progress state is kept, so the cancel link stays available for another try.
            dismissProgress();
            showGenericError();
        }
    };
    private LoaderManager.LoaderCallbacks<Coupon> couponLoaderCallbacks = new LoaderManager.LoaderCallbacks<Coupon>() {
        @Override
        public Loader<Coupon> onCreateLoader(int id, Bundle args) {
            // args is always the bundle built by the coupon dialog in setupFareDetails, which
            // holds the coupon code. The loader also gets the provider id and the current booking
            // request.
            loadingDialog = DialogHelper.showProgressDialog(getActivity(), "", true);
            return new CouponLoader(getActivity(), (int) cabResult.getCabProvider().getCabProviderId(),
                    bookCabRequest, args.getString(KEY_COUPON_CODE), null, 1);
        }

        @Override
        public void onLoadFinished(Loader<Coupon> loader, Coupon data) {
            // The dialog is closed through DialogHelper.dismissSafely.
            DialogHelper.dismissSafely(loadingDialog);
            // A null coupon means the check itself failed, and the toast names the provider.
            if (data == null) {
                SuperToast.create(getActivity(),
                        String.format(getResources().getString(R.string.coupon_error_message),
                                cabResult.getCabProvider().getCabProviderName()),
                        3500, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
            } else {
                showCouponState(data);
                // A valid coupon code goes into the request. An invalid one removes any earlier
                // code, so a previously applied coupon is no longer sent.
                if (data.isValid()) {
                    bookCabRequest.setCouponCode(data.getCouponCode());
                    DialogHelper.createOkDialog(getActivity(), "Coupon applied successfully", data.getDescMessage(), null);
                } else {
                    bookCabRequest.setCouponCode(null);
                    DialogHelper.createOkDialog(getActivity(), "Invalid code!",
                            StringUtils.isNotEmpty(data.getDescMessage())
                                    ? data.getDescMessage() : "Coupon cannot be applied", null);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Coupon> loader) {

        }
    };

    private void showProgress(String message) {
        // The dialog cannot be cancelled by the user, so only dismissProgress closes it.
        progressDialog = ProgressDialog.show(getActivity(), null, message, false, false);
        progressDialog.show();
    }

    private void dismissProgress() {
        // The reference is cleared after dismissal, so repeated calls from several listener
        // callbacks do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showError(String message) {
        // Empty or null messages are replaced with the provider-specific "currently facing issue"
        // text. Every error toast lasts 3500 ms.
        if (StringUtils.isEmpty(message)) {
            message = String.format(getResources().getString(R.string.currently_facing_issue),
                    cabResult.getCabProvider().getCabProviderName());
        }
        SuperToast.create(getActivity(), message, 3500,
                Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
    }

    public void showGenericError() {
        // Passing null forces showError's provider-specific fallback text.
        String message = null;
        showError(message);
    }

    private boolean saveAccessToken(AccessToken accessToken) {
        try {
            // Saves with ORMLite createOrUpdate. It returns true when a row was inserted or
            // changed, and false after printing an SQLException.
            Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance(getActivity()).getAccessTokenDao()
                    .createOrUpdate(accessToken);
            return status.isCreated() || status.isUpdated();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void refreshAccessToken(String refreshToken) {
        // Asks for a new access token for this provider using the refresh token.
        AccessTokenRequest request = new AccessTokenRequest.AccessTokenRequestBuilder
                ((int) cabResult.getCabProvider().getCabProviderId())
                .refreshToken(refreshToken)
                .build();
        new AccessTokenTask() {
            @Override
            protected void onPostExecute(AccessToken token) {
                // onPostExecute runs on the main thread. The booking is retried with the new token
                // only if a token came back and was saved.
                if (token != null && saveAccessToken(token)) {
                    // retry
                    bookCabRequest.setAccessToken(token.getAccessTokenValue());
                    startBookingService(bookCabRequest);
                }
            }
        }.execute(request);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onViewCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fareEstimateReceiver);
        // Unbinding happens whenever a bind was requested, even if the connection has not arrived
        // yet.
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only a successful return from the provider auth activity is handled; its token is read
        // from the "KEY_ACCESS_TOKEN" extra.
        if (requestCode == REQUEST_CODE_UBER_AUTH && resultCode == Activity.RESULT_OK) {
            AccessToken accessToken = (AccessToken) result.getSerializableExtra("KEY_ACCESS_TOKEN");
            if (accessToken != null) {
                bookCabRequest.setAccessToken(accessToken.getAccessTokenValue());
                // With the provider account now connected, its payment methods are loaded again.
                loadPaymentMethods();
            }
        }
    }

    private void loadPaymentMethods() {
        // Providers without payment-method support have the payment row hidden and no loader
        // started.
        if (cabResult.getCabProvider().isPaymentMethodSupported()) {
            getLoaderManager().restartLoader(LOADER_ID_PAYMENT_METHODS, null, paymentLoaderCallbacks).forceLoad();
        } else {
            paymentMethodsContainer.setVisibility(View.GONE);
        }
    }

    private void selectCashPayment() {
        // Picks the first method whose type is "cash" (case-insensitive) and runs the whole
        // confirm flow again with it. With no cash method, nothing happens.
        if (paymentResponse != null && paymentResponse.getPaymentMethods() != null
                && !paymentResponse.getPaymentMethods().isEmpty()) {
            List<PaymentMethod> paymentMethods = paymentResponse.getPaymentMethods();
            for (int i = 0; i < paymentMethods.size(); i++) {
                if ("cash".equalsIgnoreCase(paymentMethods.get(i).getType())) {
                    bookCabRequest.setPaymentMethod(paymentMethods.get(i));
                    confirmBooking();
                    break;
                }
            }
        }
    }

    private void openProviderApp() {
        // The provider's app package is looked up under the "android" key. If that app is
        // installed and a redirect URL exists, the URL is opened; if no activity handles it, the
        // app's launch intent is used instead.
        if (AppUtils.isPackageInstalled(cabResult.getCabProvider().getPackageNames().get("android"), getActivity())
                && StringUtils.isNotEmpty(cabResult.getRedirectUrl())) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(cabResult.getRedirectUrl()));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                final PackageManager pm = getActivity().getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(
                        cabResult.getCabProvider().getPackageNames().get("android"));
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
            }
        } else {
            // Otherwise the provider's store URL is opened, and a missing handler is ignored.
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(cabResult.getCabProvider().getPlayStoreUrl()));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    public void startBookingWithCode(String surgeConfirmId) {
        // Adds the surge confirmation id to the same request, then books through the usual service
        // path.
        bookCabRequest.setSurgeConfirmId(surgeConfirmId);
        startBookingService(bookCabRequest);
    }

    private void startBookingService(BookCabRequest request) {
        // When offline, only a no-internet toast is shown. The first call binds the service and
        // the booking starts in onServiceConnected; later calls reuse the bound service directly.
        if (NetworkUtils.isConnected(getActivity())) {
            if (bookingService == null) {
                Intent intent = new Intent(getActivity(), CabBookingControllerService.class);
                serviceBound = true;
                getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bookingService.startBooking(request);
            }
        } else {
            AppUtils.showNoInternetToast(getActivity());
        }
    }

    public boolean cancelPendingBooking() {
        // Returns true only when a booking is in progress and the cancel confirmation was shown,
        // so a caller can tell whether the request was handled here.
        if (pendingBooking != null && bookingInProgress) {
            confirmCancelBooking(pendingBooking);
            return true;
        }
        return false;
    }

    private void confirmCancelBooking(final Booking booking) {
        DialogHelper.showCancelBookingDialog(getActivity(), new DialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                cancelBooking(booking);
            }
        });
    }

    private void cancelBooking(final Booking booking) {
        // Cancelling needs a bound service, since it is sent through the same service that made
        // the booking; without one nothing happens.
        if (bookingService != null) {
            CancelCabRequest cancelCabRequest = CancelCabRequest.fromBooking(booking);
            bookingService.startCancel(cancelCabRequest);
        }
    }

    private void dismissFragment() {
        // Removes this fragment through its parent fragment manager, allowing state loss if state
        // was already saved.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onReady() {
        // Called once the map is usable; a route is requested only when a destination already
        // exists.
        if (StringUtils.isNotEmpty(searchRequest.getDestinationAddress())) {
            loadRoute();
        }
    }

    @Override
    public void onPlaceResolved(PlacesEntity entity) {

    }

    @Override
    public void onPlacesDismissed() {

    }


    /**
     * Implemented by the host activity, which onAttach checks; it handles the steps outside this
     * fragment.
     */
    public interface Callbacks {

        /**
         * Called when the user is logged in but the profile is incomplete, and on booking error
         * code 1091.
         */
        void onProceedToPayment();

        /**
         * Receives the booking once the service confirms it.
         */
        void onBookingConfirmed(Booking booking);

        /**
         * Called when the user is not logged in and partner SSO is installed.
         */
        void onLoginRequested();

        /**
         * Called from the listener's onBookingPending with the booking the service reports.
         */
        void onBookingCancelled(Booking booking);
    }
}
