/*
 * Shows one cab booking taken from the launching intent and turns its status into views and
 * actions. onCreate works out whether the booking is active, looks up every view, and hands the
 * booking to bindBooking(), which lays out the route, status, cab, driver, vendor and fare
 * sections and wires the action buttons. Those buttons refresh the booking through a loader, place
 * a phone call behind a runtime permission check, open a review fragment, or start a cancellation.
 * A refresh ends in handleBookingStatus(), which may forward to a tracking, summary, confirmation
 * or payment screen, and then binds the fresh booking again. Cancellation binds a controller
 * service, asks for a reason through a helper and reacts to the service's cancel listener, so the
 * progressDialog, cancelRequest, controllerService and callPhoneNumber fields carry state between
 * these asynchronous callbacks.
 */
package com.jalrono.cabs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabs.fragments.CabReviewFragment;
import com.jalrono.cabs.intercity.searchdetail.IntercityBookingCancelledActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityCabConfirmationActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityPaymentActivity;
import com.jalrono.cabs.intercity.searchresults.CabWebviewActivity;
import com.jalrono.cabs.intercity.searchresults.FareDetailDialog;
import com.jalrono.cabs.views.EffectiveRatingView;
import com.jalrono.cabs.widget.WidgetResetter;
import com.jalrono.cabslib.booking.CabBookingControllerService;
import com.jalrono.cabslib.booking.RideSummaryActivity;
import com.jalrono.cabslib.booking.loader.BookingFetchLoader;
import com.jalrono.cabslib.booking.loader.BookingLoader;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.booking.ui.CabCancelHelper;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.StringUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Must be started with a serializable Booking under BOOKING_KEY, because onCreate reads it and
 * calls methods on it straight away.
 */
public class BookingDetailsActivity extends BaseAppCompatActivity {

    /**
     * Also used as the category of the analytics event sent when an intercity booking is
     * cancelled.
     */
    private static final String TAG = "BookingDetailsActivity";
    /**
     * Holds the booking read from the intent in onCreate, and it is the object the cancel listener
     * marks as cancelled and binds again. handleBookingStatus binds the loader's booking through
     * its parameter and does not store it here, so this field keeps the intent's object after a
     * refresh.
     */
    private Booking booking;

    /**
     * The extra key for the intent and also the key for the loader argument bundle. Other screens
     * are handed the booking under the literal "KEY_BOOKING", which is the same string.
     */
    public static String BOOKING_KEY = "KEY_BOOKING";

    /**
     * A single slot shared by the status fetch, the refresh and the cancel flow. Each newly shown
     * dialog overwrites the reference. It is dismissed when the loader delivers a result, when a
     * cancel finishes either way, and in onDestroy.
     */
    private Dialog progressDialog;

    /**
     * Stays null until onServiceConnected runs. cancelBooking uses the null check to choose
     * between binding the service and starting the cancel right away.
     */
    private CabBookingControllerService controllerService;

    /**
     * Set once bindService reports success. OR-ing it with its old value keeps it true if a later
     * bind returns false, so onDestroy still unbinds the earlier connection.
     */
    private boolean controllerBound;
    /**
     * Built from the booking in cancelBooking before the service is bound or the helper is
     * started. cancelCallback later writes the chosen reason into this same object, so it has to
     * be set before the helper reports back.
     */
    private CancelCabRequest cancelRequest;

    /**
     * Written by callNumber just before the permission check and read by the permission-granted
     * callback. The callback overwrites it with its URL-encoded form, and callNumber sets it again
     * before each new check.
     */
    private String callPhoneNumber;

    public ImageView providerIcon;
    public TextView bookingDateTimeText;
    public TextView pickUpLocationText;
    public ImageView pickUpIcon;
    public TextView dropLocationText;
    public ImageView locationIcon;
    public ImageView dropIcon;
    public TextView nextActionText;
    public TextView cancelBookingText;

    /**
     * Holds the fallback icon for when no provider logo is shown. bindBooking first makes it
     * invisible, and the Picasso callback decides its final visibility once the logo load ends.
     */
    private LinearLayout intercityIconContainer;
    private LinearLayout viaLocationsContainer;
    private LinearLayout statusContainer;
    private TextView statusText;
    private TextView statusValueText;
    private LinearLayout actionsContainer;
    private LinearLayout driverDetailsContainer;
    private LinearLayout cabNumberContainer;
    private LinearLayout intercityFareContainer;
    private LinearLayout farePerKmContainer;
    private LinearLayout durationContainer;
    private LinearLayout driverAllowanceContainer;
    private LinearLayout totalApproxFareContainer;
    private LinearLayout advanceContainer;
    private TextView fareDetailsText;
    private TextView cabTypeText;
    private TextView cabTypeValue;
    private TextView cabNumberText;
    private TextView cabNumberValue;
    private TextView driverDetailsText;
    private TextView driverNameText;
    private LinearLayout vendorDetailsContainer;
    private TextView vendorDetailsText;
    private TextView vendorNameText;
    private TextView bookingIdText;
    private TextView bookingIdValue;
    private TextView primaryActionText;
    private TextView secondaryActionText;
    private TextView farePerKmText;
    private TextView farePerKmValue;
    private TextView durationText;
    private TextView durationValue;
    private TextView driverAllowanceText;
    private TextView driverAllowanceValue;
    private TextView totalApproxFareText;
    private TextView totalApproxFareValue;
    private TextView advanceText;
    private TextView advanceValue;
    private TextView moreDetailsText;
    private LinearLayout fareDetailsHeadingContainer;

    private LinearLayout bookingIdContainer;

    private TextView intercityProductTypeText;

    private FrameLayout effectiveRatingContainer;

    private LinearLayout cabAndFareDetailContainer;

    private LinearLayout bottomContainer;

    private LinearLayout intracityFareDetailsContainer;

    /**
     * Although the button is named for the ride summary, its click listener calls refreshBooking.
     * The summary screen itself is opened only from handleBookingStatus.
     */
    private Button rideSummaryButton;

    private TextView dropDateTimeText;
    public ImageView pickUpDateTimeIcon;
    public ImageView dropDateTimeIcon;


    /**
     * Shared by fetchBookingStatus and refreshBooking under loader id 1. restartLoader replaces
     * any earlier loader with that id, so onCreateLoader runs on every request and records the
     * status the booking had before the fetch.
     */
    private LoaderManager.LoaderCallbacks<Booking> bookingLoaderCallbacks = new LoaderManager.LoaderCallbacks<Booking>() {

        // Holds the pre-fetch status that is later passed to handleBookingStatus as oldStatus, so
        // it can tell a booking that has just reached RIDE_COMPLETE from one that was already
        // complete. If the bundle has no booking, the value from the previous request stays.
        Booking.BookingStatus bookingStatus;

        @Override
        public Loader<Booking> onCreateLoader(int id, Bundle args) {
            // Both callers put a bundle holding the booking under BOOKING_KEY, so args is never
            // null here. The booking is still null-checked before its status is read.
            Booking booking = (Booking) args.getSerializable(BOOKING_KEY);
            if (booking != null) {
                bookingStatus = booking.getBookingStatus();
            }
            // The loader is given this activity and the booking from the bundle, and its result
            // arrives in onLoadFinished.
            return new BookingFetchLoader(BookingDetailsActivity.this, booking);
        }

        @Override
        public void onLoadFinished(Loader<Booking> loader, Booking data) {
            deliverBooking(loader, data);
        }

        public void deliverBooking(Loader<Booking> loader, Booking data) {
            // The progress dialog is dismissed before the null check, so it closes even when the
            // load returns nothing.
            DialogHelper.dismissSafely(progressDialog);
            // With no data the screen keeps its current binding and no routing happens.
            if (data == null) {
                return;
            }
            // Passes the fetched booking together with the status recorded when the loader was
            // created.
            handleBookingStatus(data, bookingStatus);
        }

        @Override
        public void onLoaderReset(Loader<Booking> loader) {

        }
    };


    /**
     * Same as bookingLoaderCallbacks, except that it builds a BookingLoader. Delivery follows the
     * same path: dismiss the progress dialog, then hand a non-null result to handleBookingStatus.
     */
    private LoaderManager.LoaderCallbacks<Booking> statusLoaderCallbacks = new LoaderManager.LoaderCallbacks<Booking>() {

        Booking.BookingStatus bookingStatus;

        @Override
        public Loader<Booking> onCreateLoader(int id, Bundle args) {
            // The booking is read from the bundle so that its current status can be recorded
            // before the load begins.
            Booking booking = (Booking) args.getSerializable(BOOKING_KEY);
            if (booking != null) {
                bookingStatus = booking.getBookingStatus();
            }

            return new BookingLoader(BookingDetailsActivity.this, booking);
        }

        @Override
        public void onLoadFinished(Loader<Booking> loader, Booking data) {
            deliverBooking(loader, data);
        }

        public void deliverBooking(Loader<Booking> loader, Booking data) {
            // Dismissed before the null check, as in the other callbacks, so the spinner never
            // outlives the load.
            DialogHelper.dismissSafely(progressDialog);
            if (data == null) {
                return;
            }
            handleBookingStatus(data, bookingStatus);
        }


        @Override
        public void onLoaderReset(Loader<Booking> loader) {

        }
    };


    /**
     * Listens for the CALL_PHONE permission request started by callNumber. Every callback returns
     * early when the activity is finishing, so nothing is started or shown on a screen that is
     * closing.
     */
    private PermissionListener callPermissionListener = new PermissionListener() {

        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            if (isFinishing()) {
                return;
            }
            // An empty number makes a granted permission do nothing.
            if (StringUtils.isNotEmpty(callPhoneNumber)) {
                try {
                    // URLEncoder turns spaces into '+' and a real '+' into %2B. Replacing '+'
                    // afterwards therefore encodes only the spaces as %20. For example, "+44 20"
                    // becomes "%2B44+20" and then "%2B44%2020".
                    callPhoneNumber = URLEncoder.encode(callPhoneNumber, "UTF-8").replace("+", "%20");
                    // ACTION_CALL places the call straight away instead of opening the dialer,
                    // which is why this runs only after CALL_PHONE has been granted.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callPhoneNumber)));
                } catch (UnsupportedEncodingException e) {
                    // If encoding fails, the error is only printed and no call is placed. UTF-8 is
                    // a charset every Java platform has to support.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
            if (isFinishing()) {
                return;
            }
            // Shows a long snackbar over the content root with a Settings action, so the user can
            // grant the permission by hand after denying it.
            Snackbar.make(findViewById(android.R.id.content), "Please grant us Call permission to use this feature.", Snackbar.LENGTH_LONG)
                    .setAction("Settings", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the system settings page for this app's own package. The
                            // new-task flag starts it in its own task.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", BookingDetailsActivity.this.getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                    .show();

        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            if (isFinishing()) {
                return;
            }
            // Carries on with the request without showing a rationale of its own, so the system
            // permission dialog appears directly.
            token.continuePermissionRequest();
        }
    };


    /**
     * Connects to the controller service when a cancel is requested.
     */
    private ServiceConnection controllerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Caches the service so that cancelCallback and later cancels can reach it without
            // binding again.
            controllerService = ((CabBookingControllerService.ServiceBinder) iBinder).getService();
            // The listener is registered before the reason flow starts, so the progress, success
            // and failure events of this cancel reach this screen.
            controllerService.setCancelListener(cancelListener);
            // Starts the reason flow with the cancelRequest that cancelBooking built just before
            // it called bindService.
            new CabCancelHelper().startCancel(BookingDetailsActivity.this, cancelRequest, cancelCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };


    /**
     * Receives cancel progress and results from the controller service.
     */
    public CabBookingControllerService.CancelListener cancelListener = new CabBookingControllerService.CancelListener() {
        @Override
        public void onCancelStarted() {
            // Replaces whatever dialog progressDialog pointed to before. The success and failure
            // callbacks dismiss this one.
            progressDialog = DialogHelper.showProgressDialog(BookingDetailsActivity.this, getResources().getString(R.string.cancelling_booking), false);
        }

        @Override
        public void onCancelSucceeded(CancelCabResponse response) {
            DialogHelper.dismissSafely(progressDialog);
            // Treated as a success when the response has no error flag, or when its status,
            // compared without regard to case, says the booking was already cancelled or is
            // cancelled. For example, an error flag with status "cancelled" still takes this
            // branch.
            if (!response.getError() || (StringUtils.isNotEmpty(response.getStatus()) && (response.getStatus().equalsIgnoreCase("BOOKING_ALREADY_CANCELLED")
                    || response.getStatus().equalsIgnoreCase("CANCELLED")))) {
                // Changes the shared booking field and binds it again. Because it is now inactive,
                // bindBooking hides the cancel action and runs the past-booking branch.
                booking.setBookingStatus(Booking.BookingStatus.CANCELLED);
                booking.setActiveBooking(false);
                bindBooking(booking);

                WidgetResetter.reset(BookingDetailsActivity.this);

                System.currentTimeMillis();
                // The analytics event, labelled with the provider id, is sent only for products
                // other than INTRACITY.
                if (ProductType.INTRACITY != booking.getProductType()) {
                    JalronoTracker.getInstance().sendEvent(BookingDetailsActivity.this, TAG, "intercity_cab_cancel", "provider", String.valueOf(booking.getProviderId()));
                }

                // A positive refund opens the refund screen with the booking and the amount, and
                // this screen finishes. A zero or negative refund shows a cancelled dialog whose
                // confirm does nothing, and the screen stays open.
                if (response.getRefundAmount() > 0) {
                    Intent intent = new Intent(BookingDetailsActivity.this, IntercityBookingCancelledActivity.class);
                    intent.putExtra("KEY_BOOKING", booking);
                    intent.putExtra("KEY_REFUND_AMOUNT", response.getRefundAmount());
                    startActivity(intent);
                    finish();
                } else {
                    DialogHelper.createCanceledSuccessDialog(BookingDetailsActivity.this, new DialogHelper.ConfirmCallback() {
                        @Override
                        public void onConfirm() {

                        }
                    }, true);
                }
            } else {
                // Any other response leaves the booking unchanged and shows a two-second error
                // toast.
                SuperToast.create(BookingDetailsActivity.this, getResources().getString(R.string.issue_cancellation), 2000, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                return;
            }
        }

        @Override
        public void onCancelFailed(AuthError error) {
            DialogHelper.dismissSafely(progressDialog);
            // Uses the error's own message when there is one, and otherwise falls back to the
            // generic cancellation string.
            String message = getResources().getString(R.string.issue_cancellation);
            if (error != null) {
                message = error.getMessage();
            }
            SuperToast.create(BookingDetailsActivity.this, message, 3500, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
        }
    };


    /**
     * Called by the cancel helper with the reason the user chose. It fills in the pending request
     * and, if the service is connected, sends the request through it.
     */
    private CabCancelHelper.CancelCallback cancelCallback = new CabCancelHelper.CancelCallback() {
        @Override
        public void onResult(String reason) {
            // The reason is written into the same cancelRequest object the helper was started
            // with.
            cancelRequest.setCancellationReason(reason);
            // Both places that start the helper do so only once controllerService is set, so the
            // request is sent in every flow shown here.
            if (controllerService != null) {
                controllerService.startCancel(cancelRequest);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before bindViews, because every lookup there depends on it.
        setContentView(R.layout.activity_booking_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.booking_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Reads the booking the caller passed under BOOKING_KEY.
        booking = (Booking) getIntent().getSerializableExtra(BOOKING_KEY);
        // Active state is derived locally from isStale() before binding, because bindBooking()
        // reads getActiveBooking() to decide which actions to show.
        booking.setActiveBooking(!booking.isStale());
        // bindViews must run before bindBooking, which uses every view field it fills in.
        bindViews();
        bindBooking(booking);
        // Runs after binding so that the rating view is added to a container that has already been
        // looked up.
        showEffectiveRating();
    }

    /**
     * Looks up every view field and gives each text the regular typeface. A missing id makes the
     * setTypeface call that follows it throw, so each id here must exist in
     * activity_booking_details.
     */
    private void bindViews() {
        providerIcon = (ImageView) findViewById(R.id.iv_provider_icon);
        bookingDateTimeText = (TextView) findViewById(R.id.tv_booking_date_time);
        bookingDateTimeText.setTypeface(AppTypefaces.getRegularTypeface());
        pickUpLocationText = (TextView) findViewById(R.id.tv_pick_up_location);
        pickUpLocationText.setTypeface(AppTypefaces.getRegularTypeface());
        dropLocationText = (TextView) findViewById(R.id.tv_drop_location);
        dropLocationText.setTypeface(AppTypefaces.getRegularTypeface());
        nextActionText = (TextView) findViewById(R.id.tv_next_action);
        nextActionText.setTypeface(AppTypefaces.getRegularTypeface());
        cancelBookingText = (TextView) findViewById(R.id.tv_cancel_booking);
        cancelBookingText.setTypeface(AppTypefaces.getRegularTypeface());
        actionsContainer = (LinearLayout) findViewById(R.id.ll_actions_container);

        pickUpIcon = (ImageView) findViewById(R.id.iv_pick_up);
        locationIcon = (ImageView) findViewById(R.id.iv_location_icon);
        dropIcon = (ImageView) findViewById(R.id.iv_drop);
        intercityIconContainer = (LinearLayout) findViewById(R.id.ll_intercity_icon);
        viaLocationsContainer = (LinearLayout) findViewById(R.id.ll_via_locations_container);
        dropDateTimeText = (TextView) findViewById(R.id.tv_drop_date_time);
        pickUpDateTimeIcon = (ImageView) findViewById(R.id.iv_pick_up_date_time);
        intercityProductTypeText = (TextView) findViewById(R.id.tv_intercity_product_type);
        dropDateTimeIcon = (ImageView) findViewById(R.id.iv_drop_date_time);


        statusContainer = (LinearLayout) findViewById(R.id.ll_status_container);
        statusText = (TextView) findViewById(R.id.tv_status);
        statusText.setTypeface(AppTypefaces.getRegularTypeface());
        statusValueText = (TextView) findViewById(R.id.tv_status_value);
        statusValueText.setTypeface(AppTypefaces.getRegularTypeface());

        driverDetailsContainer = (LinearLayout) findViewById(R.id.ll_driver_details_container);

        intercityFareContainer = (LinearLayout) findViewById(R.id.ll_intercity_fare_container);
        intracityFareDetailsContainer = (LinearLayout) findViewById(R.id.ll_intractity_fare_details);
        cabAndFareDetailContainer = (LinearLayout) findViewById(R.id.ll_cab_and_fare_detail_container);
        // Fills cabTypeContainer, whose field is declared further down the class. The position of
        // a field declaration has no effect on this assignment.
        cabTypeContainer = (LinearLayout) findViewById(R.id.ll_cab_type);
        cabTypeText = (TextView) findViewById(R.id.tv_cab_type_text);
        cabTypeText.setTypeface(AppTypefaces.getRegularTypeface());
        cabTypeValue = (TextView) findViewById(R.id.tv_cab_type_value);
        cabTypeValue.setTypeface(AppTypefaces.getRegularTypeface());
        cabNumberContainer = (LinearLayout) findViewById(R.id.ll_cab_number);
        cabNumberText = (TextView) findViewById(R.id.tv_cab_number_text);
        cabNumberText.setTypeface(AppTypefaces.getRegularTypeface());
        cabNumberValue = (TextView) findViewById(R.id.tv_cab_number_value);
        cabNumberValue.setTypeface(AppTypefaces.getRegularTypeface());

        driverDetailsText = (TextView) findViewById(R.id.tv_driver_details_text);
        driverDetailsText.setTypeface(AppTypefaces.getRegularTypeface());
        driverNameText = (TextView) findViewById(R.id.tv_driver_name);
        driverNameText.setTypeface(AppTypefaces.getRegularTypeface());

        vendorDetailsContainer = (LinearLayout) findViewById(R.id.ll_vendor_details);

        cancelBookingText = (TextView) findViewById(R.id.tv_cancel_booking);
        cancelBookingText.setTypeface(AppTypefaces.getRegularTypeface());

        vendorDetailsText = (TextView) findViewById(R.id.tv_vendor_details_text);
        vendorDetailsText.setTypeface(AppTypefaces.getRegularTypeface());
        vendorNameText = (TextView) findViewById(R.id.tv_vendor_name);
        vendorNameText.setTypeface(AppTypefaces.getRegularTypeface());
        bookingIdText = (TextView) findViewById(R.id.tv_booking_id_text);
        bookingIdText.setTypeface(AppTypefaces.getRegularTypeface());
        bookingIdValue = (TextView) findViewById(R.id.tv_booking_id_val);
        bookingIdValue.setTypeface(AppTypefaces.getRegularTypeface());

        primaryActionText = (TextView) findViewById(R.id.tv_action_1);
        primaryActionText.setTypeface(AppTypefaces.getRegularTypeface());
        secondaryActionText = (TextView) findViewById(R.id.tv_action_2);
        secondaryActionText.setTypeface(AppTypefaces.getRegularTypeface());

        rideSummaryButton = (Button) findViewById(R.id.btn_ride_summary);
        rideSummaryButton.setTypeface(AppTypefaces.getRegularTypeface());

        farePerKmContainer = (LinearLayout) findViewById(R.id.ll_fare_per_km);
        farePerKmText = (TextView) findViewById(R.id.tv_fare_per_km_text);
        farePerKmText.setTypeface(AppTypefaces.getRegularTypeface());
        farePerKmValue = (TextView) findViewById(R.id.tv_fare_per_km_value);
        farePerKmValue.setTypeface(AppTypefaces.getRegularTypeface());

        durationContainer = (LinearLayout) findViewById(R.id.ll_duration);
        durationText = (TextView) findViewById(R.id.tv_duration_text);
        durationText.setTypeface(AppTypefaces.getRegularTypeface());
        durationValue = (TextView) findViewById(R.id.tv_duration_value);
        durationValue.setTypeface(AppTypefaces.getRegularTypeface());

        driverAllowanceContainer = (LinearLayout) findViewById(R.id.ll_driver_allowance);
        driverAllowanceText = (TextView) findViewById(R.id.tv_driver_allowance_text);
        driverAllowanceText.setTypeface(AppTypefaces.getRegularTypeface());
        driverAllowanceValue = (TextView) findViewById(R.id.tv_driver_allowance_value);
        driverAllowanceValue.setTypeface(AppTypefaces.getRegularTypeface());

        totalApproxFareContainer = (LinearLayout) findViewById(R.id.ll_total_approx_fare);
        totalApproxFareText = (TextView) findViewById(R.id.tv_total_approx_fare_text);
        totalApproxFareText.setTypeface(AppTypefaces.getRegularTypeface());
        totalApproxFareValue = (TextView) findViewById(R.id.tv_total_approx_fare_value);
        totalApproxFareValue.setTypeface(AppTypefaces.getRegularTypeface());

        advanceContainer = (LinearLayout) findViewById(R.id.ll_advance);
        advanceText = (TextView) findViewById(R.id.tv_advance_text);
        advanceText.setTypeface(AppTypefaces.getRegularTypeface());
        advanceValue = (TextView) findViewById(R.id.tv_advance_value);
        advanceValue.setTypeface(AppTypefaces.getRegularTypeface());

        fareDetailsText = (TextView) findViewById(R.id.tv_fare_details);
        fareDetailsText.setTypeface(AppTypefaces.getRegularTypeface());

        moreDetailsText = (TextView) findViewById(R.id.tv_more_details);
        moreDetailsText.setTypeface(AppTypefaces.getRegularTypeface());

        bookingIdContainer = (LinearLayout) findViewById(R.id.ll_booking_id_container);

        bottomContainer = (LinearLayout) findViewById(R.id.ll_bottom_container);

        fareDetailsHeadingContainer = (LinearLayout) findViewById(R.id.ll_fare_details_heading);

        effectiveRatingContainer = (FrameLayout) findViewById(R.id.fl_effective_rating_container);
    }

    /**
     * Shows or hides the car type row in bindBooking.
     */
    private LinearLayout cabTypeContainer;


    /**
     * Binds a booking to the views in this order: header, route, product dates, cab and driver,
     * fares, then the bottom actions. It runs on create, after a successful cancel and after every
     * loader result, so it resets most visibilities itself before choosing. The per-row hides
     * inside the intercity fare block are not undone on a later call, except for the duration row
     * in the one-way case.
     */
    private void bindBooking(final Booking booking) {
        // Uses the active flag that the caller set from isStale(). It decides whether cab details,
        // intercity fares and the active action set are shown.
        boolean activeBooking = booking.getActiveBooking();

        // Prints at most two decimals, drops trailing zeros and uses no grouping. For example,
        // 1500.0 shows as "1500", 249.5 as "249.5" and 12.346 as "12.35".
        DecimalFormat df = new DecimalFormat("###.##");
        // Uses the INR symbol unless the booking's CabResult carries a non-empty currency symbol
        // of its own.
        String currency = CurrencyUtils.getInstance().getSymbol("INR");
        if (booking.getCabResult() != null && StringUtils.isNotEmpty(booking.getCabResult().getCurrencySymbol())) {
            currency = booking.getCabResult().getCurrencySymbol();
        }

        // The summary button, the next-action text and the fallback icon start hidden, and later
        // steps show them again only where they apply.
        rideSummaryButton.setVisibility(View.GONE);
        nextActionText.setVisibility(View.GONE);

        intercityIconContainer.setVisibility(View.INVISIBLE);

        // getBookingStatus() must not be null here. The status row is shown only when the status
        // has a display name.
        if (StringUtils.isNotEmpty(booking.getBookingStatus().getDisplayName())) {
            statusContainer.setVisibility(View.VISIBLE);
            statusValueText.setText(booking.getBookingStatus().getDisplayName());
        } else {
            statusContainer.setVisibility(View.GONE);
        }

        // Shows the booking id row only when an id exists and the provider id is not 208.
        if (StringUtils.isNotEmpty(booking.getBookingId()) && booking.getProviderId() != 208) {
            bookingIdContainer.setVisibility(View.VISIBLE);
            bookingIdValue.setText(booking.getBookingId());
        } else {
            bookingIdContainer.setVisibility(View.GONE);
        }

        // When getMyfSearch() is true, the fallback icon is shown straight away. The Picasso
        // callback then sets the final visibility either way once loading ends.
        if (booking.getMyfSearch()) {
            intercityIconContainer.setVisibility(View.VISIBLE);
        }
        // Builds the logo URL from the base URL and the provider id. For example, provider 12
        // loads ".../img/touch/providers/cab_provider_12.png". A loaded logo hides the fallback
        // icon, and a failed load shows the fallback icon and hides the logo.
        Picasso.with(this).load(NetworkUtils.getBaseUrl() + "/img/touch/providers/cab_provider_" + booking.getProviderId() + ".png").into(providerIcon, new Callback() {
            @Override
            public void onSuccess() {
                providerIcon.setVisibility(View.VISIBLE);
                intercityIconContainer.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError() {
                intercityIconContainer.setVisibility(View.VISIBLE);
                providerIcon.setVisibility(View.INVISIBLE);
            }
        });
        // getBookingDate() is read as epoch milliseconds. The pattern prints the day, the short
        // month followed by a literal apostrophe (the doubled quote), the year, the word "at", and
        // a twelve-hour time with an AM/PM marker.
        Date bookingDate = new Date(booking.getBookingDate());
        bookingDateTimeText.setText(DateUtils.formatDate(bookingDate, "d MMM'' yyyy 'at' hh:mm a"));
        pickUpDateTimeIcon.setImageResource(R.drawable.ic_light_green_circle_small);
        // Prefers the full pickup address and falls back to the origin city. If both are empty,
        // the text keeps whatever it showed before.
        if (StringUtils.isNotEmpty(booking.getPickupAddress())) {
            pickUpLocationText.setText(booking.getPickupAddress());
        } else if (StringUtils.isNotEmpty(booking.getOriginCity())) {
            pickUpLocationText.setText(booking.getOriginCity());
        }

        // The destination city wins over the drop address. If neither is present, the two-point
        // route icons give way to a single location icon and the drop row is hidden.
        if (StringUtils.isNotEmpty(booking.getDestinationCity())) {
            dropLocationText.setVisibility(View.VISIBLE);
            dropIcon.setVisibility(View.VISIBLE);
            pickUpIcon.setVisibility(View.VISIBLE);
            locationIcon.setVisibility(View.GONE);
            dropLocationText.setText(booking.getDestinationCity());
        } else if (StringUtils.isNotEmpty(booking.getDropAddress())) {
            dropLocationText.setVisibility(View.VISIBLE);
            dropIcon.setVisibility(View.VISIBLE);
            pickUpIcon.setVisibility(View.VISIBLE);
            locationIcon.setVisibility(View.GONE);
            dropLocationText.setText(booking.getDropAddress());
        } else {
            pickUpIcon.setVisibility(View.GONE);
            locationIcon.setVisibility(View.VISIBLE);
            dropLocationText.setVisibility(View.GONE);
            dropIcon.setVisibility(View.GONE);
        }
        // The drop date and the via list are hidden by default. Only the round-trip and multi-city
        // branches show them again.
        dropDateTimeText.setVisibility(View.GONE);
        dropDateTimeIcon.setVisibility(View.GONE);
        viaLocationsContainer.setVisibility(View.GONE);

        // getProductType() must not be null. INTRACITY and any other type leave the product label
        // as it was.
        if (booking.getProductType().equals(ProductType.ONEWAY_INTERCITY)) {
            intercityProductTypeText.setText("one way");
        } else if (booking.getProductType().equals(ProductType.INTERCITY)) {
            intercityProductTypeText.setText("round trip");
            pickUpDateTimeIcon.setImageResource(R.drawable.ic_green_circle_with_dots_small);
            dropDateTimeText.setVisibility(View.VISIBLE);
            dropDateTimeIcon.setVisibility(View.VISIBLE);
            // The drop date is read as epoch milliseconds and shown without a time.
            Date tripDate = new Date(booking.getDropDate());
            dropDateTimeText.setText(DateUtils.formatDate(tripDate, "d MMM'' yyyy"));
        } else if (booking.getProductType().equals(ProductType.MULTIWAY_INTERCITY)) {
            intercityProductTypeText.setText("multi city");
            pickUpDateTimeIcon.setImageResource(R.drawable.ic_green_circle_with_dots_small);
            dropDateTimeText.setVisibility(View.VISIBLE);
            dropDateTimeIcon.setVisibility(View.VISIBLE);
            Date tripDate = new Date(booking.getDropDate());
            dropDateTimeText.setText(DateUtils.formatDate(tripDate, "d MMM'' yyyy"));


            viaLocationsContainer.setVisibility(View.VISIBLE);
            final List<String> viaLocations = booking.getViaCities();
            // Old via rows are removed and new ones added only when the booking has a via list.
            if (viaLocations != null) {
                viaLocationsContainer.removeAllViews();
                viaLocationsContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < viaLocations.size(); i++) {
                    // Each row is inflated without a parent, and its city text is set on its
                    // second child (index 1). The row layout must keep its text view at that
                    // position.
                    LinearLayout viaCityView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_bookings_via_city, null, false);
                    TextView viaCityText = (TextView) viaCityView.getChildAt(1);
                    viaCityText.setText(viaLocations.get(i));
                    viaLocationsContainer.addView(viaCityView);
                }
            }
        }

        // Stays true only if no cab, driver, vendor or fare detail gets shown
        boolean hideCabAndFareDetailsContainer = false;

        // Shown up front. It is hidden at the end only if the flag below is still true.
        cabAndFareDetailContainer.setVisibility(View.VISIBLE);
        String cabType = booking.getCarType();
        // A car type that is empty or the literal string "null" (in any case) counts as missing.
        // This is the only place that sets the flag to true, and every later branch that shows a
        // section sets it back to false. For example, an inactive intracity booking with no car
        // type and no fare breakup hides the whole container.
        if (StringUtils.isEmpty(cabType) || "null".equalsIgnoreCase(cabType)) {
            cabNumberContainer.setGravity(Gravity.LEFT);
            cabTypeContainer.setVisibility(View.GONE);
            hideCabAndFareDetailsContainer = true;
        } else {
            cabTypeContainer.setVisibility(View.VISIBLE);
            cabTypeValue.setText(cabType);
            hideCabAndFareDetailsContainer = false;
        }
        // The cab number and driver name are shown only for an active booking that has a cab
        // number.
        if (StringUtils.isNotEmpty(booking.getCabNumber()) && activeBooking) {
            cabNumberContainer.setVisibility(View.VISIBLE);
            cabNumberValue.setText(booking.getCabNumber());
            driverDetailsContainer.setVisibility(View.VISIBLE);
            driverNameText.setText(booking.getDriverName());
            hideCabAndFareDetailsContainer = false;
        } else {
            // Without a cab number, the vendor block is aligned left instead.
            vendorDetailsContainer.setGravity(Gravity.LEFT);
            cabNumberContainer.setVisibility(View.GONE);
            driverDetailsContainer.setVisibility(View.GONE);
        }

        // All fare sections start hidden, and at most one of the two branches below shows its own
        // section again.
        intracityFareDetailsContainer.setVisibility(View.GONE);
        intercityFareContainer.setVisibility(View.GONE);
        fareDetailsHeadingContainer.setVisibility(View.GONE);

        // For INTRACITY bookings the vendor block is always hidden, and the fares come from the
        // booking's breakup and trip info instead of a CabResult.
        if (booking.getProductType().equals(ProductType.INTRACITY)) {
            vendorDetailsContainer.setVisibility(View.GONE);

            List<Booking.FareBreakupSegment> segmentList = new ArrayList<>();

            if (CabUtils.hasFareBreakup(booking)) {

                hideCabAndFareDetailsContainer = false;


                intracityFareDetailsContainer.setVisibility(View.VISIBLE);
                fareDetailsHeadingContainer.setVisibility(View.VISIBLE);

                // The link to more fare details is hidden for INTRACITY bookings.
                moreDetailsText.setVisibility(View.GONE);
                // Row order is the booking's own breakup segments first, then the total, advance,
                // discount and payable amount from the trip info, each added only when it is not
                // null.
                if (booking.getFareBreakup() != null) {
                    segmentList.addAll(booking.getFareBreakup());
                }

                if (booking.getTripInfo() != null) {
                    Booking.TripInfo info = booking.getTripInfo();

                    if (info.getAmount() != null) {
                        segmentList.add(new Booking.FareBreakupSegment(getResources().getString(R.string.total_fare_sentence_case), info.getAmount()));
                    }

                    if (info.getAdvance() != null) {
                        segmentList.add(new Booking.FareBreakupSegment(getResources().getString(R.string.advance), info.getAdvance()));
                    }

                    if (info.getDiscount() != null) {
                        segmentList.add(new Booking.FareBreakupSegment(getResources().getString(R.string.discount), info.getDiscount()));
                    }

                    if (info.getPayableAmount() != null) {
                        segmentList.add(new Booking.FareBreakupSegment(getResources().getString(R.string.payable_amount), info.getPayableAmount()));
                    }
                }

                // Old rows are cleared so that a second bind does not stack duplicate rows.
                intracityFareDetailsContainer.removeAllViews();
                for (Booking.FareBreakupSegment segment : segmentList) {
                    // Segments with an empty label or a null value are skipped without a row.
                    if (StringUtils.isNotEmpty(segment.getDisplayText())) {
                        if (segment.getValue() != null) {
                            LinearLayout fareSegmentView = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_fare_breakup_booking_details, null, false);
                            TextView displayText = (TextView) fareSegmentView.findViewById(R.id.tv_display_text);
                            displayText.setTypeface(AppTypefaces.getRegularTypeface());
                            displayText.setText(segment.getDisplayText());

                            TextView valueText = (TextView) fareSegmentView.findViewById(R.id.tv_value);
                            valueText.setTypeface(AppTypefaces.getRegularTypeface());
                            // The value is formatted as the currency symbol, a space and the
                            // value. For example, 249.5 becomes the symbol followed by " 249.5".
                            valueText.setText(currency + " " + df.format(segment.getValue()));

                            intracityFareDetailsContainer.addView(fareSegmentView);
                        }
                    }
                }
            }
        } else {
            // Outside INTRACITY, the vendor block shows the provider name when one is present.
            if (StringUtils.isNotEmpty(booking.getProviderName())) {
                vendorDetailsContainer.setVisibility(View.VISIBLE);
                vendorNameText.setText(booking.getProviderName());
                hideCabAndFareDetailsContainer = false;
            } else {
                vendorDetailsContainer.setVisibility(View.GONE);
            }

            final CabResult cabResult = booking.getCabResult();
            // Intercity fare rows appear only for an active booking that has a CabResult and whose
            // status is not PROCESSING.
            if (cabResult != null && activeBooking && Booking.BookingStatus.PROCESSING != booking.getBookingStatus()) {
                intercityFareContainer.setVisibility(View.VISIBLE);
                fareDetailsHeadingContainer.setVisibility(View.VISIBLE);

                // A base fare of 11, for example, shows as the symbol, " 11/km". A base fare of
                // zero or less hides its row.
                if (cabResult.getBaseFare() > 0) {
                    farePerKmValue.setText(currency + " " + df.format(cabResult.getBaseFare()) + "/km");
                } else {
                    farePerKmContainer.setVisibility(View.GONE);
                }
                if (booking.getTripDurationDays() > 0) {
                    // The day count is printed with a plain "days" suffix, so a one-day trip reads
                    // "1 days".
                    durationValue.setText(booking.getTripDurationDays() + " days");
                } else {
                    durationContainer.setVisibility(View.GONE);
                }
                if (cabResult.getDriverCharge() > 0) {
                    driverAllowanceValue.setText(currency + " " + df.format(cabResult.getDriverCharge()));
                } else {
                    driverAllowanceContainer.setVisibility(View.GONE);
                }
                if (cabResult.getEstimatedFare() > 0) {
                    totalApproxFareValue.setText(currency + " " + df.format(cabResult.getEstimatedFare()));
                } else {
                    totalApproxFareContainer.setVisibility(View.GONE);
                }
                if (cabResult.getAdvanceAmount() > 0) {
                    advanceValue.setText(currency + " " + df.format(cabResult.getAdvanceAmount()));
                } else {
                    advanceContainer.setVisibility(View.GONE);
                }


                // For one-way trips the duration row is reused to show the included distance (for
                // example "250 km"), and the total and per-km labels are renamed to package fare
                // and extra fare per km.
                if (cabResult.getProductTypeEnum() == ProductType.ONEWAY_INTERCITY) {
                    if (cabResult.getIncludedDistance() > 0) {
                        durationContainer.setVisibility(View.VISIBLE);
                        durationText.setText(R.string.included_distance);
                        durationValue.setText(df.format(cabResult.getIncludedDistance()) + " km");
                    } else {
                        durationContainer.setVisibility(View.GONE);
                    }
                    totalApproxFareText.setText(getResources().getString(R.string.package_fare));
                    farePerKmText.setText(getResources().getString(R.string.extra_fare_per_km));
                }

                // The search request is built from the booking at bind time and captured together
                // with cabResult, so the dialog shows the values as they were at that bind.
                final IntercityCabSearchRequest searchRequest = IntercityCabSearchRequest.build(booking);
                moreDetailsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FareDetailDialog dialog = FareDetailDialog.newInstance(cabResult, searchRequest);
                        dialog.show(getSupportFragmentManager(), FareDetailDialog.TAG);
                    }
                });
                hideCabAndFareDetailsContainer = false;
            }
        }

        // Only true when no car type was shown and no later section cleared the flag.
        if (hideCabAndFareDetailsContainer) {
            cabAndFareDetailContainer.setVisibility(View.GONE);
        }

        // Shown by default. The past-booking branch hides it again when it offers neither feedback
        // nor a summary button.
        bottomContainer.setVisibility(View.VISIBLE);

        if (activeBooking) {
            actionsContainer.setVisibility(View.VISIBLE);
            // Once the ride has started or is in progress, the whole action row is hidden,
            // including the cancel text. The branches below still configure their buttons inside
            // that hidden row.
            if (booking.getBookingStatus().equals(Booking.BookingStatus.RIDE_STARTED) || booking.getBookingStatus().equals(Booking.BookingStatus.IN_PROGRESS)) {
                actionsContainer.setVisibility(View.GONE);
            } else {
                cancelBookingText.setVisibility(View.VISIBLE);
                cancelBookingText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelBooking(booking);
                    }
                });
            }

            // With tracking support and a cab number, the secondary action becomes track ride,
            // which refreshes the booking. Call driver is added only before the ride starts.
            if (booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber())) {
                secondaryActionText.setVisibility(View.VISIBLE);
                secondaryActionText.setText(R.string.track_ride);
                secondaryActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refreshBooking(booking);
                    }
                });
                if (StringUtils.isNotEmpty(booking.getDriverNumber())) {
                    if (!booking.getBookingStatus().equals(Booking.BookingStatus.RIDE_STARTED) && !booking.getBookingStatus().equals(Booking.BookingStatus.IN_PROGRESS)) {
                        primaryActionText.setVisibility(View.VISIBLE);
                        primaryActionText.setText(R.string.call_driver);
                        primaryActionText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callNumber(booking.getDriverNumber());
                            }
                        });
                    }
                }


            } else if (booking.isOngoing() && (StringUtils.isNotEmpty(booking.getProviderNumber()) || StringUtils.isNotEmpty(booking.getDriverNumber()))) {
                if (StringUtils.isNotEmpty(booking.getDriverNumber())) {
                    primaryActionText.setVisibility(View.VISIBLE);
                    primaryActionText.setText(R.string.call_driver);
                    primaryActionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callNumber(booking.getDriverNumber());
                        }
                    });
                } else {
                    primaryActionText.setVisibility(View.GONE);
                }

                if (StringUtils.isNotEmpty(booking.getProviderNumber())) {
                    secondaryActionText.setVisibility(View.VISIBLE);
                    secondaryActionText.setText(R.string.call_vendor);
                    secondaryActionText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callNumber(booking.getProviderNumber());
                        }
                    });
                } else {
                    secondaryActionText.setVisibility(View.GONE);
                }
            } else {
                // Otherwise a single primary action fetches the status. Its label follows the
                // status, and handleBookingStatus later routes APPROVED and PAYMENT_PENDING
                // bookings to confirmation or payment.
                secondaryActionText.setVisibility(View.GONE);
                primaryActionText.setVisibility(View.VISIBLE);
                if (booking.getBookingStatus().equals(Booking.BookingStatus.APPROVED)) {
                    primaryActionText.setText(R.string.confirm_and_pay);
                } else if (booking.getBookingStatus().equals(Booking.BookingStatus.PAYMENT_PENDING)) {
                    primaryActionText.setText(R.string.pay_now);
                } else {
                    primaryActionText.setText(R.string.request_status);
                }
                primaryActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fetchBookingStatus(booking);
                    }
                });
            }
        } else {
            actionsContainer.setVisibility(View.GONE);
            // A terminal booking shows the summary button only when it is RIDE_COMPLETE, has no
            // fare breakup, supports tracking and has a cab number.
            if (booking.isTerminal()) {
                if (booking.getBookingStatus() == Booking.BookingStatus.RIDE_COMPLETE && !CabUtils.hasFareBreakup(booking) &&
                        booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber())) {
                    rideSummaryButton.setVisibility(View.VISIBLE);
                }
            } else {
                // An inactive booking that is not terminal hides its status row. It may still show
                // the summary button under a similar rule.
                statusContainer.setVisibility(View.GONE);
                if (booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber()) && !CabUtils.hasFareBreakup(booking)) {
                    rideSummaryButton.setVisibility(View.VISIBLE);
                }
            }

            // The listener is attached whether or not the button ended up visible.
            rideSummaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshBooking(booking);
                }
            });

            // Feedback is offered only for untracked rides that completed or ended, alone in the
            // actions row. Every other past booking hides the bottom bar, unless a ride summary
            // button was made visible above.
            if (!booking.getRideTrackingSupported() && (booking.getBookingStatus().equals(Booking.BookingStatus.RIDE_COMPLETE) || booking.getBookingStatus().equals(Booking.BookingStatus.RIDE_END))) {
                actionsContainer.setVisibility(View.VISIBLE);
                cancelBookingText.setVisibility(View.GONE);
                primaryActionText.setVisibility(View.VISIBLE);
                primaryActionText.setText(R.string.feedback_caps);
                primaryActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openFeedback(booking);
                    }
                });
                secondaryActionText.setVisibility(View.GONE);
            } else if (rideSummaryButton.getVisibility() != View.VISIBLE) {
                bottomContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for the latest booking status. Without a network connection it shows a toast and stops.
     */
    private void fetchBookingStatus(Booking booking) {
        if (!NetworkUtils.isConnected(BookingDetailsActivity.this)) {
            AppUtils.showNoInternetToast(BookingDetailsActivity.this);
            return;
        }

        // The dialog is dismissed by the loader callbacks when the result arrives.
        progressDialog = DialogHelper.showProgressDialog(this, getResources().getString(R.string.getting_status), false);

        Bundle bundle = new Bundle();
        bundle.putSerializable(BOOKING_KEY, booking);
        // Reuses loader id 1 with bookingLoaderCallbacks, so it shares the loader slot with
        // refreshBooking. forceLoad() asks the new loader to load at once instead of depending on
        // its own start behaviour.
        getSupportLoaderManager().restartLoader(1, bundle, bookingLoaderCallbacks).forceLoad();
    }

    /**
     * Places a call once CALL_PHONE is granted. An empty number is ignored without asking for the
     * permission.
     */
    private void callNumber(String number) {
        if (StringUtils.isNotEmpty(number)) {
            callPhoneNumber = number;
            // The number is stored first because the permission listener reads it from the field.
            // onSameThread() delivers the listener callbacks on the calling thread, and request
            // errors are only logged as exceptions.
            Dexter.withActivity(this).withPermission(Manifest.permission.CALL_PHONE).withListener(callPermissionListener).withErrorListener(new PermissionRequestErrorListener() {
                @Override
                public void onError(DexterError error) {
                    Crashlytics.logException(new Throwable(error.toString()));
                }
            }).onSameThread().check();
        }
    }

    /**
     * Adds the review fragment over the content root with slide animations and puts it on the back
     * stack, so Back removes it. commitAllowingStateLoss lets the commit go ahead even after the
     * activity state has been saved.
     */
    private void openFeedback(Booking booking) {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.abc_slide_out_bottom).
                add(android.R.id.content, CabReviewFragment.newInstance(booking.getProviderId(), booking.getProductType().getProductType()), CabReviewFragment.TAG).addToBackStack(CabReviewFragment.TAG).commitAllowingStateLoss();
    }

    /**
     * Adds the rating view only when the intent sets the flag to true. The view is added together
     * with its analytics call.
     */
    private void showEffectiveRating() {
        if (getIntent() != null && getIntent().getBooleanExtra("KEY_SHOW_EFFECTIVE_RATING", false)) {
            effectiveRatingContainer.addView(new EffectiveRatingView(this, EffectiveRatingView.State.INITIAL));
            CabAnalytics.trackEffectiveRating(null);
        }
    }

    /**
     * Returns false, shows a toast naming the provider and opens the accounts screen when the
     * provider is supported but has no valid token. Providers that are not supported always pass.
     */
    private boolean checkProviderLogin(int providerId) {
        if (AuthManager.isSupportedProvider(providerId) && !AuthManager.getInstance(this).hasValidToken(providerId)) {
            SuperToast.create(this, String.format(getResources().getString(R.string.provider_login_request_message), CabUtils.getProviderName(providerId)), 3500).show();
            startActivity(new Intent(this, MyAccountsPreferenceActivity.class));
            return false;
        }
        return true;
    }

    /**
     * Checks the provider login first and then asks for confirmation. The network is checked only
     * after the user confirms.
     */
    private void cancelBooking(final Booking booking) {
        if (!checkProviderLogin(booking.getProviderId())) {
            return;
        }

        DialogHelper.showCancelBookingDialog(this, new DialogHelper.ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (!NetworkUtils.isConnected(BookingDetailsActivity.this)) {
                    AppUtils.showNoInternetToast(BookingDetailsActivity.this);
                    return;
                }

                // Bookings with the CALL cancellation type are cancelled by phoning the provider.
                // If there is no provider number, confirming does nothing.
                if (Booking.CancellationType.CALL == booking.getCancellationType()) {
                    if (StringUtils.isNotEmpty(booking.getProviderNumber())) {
                        callNumber(booking.getProviderNumber());
                    }
                } else {
                    // The request must exist before either branch below runs, because
                    // onServiceConnected and the helper both read this field.
                    cancelRequest = CancelCabRequest.fromBooking(booking);
                    if (controllerService == null) {
                        Intent controllerIntent = new Intent(BookingDetailsActivity.this, CabBookingControllerService.class);
                        // A successful bind leads to onServiceConnected, which registers the
                        // listener and starts the helper. If the service is already bound, the
                        // helper starts here directly.
                        controllerBound = bindService(controllerIntent, controllerConnection, Context.BIND_AUTO_CREATE) || controllerBound;
                    } else {
                        new CabCancelHelper().startCancel(BookingDetailsActivity.this, cancelRequest, cancelCallback);
                    }
                }
            }
        });
    }

    /**
     * Refreshes the booking through the same loader as fetchBookingStatus. The network check comes
     * before the login check here, which is the reverse of the order in cancelBooking.
     */
    private void refreshBooking(Booking booking) {
        if (!NetworkUtils.isConnected(this)) {
            AppUtils.showNoInternetToast(this);
            return;
        }

        if (!checkProviderLogin(booking.getProviderId())) {
            return;
        }

        // The progress dialog has an empty message, and the loader callbacks dismiss it.
        progressDialog = DialogHelper.showProgressDialog(this, "", false);
        Bundle bundle = new Bundle();
        bundle.putSerializable(BOOKING_KEY, booking);
        getSupportLoaderManager().restartLoader(1, bundle, bookingLoaderCallbacks).forceLoad();

    }

    /**
     * Finishes this screen after starting the summary, so Back does not return here.
     */
    private void openRideSummary(Booking booking) {
        Intent intent = new Intent(this, RideSummaryActivity.class);
        intent.putExtra("KEY_BOOKING", booking);
        startActivity(intent);
        finish();
    }

    /**
     * Routes the freshly loaded booking by product and status, then always binds it. finish() does
     * not stop this method, so bindBooking still runs after another screen has been started.
     */
    private void handleBookingStatus(final Booking booking, Booking.BookingStatus oldStatus) {
        // Recomputed from isStale(), because the loader's booking does not carry the flag set in
        // onCreate.
        boolean isActive = !booking.isStale();
        booking.setActiveBooking(isActive);

        if (ProductType.INTRACITY == booking.getProductType()) {
            if (booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber())) {
                // A tracked INTRACITY ride that has a cab number and is in one of these live
                // statuses moves to the tracking screen, and this screen finishes.
                if (Booking.BookingStatus.CALL_DRIVER == booking.getBookingStatus() || Booking.BookingStatus.IN_PROGRESS == booking.getBookingStatus()
                        || Booking.BookingStatus.ARRIVING == booking.getBookingStatus() || Booking.BookingStatus.RIDE_STARTED == booking.getBookingStatus()
                        || Booking.BookingStatus.BOOKED == booking.getBookingStatus()) {

                    Intent intent = new Intent(this, RideTrackingActivity.class);
                    intent.putExtra("KEY_BOOKING", booking);
                    startActivity(intent);
                    finish();
                } else if (Booking.BookingStatus.RIDE_COMPLETE == booking.getBookingStatus()) {

                    // Redemption is tried only when the remote flag creditsEnabled (true by
                    // default) is on, the booking became RIDE_COMPLETE with this fetch, and
                    // invites are enabled for the provider. For example, RIDE_STARTED before and
                    // RIDE_COMPLETE now tries redemption, while RIDE_COMPLETE both times opens the
                    // summary directly.
                    if (RemoteConstants.getBoolean("creditsEnabled", Boolean.TRUE)
                            && oldStatus != Booking.BookingStatus.RIDE_COMPLETE
                            && CabUtils.isInviteEnabled(booking.getProviderId())) {

                        // A one-element array lets the anonymous callback both assign the dialog
                        // and refer to it from its own action.
                        final AlertDialog[] dialog = new AlertDialog[1];
                        try {
                            double totalFare = 0.0;
                            if (booking.getTripInfo() != null) {
                                // Stays 0.0 when there is no trip info. getAmount() returns an
                                // object that can be null, and unboxing a null throws, which the
                                // catch below turns into opening the summary.
                                totalFare = booking.getTripInfo().getAmount();
                            }
                            InviteHelper.RedemptionCallback redemptionCallback = new InviteHelper.RedemptionCallback() {
                                @Override
                                public void onSuccess() {
                                    // Both outcomes end on the ride summary. On success the
                                    // credits-transferred dialog is shown first, and its action opens the
                                    // summary.
                                    if (isFinishing()) {
                                        return;
                                    }
                                    dialog[0] = null;
                                    dialog[0] = DialogHelper.createCitrusTransferDialog(BookingDetailsActivity.this, new DialogHelper.ActionCallback() {
                                        @Override
                                        public void onAction() {
                                            dialog[0].dismiss();
                                            openRideSummary(booking);
                                        }
                                    }, 1);
                                    dialog[0].show();
                                }

                                @Override
                                public void onFailure() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    openRideSummary(booking);
                                }
                            };

                            // Sends the booking id, the provider id as a string, the reward amount
                            // from the remote constant inviteAndEarnAmount (50 by default) and the
                            // total fare.
                            InviteHelper.getInstance().redeemForRide(booking.getBookingId(), Integer.toString(booking.getProviderId()),
                                    RemoteConstants.getInteger("inviteAndEarnAmount", Integer.valueOf(50)).intValue(),
                                    totalFare, redemptionCallback);
                        } catch (Exception e) {
                            // Any exception thrown while setting up or starting redemption is
                            // printed, and the summary then opens directly.
                            e.printStackTrace();
                            openRideSummary(booking);
                        }
                    } else {
                        openRideSummary(booking);
                    }
                }
            } else if (StringUtils.isEmpty(booking.getCabNumber()) && StringUtils.isNotEmpty(booking.getBookingId()) && booking.getActiveBooking()) {
                DialogHelper.showLookingForTaxiDialog(this, new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {

                    }
                });
            }
        } else {
            // Non-INTRACITY statuses: PROCESSING shows an information dialog, and APPROVED or
            // SUPPLIER_ACCEPTED opens the confirmation screen in booking launch mode.
            if (Booking.BookingStatus.PROCESSING == booking.getBookingStatus()) {
                DialogHelper.createOkDialog(this, null, getResources().getString(R.string.searching_cheapest_provider_dialog_message), null);
            } else if (Booking.BookingStatus.APPROVED == booking.getBookingStatus() || Booking.BookingStatus.SUPPLIER_ACCEPTED == booking.getBookingStatus()) {
                Intent i = new Intent(this, IntercityCabConfirmationActivity.class);
                i.putExtra("KEY_LAUNCH_MODE", IntercityCabConfirmationActivity.MODE.LAUNCH_FROM_BOOKING);
                i.putExtra("KEY_BOOKING", booking);
                startActivity(i);
                finish();
            } else if (Booking.BookingStatus.PAYMENT_PENDING == booking.getBookingStatus()) {
                // PAYMENT_PENDING goes to the native payment screen when a CabResult exists, and
                // to the web view screen otherwise. The booking is attached in both cases.
                Intent i;
                if (booking.getCabResult() != null) {
                    i = new Intent(this, IntercityPaymentActivity.class);
                    i.putExtra("KEY_CAB_RESULT", booking.getCabResult());
                    i.putExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST", IntercityCabSearchRequest.build(booking));
                } else {
                    i = new Intent(this, CabWebviewActivity.class);
                }
                i.putExtra("KEY_BOOKING", booking);
                startActivity(i);
                finish();
            }
        }

        // Binds the booking in every case, including when this screen is already finishing.
        bindBooking(booking);
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress dialog while the window still exists, before the superclass tears
        // the activity down.
        DialogHelper.dismissSafely(progressDialog);
        super.onDestroy();
        // Unbinds whenever a bind was made, whether or not the connection has arrived.
        if (controllerBound) {
            unbindService(controllerConnection);
        }
    }
}
