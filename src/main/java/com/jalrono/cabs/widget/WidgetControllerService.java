/*
 * Runs a cab-booking home-screen widget as a state machine driven by intents. Widget clicks arrive
 * through onStartCommand and internal events through callbacks, and updateWidget decides what each
 * action means in the current WidgetState, edits the shared RemoteViews and pushes it to one
 * widget id. Network work goes through dispatchCommand and processCommand to a bound search
 * service and a bound booking service, and their results come back as new intents to updateWidget.
 * Delayed Handler messages act as timeouts that either reset the widget or step it back one
 * screen. A search must come first, because it records the widget id and the location that later
 * requests reuse.
 */
package com.jalrono.cabs.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.cabs.BookCabActivity;
import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.login.LoginHelper;
import com.jalrono.cabs.mmxservices.CabSearchBinder;
import com.jalrono.cabs.mmxservices.CabSearchListener;
import com.jalrono.cabs.mmxservices.CabService;
import com.jalrono.cabslib.booking.CabBookingControllerService;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CabBookingStatus;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.mmx.MmxAuthService;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ChoiceFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A started service, not a bound one, that lives only while one widget interaction is in progress;
 * a reset or an unknown widget id ends it through stopSelf.
 */
public class WidgetControllerService extends Service {

    public static final String TAG = WidgetControllerService.class.getSimpleName();

    // Delayed messages drive the widget's timeouts and state transitions.
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Log.d(TAG, "Handling Message: " + message.what);
            // Each message number maps to a synthetic intent fed back into updateWidget, so
            // timeouts go through the same state checks as real clicks.
            switch (message.what) {
                // Message 1 resets unconditionally; it follows a failed search and a completed
                // cancellation.
                case 1:
                    updateWidget(new Intent("RESET"));
                    return true;

                // Message 2 carries RESULTS, so it resets only if the widget is still showing
                // results when it fires; a stale results timeout after the user moved on is
                // ignored.
                case 2:
                    Intent intent = new Intent("RESET");
                    intent.putExtra("WIDGET_STATE", WidgetState.RESULTS);
                    updateWidget(intent);
                    return true;

                // Message 3 carries BOOKED, so it resets only while the booked screen is still
                // shown; if it fires during CANCELLING it is ignored.
                case 3:
                    intent = new Intent("RESET");
                    intent.putExtra("WIDGET_STATE", WidgetState.BOOKED);
                    updateWidget(intent);
                    return true;

                // Messages 4, 5 and 6 step back one screen: detail to results, authenticating or
                // booking to detail, cancelling to booked.
                case 4:
                    updateWidget(new Intent("RETURN_TO_RESULTS"));
                    return true;

                case 5:
                    updateWidget(new Intent("RETURN_TO_DETAILS"));
                    return true;

                case 6:
                    updateWidget(new Intent("RETURN_TO_BOOKING"));
                    return true;

                // Messages 7, 8 and 9 are watchdogs; if no result arrived within their delay, they
                // report the matching failure as if the service had.
                case 7:
                    updateWidget(new Intent("SEARCH_FAILED"));
                    return true;

                case 8:
                    updateWidget(new Intent("BOOK_CAB_FAILED"));
                    return true;

                case 9:
                    updateWidget(new Intent("CANCEL_BOOKING_FAILED"));
                    return true;

                // Message 10 is the coalesced refresh posted by scheduleWidgetRefresh.
                case 10:
                    pushWidgetUpdate();
                    return true;

                default:
                    return false;
            }
        }
    });
    /**
     * Obtained in onCreate and used for every push to the home screen.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * A single RemoteViews object reused for the whole session; visibility and text set in earlier
     * states persist, and each push sends the accumulated set.
     */
    private RemoteViews remoteViews;
    /**
     * Stays null until the first SEARCH_CABS intent that carries a widget id; updateWidget creates
     * it there in the IDLE state.
     */
    private WidgetStateHolder widgetStateHolder;
    /**
     * Null until the first search; null or -1 makes updateWidget stop the service.
     */
    private Integer widgetId;
    /**
     * Non-null only between connection and disconnection; processCommand does nothing for any
     * action while it is null.
     */
    private CabSearchBinder cabService;
    /**
     * Set once the binds in onStartCommand were issued, so onDestroy knows to unbind both
     * connections.
     */
    private boolean servicesBound;
    private CabBookingControllerService bookingService;
    /**
     * Commands that arrived before the search service connected, kept in arrival order and
     * replayed on connection.
     */
    private List<Intent> pendingIntents;
    // Holds logo targets until their load completes.
    private final List<Target> logoTargets = new ArrayList<>();
    /**
     * Replays queued commands in the order they arrived and removes each one after processCommand
     * returns, so no intent is replayed twice.
     */
    private ServiceConnection cabServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cabService = ((CabSearchBinder) service);
            Iterator<Intent> intentItr = pendingIntents.iterator();
            while (intentItr.hasNext()) {
                Intent pendingIntent = intentItr.next();
                processCommand(pendingIntent);
                intentItr.remove();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cabService = null;
        }
    };

    /**
     * The binder is unwrapped to reach the booking service object itself, whose listener setters
     * processCommand calls.
     */
    private ServiceConnection bookingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CabBookingControllerService.ServiceBinder serviceBinder = ((CabBookingControllerService.ServiceBinder) service);
            bookingService = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private MmxAuthService authService;
    /**
     * Stays true once any bind succeeded, so onDestroy unbinds even if the connection never
     * arrived.
     */
    private boolean authServiceBound;
    /**
     * The listener is set before requestUserInfo so that the reply reaches authCallback.
     */
    private ServiceConnection authServiceConnection = new ServiceConnection() {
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

    /**
     * Translates auth outcomes into widget intents; the CabResult it books comes from the holder,
     * stored when the user confirmed.
     */
    private MmxAuthService.AuthCallback authCallback = new MmxAuthService.AuthCallback() {
        @Override
        public void onAuthSuccess(LoginSuccess loginSuccess) {
            Intent intent = new Intent("AUTH_SUCCESS");
            updateWidget(intent);
        }

        @Override
        public void onMmxAuth(MmxResponse mmxResponse) {
            Intent intent = new Intent("AUTH_FAILURE");
            updateWidget(intent);
            // A null response opens the screen with no auth data; a response is passed through
            // only when it has a phone number, otherwise null is passed.
            if (mmxResponse == null) {
                openBookingScreen(widgetStateHolder.getCabResult());
            } else {
                if (mmxResponse.getUserPhone() != null) {
                    openBookCabScreen(widgetStateHolder.getCabResult(), mmxResponse);
                } else {
                    openBookCabScreen(widgetStateHolder.getCabResult(), null);
                }
            }
        }
    };

    public WidgetControllerService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than at declaration, but before any intent can be queued, since
        // onStartCommand always follows onCreate.
        pendingIntents = new ArrayList<>();
        appWidgetManager = AppWidgetManager.getInstance(this);
        // Built from the widget_cab layout, whose view_flipper children are selected by
        // WidgetState ordinal.
        remoteViews = new RemoteViews(getPackageName(), R.layout.widget_cab);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + intent.getAction());
        bindService(new Intent(this, CabService.class), cabServiceConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, CabBookingControllerService.class), bookingServiceConnection, BIND_AUTO_CREATE);
        servicesBound = true;
        updateWidget(intent);
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // a kill; the widget simply waits for the next click.
        return START_NOT_STICKY;
    }

    /**
     * Sends booking and cancel commands straight on once the booking service is connected; any
     * other command is processed only if the search service is connected, and otherwise it is
     * queued until that connection arrives.
     */
    private void dispatchCommand(Intent intent) {
        Log.d(TAG, "executeCabCommand: " + intent.getAction());
        if (("BOOK_CAB".equals(intent.getAction()) || "CANCEL_BOOKING".equals(intent.getAction())) && bookingService != null) {
            processCommand(intent);
        } else if (cabService != null) {
            processCommand(intent);
        } else {
            pendingIntents.add(intent);
        }
    }

    /**
     * Synchronized so that a command replayed from the connection callback and one dispatched
     * directly do not interleave.
     */
    private synchronized void processCommand(Intent intent) {
        Log.d(TAG, "processCommand: " + intent.getAction());

        // Every action needs the search service connected, including booking and cancelling, which
        // mainly use the booking service.
        if (cabService == null) {
            return;
        }

        if ("SEARCH_CABS".equals(intent.getAction())) {
            // LOCATION and ADDRESS here come from the holder, copied in by updateWidget when the
            // widget was first searched.
            Location location = (Location) intent.getParcelableExtra("LOCATION");
            CabSearchRequest request = new CabSearchRequest();
            request.setProductType(ProductType.INTRACITY);
            request.setLatitude(location.getLatitude());
            request.setLongitude(location.getLongitude());
            request.setAddress(intent.getStringExtra("ADDRESS"));
            cabService.search(request, new CabSearchListener() {
                @Override
                public void onSearchResults(List<CabResult> cabResultList) {
                    Log.d(TAG, "onCompleteCabResultReceived: " + cabResultList.size());
                    // An empty result list is reported to the widget as a failed search, the same
                    // as the watchdog timeout.
                    if (cabResultList == null || cabResultList.isEmpty()) {
                        Intent intent = new Intent("SEARCH_FAILED");
                        updateWidget(intent);
                        return;
                    }
                    // Linked sets keep the service's result order and drop duplicates as judged by
                    // CabResult equality.
                    Set<CabResult> priorityResults = new LinkedHashSet<>();
                    Set<CabResult> localResults = new LinkedHashSet<>();
                    Set<CabResult> apiOnlyResults = new LinkedHashSet<>();
                    for (CabResult cabResult : cabResultList) {
                        // Providers booked through the server or an app count as local; a local
                        // result that needs no destination is also a priority result, so it lands
                        // in both sets.
                        if (CabProvider.BookingType.SERVER == cabResult.getCabProvider().getBookingType()
                                || CabProvider.BookingType.APP == cabResult.getCabProvider().getBookingType()) {
                            if (!cabResult.isDestinationRequired()) {
                                priorityResults.add(cabResult);
                            }
                            localResults.add(cabResult);
                        } else {
                            apiOnlyResults.add(cabResult);
                        }
                    }
                    // Priority results come first; local and then API-only results are appended
                    // only while fewer than three are collected. Example: one priority and four
                    // local results give five entries, the priority one being a duplicate, so
                    // API-only results are skipped.
                    Set<CabResult> cabResultSet = new LinkedHashSet<>(priorityResults);
                    if (cabResultSet.size() < 3) {
                        cabResultSet.addAll(localResults);
                        if (cabResultSet.size() < 3) {
                            cabResultSet.addAll(apiOnlyResults);
                        }
                    }
                    Intent intent = new Intent("CAB_RESULTS");
                    // The whole list is passed on, not just three; the widget displays at most the
                    // first three entries.
                    intent.putExtra("CAB_RESULTS", new ArrayList<>(cabResultSet));
                    updateWidget(intent);
                }
            });
        } else if ("BOOK_CAB".equals(intent.getAction())) {
            if (bookingService == null) {
                return;
            }
            // The listener is replaced on each booking, so only the latest booking's outcome
            // reaches the widget.
            bookingService.setBookingListener(new CabBookingControllerService.BookingListener() {
                @Override
                public void onBookingStarted() {

                }

                @Override
                public void onBookingPending(Booking booking) {

                }

                @Override
                public void onBookingProgress(Booking booking, String message) {

                }

                // A confirmed booking carries the Booking object into CAB_BOOKED; the intermediate
                // callbacks leave the widget on its progress view.
                @Override
                public void onBookingConfirmed(Booking booking) {
                    Intent intent = new Intent("CAB_BOOKED");
                    intent.putExtra("BOOKING", booking);
                    updateWidget(intent);
                }

                // Rejection and error both become BOOK_CAB_FAILED, so the widget shows a single
                // failure message for either.
                @Override
                public void onBookingRejected(Booking booking) {
                    Intent intent = new Intent("BOOK_CAB_FAILED");
                    updateWidget(intent);
                }

                @Override
                public void onStatusUpdate(CabBookingControllerService.StatusUpdate statusUpdate) {

                }

                @Override
                public void onBookingError(CabBookingStatus cabBookingStatus) {
                    Intent intent = new Intent("BOOK_CAB_FAILED");
                    updateWidget(intent);
                }
            });
            // Both extras come from startBooking, which builds the search request from the
            // holder's location and address.
            CabSearchRequest cabSearchRequest = (CabSearchRequest) intent.getSerializableExtra("CAB_SEARCH_REQUEST");
            CabResult cabResult = (CabResult) intent.getSerializableExtra("CAB_RESULT");
            // The last argument to createFromSearch is passed as false here.
            bookingService.startBooking(BookCabRequest.createFromSearch(this, cabSearchRequest, cabResult, false));
        } else if ("CANCEL_BOOKING".equals(intent.getAction())) {
            if (bookingService == null) {
                return;
            }
            // The listener is replaced on each cancel, so only the latest cancel request reports
            // back.
            bookingService.setCancelListener(new CabBookingControllerService.CancelListener() {
                @Override
                public void onCancelStarted() {

                }

                @Override
                public void onCancelSucceeded(CancelCabResponse cancelCabResponse) {
                    Intent intent = new Intent("BOOKING_CANCELLED");
                    updateWidget(intent);
                }

                @Override
                public void onCancelFailed(AuthError authError) {
                    Intent intent = new Intent("CANCEL_BOOKING_FAILED");
                    updateWidget(intent);
                }
            });
            // The Booking was copied from CAB_BOOKED into the cancel button's intent and from
            // there into this command.
            Booking booking = (Booking) intent.getSerializableExtra("BOOKING");
            bookingService.startCancel(CancelCabRequest.fromBooking(booking));
        }
    }

    /**
     * Central transition function: it checks the widget id, handles RESET, then applies the
     * incoming action only if it is valid in the current state, and otherwise ignores it.
     */
    private void updateWidget(Intent intent) {
        Log.d(TAG, "updateWidget: " + intent.getAction());

        // Only the first search in a session records the widget id and builds a fresh holder;
        // later intents reuse them.
        if ("SEARCH_CABS".equals(intent.getAction()) && widgetId == null && intent.hasExtra("WIDGET_ID")) {
            // getIntExtra falls back to -1 only if the extra is not an int, and the check just
            // below treats -1 as unusable.
            widgetId = intent.getIntExtra("WIDGET_ID", -1);
            widgetStateHolder = new WidgetStateHolder(WidgetState.IDLE);
            widgetStateHolder.setLocation((Location) intent.getParcelableExtra("LOCATION"));
            widgetStateHolder.setAddress(intent.getStringExtra("ADDRESS"));
        }

        // Any intent that reaches here before a search started the session ends the service
        // without touching the widget.
        if (widgetId == null || widgetId == -1) {
            stopSelf();
            return;
        }

        // RESET always returns the widget to IDLE and ends the service; when a WIDGET_STATE extra
        // is present, the reset applies only if the widget is still in that state.
        if ("RESET".equals(intent.getAction())) {
            if (intent.hasExtra("WIDGET_STATE")) {
                WidgetState widgetState = (WidgetState) intent.getSerializableExtra("WIDGET_STATE");
                if (widgetState != widgetStateHolder.getState()) {
                    return;
                }
            }
            setWidgetState(WidgetState.IDLE);
            stopSelf();
            return;
        }

        if (widgetStateHolder == null) {
            setWidgetState(WidgetState.IDLE);
            stopSelf();
        }

        Log.d(TAG, "Widget State: " + widgetStateHolder.getState());

        // An action that does not match the current state falls to the break and is dropped; for
        // example, a late CAB_RESULTS after a search failure and reset does nothing.
        switch (widgetStateHolder.getState()) {

            case IDLE:
                // IDLE accepts only a search; the widget-id handling above has already stored the
                // location and address in the holder.
                if ("SEARCH_CABS".equals(intent.getAction())) {

                    // Without a connection, a toast is shown and the state stays IDLE, so the user
                    // can tap again.
                    if (!NetworkUtils.isConnected(this)) {
                        SuperToast.create(this, "Please check your Internet connection.", 3500).show();
                        return;
                    }

                    if (widgetStateHolder.getLocation() == null) {
                        SuperToast.create(this, "Location not available.", 3500).show();
                        return;
                    }

                    // A fresh intent is built from the holder instead of forwarding the click, so
                    // searches always use the stored location and address.
                    Intent searchIntent = new Intent(this, WidgetControllerService.class);
                    searchIntent.setAction("SEARCH_CABS");
                    searchIntent.putExtra("LOCATION", widgetStateHolder.getLocation());
                    searchIntent.putExtra("ADDRESS", widgetStateHolder.getAddress());
                    dispatchCommand(searchIntent);

                    // Visibility is set before setWidgetState so that the single push it makes
                    // carries both the flipper change and the progress view.
                    remoteViews.setViewVisibility(R.id.pb_search, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.tv_search_info, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.tv_search_failed, View.GONE);
                    setWidgetState(WidgetState.SEARCHING);
                    // The search watchdog is reset and rearmed: with no results within 120000 ms
                    // (two minutes), message 7 reports SEARCH_FAILED.
                    handler.removeMessages(7);
                    handler.sendEmptyMessageDelayed(7, 120000);
                    return;
                }
                break;

            case SEARCHING:

                if ("CAB_RESULTS".equals(intent.getAction())) {
                    handler.removeMessages(7);
                    // The list is non-empty here because processCommand sends SEARCH_FAILED
                    // instead of CAB_RESULTS for an empty list.
                    List<CabResult> cabResultList = (List<CabResult>) intent.getSerializableExtra("CAB_RESULTS");
                    Log.d(TAG, "Cab Results: " + cabResultList.size());
                    CabResult cabResult;

                    cabResult = cabResultList.get(0);
                    Log.d(TAG, "Cab Result 1: " + cabResult.getCabProvider().getCabProviderName() + " Mins Away: " + cabResult.getDuration());

                    // The logo arrives later; the image is set and pushed from the Picasso
                    // callback.
                    loadProviderLogo(cabResult.getCabProvider().getCabProviderId(), R.id.btn_cab_option1);

                    CabFilter cabFilter = cabResult.getCabFilter();
                    if (cabFilter != null) {
                        remoteViews.setTextViewText(R.id.btn_cab_option1_type, cabFilter.getDisplayName());
                        remoteViews.setViewVisibility(R.id.btn_cab_option1_type, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.btn_cab_option1_type, View.GONE);
                    }

                    // ChoiceFormat picks " min away" for values from 0 up to just above 1 and "
                    // mins away" from the next double after 1 on. Example: duration 1 gives "1 min
                    // away", duration 5 gives "5 mins away".
                    remoteViews.setTextViewText(R.id.btn_cab_option1_duration, cabResult.getDuration() + new ChoiceFormat(new double[]{0d, ChoiceFormat.nextDouble(1d)}, new String[]{" min away", " mins away"}).format(cabResult.getDuration()));

                    Intent option1Intent = new Intent(this, WidgetControllerService.class);
                    option1Intent.setAction("BOOK_CAB_OPTION1");
                    option1Intent.putExtra("CAB_RESULT", cabResult);
                    // Distinct request codes 2, 3 and 4 keep the three option pending intents
                    // apart; FLAG_CANCEL_CURRENT replaces any earlier one, so the click carries
                    // this search's CabResult.
                    remoteViews.setOnClickPendingIntent(R.id.btn_cab_option1, PendingIntent.getService(this, 2, option1Intent, PendingIntent.FLAG_CANCEL_CURRENT));

                    // Option slots two and three are shown only when the list has that many
                    // entries and hidden otherwise, since the RemoteViews may still hold an
                    // earlier search's entries.
                    if (cabResultList.size() >= 2) {
                        remoteViews.setViewVisibility(R.id.ll_cab_option2, View.VISIBLE);
                        cabResult = cabResultList.get(1);
                        Log.d(TAG, "Cab Result 2: " + cabResult.getCabProvider().getCabProviderName() + " Mins Away: " + cabResult.getDuration());

                        loadProviderLogo(cabResult.getCabProvider().getCabProviderId(), R.id.btn_cab_option2);

                        cabFilter = cabResult.getCabFilter();
                        if (cabFilter != null) {
                            remoteViews.setTextViewText(R.id.btn_cab_option2_type, cabFilter.getDisplayName());
                            remoteViews.setViewVisibility(R.id.btn_cab_option2_type, View.VISIBLE);
                        } else {
                            remoteViews.setViewVisibility(R.id.btn_cab_option2_type, View.GONE);
                        }

                        remoteViews.setTextViewText(R.id.btn_cab_option2_duration, cabResult.getDuration() + new ChoiceFormat(new double[]{0d, ChoiceFormat.nextDouble(1d)}, new String[]{" min away", " mins away"}).format(cabResult.getDuration()));

                        Intent option2Intent = new Intent(this, WidgetControllerService.class);
                        option2Intent.setAction("BOOK_CAB_OPTION2");
                        option2Intent.putExtra("CAB_RESULT", cabResult);
                        remoteViews.setOnClickPendingIntent(R.id.btn_cab_option2, PendingIntent.getService(this, 3, option2Intent, PendingIntent.FLAG_CANCEL_CURRENT));

                        if (cabResultList.size() >= 3) {
                            remoteViews.setViewVisibility(R.id.ll_cab_option3, View.VISIBLE);
                            cabResult = cabResultList.get(2);
                            Log.d(TAG, "Cab Result 3: " + cabResult.getCabProvider().getCabProviderName() + " Mins Away: " + cabResult.getDuration());

                            loadProviderLogo(cabResult.getCabProvider().getCabProviderId(), R.id.btn_cab_option3);

                            cabFilter = cabResult.getCabFilter();
                            if (cabFilter != null) {
                                remoteViews.setTextViewText(R.id.btn_cab_option3_type, cabFilter.getDisplayName());
                                remoteViews.setViewVisibility(R.id.btn_cab_option3_type, View.VISIBLE);
                            } else {
                                remoteViews.setViewVisibility(R.id.btn_cab_option3_type, View.GONE);
                            }

                            remoteViews.setTextViewText(R.id.btn_cab_option3_duration, cabResult.getDuration() + new ChoiceFormat(new double[]{0d, ChoiceFormat.nextDouble(1d)}, new String[]{" min away", " mins away"}).format(cabResult.getDuration()));

                            Intent option3Intent = new Intent(this, WidgetControllerService.class);
                            option3Intent.setAction("BOOK_CAB_OPTION3");
                            option3Intent.putExtra("CAB_RESULT", cabResult);
                            remoteViews.setOnClickPendingIntent(R.id.btn_cab_option3, PendingIntent.getService(this, 4, option3Intent, PendingIntent.FLAG_CANCEL_CURRENT));
                        } else {
                            remoteViews.setViewVisibility(R.id.ll_cab_option3, View.GONE);
                        }
                    } else {
                        remoteViews.setViewVisibility(R.id.ll_cab_option2, View.GONE);
                    }

                    // The "more options" button leaves the widget and opens the full search screen
                    // with a request rebuilt from the holder's location.
                    Intent searchIntent = new Intent(this, CabActivity.class);
                    searchIntent.putExtra("KEY_CAB_SEARCH_REQUEST", CabSearchRequest.build(widgetStateHolder.getLocation().getLatitude(), widgetStateHolder.getLocation().getLongitude(), widgetStateHolder.getAddress(), ProductType.INTRACITY));
                    remoteViews.setOnClickPendingIntent(R.id.btn_more_options, PendingIntent.getActivity(this, 5, searchIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                    // Results stay on screen for 60000 ms; message 2 then resets to IDLE unless
                    // the user moved on.
                    setWidgetState(WidgetState.RESULTS);
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 60000);
                    return;
                } else if ("SEARCH_FAILED".equals(intent.getAction())) {
                    // The state stays SEARCHING, so this change needs its own push; four seconds
                    // later message 1 resets and ends the service.
                    remoteViews.setViewVisibility(R.id.pb_search, View.GONE);
                    remoteViews.setViewVisibility(R.id.tv_search_info, View.GONE);
                    remoteViews.setViewVisibility(R.id.tv_search_failed, View.VISIBLE);
                    pushWidgetUpdate();
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 4000);
                    return;
                }
                break;

            case RESULTS:
                // The three option buttons differ only in action; each is rewritten to one
                // BOOK_CAB intent and handled again while still in RESULTS.
                if ("BOOK_CAB_OPTION1".equals(intent.getAction()) || "BOOK_CAB_OPTION2".equals(intent.getAction()) || "BOOK_CAB_OPTION3".equals(intent.getAction())) {
                    // The results timeout is cancelled so it cannot fire while the detail screen
                    // builds.
                    handler.removeMessages(2);
                    CabResult cabResult = (CabResult) intent.getSerializableExtra("CAB_RESULT");
                    Intent newIntent = new Intent("BOOK_CAB");
                    newIntent.putExtra("CAB_RESULT", cabResult);
                    updateWidget(newIntent);
                    return;
                } else if ("BOOK_CAB".equals(intent.getAction())) {
                    CabResult cabResult = (CabResult) intent.getSerializableExtra("CAB_RESULT");
                    Log.d(TAG, "Cab Result 1: " + cabResult.getCabProvider().getCabProviderName() + " Mins Away: " + cabResult.getDuration());

                    loadProviderLogo(cabResult.getCabProvider().getCabProviderId(), R.id.iv_cab_provider);

                    CabFilter cabFilter = cabResult.getCabFilter();
                    if (cabFilter != null) {
                        remoteViews.setTextViewText(R.id.tv_cab_type, cabFilter.getDisplayName());
                        remoteViews.setViewVisibility(R.id.tv_cab_type, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.tv_cab_type, View.GONE);
                    }

                    remoteViews.setTextViewText(R.id.tv_cab_duration, cabResult.getDuration() + new ChoiceFormat(new double[]{0d, ChoiceFormat.nextDouble(1d)}, new String[]{" min away", " mins away"}).format(cabResult.getDuration()));

                    // Kilometres are the default; any non-empty unit other than "km", compared
                    // ignoring case, is shown as miles. Example: "KM" stays km, "mi" becomes
                    // miles.
                    String distanceUnit = getString(R.string.km);
                    if (StringUtils.isNotEmpty(cabResult.getDistanceUnit()) && !cabResult.getDistanceUnit().equalsIgnoreCase("km")) {
                        distanceUnit = getString(R.string.mi);
                    }

                    // Starts from the INR symbol; a result currency replaces it with its symbol,
                    // or with the raw currency code when no symbol is found.
                    String currencySymbol = CurrencyUtils.getInstance().getSymbol("INR");
                    if (StringUtils.isNotEmpty(cabResult.getCurrency())) {
                        currencySymbol = CurrencyUtils.getInstance().getSymbol(cabResult.getCurrency());
                        if (!StringUtils.isNotEmpty(currencySymbol)) {
                            currencySymbol = cabResult.getCurrency();
                        }
                    }

                    // Minimum fare is shown only when positive; the day value is used when
                    // isTimeInRange("05:00:00", "22:00:00") returns true, and the night value
                    // otherwise.
                    if (cabResult.getMinimumFare() > 0) {
                        // "###.##" drops trailing zeros and keeps at most two decimals. Example:
                        // 150.0 shows as "150" and 99.456 as "99.46".
                        DecimalFormat df = new DecimalFormat("###.##");
                        StringBuilder fareBuilder = new StringBuilder();
                        fareBuilder.append(currencySymbol);
                        if (com.jalrono.cabslib.common.helpers.CabUtils.isTimeInRange("05:00:00", "22:00:00")) {
                            fareBuilder.append(df.format(cabResult.getMinimumFare()));
                        } else {
                            fareBuilder.append(df.format(cabResult.getNightMinimumFare()));
                        }
                        remoteViews.setTextViewText(R.id.tv_base_fare, fareBuilder.toString());
                        remoteViews.setViewVisibility(R.id.tv_base_fare, View.VISIBLE);
                        // With a minimum distance the detail reads, for example, "for first 4 km";
                        // with none it says "base fare".
                        if (cabResult.getMinimumKM() > 0) {
                            remoteViews.setTextViewText(R.id.tv_base_fare_details, "for first " + cabResult.getMinimumKM() + " " + distanceUnit);
                        } else {
                            remoteViews.setTextViewText(R.id.tv_base_fare_details, "base fare");
                        }
                        remoteViews.setViewVisibility(R.id.tv_base_fare_details, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.tv_base_fare, View.GONE);
                        remoteViews.setViewVisibility(R.id.tv_base_fare_details, View.GONE);
                    }

                    // The per-distance rate follows the same day or night rule as the minimum
                    // fare.
                    if (cabResult.getBaseFare() > 0) {
                        DecimalFormat df = new DecimalFormat("###.##");
                        StringBuilder fareBuilder = new StringBuilder();
                        if (com.jalrono.cabslib.common.helpers.CabUtils.isTimeInRange("05:00:00", "22:00:00")) {
                            fareBuilder.append(df.format(cabResult.getBaseFare()) + "/");
                        } else {
                            fareBuilder.append(df.format(cabResult.getNightBaseFare()) + "/");
                        }
                        // The text is rebuilt as symbol plus rate plus unit; for example, a rate
                        // of 12 in kilometres gives the symbol followed by "12/km".
                        fareBuilder = new StringBuilder(currencySymbol + fareBuilder.toString() + distanceUnit);

                        remoteViews.setTextViewText(R.id.tv_per_km_fare, fareBuilder.toString());
                        remoteViews.setViewVisibility(R.id.tv_per_km_fare, View.VISIBLE);
                        // The "after" line shows only when a minimum distance exists; the text
                        // shown is the one passed to setTextViewText.
                        if (cabResult.getMinimumKM() > 0) {
                            fareBuilder.append(" after" + cabResult.getMinimumKM() + " " + distanceUnit);
                            remoteViews.setTextViewText(R.id.tv_per_km_fare_details, "after " + cabResult.getMinimumKM() + " " + distanceUnit);
                            remoteViews.setViewVisibility(R.id.tv_per_km_fare_details, View.VISIBLE);
                        } else {
                            remoteViews.setViewVisibility(R.id.tv_per_km_fare_details, View.GONE);
                        }
                    } else {
                        remoteViews.setViewVisibility(R.id.tv_per_km_fare, View.GONE);
                        remoteViews.setViewVisibility(R.id.tv_per_km_fare_details, View.GONE);
                    }

                    // With neither fare available, the base-fare details view is reused for a
                    // notice, made visible after being hidden above.
                    if (cabResult.getBaseFare() == 0 && cabResult.getMinimumFare() == 0) {
                        remoteViews.setTextViewText(R.id.tv_base_fare_details, "Fare info not available");
                        remoteViews.setViewVisibility(R.id.tv_base_fare_details, View.VISIBLE);
                    }

                    Intent backIntent = new Intent(this, WidgetControllerService.class);
                    backIntent.setAction("RETURN_TO_RESULTS");
                    // The request code 2 is shared with the option buttons, but each of these
                    // intents has its own action, so the pending intents stay distinct.
                    remoteViews.setOnClickPendingIntent(R.id.btn_back_to_results, PendingIntent.getService(this, 2, backIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                    Intent confirmIntent = new Intent(this, WidgetControllerService.class);
                    confirmIntent.setAction("CONFIRM_BOOKING");
                    confirmIntent.putExtra("CAB_RESULT", cabResult);
                    // The chosen CabResult rides in the confirm click, since the detail screen
                    // keeps no other copy until confirmation.
                    remoteViews.setOnClickPendingIntent(R.id.btn_confirm_booking, PendingIntent.getService(this, 2, confirmIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                    // The detail screen returns to results after 30000 ms through message 4.
                    setWidgetState(WidgetState.DETAIL);
                    handler.removeMessages(4);
                    handler.sendEmptyMessageDelayed(4, 30000);
                    return;
                }
                break;

            case DETAIL:
                // DETAIL either starts authentication, opens the app's booking screen, or books
                // directly, depending on profile and login state.
                if ("CONFIRM_BOOKING".equals(intent.getAction())) {

                    if (!NetworkUtils.isConnected(this)) {
                        SuperToast.create(this, "Please check your Internet connection.", 3500).show();
                        return;
                    }

                    CabResult cabResult = (CabResult) intent.getSerializableExtra("CAB_RESULT");
                    // Stored so that the auth callback, which receives no CabResult, can continue
                    // with the same choice.
                    widgetStateHolder.setCabResult(cabResult);

                    // An incomplete profile needs sign-in; when the SSO helper reports it
                    // available, the widget authenticates in the background, otherwise the app
                    // takes over.
                    if (!IxiAuth.getInstance().isProfileComplete()) {
                        if (LoginHelper.isMicromaxSsoAvailable(this)) {
                            Intent authIntent = new Intent(this, MmxAuthService.class);
                            if (authService == null) {
                                // The auth service is bound on first use only; once connected, a
                                // later confirmation just requests user info again.
                                authServiceBound = bindService(authIntent, authServiceConnection, BIND_AUTO_CREATE) || authServiceBound;
                            } else {
                                authService.requestUserInfo();
                            }

                            remoteViews.setViewVisibility(R.id.pb_authenticating, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.tv_auth_failed, View.GONE);
                            remoteViews.setViewVisibility(R.id.tv_auth_info, View.VISIBLE);
                            // Authentication gets 180000 ms (three minutes) before message 5 steps
                            // back to the detail screen.
                            setWidgetState(WidgetState.AUTHENTICATING);
                            handler.removeMessages(5);
                            handler.sendEmptyMessageDelayed(5, 180000);
                        } else {
                            openBookingScreen(cabResult);
                        }
                    } else {
                        // A complete profile skips authentication and goes straight to
                        // startBooking.
                        startBooking(cabResult);
                    }
                    return;
                } else if ("RETURN_TO_RESULTS".equals(intent.getAction())) {
                    setWidgetState(WidgetState.RESULTS);
                    handler.removeMessages(4);
                    // An already pending results timeout is kept; only if none is pending does a
                    // new 30000 ms one start.
                    if (!handler.hasMessages(2)) {
                        handler.sendEmptyMessageDelayed(2, 30000);
                    }
                    return;
                }
                break;

            case AUTHENTICATING:
                // Both auth outcomes arrive from authCallback; success books with the CabResult
                // stored at confirmation.
                if ("AUTH_SUCCESS".equals(intent.getAction())) {
                    startBooking(widgetStateHolder.getCabResult());
                    return;
                } else if ("AUTH_FAILURE".equals(intent.getAction())) {
                    // The failure text is pushed directly because the state does not change;
                    // message 5 returns to the detail screen after four seconds.
                    remoteViews.setViewVisibility(R.id.pb_authenticating, View.GONE);
                    remoteViews.setViewVisibility(R.id.tv_auth_failed, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.tv_auth_info, View.GONE);
                    pushWidgetUpdate();
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 4000);
                    return;
                } else if ("RETURN_TO_DETAILS".equals(intent.getAction())) {
                    // Reached when the auth timeout or the failure delay fires; the detail screen
                    // gets a fresh 30000 ms timeout.
                    setWidgetState(WidgetState.DETAIL);
                    handler.removeMessages(4);
                    handler.sendEmptyMessageDelayed(4, 30000);
                    return;
                }
                break;

            case BOOKING:
                // Fills the booked screen from the confirmed Booking; each optional field hides
                // its view when empty.
                if ("CAB_BOOKED".equals(intent.getAction())) {
                    Booking booking = (Booking) intent.getSerializableExtra("BOOKING");

                    if (StringUtils.isNotEmpty(booking.getDriverName())) {
                        remoteViews.setViewVisibility(R.id.ll_driver_details, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.tv_driver_name, booking.getDriverName());
                    } else {
                        remoteViews.setViewVisibility(R.id.ll_driver_details, View.GONE);
                    }

                    remoteViews.setTextViewText(R.id.tv_origin_address, booking.getPickupAddress());

                    remoteViews.setTextViewText(R.id.tv_booking_id, booking.getBookingId());
                    // With a cab number it is shown; without one a general booking info text takes
                    // its place.
                    if (StringUtils.isNotEmpty(booking.getCabNumber())) {
                        remoteViews.setViewVisibility(R.id.tv_cab_number, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.tv_booking_info, View.GONE);
                        remoteViews.setTextViewText(R.id.tv_cab_number, booking.getCabNumber());
                    } else {
                        remoteViews.setViewVisibility(R.id.tv_cab_number, View.GONE);
                        remoteViews.setViewVisibility(R.id.tv_booking_info, View.VISIBLE);
                    }

                    // The call button opens the dialler with the driver's number prefilled and is
                    // hidden when no number is known.
                    if (StringUtils.isNotEmpty(booking.getDriverNumber())) {
                        Intent intentCall = new Intent(Intent.ACTION_DIAL);
                        intentCall.setData(Uri.parse("tel:" + booking.getDriverNumber()));
                        remoteViews.setOnClickPendingIntent(R.id.btn_call_driver, PendingIntent.getActivity(this, 6, intentCall, PendingIntent.FLAG_CANCEL_CURRENT));
                        remoteViews.setViewVisibility(R.id.btn_call_driver, View.VISIBLE);
                    } else {
                        remoteViews.setViewVisibility(R.id.btn_call_driver, View.GONE);
                    }

                    // The cancel button carries the Booking back to this service so the BOOKED
                    // state can build the cancel command.
                    Intent cancelIntent = new Intent(this, WidgetControllerService.class);
                    cancelIntent.putExtra("BOOKING", intent.getSerializableExtra("BOOKING"));
                    cancelIntent.setAction("CANCEL_BOOKING");
                    remoteViews.setOnClickPendingIntent(R.id.btn_cancel_booking, PendingIntent.getService(this, 7, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                    setWidgetState(WidgetState.BOOKED);
                    handler.removeMessages(3);
                    // The booked screen stays for 1200000 ms (20 minutes) when a cab number is
                    // known and 300000 ms (5 minutes) otherwise, before message 3 resets it.
                    if (StringUtils.isNotEmpty(booking.getCabNumber())) {
                        handler.sendEmptyMessageDelayed(3, 1200000);
                    } else {
                        handler.sendEmptyMessageDelayed(3, 300000);
                    }
                    return;
                } else if ("BOOK_CAB_FAILED".equals(intent.getAction())) {
                    // Shown in place with a push; after four seconds message 5 leads to
                    // RETURN_TO_DETAILS, handled just below in this state.
                    remoteViews.setViewVisibility(R.id.pb_book, View.GONE);
                    remoteViews.setViewVisibility(R.id.tv_book_failed, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.tv_book_info, View.GONE);
                    pushWidgetUpdate();
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 4000);
                    return;
                } else if ("RETURN_TO_DETAILS".equals(intent.getAction())) {
                    setWidgetState(WidgetState.DETAIL);
                    handler.removeMessages(4);
                    handler.sendEmptyMessageDelayed(4, 30000);
                    return;
                }
                break;

            case BOOKED:
                // Only BOOKED accepts a cancel; the network check leaves the state unchanged so
                // the user can retry.
                if ("CANCEL_BOOKING".equals(intent.getAction())) {

                    if (!NetworkUtils.isConnected(this)) {
                        SuperToast.create(this, "Please check your Internet connection.", 3500).show();
                        return;
                    }

                    // The command intent carries only the action and the Booking, since
                    // dispatchCommand hands it straight to processCommand.
                    Intent newIntent = new Intent("CANCEL_BOOKING");
                    newIntent.putExtra("BOOKING", intent.getSerializableExtra("BOOKING"));
                    dispatchCommand(newIntent);

                    remoteViews.setViewVisibility(R.id.pb_cancel_booking, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.tv_cancel_booking_failed, View.GONE);
                    remoteViews.setViewVisibility(R.id.tv_cancel_booking, View.VISIBLE);
                    // Cancelling gets 120000 ms; if no answer arrives, message 9 reports
                    // CANCEL_BOOKING_FAILED.
                    setWidgetState(WidgetState.CANCELLING);
                    handler.removeMessages(9);
                    handler.sendEmptyMessageDelayed(9, 120000);
                    return;
                }
                break;

            case CANCELLING:
                if ("BOOKING_CANCELLED".equals(intent.getAction())) {
                    // The cancelled screen is shown for four seconds, then message 1 resets the
                    // widget and ends the service.
                    setWidgetState(WidgetState.CANCELLED);
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 4000);
                    return;
                } else if ("CANCEL_BOOKING_FAILED".equals(intent.getAction())) {
                    // The failure text is pushed in place; four seconds later message 6 returns to
                    // the booked screen.
                    remoteViews.setViewVisibility(R.id.pb_cancel_booking, View.GONE);
                    remoteViews.setViewVisibility(R.id.tv_cancel_booking_failed, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.tv_cancel_booking, View.GONE);
                    pushWidgetUpdate();
                    handler.removeMessages(6);
                    handler.sendEmptyMessageDelayed(6, 4000);
                    return;
                } else if ("RETURN_TO_BOOKING".equals(intent.getAction())) {
                    // No new timeout is started here; a booked-screen reset scheduled earlier may
                    // still be pending.
                    setWidgetState(WidgetState.BOOKED);
                    return;
                }
                break;
        }
    }

    /**
     * Chooses how to book: deep-linked providers open their own app, while the others book from
     * the widget or fall back to the app's booking screen. Most paths set the next state here.
     */
    private void startBooking(CabResult cabResult) {
        // For deep-linked providers the widget does not book; it hands off and returns to DETAIL.
        if (cabResult.getCabProvider().getBookingType().equals(CabProvider.BookingType.DEEPLINK)) {
            // The package name is looked up under the "android" key of the provider's package map.
            if (com.jalrono.cabs.helper.CabUtils.isAppInstalled(this, cabResult.getCabProvider().getPackageNames().get("android"))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(cabResult.getRedirectUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(cabResult.getCabProvider().getPackageNames().get("android"));
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                }
            } else {
                // With the provider app absent, its store page URL is opened instead.
                Intent appIntent = new Intent(Intent.ACTION_VIEW);
                appIntent.setData(Uri.parse(cabResult.getCabProvider().getPlayStoreUrl()));
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appIntent);
            }
            setWidgetState(WidgetState.DETAIL);
        } else {
            // Booking from the widget needs a signed-in user and a result that needs no
            // destination; otherwise the app's booking screen takes over.
            if (IxiAuth.getInstance().isAuthenticated() && !cabResult.isDestinationRequired()) {

                // Providers with an auth URL also need a valid token for their id, cast here to
                // int; without a token the user is sent to the booking screen.
                if (StringUtils.isNotEmpty(cabResult.getCabProvider().getAuthUrl())) {
                    AuthManager authManager = AuthManager.getInstance(this);
                    if (authManager.hasValidToken((int) cabResult.getCabProvider().getCabProviderId())) {
                        Intent newIntent = new Intent("BOOK_CAB");
                        newIntent.putExtra("CAB_SEARCH_REQUEST", CabSearchRequest.build(widgetStateHolder.getLocation().getLatitude(), widgetStateHolder.getLocation().getLongitude(), widgetStateHolder.getAddress(), ProductType.INTRACITY));
                        newIntent.putExtra("CAB_RESULT", cabResult);
                        // The booking command is sent to the booking service, and its listener
                        // later feeds CAB_BOOKED or BOOK_CAB_FAILED back into updateWidget.
                        dispatchCommand(newIntent);

                        remoteViews.setViewVisibility(R.id.pb_book, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.tv_book_failed, View.GONE);
                        remoteViews.setViewVisibility(R.id.tv_book_info, View.VISIBLE);
                        // Booking gets 120000 ms; with no answer by then, message 8 reports
                        // BOOK_CAB_FAILED.
                        setWidgetState(WidgetState.BOOKING);
                        handler.removeMessages(8);
                        handler.sendEmptyMessageDelayed(8, 120000);
                    } else {
                        openBookingScreen(cabResult);
                        setWidgetState(WidgetState.DETAIL);
                    }
                } else {
                    // Providers without an auth URL are booked directly, through the same steps as
                    // the token case.
                    Intent newIntent = new Intent("BOOK_CAB");
                    newIntent.putExtra("CAB_SEARCH_REQUEST", CabSearchRequest.build(widgetStateHolder.getLocation().getLatitude(), widgetStateHolder.getLocation().getLongitude(), widgetStateHolder.getAddress(), ProductType.INTRACITY));
                    newIntent.putExtra("CAB_RESULT", cabResult);
                    dispatchCommand(newIntent);

                    remoteViews.setViewVisibility(R.id.pb_book, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.tv_book_failed, View.GONE);
                    remoteViews.setViewVisibility(R.id.tv_book_info, View.VISIBLE);
                    setWidgetState(WidgetState.BOOKING);
                    handler.removeMessages(8);
                    handler.sendEmptyMessageDelayed(8, 120000);
                }
            } else {
                // The widget stays on the detail screen while the app handles the booking.
                openBookingScreen(cabResult);
                setWidgetState(WidgetState.DETAIL);
            }
        }
    }

    /**
     * Opens the booking screen without auth data.
     */
    private void openBookingScreen(CabResult cabResult) {
        openBookCabScreen(cabResult, null);
    }

    /**
     * Opens the provider app or the store for deep-linked providers, and this app's booking
     * activity for the rest, passing the auth response when there is one.
     */
    private void openBookCabScreen(CabResult cabResult, MmxResponse mmxResponse) {
        if (cabResult.getCabProvider().getBookingType().equals(CabProvider.BookingType.DEEPLINK)) {
            // Unlike startBooking, the redirect URL must also be non-empty before the provider app
            // is opened.
            if (com.jalrono.cabs.helper.CabUtils.isAppInstalled(this, cabResult.getCabProvider().getPackageNames().get("android"))
                    && StringUtils.isNotEmpty(cabResult.getRedirectUrl())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(cabResult.getRedirectUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(cabResult.getCabProvider().getPackageNames().get("android"));
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    }
                }
            } else {
                Intent appIntent = new Intent(Intent.ACTION_VIEW);
                appIntent.setData(Uri.parse(cabResult.getCabProvider().getPlayStoreUrl()));
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appIntent);
            }
        } else {
            // The task stack adds the activity's parents, so going back from the booking screen
            // lands in the app instead of the home screen.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            taskStackBuilder.addParentStack(BookCabActivity.class);
            Intent appIntent = new Intent(this, BookCabActivity.class);
            appIntent.putExtra("KEY_CAB_RESULT", cabResult);
            // The search request is rebuilt from the holder, so it needs the location stored by
            // the first search.
            appIntent.putExtra("KEY_CAB_SEARCH_REQUEST", CabSearchRequest.build(widgetStateHolder.getLocation().getLatitude(), widgetStateHolder.getLocation().getLongitude(), widgetStateHolder.getAddress(), ProductType.INTRACITY));
            appIntent.putExtra("KEY_MMX_RESPONSE", mmxResponse);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            taskStackBuilder.addNextIntent(appIntent);
            taskStackBuilder.startActivities();
        }
    }

    /**
     * Records the state, switches the flipper child and pushes, so every state change is visible
     * at once.
     */
    private void setWidgetState(WidgetState state) {
        widgetStateHolder.setState(state);
        // The enum ordinal selects the flipper child, so WidgetState order must match the child
        // order in the layout.
        remoteViews.setDisplayedChild(R.id.view_flipper, state.ordinal());
        pushWidgetUpdate();
    }

    // Coalesces refreshes triggered by logo loads into one widget update.
    private void scheduleWidgetRefresh() {
        // Only one refresh is pending at a time; for example, three logos arriving within 350 ms
        // produce a single push.
        if (!handler.hasMessages(10)) {
            long executionTime = SystemClock.uptimeMillis() + 350;
            handler.sendEmptyMessageAtTime(10, executionTime);
        }
    }

    /**
     * Sends the whole accumulated RemoteViews; callers must have a non-null widgetId, which
     * updateWidget ensures before any state handling.
     */
    private void pushWidgetUpdate() {
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Loads a provider logo by id and sets it into the given image view, then schedules a
     * coalesced refresh.
     */
    private void loadProviderLogo(long providerId, final int imageViewId) {
        // The URL is built from the network base URL and the provider id, for example ending in
        // "cab_provider_7.png" for id 7.
        String cabProviderImageUrl = NetworkUtils.getBaseUrl() + "/img/touch/providers/cab_provider_" + providerId + ".png";
        Picasso.with(this).load(cabProviderImageUrl).into(new Target() {
            {
                // Picasso keeps only a weak reference to a Target, so each target adds itself to
                // logoTargets on creation to stay alive until a callback.
                logoTargets.add(this);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Removed first, so the list never grows beyond the loads still in flight.
                logoTargets.remove(this);
                remoteViews.setImageViewBitmap(imageViewId, bitmap);
                scheduleWidgetRefresh();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                logoTargets.remove(this);
                // On failure the view is cleared to a transparent colour so that an earlier logo
                // does not remain in that slot.
                remoteViews.setImageViewResource(imageViewId, R.color.cmp_transparent);
                scheduleWidgetRefresh();
            }
            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
        });
    }

    @Override
    public void onDestroy() {
        // Tells the widget provider to reset, explicitly within this package, so the home screen
        // is restored whenever the service ends.
        Intent intent = new Intent(this, CabWidgetProvider.class);
        intent.setAction("ACTION_RESET");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Unbinds whenever a bind was made, whether or not the connection has arrived.
        if (servicesBound) {
            unbindService(cabServiceConnection);
            cabService = null;
            unbindService(bookingServiceConnection);
            bookingService = null;
        }

        if (authServiceBound) {
            unbindService(authServiceConnection);
            authService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters: setWidgetState uses each constant's ordinal as the flipper child index.
     */
    private enum WidgetState {


        IDLE,
        SEARCHING,
        RESULTS,
        DETAIL,
        AUTHENTICATING,
        BOOKING,
        BOOKED,
        CANCELLING,
        CANCELLED
    }

    /**
     * Per-session data created by the first search: the state, the location and address reused for
     * every request, and the CabResult chosen at confirmation.
     */
    private final class WidgetStateHolder {

        private WidgetState state;

        private Location location;

        private String address;

        private CabResult cabResult;

        public WidgetStateHolder(WidgetState state) {
            this.state = state;
        }

        public void setState(WidgetState state) {
            this.state = state;
        }

        public WidgetState getState() {
            return state;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setCabResult(CabResult cabResult) {
            this.cabResult = cabResult;
        }

        public CabResult getCabResult() {
            return cabResult;
        }

    }

}
