/*
 * Shows a paged list of cab bookings, either past or upcoming depending on a fragment argument,
 * and routes the actions taken on each row. On every resume the list is emptied and loader 1
 * fetches pages of ten bookings, starting at the current list size; scrolling to the end fetches
 * the next page until a null or empty page sets allLoaded. Row actions open details, place a call
 * once CALL_PHONE is granted, or refresh one booking through loader 2 and then open a screen that
 * depends on its product type and status. Cancelling binds CabBookingControllerService on first
 * use, asks for a reason, and gets the outcome back through cancelCallback. The fields
 * progressDialog, cancelRequest, cancelPosition and phoneNumber carry state between these
 * asynchronous steps.
 */
package com.jalrono.cabs.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.BookingDetailsActivity;
import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.RideTrackingActivity;
import com.jalrono.cabs.adapters.BookingAdapter;
import com.jalrono.cabs.intercity.searchdetail.IntercityBookingCancelledActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityCabConfirmationActivity;
import com.jalrono.cabs.intercity.searchdetail.IntercityPaymentActivity;
import com.jalrono.cabs.intercity.searchresults.CabWebviewActivity;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabs.widget.WidgetResetter;
import com.jalrono.cabslib.booking.CabBookingControllerService;
import com.jalrono.cabslib.booking.RideSummaryActivity;
import com.jalrono.cabslib.booking.ui.CabCancelHelper;
import com.jalrono.cabslib.booking.loader.BookingListLoader;
import com.jalrono.cabslib.booking.loader.BookingLoader;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.utils.AppUtils;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class BookingsFragment extends Fragment {

    /**
     * Passed as the category of the analytics event sent when an intercity booking is cancelled.
     */
    public static final String TAG = "b";
    public static final String CANONICAL_NAME = BookingsFragment.class.getCanonicalName();
    /**
     * Read once in onCreate and passed to both the list loader and the adapter, so one instance
     * shows only one of the two lists.
     */
    private boolean pastBooking;
    /**
     * Holds the number between requestCallPermission and the asynchronous permission result; the
     * grant callback replaces it with its encoded form.
     */
    private String phoneNumber;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BookingAdapter adapter;
    private ProgressBar bottomProgressBar;
    /**
     * Null until the first non-empty page arrives; after that it is the list the adapter shows,
     * and later pages are appended to this same object, so its indices match adapter positions.
     */
    private List<Booking> bookings;
    /**
     * Set only by the scroll listener and cleared when any page result arrives, so a second
     * request for the same page is not made while one is in flight.
     */
    private boolean loading;
    /**
     * Set when a page comes back null or empty, which stops scroll-triggered loads until onResume
     * resets it.
     */
    private boolean allLoaded;
    /**
     * One slot shared by list loading, status refresh and cancellation; each new dialog replaces
     * the reference, so a dismiss acts on the dialog shown most recently.
     */
    private Dialog progressDialog;
    /**
     * Null until the service connection delivers the binder; while it is null, a cancellation must
     * bind first.
     */
    private CabBookingControllerService bookingService;

    /**
     * Records whether a bindService call returned true, so that onDestroy knows to unbind.
     */
    private boolean serviceBound;
    /**
     * Together with cancelPosition, carries the pending cancellation through the confirm dialog,
     * the bind and the reason picker; cancelPosition indexes bookings when the service reports
     * success.
     */
    private CancelCabRequest cancelRequest;
    private int cancelPosition;

    /**
     * The flag goes into the arguments bundle so it survives recreation of the fragment; onCreate
     * reads it back.
     */
    public static BookingsFragment newInstance(boolean pastBooking) {
        BookingsFragment fragment = new BookingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_PAST_BOOKING", pastBooking);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments pastBooking keeps its default of false, so the upcoming list is shown.
        if (getArguments() != null) {
            pastBooking = getArguments().getBoolean("KEY_PAST_BOOKING", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bookings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onResume() {
        // The list is reloaded from offset zero on each resume; when offline nothing is cleared,
        // so the bookings already shown stay on screen.
        super.onResume();
        if (!NetworkUtils.isConnected(getActivity())) {
            SuperToast.create(getActivity(), getResources().getString(R.string.no_internet_connectivity), 2000, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
        }
        else {
            // Resets paging so that a list which had been fully loaded can grow again.
            allLoaded = false;
            if(bookings != null){
                // The same list object is cleared rather than set to null, so the adapter stays
                // attached and the size drops to 0; the loader then starts again at offset zero.
                bookings.clear();
                adapter.notifyDataSetChanged();
            }
            // An earlier dialog is closed before the reference is replaced; otherwise it would
            // stay on screen with no handle left to dismiss it.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = DialogHelper.showProgressDialog(getActivity(), getResources().getString(R.string.getting_bookings), true);
            // The bottom bar is only for pages loaded by scrolling, and the first page uses the
            // dialog instead.
            bottomProgressBar.setVisibility(View.GONE);
            loadBookings();
        }
    }

    /**
     * No adapter is attached here; one is created when the first non-empty page arrives.
     */
    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_bookings);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        bottomProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_bottom);
    }

    private void loadBookings() {

        Bundle args = new Bundle();
        args.putBoolean("KEY_PAST_BOOKING", pastBooking);
        String email = IxiAuth.getInstance().getEmail();
        // When the auth store has no email or holds the literal text "null", the primary Google
        // account on the device is used instead.
        if(StringUtils.isEmpty(email) || "null".equalsIgnoreCase(email)){
            email = AppUtils.getPrimaryGoogleAccount(getActivity());
        }
        args.putString("KEY_MOBILE", IxiAuth.getInstance().getPhoneNumber());
        args.putString("KEY_EMAIL", email);
        // restartLoader throws away any loader with id 1, so onCreateLoader runs again and takes
        // the current list size as the offset; forceLoad starts the fetch at once. For example,
        // with 20 bookings shown, the new loader asks for 10 starting at 20.
        getLoaderManager().restartLoader(1, args, bookingsLoaderCallbacks).forceLoad();
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only a downward scroll can reach the end; dy of zero or less covers upward scrolls
            // and layout passes.
            if (dy <= 0)
                return;

            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // The end is reached when the first visible position plus the on-screen child count
            // covers every item. For example, with 10 items, first visible 4 and 6 children, 4 + 6
            // = 10 >= 10, so the next page is requested.
            if (!allLoaded && !loading && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                // End has been reached
                loading = true;
                bottomProgressBar.setVisibility(View.VISIBLE);
                loadBookings();
            }
        }
    };

    private LoaderManager.LoaderCallbacks<List<Booking>> bookingsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Booking>>() {

        // Both the first page and every later page pass through here.
        public void handleBookings(Loader<List<Booking>> loader, List<Booking> data) {

            // Cleared before any early return, so a page that comes back null or empty still ends
            // the in-flight state.
            loading = false;
            if(progressDialog != null && progressDialog.isShowing()){
                DialogHelper.dismissSafely(progressDialog);
            }
            bottomProgressBar.setVisibility(View.GONE);
            // A null result is treated as the end of the list, so paging stops until the next
            // onResume.
            if(data == null){
                allLoaded = true;
                return;
            }

            if (data.size() == 0) {
                allLoaded = true;
                // The toast appears only when nothing has been shown at all; an empty later page
                // ends paging without a message.
                if (bookings == null || bookings.size() == 0) {
                    SuperToast.create(getActivity(), getResources().getString(R.string.no_bookings_found), 2000, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                }
                return;
            }

            // On the first page the loader's list itself becomes the backing list, and the adapter
            // is created with the row action listener.
            if (bookings == null) {
                bookings = data;
                adapter = new BookingAdapter(getActivity(), bookings, pastBooking);
                adapter.setListener(adapterListener);
                recyclerView.setAdapter(adapter);
            }
            else {
                // Later pages are appended and the whole adapter is refreshed, keeping the earlier
                // positions unchanged.
                bookings.addAll(data);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public Loader<List<Booking>> onCreateLoader(int id, Bundle args) {
            // The flag is read from the bundle, which loadBookings filled from the field.
            boolean pastBooking = args.getBoolean("KEY_PAST_BOOKING");
            // The offset is the number of bookings already held (0 before the first page), and the
            // page size is 10.
            return new BookingListLoader(getActivity(), bookings != null ? bookings.size() : 0, 10, pastBooking);
        }

        @Override
        public void onLoadFinished(Loader<List<Booking>> loader, List<Booking> data) {
            handleBookings(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<List<Booking>> loader) {

        }
    };

    /**
     * Turns row actions into screens, status refreshes, calls or cancellations.
     */
    private BookingAdapter.BookingListener adapterListener = new BookingAdapter.BookingListener() {

        @Override
        public void onBookingSelected(Booking booking) {

            Intent intent = new Intent(getActivity(), BookingDetailsActivity.class);
            intent.putExtra(BookingDetailsActivity.BOOKING_KEY, booking);
            startActivity(intent);
        }

        // The booking's status is refreshed before any screen is chosen; unlike tracking and
        // summary, no provider login is checked here.
        @Override
        public void onPrimaryAction(Booking booking, int position) {

            if (!NetworkUtils.isConnected(getActivity())) {
                AppUtils.showNoInternetToast(getActivity());
                return;
            }

            progressDialog = DialogHelper.showProgressDialog(getActivity(), getResources().getString(R.string.getting_status), false);
            Bundle args = new Bundle();
            args.putSerializable("KEY_BOOKING", booking);
            args.putInt("KEY_BOOKING_POSITION", position);

            // Loader id 2 is shared by the primary action, tracking and summary; restartLoader
            // replaces any pending status request, so only the result for the latest tap is
            // handled.
            getLoaderManager().restartLoader(2, args, statusLoaderCallbacks).forceLoad();
        }

        @Override
        public void onCall(String phoneNumber) {
            requestCallPermission(phoneNumber);
        }

        @Override
        public void onTrackRide(Booking booking, final int position) {

            if (!NetworkUtils.isConnected(getActivity())) {
                AppUtils.showNoInternetToast(getActivity());
                return;
            }

            if (!isProviderLoggedIn(booking.getProviderId())) {
                return;
            }

            progressDialog = DialogHelper.showProgressDialog(getActivity(), "", false);

            Bundle args = new Bundle();
            args.putSerializable("KEY_BOOKING", booking);
            args.putInt("KEY_BOOKING_POSITION", position);

            getLoaderManager().restartLoader(2, args, statusLoaderCallbacks).forceLoad();
        }

        @Override
        public void onRideSummary(Booking booking, final int position) {
            if (!NetworkUtils.isConnected(getActivity())) {
                AppUtils.showNoInternetToast(getActivity());
                return;
            }

            if (!BookingsFragment.this.isProviderLoggedIn(booking.getProviderId())) {
                return;
            }

            // When the booking already has fare details the summary opens directly; otherwise the
            // status is refreshed and handleBookingStatus decides, which for a completed intracity
            // ride also ends at the summary.
            if(!CabUtils.hasFareBreakup(booking)){
                progressDialog = DialogHelper.showProgressDialog(getActivity(), "", false);

                Bundle args = new Bundle();
                args.putSerializable("KEY_BOOKING", booking);
                args.putInt("KEY_BOOKING_POSITION", position);

                getLoaderManager().restartLoader(2, args, statusLoaderCallbacks).forceLoad();
            }
            else {
                Intent intent = new Intent(getActivity(), RideSummaryActivity.class);
                intent.putExtra("KEY_BOOKING", booking);
                startActivity(intent);
                getActivity().finish();
            }
        }

        @Override
        public void onCancelBooking(final Booking booking, final int position) {

            if (!BookingsFragment.this.isProviderLoggedIn(booking.getProviderId())) {
                return;
            }

            DialogHelper.showCancelBookingDialog(getActivity(), new DialogHelper.ConfirmCallback() {

                @Override
                public void onConfirm() {

                    if (!NetworkUtils.isConnected(getActivity())) {
                        AppUtils.showNoInternetToast(getActivity());
                        return;
                    }

                    // Bookings of the CALL cancellation type are cancelled by phoning the
                    // provider; with no provider number, confirming does nothing.
                    if (Booking.CancellationType.CALL == booking.getCancellationType()) {
                        if (StringUtils.isNotEmpty(booking.getProviderNumber())) {
                            requestCallPermission(booking.getProviderNumber());
                        }
                    }
                    else {
                        // Kept in fields because the flow may continue later in onServiceConnected
                        // rather than here.
                        cancelRequest = CancelCabRequest.fromBooking(booking);
                        cancelPosition = position;
                        // On the first cancellation the service is bound, and the reason picker
                        // starts from onServiceConnected once the binder arrives; the return keeps
                        // it from starting twice.
                        if (bookingService == null) {
                            Intent intent = new Intent(getActivity(), CabBookingControllerService.class);
                            // The OR keeps serviceBound true once any bind has succeeded, so a
                            // later failed bind does not clear the need to unbind.
                            serviceBound = getActivity().bindService(intent, serviceConnection, getActivity().BIND_AUTO_CREATE) || serviceBound;
                            return;
                        }

                        // With the service already connected the reason picker starts at once; the
                        // chosen reason arrives in cancelReasonListener.
                        new CabCancelHelper().startCancel((AppCompatActivity) getActivity(), cancelRequest, cancelReasonListener);
                    }
                }
            });
        }
    };

    private LoaderManager.LoaderCallbacks<Booking> detailsLoaderCallbacks = new LoaderManager.LoaderCallbacks<Booking>() {

        private Booking.BookingStatus status;
        private int position;

        public void handleDetails(Loader<Booking> loader, Booking booking) {

            DialogHelper.dismissSafely(progressDialog);
            if (booking == null) {
                return;
            }

            handleBookingStatus(booking, position, status);
        }

        @Override
        public Loader<Booking> onCreateLoader(int id, Bundle args) {

            this.position = args.getInt("KEY_BOOKING_POSITION");
            Booking booking = (Booking) args.getSerializable("KEY_BOOKING");
            if (booking != null) {
                status = booking.getBookingStatus();
            }
            return new BookingLoader(getActivity(), booking);
        }

        @Override
        public void onLoadFinished(Loader<Booking> loader, Booking booking) {
            handleDetails(loader, booking);
        }

        @Override
        public void onLoaderReset(Loader<Booking> loader) {

        }
    };

    /**
     * Registered on the service in onServiceConnected; reports the start, success or failure of a
     * cancellation begun by startCancel.
     */
    public CabBookingControllerService.CancelListener cancelCallback = new CabBookingControllerService.CancelListener() {

        @Override
        public void onCancelStarted() {
            // Replaces the progressDialog reference, so the dismiss in either outcome below closes
            // this dialog.
            progressDialog = DialogHelper.showProgressDialog(getActivity(), getResources().getString(R.string.cancelling_booking), false);
        }

        @Override
        public void onCancelSucceeded(CancelCabResponse response) {

            DialogHelper.dismissSafely(progressDialog);

            // An error response still counts as success when its status is
            // BOOKING_ALREADY_CANCELLED or CANCELLED, in any case; an empty or any other status
            // shows the toast and leaves the row as it was.
            if (response.getError()) {
                if (!StringUtils.isNotEmpty(response.getStatus())
                        || (!response.getStatus().equalsIgnoreCase("BOOKING_ALREADY_CANCELLED") && !response.getStatus().equalsIgnoreCase("CANCELLED"))) {
                    SuperToast.create(getActivity(), getResources().getString(R.string.issue_cancellation), 2000, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    return;
                }
            }

            // cancelPosition was captured when the user confirmed, and this check skips the update
            // if the list has since shrunk below it, for example after onResume cleared it.
            if (bookings.size() > cancelPosition && bookings.get(cancelPosition) != null) {

                final Booking booking = bookings.get(cancelPosition);
                booking.setBookingStatus(Booking.BookingStatus.CANCELLED);
                booking.setActiveBooking(false);
                adapter.notifyItemChanged(cancelPosition);

                WidgetResetter.reset(getActivity());
                long timestamp = System.currentTimeMillis();

                // The analytics event is sent only for bookings that are not intracity, with the
                // provider id as its value.
                if (ProductType.INTRACITY != booking.getProductType()) {
                    JalronoTracker.getInstance().sendEvent(getActivity(), TAG, "intercity_cab_cancel", "provider", String.valueOf(booking.getProviderId()));
                }

                // A positive refund opens the refund screen with the booking and amount and
                // finishes the host activity; otherwise a success dialog is shown whose confirm
                // does nothing.
                if (response.getRefundAmount() > 0) {

                    Intent intent = new Intent(getActivity(), IntercityBookingCancelledActivity.class);
                    intent.putExtra("KEY_BOOKING", booking);
                    intent.putExtra("KEY_REFUND_AMOUNT", response.getRefundAmount());
                    startActivity(intent);
                    getActivity().finish();

                }
                else {
                    DialogHelper.createCanceledSuccessDialog(getActivity(), new DialogHelper.ConfirmCallback() {

                        @Override
                        public void onConfirm() {

                        }
                    }, true);
                }
            }
        }

        @Override
        public void onCancelFailed(AuthError errorResult) {

            DialogHelper.dismissSafely(progressDialog);
            String message = getResources().getString(R.string.issue_cancellation);
            if (errorResult != null) {
                message = errorResult.getMessage();
            }

            SuperToast.create(getActivity(), message, 3500, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
        }
    };

    /**
     * Stores the refreshed booking at the tapped position and marks it active unless it is stale,
     * then picks a screen from its product type and status. Statuses that match no branch only
     * refresh the row. The position must still be inside bookings, because set throws otherwise.
     */
    private void handleBookingStatus(final Booking booking, final int position, final Booking.BookingStatus previousStatus) {

        bookings.set(position, booking);
        booking.setActiveBooking(!booking.isStale());

        // Intracity bookings that support tracking and have a cab number go to live tracking in
        // any of the five ongoing statuses, or to the summary when the ride is complete.
        if (ProductType.INTRACITY == booking.getProductType()) {
            //intra city
            if (booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber())) {
                //tracking supported
                if ((Booking.BookingStatus.CALL_DRIVER == booking.getBookingStatus())
                        || (Booking.BookingStatus.IN_PROGRESS == booking.getBookingStatus())
                        || (Booking.BookingStatus.RIDE_STARTED == booking.getBookingStatus())
                        || (Booking.BookingStatus.ARRIVING == booking.getBookingStatus())
                        || (Booking.BookingStatus.BOOKED == booking.getBookingStatus())) {

                    Intent intent = new Intent(getActivity(), RideTrackingActivity.class);
                    intent.putExtra("KEY_BOOKING", booking);
                    startActivity(intent);
                    getActivity().finish();
                }
                else if (Booking.BookingStatus.RIDE_COMPLETE == booking.getBookingStatus()) {
                    //ride complete

                    if (RemoteConstants.getBoolean("creditsEnabled", Boolean.TRUE)
                            && (previousStatus != Booking.BookingStatus.RIDE_COMPLETE) && CabUtils.isInviteEnabled(booking.getProviderId())) {

                        // The invite reward is tried only when credits are enabled in remote
                        // config (default true), the ride has just turned complete in this
                        // refresh, and invites are enabled for the provider; failure, an exception
                        // and every other case end at the ride summary.
                        try {
                            // The fare stays 0 when the booking has no trip info.
                            double fare = 0;
                            if (booking.getTripInfo() != null) {
                                fare = booking.getTripInfo().getAmount().doubleValue();
                            }

                            // The reward amount comes from remote config, with 50 as the default.
                            InviteHelper.getInstance().redeemForRide(booking.getBookingId(), Integer.toString(booking.getProviderId()),
                                    RemoteConstants.getInteger("inviteAndEarnAmount", Integer.valueOf(50)).intValue(), fare, new InviteHelper.RedemptionCallback() {

                                        // Kept as a field so the button callback can dismiss the
                                        // dialog it belongs to.
                                        AlertDialog dialog;

                                        @Override
                                        public void onSuccess() {

                                            // The callback can arrive after the fragment has left
                                            // its activity; it then returns without showing the
                                            // dialog or opening the summary.
                                            if (getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }

                                            dialog = DialogHelper.createCitrusTransferDialog(getActivity(), new DialogHelper.ActionCallback() {
                                                @Override
                                                public void onAction() {
                                                    dialog.dismiss();
                                                    //go to ride summary
                                                    openRideSummary(booking);

                                                }
                                            }, 1);

                                            dialog.show();
                                        }

                                        @Override
                                        public void onFailure() {
                                            //go to ride summary
                                            openRideSummary(booking);
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            //go to ride summary
                            openRideSummary(booking);
                        }
                    }
                    else {
                        //go to ride summary
                        openRideSummary(booking);
                    }
                }
            }
            else if (StringUtils.isEmpty(booking.getCabNumber()) && StringUtils.isNotEmpty(booking.getBookingId()) && booking.getActiveBooking()) {
                //no cab assigned yet

                DialogHelper.showLookingForTaxiDialog(getActivity(), new DialogHelper.ConfirmCallback() {

                    @Override
                    public void onConfirm() {
                    }
                });
            }
        }
        else {
            //inter city

            if (Booking.BookingStatus.PROCESSING == booking.getBookingStatus()) {
                // A booking still being processed only gets an information dialog, and the list
                // stays open.
                DialogHelper.createOkDialog(getActivity(), null, getResources().getString(R.string.searching_cheapest_provider_dialog_message), null);
            }
            else if ((Booking.BookingStatus.APPROVED == booking.getBookingStatus()) || (Booking.BookingStatus.SUPPLIER_ACCEPTED == booking.getBookingStatus())) {

                // Approved or supplier-accepted intercity bookings open the confirmation screen in
                // its from-booking mode.
                Intent intent = new Intent(getActivity(), IntercityCabConfirmationActivity.class);
                intent.putExtra("KEY_LAUNCH_MODE", IntercityCabConfirmationActivity.MODE.LAUNCH_FROM_BOOKING);
                intent.putExtra("KEY_BOOKING", booking);
                startActivity(intent);
                getActivity().finish();
            }
            else if (Booking.BookingStatus.PAYMENT_PENDING == booking.getBookingStatus()) {

                // With a stored cab result, the payment screen receives it along with a search
                // request rebuilt from the booking; without one, a web view screen receives only
                // the booking.
                Intent intent = null;
                if (booking.getCabResult() != null) {
                    intent = new Intent(getActivity(), IntercityPaymentActivity.class);
                    intent.putExtra("KEY_CAB_RESULT", booking.getCabResult());
                    intent.putExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST", IntercityCabSearchRequest.build(booking));
                }
                else {
                    intent = new Intent(getActivity(), CabWebviewActivity.class);
                }

                intent.putExtra("KEY_BOOKING", booking);
                startActivity(intent);
                getActivity().finish();
            }
        }

        // Runs after every branch, including those that start another activity, so the row shows
        // the refreshed status.
        adapter.notifyItemChanged(position);
    }

    private void openRideSummary(Booking booking) {
        // The guard lets this be called from asynchronous callbacks that may arrive after the
        // activity has gone.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Intent intent = new Intent(getActivity(), RideSummaryActivity.class);
        intent.putExtra("KEY_BOOKING", booking);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Returns false, with a toast and a jump to account settings, only for a supported provider
     * that has no valid token; any other provider passes. Callers stop their action when it
     * returns false.
     */
    private boolean isProviderLoggedIn(int providerId) {
        if (AuthManager.isSupportedProvider(providerId)
                && !AuthManager.getInstance(getActivity()).hasValidToken(providerId)) {

            SuperToast.create(getActivity(), String.format(getResources().getString(R.string.provider_login_request_message), CabUtils.getProviderName(providerId)), 3500).show();
            Intent tempIntent = new Intent(getActivity(), MyAccountsPreferenceActivity.class);
            startActivity(tempIntent);

            return false;
        }

        return true;
    }

    /**
     * status and position are captured from the bundle in onCreateLoader and read in handleStatus;
     * because id 2 is restarted for each request, they always describe the latest one.
     */
    private LoaderManager.LoaderCallbacks<Booking> statusLoaderCallbacks = new LoaderManager.LoaderCallbacks<Booking>() {
        private Booking.BookingStatus status;
        private int position;

        public void handleStatus(Loader<Booking> loader, final Booking booking) {

            // The dialog is closed even when the result is null, and a null result then ends the
            // flow.
            DialogHelper.dismissSafely(progressDialog);
            if (booking == null) {
                return;
            }

            handleBookingStatus(booking, position, status);
        }

        @Override
        public Loader<Booking> onCreateLoader(int id, Bundle args) {

            position = args.getInt("KEY_BOOKING_POSITION");
            Booking booking = (Booking) args.getSerializable("KEY_BOOKING");
            if(booking != null) {
                // The status from before the refresh is kept so handleBookingStatus can tell
                // whether the ride has only just completed.
                status = booking.getBookingStatus();
            }
            return new BookingLoader(BookingsFragment.this.getActivity(), booking);
        }

        @Override
        public void onLoadFinished(Loader<Booking> loader, Booking booking) {

            handleStatus(loader, booking);
        }

        @Override
        public void onLoaderReset(Loader<Booking> loader) {

        }
    };

    //================================================================================
    // Call permission
    //================================================================================

    private PermissionListener callPermissionListener = new PermissionListener() {

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // The request continues without showing any explanation to the user.
            token.continuePermissionRequest();
        }

        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (StringUtils.isNotEmpty(phoneNumber)) {

                try {
                    // URLEncoder turns spaces into "+", so each "+" is swapped for "%20"
                    // afterwards; a literal plus was already encoded as "%2B". For example, "+91
                    // 98" becomes "%2B91+98", then "%2B91%2098".
                    phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8").replace("+", "%20");
                    // ACTION_CALL dials straight away without showing the dialer, which is why
                    // CALL_PHONE must be granted first.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                }
                catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // A duration of 0 is the library's long-duration constant; the action opens the app's
            // system settings page, where the permission can be granted by hand.
            Snackbar.make(getActivity().findViewById(android.R.id.content), "Please grant us Call permission to use this feature.", 0).setAction("Settings",
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getActivity().getPackageName(), null));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }).setActionTextColor(getResources().getColor(android.R.color.holo_red_light)).show();
        }
    };

    /**
     * Empty numbers are ignored. The number is stored in a field before the check because the
     * grant arrives in a listener that takes no arguments; errors from the permission library are
     * logged to Crashlytics.
     */
    private void requestCallPermission(String phoneNumber) {
        if (StringUtils.isNotEmpty(phoneNumber)) {
            this.phoneNumber = phoneNumber;
            Dexter.withActivity(getActivity()).withPermission("android.permission.CALL_PHONE").withListener(callPermissionListener).withErrorListener(new PermissionRequestErrorListener() {

                @Override
                public void onError(DexterError error) {
                    Crashlytics.logException(new Throwable(error.toString()));
                }
            }).check();
        }
    }

    //================================================================================
    // Service
    //================================================================================

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Besides storing the service and registering cancelCallback, this resumes the
        // cancellation that caused the bind, using the cancelRequest stored in onConfirm.
        public void onServiceConnected(ComponentName className, IBinder service) {
            bookingService = ((CabBookingControllerService.ServiceBinder) service).getService();
            bookingService.setCancelListener(cancelCallback);
            new CabCancelHelper().startCancel((AppCompatActivity) getActivity(), cancelRequest, cancelReasonListener);
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    private CabCancelHelper.CancelCallback cancelReasonListener = new CabCancelHelper.CancelCallback() {

        @Override
        public void onResult(String reason) {

            // The reason is attached to the pending request, and then the service runs the cancel;
            // its progress and result arrive in cancelCallback.
            cancelRequest.setCancellationReason(reason);
            if (bookingService != null) {

                bookingService.startCancel(cancelRequest);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Unbinding goes through the activity because the bind was also made through it.
        super.onDestroy();

        // Unbinds whenever a bind was made, whether or not the connection has arrived.
        if (getActivity() != null && serviceBound) {
            getActivity().unbindService(serviceConnection);
        }
    }
}
