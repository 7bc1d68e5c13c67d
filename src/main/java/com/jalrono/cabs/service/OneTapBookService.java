/*
 * Shows a draggable floating button over other apps through WindowManager and books or cancels a
 * cab from it. A long press in READY runs a three-second scaling countdown. If nothing interrupts
 * it, the service binds CabBookingService, sends a booking request and follows the listener
 * callbacks through the State values, while updateViewForState redraws the panel for each state.
 * stateHandler arms timeouts that either reset the flow to READY or stop the service, and each new
 * timeout replaces the one still pending. Dragging the button onto the drop target ends the
 * service. onStartCommand must set windowManager and startIntent before setupFloatingButton runs,
 * because later steps read both.
 */
package com.jalrono.cabs.service;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.common.api.Status;
import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.service.booking.CabBookingService;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.location.Airport;
import com.jalrono.cabslib.common.location.LatLng;
import com.jalrono.cabslib.common.location.RailwayStation;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.LocationFetcher;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.StringUtils;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ChoiceFormat;
import java.util.List;

public class OneTapBookService extends Service {

    public static final String TAG = "OneTapBookService";

    /**
     * Timeouts read by stateHandler. Message 1 arms a stop after sessionTimeoutMillis (7,200,000
     * ms). Message 3 arms a reset after bookTimeoutMillis (300,000 ms). Message 4 arms a reset
     * after cancelTimeoutMillis. Message 2 arms a stop after bookedTimeoutMillis.
     */
    private final long sessionTimeoutMillis = 2 * 60 * 60 * 1000; // 2 hours
    private final long bookTimeoutMillis = 5 * 60 * 1000; // 5 minutes
    /**
     * 2 * 60 * 1000 + 30 * 1000 = 150,000 ms. This is how long a cancellation may stay in
     * CANCELLATION_REQUESTED before message 6 forces READY.
     */
    private final long cancelTimeoutMillis = 2 * 60 * 1000 + 30 * 1000; // 2 minutes 30 seconds
    private final long bookedTimeoutMillis = 30 * 60 * 1000; // 30 minutes
    /**
     * Also used as the booking progress animation length when online. A third of it, 10,000 ms, is
     * the online cancel animation length.
     */
    private final long searchTimeoutMillis = 30 * 1000; // 30 seconds
    private final long longDelayMillis = 3 * 60 * 1000; // 3 minutes
    private final long failureResetDelayMillis = 10 * 1000; // 10 seconds
    private final long slowDelayMillis = 60 * 1000; // 1 minute
    /**
     * Ticks of timerHandler, one per second. Three ticks match the 3000 ms duration that
     * startLongPressAnimation gives longPressAnimation, so the countdown text ends as the booking
     * starts.
     */
    private final int countdownSeconds = 3;
    /**
     * 15 * 60 * 1000 = 900,000 ms. A device fix older than this is not used as the pickup point.
     */
    private final long locationMaxAgeMillis = 15 * 60 * 1000L; // 15 minutes
    private RelativeLayout floatingButtonView;
    private ImageView floatingButtonBackground;
    private WindowManager windowManager;
    private WindowManager.LayoutParams floatingLayoutParams;
    /**
     * Null until setupFloatingButton runs. onStartCommand uses that null to tell a first start
     * from a repeat start, and to decide whether ACTION_RESET can reset or must stop.
     */
    private State currentState;
    /**
     * True means the booking panel (outerBookingContainer) is hidden and only the icon shows.
     * False means the panel is visible. setExpanded and updateViewForState keep it in step with
     * the views.
     */
    private boolean isExpanded;
    private RelativeLayout floatingButtonContainer;
    /**
     * All of these are looked up once in setupFloatingButton and are null before it runs.
     */
    private TextView descriptionText, statusText, callDriverText, cancelHeadingText, cancelDescriptionText, cancelRideText, etaText, cabNumberText, bookingTimerText, cancellationFailedText, surgeText, bookingStatusText, cabTypeText, driverNameText;
    private ImageView floatingButtonIcon, searchIcon, confirmIcon, bookedIcon, shadowImage, dropImage, dottedLine1, dottedLine2;
    private Button bookYourRideButton;
    /**
     * Screen position of the floating window's top-left corner, given to floatingLayoutParams in
     * repositionView. setExpanded shifts it by the container offset, and it is overwritten with
     * the finger position while dragging.
     */
    private int posX, posY;
    private LinearLayout cancelContainer, cabDetailsContainer, cancellationSuccessContainer, oneTapContainer, onboardingView1, onboardingView2, bookingFailedContainer, outerBookingContainer, bookingProgressContainer;
    /**
     * Read by the pulse listeners in startShadowPulse. Setting it false ends the pulse loop after
     * the half-cycle that is running.
     */
    private boolean isShadowAnimating = true;
    private RelativeLayout endServiceContainer;
    /**
     * Set only when onBookingConfirmed gets a non-null booking. The details view, the driver call
     * and cancellation read it, so those paths must not run before a confirmation.
     */
    private Booking booking;
    // Message codes: 1 service started, 2 flow finished, 3 booking started, 4 cancellation started,
    // 5 end the service, 6 reset to the ready state.
    private Handler stateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 5 only stops the service. Every other message first drops any pending 5 or
            // 6, so at most one timeout is armed at a time. For example, message 3 after message 1
            // drops the two-hour stop and arms a five-minute reset instead.
            if (msg.what == 5) {
                stopSelf();
            } else {
                stateHandler.removeMessages(5);
                stateHandler.removeMessages(6);
                // A reset returns to READY and then sends 2. An idle button therefore stops itself
                // 30 minutes later unless another booking starts.
                if (msg.what == 6) {
                    currentState = State.READY;
                    stateHandler.sendEmptyMessage(2);
                    setExpanded(true);
                } else if (msg.what == 2) {
                    stateHandler.sendEmptyMessageDelayed(5, bookedTimeoutMillis);
                } else if (msg.what == 1) {
                    stateHandler.sendEmptyMessageDelayed(5, sessionTimeoutMillis);
                } else if (msg.what == 3) {
                    stateHandler.sendEmptyMessageDelayed(6, bookTimeoutMillis);
                } else if (msg.what == 4) {
                    stateHandler.sendEmptyMessageDelayed(6, cancelTimeoutMillis);
                }
            }
            return true;
        }
    });
    /**
     * Taken from the start intent's "KEY_RESULT_RECEIVER" extra. onDestroy sends it code 8.
     */
    private ResultReceiver resultReceiver;
    private CabBookingService cabBookingService;

    /**
     * Used for the location permission before an ACTION_BOOK request. A grant leads to
     * fetchLocation. A denial resets to READY through message 6, which abandons the booking in
     * progress.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            fetchLocation();
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
            stateHandler.sendEmptyMessage(6);
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            token.continuePermissionRequest();
        }
    };
    private View.OnTouchListener floatingTouchListener = new View.OnTouchListener() {
        // touchSlop is in raw screen pixels. downX and downY keep the ACTION_DOWN point so that
        // later moves can be measured from it.
        private int downX, downY, touchSlop = 20;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move of more than 20 px on either axis turns the touch into a drag. For
                    // example, down at (100, 200) and a move to (115, 225) gives dy = 25 > 20, so
                    // the drag starts.
                    if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
                        ClipData data = ClipData.newPlainText("", "");
                        // The window grows to full screen so that endServiceContainer, which is
                        // made visible next, can receive drag locations and the drop anywhere on
                        // the screen.
                        floatingLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                        windowManager.updateViewLayout(floatingButtonView, floatingLayoutParams);
                        endServiceContainer.setVisibility(View.VISIBLE);
                        // A drag during the countdown cancels it and returns to READY.
                        // onAnimationEnd then sees a state other than LONG_PRESS_ANIMATION and
                        // does not book.
                        if (currentState == State.LONG_PRESS_ANIMATION) {
                            longPressAnimation.cancel();
                            currentState = State.READY;
                        }
                        setExpanded(true);
                        isShadowAnimating = false;
                        // The listener is removed so further moves cannot start a second drag.
                        // showOneTapButton attaches it again when the drag ends.
                        v.setOnTouchListener(null);
                        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
                        v.startDrag(data, shadowBuilder, null, 0);
                        oneTapContainer.setVisibility(View.INVISIBLE);
                        isDragging = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger before the countdown ends cancels the booking and shows
                    // the panel with the READY description again.
                    if (currentState == State.LONG_PRESS_ANIMATION) {
                        currentState = State.READY;
                        longPressAnimation.cancel();
                        setExpanded(false);
                    }
                    break;
            }
            // Returns false so the icon's own click and long-click handling still run on the same
            // touches.
            return false;
        }
    };

    private ObjectAnimator progressAnimator, cancelProgressAnimator;
    private ProgressBar mainProgressBar, dottedProgress1, dottedProgress2;

    @Override
    public void onCreate() {
        super.onCreate();
        // The remote flag defaults to true, so the widget stays on unless the flag is explicitly
        // false.
        if (!RemoteConstants.getBoolean("one_tap_book_widget_enabled", Boolean.TRUE)) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 23 an overlay needs the draw-over-other-apps grant, and without it addView
        // would fail, so the service stops at once.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            stopSelf();
        } else if (intent != null && intent.getAction().equals("ACTION_END_SERVICE")) {
            stopSelf();
        } else if (intent != null && intent.getAction().equals("ACTION_RESET")) {
            if (currentState != null) {
                stateHandler.sendEmptyMessage(6);
            } else {
                stopSelf();
            }
        } else if (!IxiAuth.getInstance().isProfileComplete() || !AuthManager.getInstance(this).isOlaLinked(this)) {
            stopSelf();
        } else {
            // Only the first qualifying start builds the window. Later starts leave the running
            // flow and the saved startIntent as they are.
            if (currentState == null) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // The action of this intent later chooses how bookCab finds the pickup point, and
                // whether requestBooking needs the location permission first.
                startIntent = intent;
                resultReceiver = intent.getParcelableExtra("KEY_RESULT_RECEIVER");
                stateHandler.sendEmptyMessage(1);
                setupFloatingButton();
            }
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    private void showOnboarding() {
        // This layout uses FLAG_NOT_FOCUSABLE without FLAG_NOT_TOUCH_MODAL, so the full-screen
        // onboarding window takes every touch until the user taps through.
        final WindowManager.LayoutParams onboardingLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        onboardingView1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_one_tap_onboarding_1, null);
        onboardingView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the first screen swaps it for the second. The second
                // screen's button puts the floating button back in READY.
                windowManager.removeView(onboardingView1);
                windowManager.addView(onboardingView2, onboardingLayoutParams);
            }
        });

        onboardingView2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_one_tap_onboarding_2, null);
        ((TextView) onboardingView2.findViewById(R.id.tv_heading)).setTypeface(AppTypefaces.getRegularTypeface());
        ((TextView) onboardingView2.findViewById(R.id.tv_description)).setTypeface(AppTypefaces.getRegularTypeface());
        ((Button) onboardingView2.findViewById(R.id.btn_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(onboardingView2);
                currentState = State.READY;
                windowManager.addView(floatingButtonView, floatingLayoutParams);
                setExpanded(true);
            }
        });

        // The floating button must be attached at this point, because removeView fails for a view
        // that is not attached. Both callers reach this from an attached button.
        windowManager.removeView(floatingButtonView);
        windowManager.addView(onboardingView1, onboardingLayoutParams);
        currentState = State.ONBOARDING;
        // commit writes synchronously, so isFirstTimeUser returns false on any later setup, even
        // if the process dies right after.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("KEY_FIRST_TIME_USER", false).commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A view is removed only if it has a window token, that is, only if it is currently
        // attached. This matters because onboarding may have swapped which view is on screen.
        if (windowManager != null) {
            if (floatingButtonView != null && floatingButtonView.getWindowToken() != null) {
                windowManager.removeView(floatingButtonView);
            }
            if (onboardingView1 != null && onboardingView1.getWindowToken() != null) {
                windowManager.removeView(onboardingView1);
            }
            if (onboardingView2 != null && onboardingView2.getWindowToken() != null) {
                windowManager.removeView(onboardingView2);
            }
        }
        // Clearing the listener stops booking callbacks from reaching this destroyed service.
        if (cabBookingService != null) {
            cabBookingService.setListener(null);
            cabBookingService = null;
        }
        // Drops every pending state message so that no delayed reset or stop runs after
        // destruction.
        stateHandler.removeMessages(6);
        stateHandler.removeMessages(5);
        stateHandler.removeMessages(3);
        stateHandler.removeMessages(1);
        stateHandler.removeMessages(2);
        stateHandler.removeMessages(4);
        if (resultReceiver != null) {
            // Code 8 tells whoever started the service, through its ResultReceiver, that the
            // service has ended.
            resultReceiver.send(8, null);
        }
        super.onDestroy();
    }

    private void requestBooking() {
        // Only ACTION_BOOK needs the device location. The other booking actions carry their target
        // in extras, so bookCab gets a null location directly.
        if (!startIntent.getAction().equals("ACTION_BOOK")) {
            bookCab(null);
        } else {
            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionListener);
        }
    }

    /**
     * Hands a permission listener its answer. Dexter asks only from an activity
     * (Dexter.withActivity) and a service has none, so the listener is told whether the user has
     * granted the permission, as Dexter tells it when nothing needs asking.
     */
    private void checkPermission(String permission, PermissionListener listener) {
        // Nothing is asked of the user here. The outcome depends only on whether the permission is
        // already granted, and the denial is passed with the permanent flag false.
        if (hasPermissions(permission)) {
            listener.onPermissionGranted(PermissionGrantedResponse.from(permission));
        } else {
            listener.onPermissionDenied(PermissionDeniedResponse.from(permission, false));
        }
    }

    /**
     * Every listed permission must be granted. One missing permission returns false, and an empty
     * list returns true.
     */
    private boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void fetchLocation() {
        LocationFetcher.getInstance(this)
                .fetchLocation(new LocationFetcher.Callback() {
                    @Override
                    public void onLocationReceived(Location location) {
                        // A fix is used only if its timestamp is positive and younger than 15
                        // minutes. For example, a fix 20 minutes old is passed on as null, and for
                        // ACTION_BOOK that ends in showBookingFailed.
                        if (location != null && location.getTime() > 0 && (System.currentTimeMillis() - location.getTime()) < locationMaxAgeMillis) {
                            bookCab(location);
                        } else {
                            bookCab(null);
                        }
                    }

                    @Override
                    public void onLocationUnavailable() {
                        // This callback hops to the main looper before calling bookCab, which may
                        // touch the views. The other callbacks call bookCab directly.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                bookCab(null);
                            }
                        });
                    }

                    @Override
                    public void onLocationFailed() {
                        bookCab(null);
                    }

                    @Override
                    public void onLocationError(Status status) {
                        bookCab(null);
                    }
                });
    }

    private void bindOrBook() {
        // The first call only binds. onServiceConnected then sends the request that matches
        // currentState. Later calls reuse the bound service and act at once.
        if (cabBookingService == null) {
            Intent intent = new Intent(this, CabBookingService.class);
            bindService(intent, cabServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (currentState.equals(State.BOOK_CLICKED)) {
                requestBooking();
            } else if (currentState.equals(State.CANCELLATION_REQUESTED) && booking != null) {
                cancelBooking(booking);
            }
        }
    }

    private void repositionView() {
        // The window is hidden while it moves to posX and posY. It is shown again from a posted
        // runnable, after the layout update has been queued. Any exception, such as a view that is
        // not attached, is ignored.
        try {
            floatingButtonView.setVisibility(View.INVISIBLE);
            floatingLayoutParams.x = posX;
            floatingLayoutParams.y = posY;
            if (floatingButtonView != null && floatingButtonView.getWindowToken() != null && floatingButtonView.getChildCount() > 0) {
                windowManager.updateViewLayout(floatingButtonView, floatingLayoutParams);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatingButtonView.setVisibility(View.VISIBLE);
                }
            }, 0);
        } catch (Exception ignored) {
        }
    }

    private boolean isFirstTimeUser() {
        // Defaults to true until showOnboarding stores false.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_FIRST_TIME_USER", true);
    }

    private void setupFloatingButton() {
        // Everything below reads windowManager and startIntent, so this must run only after
        // onStartCommand has set them.
        floatingButtonView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_floating_button, null);
        outerBookingContainer = floatingButtonView.findViewById(R.id.ll_outer_booking_container);
        floatingButtonView.setVisibility(View.VISIBLE);
        mainProgressBar = floatingButtonView.findViewById(R.id.progressBar);
        dottedProgress1 = floatingButtonView.findViewById(R.id.dotted_progress_1);
        dottedProgress2 = floatingButtonView.findViewById(R.id.dotted_progress_2);
        dottedLine1 = floatingButtonView.findViewById(R.id.iv_dotted_line_1);
        dottedLine2 = floatingButtonView.findViewById(R.id.iv_dotted_line_2);
        floatingButtonIcon = floatingButtonView.findViewById(R.id.iv_floating_button);
        floatingButtonBackground = floatingButtonView.findViewById(R.id.iv_floating_button_background);
        descriptionText = floatingButtonView.findViewById(R.id.tv_description);
        bookingProgressContainer = floatingButtonView.findViewById(R.id.ll_booking_progress_container);
        bookingStatusText = floatingButtonView.findViewById(R.id.tv_booking_status);
        searchIcon = floatingButtonView.findViewById(R.id.iv_search);
        confirmIcon = floatingButtonView.findViewById(R.id.iv_confirm);
        bookedIcon = floatingButtonView.findViewById(R.id.iv_booked);
        cabDetailsContainer = floatingButtonView.findViewById(R.id.ll_cab_details_container);
        cancelContainer = floatingButtonView.findViewById(R.id.ll_cancel_container);
        cancelHeadingText = floatingButtonView.findViewById(R.id.tv_cancel_heading);
        cancelDescriptionText = floatingButtonView.findViewById(R.id.tv_cancel_description);
        callDriverText = floatingButtonView.findViewById(R.id.tv_call_driver);
        cancelRideText = floatingButtonView.findViewById(R.id.tv_cancel_ride);
        statusText = floatingButtonView.findViewById(R.id.tv_status);
        driverNameText = floatingButtonView.findViewById(R.id.tv_driver_name);
        etaText = floatingButtonView.findViewById(R.id.tv_eta);
        cabNumberText = floatingButtonView.findViewById(R.id.tv_cab_number);
        cabTypeText = floatingButtonView.findViewById(R.id.tv_cab_type);
        cancellationSuccessContainer = floatingButtonView.findViewById(R.id.ll_cancellation_successful);
        bookingFailedContainer = floatingButtonView.findViewById(R.id.ll_booking_failed);
        oneTapContainer = floatingButtonView.findViewById(R.id.ll_booking_one_tap);
        floatingButtonContainer = floatingButtonView.findViewById(R.id.rl_floating_button_container);
        endServiceContainer = floatingButtonView.findViewById(R.id.rl_end_service);
        bookYourRideButton = floatingButtonView.findViewById(R.id.btn_book_your_ride);
        cancellationFailedText = floatingButtonView.findViewById(R.id.tv_cancellation_failed_msg);
        surgeText = floatingButtonView.findViewById(R.id.tv_surge);
        dropImage = floatingButtonView.findViewById(R.id.btn_drop);
        shadowImage = floatingButtonView.findViewById(R.id.iv_shadow);
        bookingTimerText = floatingButtonView.findViewById(R.id.tv_booking_timer);
        bookingTimerText.setVisibility(View.GONE);
        // The first state is READY with the panel hidden. The first-time-user branch at the end
        // may replace both.
        currentState = State.READY;
        isExpanded = true;
        outerBookingContainer.setVisibility(View.GONE);
        // The window wraps the button. FLAG_NOT_TOUCH_MODAL lets touches outside it reach the apps
        // underneath, and FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
        floatingLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        floatingLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Starts at the screen's right edge, one third of the way down. For a 1080 x 1920 screen,
        // x is 1080 and y is 640.
        posX = size.x;
        posY = size.y / 3;
        floatingLayoutParams.x = posX;
        floatingLayoutParams.y = posY;
        windowManager.addView(floatingButtonView, floatingLayoutParams);
        repositionView();
        updateViewForState();

        floatingButtonView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch outside the window hides the booking panel if it is showing.
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (!isExpanded) {
                        setExpanded(true);
                    }
                }
                return false;
            }
        });
        // The drop target grows by 25% with haptic feedback when the drag enters, and shrinks back
        // when it leaves. Dropping on it stops the service, and the end of any drag restores the
        // button. Returning true for DRAG_STARTED keeps later drag events coming.
        dropImage.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                ImageView dropImage = (ImageView) view;
                switch (dragEvent.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        dropImage.clearColorFilter();
                        dropImage.invalidate();
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        dropImage.clearAnimation();
                        startScaleUp(dropImage);
                        dropImage.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        break;
                    case DragEvent.ACTION_DRAG_EXITED:
                        dropImage.clearAnimation();
                        startScaleDown(dropImage);
                        break;
                    case DragEvent.ACTION_DROP:
                        endServiceContainer.setVisibility(View.GONE);
                        stopSelf();
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        showOneTapButton();
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        return false;
                    default:
                        break;
                }
                return true;
            }
        });
        // Tapping the full-screen end area restores the button without stopping the service.
        endServiceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOneTapButton();
            }
        });

        floatingButtonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the first-time-user state, a tap opens onboarding instead of toggling the
                // panel.
                if (!currentState.equals(State.BUTTON_DESCRIPTION_FIRST_TIME_USER)) {
                    setExpanded(!isExpanded);
                } else {
                    showOnboarding();
                }
            }
        });
        endServiceContainer.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    // The drag location is relative to the full-screen container, so it is the
                    // finger's screen position. showOneTapButton later centres the icon on it.
                    posX = (int) event.getX();
                    posY = (int) event.getY();
                }
                return false;
            }
        });
        floatingButtonIcon.setOnTouchListener(floatingTouchListener);
        floatingButtonIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press during a drag is consumed and ignored, so a drag can never start a
                // countdown.
                if (isDragging) {
                    return true;
                }
                if (currentState.equals(State.BUTTON_DESCRIPTION_FIRST_TIME_USER)) {
                    showOnboarding();
                    return true;
                } else if (currentState.equals(State.READY)) {
                    // Only READY starts a countdown. In any busy state the long press is not
                    // handled, and the method returns false.
                    currentState = State.LONG_PRESS_ANIMATION;
                    setExpanded(false);
                    startLongPressAnimation();
                    // Countdown message (what 9) shown while the long press animation runs
                    Message message = new Message();
                    message.what = 9;
                    message.getData().putInt("KEY_SECS_UNTIL_BOOK", countdownSeconds);
                    // Pending ticks are dropped first so that two countdown chains never run
                    // together.
                    timerHandler.removeMessages(9);
                    timerHandler.sendMessage(message);
                    return true;
                }
                return false;
            }
        });

        startShadowPulse();
        // A first-time user sees the description next to the icon. When the start intent came from
        // the app, onboarding opens at once instead.
        if (isFirstTimeUser()) {
            descriptionText.setVisibility(View.VISIBLE);
            isExpanded = false;
            currentState = State.BUTTON_DESCRIPTION_FIRST_TIME_USER;
            if (startIntent.getBooleanExtra("KEY_ENTRY_POINT_APP", false)) {
                descriptionText.setVisibility(View.GONE);
                showOnboarding();
            }
        } else {
            descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * While true, long clicks are ignored and updateViewForState draws nothing. showOneTapButton
     * clears it when the drag ends.
     */
    private boolean isDragging;

    /**
     * Scales the icon to 1.7 times its size around its centre. It is kept as a field so that touch
     * and drag handlers can cancel it.
     */
    ScaleAnimation longPressAnimation = new ScaleAnimation(1f, 1.7f, 1f, 1.7f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

    private void startLongPressAnimation() {
        longPressAnimation.setDuration(3000);
        floatingButtonIcon.setAnimation(longPressAnimation);
        longPressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Books only if the state is still LONG_PRESS_ANIMATION, since releasing or
                // dragging sets it back to READY. Offline, it goes through BOOK_SMS_PERMISSION_SHOW
                // and the SMS permissions.
                if (currentState == State.LONG_PRESS_ANIMATION) {
                    setExpanded(true);
                    if (!NetworkUtils.isConnected(OneTapBookService.this)) {
                        currentState = State.BOOK_SMS_PERMISSION_SHOW;
                        // Offline, the SMS permissions are checked straight away, and
                        // onSmsPermissionsChecked carries the flow on from
                        // BOOK_SMS_PERMISSION_SHOW.
                        onSmsPermissionsChecked(hasPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS));
                    } else {
                        currentState = State.BOOK_CLICKED;
                        bindOrBook();
                        stateHandler.sendEmptyMessage(3);
                        setExpanded(false);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // reset lets the same animation object restart from its first frame on each long press.
        longPressAnimation.reset();
        longPressAnimation.start();
    }

    private void showOneTapButton() {
        // Clears the drag flag, then puts back the wrapped window and the touch listener that the
        // drag removed.
        isDragging = false;
        if (currentState == State.LONG_PRESS_ANIMATION) {
            currentState = State.READY;
        }
        endServiceContainer.setVisibility(View.GONE);
        oneTapContainer.setVisibility(View.VISIBLE);
        floatingLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        floatingLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Centres the icon on the drop point. For example, a drop at (500, 800) with a 120 x 120
        // icon gives a corner at (440, 740), which setExpanded then offsets by the container
        // position.
        posX = posX - (floatingButtonIcon.getWidth() / 2);
        posY = posY - (floatingButtonIcon.getHeight() / 2);
        floatingButtonIcon.setOnTouchListener(floatingTouchListener);
        setExpanded(true);
    }

    private void updateShadowAnimation() {
        // The pulse runs only in READY, in the first-time-user state, or while booking details are
        // shown with the panel hidden. In every other case it is stopped and its background
        // hidden.
        if (currentState.equals(State.READY) || currentState.equals(State.BUTTON_DESCRIPTION_FIRST_TIME_USER) || (isExpanded && currentState.equals(State.BOOKING_DETAILS_SHOW))) {
            floatingButtonBackground.setVisibility(View.VISIBLE);
            isShadowAnimating = true;
            startShadowPulse();
        } else {
            isShadowAnimating = false;
            floatingButtonBackground.clearAnimation();
            floatingButtonBackground.setVisibility(View.GONE);
        }
    }

    private void setExpanded(boolean expand) {
        if (expand) {
            // Adds the container's current offset inside the window so the icon stays where it was
            // when the panel disappears. For example, with the panel showing, a left offset of 300
            // turns posX 100 into 400.
            float x = floatingButtonContainer.getLeft();
            float y = floatingButtonContainer.getTop();
            posX = posX + (int) x;
            posY = posY + (int) y;
            isExpanded = true;
            updateViewForState();

            outerBookingContainer.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            bookingTimerText.setVisibility(View.GONE);
            repositionView();
        } else {
            // During the countdown or in READY, if the panel is already visible only the timer or
            // description text changes. The panel is not laid out again.
            if (currentState == State.LONG_PRESS_ANIMATION) {
                if (!isExpanded) {
                    bookingTimerText.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);
                    updateShadowAnimation();
                    return;
                } else {
                    bookingTimerText.setVisibility(View.VISIBLE);
                }
            }
            if (currentState == State.READY) {
                if (!isExpanded) {
                    bookingTimerText.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.VISIBLE);
                    updateShadowAnimation();
                    return;
                } else {
                    descriptionText.setVisibility(View.VISIBLE);
                }
            }
            outerBookingContainer.setVisibility(View.VISIBLE);
            isExpanded = false;
            updateViewForState();
            // The window stays hidden while the panel lays out. After 50 ms the new container
            // offset is subtracted, which reverses the earlier shift; for example, posX 400 with
            // left 300 goes back to 100.
            floatingButtonView.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    float x = floatingButtonContainer.getLeft();
                    float y = floatingButtonContainer.getTop();
                    posX = posX - (int) x;
                    posY = posY - (int) y;
                    floatingButtonView.setVisibility(View.VISIBLE);
                    repositionView();
                }
            }, 50);
        }
        updateShadowAnimation();
    }

    /**
     * fillAfter keeps the drop target enlarged until startScaleDown replaces the animation.
     */
    private void startScaleUp(View view) {
        ScaleAnimation scaleUpAnimation = new ScaleAnimation(1f, 1.25f, 1f, 1.25f);
        scaleUpAnimation.setDuration(250);
        scaleUpAnimation.setFillAfter(true);
        scaleUpAnimation.setFillEnabled(true);
        view.setAnimation(scaleUpAnimation);
        scaleUpAnimation.start();
    }

    private void startScaleDown(View view) {
        ScaleAnimation scaleDownAnimation = new ScaleAnimation(1.25f, 1f, 1.25f, 1f);
        scaleDownAnimation.setDuration(250);
        view.setAnimation(scaleDownAnimation);
        scaleDownAnimation.start();
    }

    private void startShadowPulse() {
        // Two 500 ms halves grow the background to 1.15 times and back around the parent's centre.
        // Each half starts the other from its end listener, giving a one-second cycle while
        // isShadowAnimating is true.
        final ScaleAnimation pulseAnimation = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        final ScaleAnimation revPulseAnimation = new ScaleAnimation(1.15f, 1f, 1.15f, 1f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f, ScaleAnimation.RELATIVE_TO_PARENT, 0.5f);
        pulseAnimation.setDuration(500);
        revPulseAnimation.setDuration(500);

        floatingButtonBackground.setAnimation(pulseAnimation);
        pulseAnimation.start();

        pulseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isShadowAnimating) {
                    floatingButtonBackground.setAnimation(revPulseAnimation);
                    revPulseAnimation.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        revPulseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isShadowAnimating) {
                    floatingButtonBackground.setAnimation(pulseAnimation);
                    pulseAnimation.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void updateViewForState() {
        // While a drag is running nothing is redrawn, so a state change made during the drag shows
        // only at the next call.
        if (isDragging) {
            return;
        }
        floatingButtonView.setVisibility(View.VISIBLE);

        if (!isExpanded) {
            outerBookingContainer.setVisibility(View.VISIBLE);
        }
        // During the countdown the panel stays hidden. Only the icon animation and the timer text
        // show.
        if (currentState.equals(State.LONG_PRESS_ANIMATION)) {
            outerBookingContainer.setVisibility(View.GONE);
            return;
        }
        // Back in READY, the animators are cleared so that the next booking or cancellation starts
        // a fresh progress run.
        if (currentState.equals(State.READY)) {
            mainProgressBar.clearAnimation();
            hideStateViews();
            outerBookingContainer.setVisibility(View.GONE);
            floatingButtonIcon.setImageResource(R.drawable.ic_floater_icon_without_shadow);
            progressAnimator = null;
            cancelProgressAnimator = null;
        } else if (currentState.equals(State.BOOK_CLICKED)) {
            hideStateViews();
            bookingProgressContainer.setVisibility(View.VISIBLE);
            bookingStatusText.setText(R.string.searching_your_ride);
            searchIcon.setImageResource(R.drawable.ic_searching_ride_active_icon);
            confirmIcon.setImageResource(R.drawable.ic_confirming_ride_inactive_icon);
            bookedIcon.setImageResource(R.drawable.ic_booked_ride_inactive_icon);
            floatingButtonIcon.setImageResource(R.drawable.ic_floater_icon_without_shadow);
            mainProgressBar.setVisibility(View.VISIBLE);
            // The animator is created once per booking, so redraws do not restart it. It goes from
            // 0 to 90 over 30 s online or 3 min offline, slowing down near the end; the last 10
            // comes with confirmation.
            if (progressAnimator == null) {
                progressAnimator = ObjectAnimator.ofInt(mainProgressBar, "progress", new int[]{0, 90});
                progressAnimator.setDuration(getBookAnimationDuration());
                progressAnimator.setInterpolator(new DecelerateInterpolator(4));
                progressAnimator.start();
            }
            dottedProgress1.setVisibility(View.VISIBLE);
            dottedLine1.setVisibility(View.GONE);
            dottedProgress2.setVisibility(View.INVISIBLE);
            dottedLine2.setVisibility(View.GONE);
        } else if (currentState.equals(State.BOOKING_REQUEST_SENT)) {
            hideStateViews();
            bookingProgressContainer.setVisibility(View.VISIBLE);
            bookingStatusText.setText(R.string.confirming_your_ride);
            searchIcon.setImageResource(R.drawable.ic_searching_ride_done_icon);
            confirmIcon.setImageResource(R.drawable.ic_confirming_ride_active_icon);
            bookedIcon.setImageResource(R.drawable.ic_booked_ride_inactive_icon);
            mainProgressBar.setVisibility(View.VISIBLE);
            dottedProgress1.setVisibility(View.GONE);
            dottedLine1.setVisibility(View.VISIBLE);
            dottedProgress2.setVisibility(View.VISIBLE);
            dottedLine2.setVisibility(View.GONE);
        } else if (currentState.equals(State.BOOKING_CONFIRMED)) {
            hideStateViews();
            bookingProgressContainer.setVisibility(View.VISIBLE);
            bookingStatusText.setText(R.string.ride_booked);
            searchIcon.setImageResource(R.drawable.ic_searching_ride_done_icon);
            confirmIcon.setImageResource(R.drawable.ic_confirming_ride_done_icon);
            bookedIcon.setImageResource(R.drawable.ic_booked_ride_active_icon);
            mainProgressBar.setVisibility(View.VISIBLE);
            dottedProgress1.setVisibility(View.GONE);
            dottedLine1.setVisibility(View.VISIBLE);
            dottedProgress2.setVisibility(View.GONE);
            dottedLine2.setVisibility(View.VISIBLE);
            if (progressAnimator != null) {
                progressAnimator.cancel();
            }
            // Runs from the current progress to 100 over 2 s. The posted step then moves to
            // BOOKING_DETAILS_SHOW and redraws.
            progressAnimator = ObjectAnimator.ofInt(mainProgressBar, "progress", new int[]{100});
            progressAnimator.setDuration(2000);
            progressAnimator.start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentState = State.BOOKING_DETAILS_SHOW;
                    updateViewForState();
                }
            }, 2000);
        } else if (currentState.equals(State.BOOKING_DETAILS_SHOW)) {
            hideStateViews();
            cabDetailsContainer.setVisibility(View.VISIBLE);
            // With the panel hidden, the icon becomes a call icon and pulses. With the panel
            // visible, it shows a tick with the progress ring.
            if (isExpanded) {
                floatingButtonIcon.setImageResource(R.drawable.ic_one_tap_floater_call_without_shadow_icon);
                updateShadowAnimation();
                mainProgressBar.setVisibility(View.GONE);
            } else {
                floatingButtonIcon.setImageResource(R.drawable.ic_booked_tick_without_loader);
                mainProgressBar.setVisibility(View.VISIBLE);
            }
            if (StringUtils.isNotEmpty(booking.getProviderName())) {
                statusText.setText(String.format(getResources().getString(R.string.provider_cab_booked), booking.getProviderName()));
            } else {
                statusText.setText(getResources().getString(R.string.cab_booked));
            }
            if (StringUtils.isNotEmpty(booking.getCabNumber())) {
                cabNumberText.setText(booking.getCabNumber());
            } else {
                cabNumberText.setVisibility(View.GONE);
            }
            if (booking.getEta() != null) {
                // An ETA of 0 is shown as 1. ChoiceFormat picks "min" for values from 0 up to 1
                // and "mins" above 1, so 1 gives "min" and 4 gives "mins".
                int etaInt = booking.getEta().intValue();
                if (etaInt == 0) {
                    etaInt = 1;
                }
                etaText.setVisibility(View.VISIBLE);
                etaText.setText(String.format(getResources().getString(R.string.eta), etaInt) + " " + new ChoiceFormat(new double[]{0, ChoiceFormat.nextDouble(1)}, new String[]{"min", "mins"}).format(etaInt));
            } else {
                etaText.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(booking.getDriverName())) {
                driverNameText.setText(booking.getDriverName());
            } else {
                driverNameText.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(booking.getCarModel())) {
                cabTypeText.setText(booking.getCarModel());
            } else {
                cabTypeText.setVisibility(View.GONE);
            }
            if (StringUtils.isNotEmpty(booking.getSurchargeText())) {
                surgeText.setText(booking.getSurchargeText() + " of standard rate.");
            } else {
                surgeText.setVisibility(View.GONE);
            }
            // These click listeners are set again on every redraw of the details, and each new one
            // replaces the previous.
            callDriverText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the panel, which brings up the call icon, and calls the driver.
                    setExpanded(true);
                    checkPermission(Manifest.permission.CALL_PHONE, callPermissionListener);
                }
            });
            cancelRideText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancellationFailedText.setVisibility(View.GONE);
                    // Offline, cancellation goes through CANCEL_SMS_PERMISSION_SHOW and the SMS
                    // permissions.
                    if (!NetworkUtils.isConnected(OneTapBookService.this)) {
                        setExpanded(true);
                        currentState = State.CANCEL_SMS_PERMISSION_SHOW;
                        onSmsPermissionsChecked(hasPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS));
                    } else {
                        // Online cancellation binds or cancels, arms the 150-second reset through
                        // message 4 and shows the cancelling panel.
                        currentState = State.CANCELLATION_REQUESTED;
                        bindOrBook();
                        stateHandler.sendEmptyMessage(4);
                        updateViewForState();
                    }
                }
            });
        } else if (currentState.equals(State.CANCELLATION_REQUESTED)) {
            hideStateViews();
            floatingButtonIcon.setImageResource(R.drawable.ic_booked_tick_without_loader);
            mainProgressBar.setVisibility(View.VISIBLE);
            // The animator is created once per cancellation. It runs over 10 s online or 60 s
            // offline.
            if (cancelProgressAnimator == null) {
                mainProgressBar.clearAnimation();
                cancelProgressAnimator = ObjectAnimator.ofInt(mainProgressBar, "progress", new int[]{100, 10});
                cancelProgressAnimator.reverse();
                cancelProgressAnimator.setDuration(getCancelAnimationDuration());
                cancelProgressAnimator.setInterpolator(new DecelerateInterpolator(4));
                cancelProgressAnimator.start();
            }
            cancelContainer.setVisibility(View.VISIBLE);
            cancelHeadingText.setText(R.string.cancelling_heading);
            cancelDescriptionText.setText(R.string.cancelling_message);
        } else if (currentState.equals(State.CANCELLATION_CONFIRMED)) {
            hideStateViews();
            mainProgressBar.setVisibility(View.VISIBLE);
            if (cancelProgressAnimator != null) {
                cancelProgressAnimator.cancel();
            }
            // Animates the ring over 2 s, then message 6 returns to READY after the same 2 s.
            cancelProgressAnimator = ObjectAnimator.ofInt(mainProgressBar, "progress", new int[]{0});
            cancelProgressAnimator.reverse();
            cancelProgressAnimator.setDuration(2000);
            cancelProgressAnimator.start();
            cancellationSuccessContainer.setVisibility(View.VISIBLE);
            stateHandler.sendEmptyMessageDelayed(6, 2000);
        } else if (currentState.equals(State.CANCELLATION_FAILED)) {
            mainProgressBar.clearAnimation();
            hideStateViews();
            mainProgressBar.setVisibility(View.VISIBLE);
            mainProgressBar.setProgress(0);
            mainProgressBar.setProgress(100);
            cabDetailsContainer.setVisibility(View.VISIBLE);
            cancellationFailedText.setVisibility(View.VISIBLE);
            stateHandler.sendEmptyMessage(2);
            cancelProgressAnimator = null;
            currentState = State.BOOKING_DETAILS_SHOW;
        } else if (currentState.equals(State.BOOKING_FAILED)) {
            hideStateViews();
            bookingFailedContainer.setVisibility(View.VISIBLE);
            floatingButtonIcon.setImageResource(R.drawable.ic_booking_failed_without_shadow);
            stateHandler.sendEmptyMessageDelayed(6, failureResetDelayMillis);
            bookYourRideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stateHandler.sendEmptyMessage(6);
                }
            });
        }
    }

    /**
     * Hides every state-specific block and the progress ring. The icon image and
     * outerBookingContainer are left to the caller.
     */
    private void hideStateViews() {
        bookingProgressContainer.setVisibility(View.GONE);
        cabDetailsContainer.setVisibility(View.GONE);
        cancelContainer.setVisibility(View.GONE);
        cancellationSuccessContainer.setVisibility(View.GONE);
        bookingFailedContainer.setVisibility(View.GONE);
        mainProgressBar.setVisibility(View.GONE);

    }

    // Clears the ETA once it has elapsed (message 7)
    private Handler etaHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Once the ETA is null, the details branch hides the ETA line on this redraw.
            booking.setEta(null);
            updateViewForState();
            return true;
        }
    });

    private Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each tick shows the seconds left and posts the next tick one second later with one
            // less, stopping at 0 or when the state leaves the countdown. For example, 3 shows "3"
            // and posts 2, 2 shows "2" and posts 1, and 1 shows "1" and posts nothing.
            if (msg.what == 9 && currentState == State.LONG_PRESS_ANIMATION) {
                int timeUntilBook = msg.getData().getInt("KEY_SECS_UNTIL_BOOK", 0);
                bookingTimerText.setText(String.format(OneTapBookService.this.getResources().getString(R.string.booking_timer_text), String.valueOf(timeUntilBook)));
                timeUntilBook--;
                if (timeUntilBook > 0) {
                    Message message = new Message();
                    message.what = 9;
                    message.getData().putInt("KEY_SECS_UNTIL_BOOK", timeUntilBook);
                    timerHandler.sendMessageDelayed(message, 1000);
                }
            }
            return true;
        }
    });

    private void bookCab(Location location) {
        // The linked-account check is repeated here because the link can change after the service
        // started. Without it, a toast appears and the flow resets.
        if (!AuthManager.getInstance(this).isOlaLinked(this)) {
            showToast(getResources().getString(R.string.no_account_logged_in_msg));
            stateHandler.sendEmptyMessage(6);
            return;
        }
        // Booking needs both the bound service and an action on the start intent. Otherwise the
        // failure view is shown.
        if (cabBookingService != null && startIntent != null && !StringUtils.isEmpty(startIntent.getAction())) {

            com.jalrono.cabslib.common.location.Location targetLocation;

            if (startIntent.getAction().equals("ACTION_BOOK_USING_AIRPORT_CODE")) {
                targetLocation = new Airport(startIntent.getStringExtra("KEY_AIRPORT_CODE"));
            } else if (startIntent.getAction().equals("ACTION_BOOK_USING_STATION_CODE")) {
                targetLocation = new RailwayStation(startIntent.getStringExtra("KEY_STATION_CODE"));
            } else if (startIntent.getAction().equals("ACTION_BOOK_USING_LAT_LONG")) {
                // Missing coordinate extras default to 0.0 for both latitude and longitude.
                targetLocation = new LatLng(startIntent.getDoubleExtra("KEY_LAT", 0d), startIntent.getDoubleExtra("KEY_LONG", 0d));
            } else if (startIntent.getAction().equals("ACTION_BOOK") && location != null) {
                targetLocation = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                showBookingFailed();
                return;
            }

            BookCabRequest cabRequest = BookCabRequest.createFromLocation(this, targetLocation);
            cabBookingService.bookCab(cabRequest);
        } else {
            showBookingFailed();
        }
    }

    private void cancelBooking(Booking bookingToBeCancelled) {
        // Without a bound service there is nothing to cancel through, so the failure view is shown
        // directly.
        if (cabBookingService == null) {
            showCancellationFailed();
            return;
        }
        cabBookingService.cancelBooking(bookingToBeCancelled);
    }

    private PermissionListener callPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            // Calls only when a confirmed booking has a driver number. Nothing happens otherwise.
            if (booking != null && StringUtils.isNotEmpty(booking.getDriverNumber())) {
                try {
                    // URLEncoder turns spaces into '+' and a literal '+' into "%2B", so spaces are
                    // rewritten as "%20". For example, "+91 98" becomes "%2B91%2098".
                    String driverNumber = URLEncoder.encode(booking.getDriverNumber(), "UTF-8").replace("+", "%20");
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + driverNumber));
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                    // context.
                    callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    callIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                    startActivity(callIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {

        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            token.continuePermissionRequest();
        }
    };

    private MultiplePermissionsListener smsPermissionListener = new MultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport response) {
            // Maps Dexter's report to one boolean, which is true only if all requested permissions
            // were granted.
            onSmsPermissionsChecked(response.areAllPermissionsGranted());
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            token.continuePermissionRequest();
        }
    };

    /**
     * The SMS permissions' answer, from smsPermissionListener or, in this service, which has no
     * activity for Dexter to ask from, from the permissions the user has granted.
     */
    private void onSmsPermissionsChecked(boolean allGranted) {
            // With the grants, this follows the same path as online: book or cancel, with the
            // matching timeout message. Without them, the matching failure view is shown. Any
            // other state is left as it is.
            if (allGranted) {
                if (currentState == State.BOOK_SMS_PERMISSION_SHOW) {
                    currentState = State.BOOK_CLICKED;
                    bindOrBook();
                    stateHandler.sendEmptyMessage(3);
                } else if (currentState == State.CANCEL_SMS_PERMISSION_SHOW) {
                    currentState = State.CANCELLATION_REQUESTED;
                    bindOrBook();
                    stateHandler.sendEmptyMessage(4);
                }
            } else {
                if (currentState == State.BOOK_SMS_PERMISSION_SHOW) {
                    showBookingFailed();
                } else if (currentState == State.CANCEL_SMS_PERMISSION_SHOW) {
                    showCancellationFailed();
                }
            }
            // The panel is shown afterwards in every case, whether for progress or for failure.
            setExpanded(false);
    }

    /**
     * The failure view arms its own reset to READY 10 s on. A message 2 here would drop that
     * reset again, since it is handled after the view is drawn.
     */
    private void showBookingFailed() {
        // Moves to BOOKING_FAILED and redraws at once.
        currentState = State.BOOKING_FAILED;
        updateViewForState();
    }

    private void showCancellationFailed() {
        currentState = State.CANCELLATION_FAILED;
        // Message 2 replaces the pending 150-second cancel reset with the 30-minute stop before
        // the details are redrawn.
        stateHandler.sendEmptyMessage(2);
        updateViewForState();
    }

    private long getBookAnimationDuration() {
        // Online: 30,000 ms. Offline: 180,000 ms. This sets how long the search progress takes to
        // reach 90.
        if (NetworkUtils.isConnected(this)) {
            return searchTimeoutMillis;
        } else {
            return longDelayMillis;
        }
    }

    private long getCancelAnimationDuration() {
        // Online: 10,000 ms. Offline: 60,000 ms.
        if (NetworkUtils.isConnected(this)) {
            return searchTimeoutMillis / 3;
        } else {
            return slowDelayMillis;
        }
    }

    private ServiceConnection cabServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After binding, this resumes whatever was waiting on the service, as chosen by
            // currentState: the booking request, or cancellation of the current booking.
            cabBookingService = ((CabBookingService.LocalBinder) service).getService();
            cabBookingService.setListener(cabBookingCallback);

            if (currentState.equals(State.BOOK_CLICKED)) {
                requestBooking();
            } else if (currentState.equals(State.CANCELLATION_REQUESTED) && booking != null) {
                cancelBooking(booking);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so that the next bindOrBook binds again.
            cabBookingService.setListener(null);
            cabBookingService = null;
        }
    };

    private CabBookingService.BookingListener cabBookingCallback = new CabBookingService.BookingListener() {
        @Override
        public void onBookingStarted() {
            // Each callback acts only in the states it expects, so an answer that arrives after a
            // reset to READY changes nothing.
            if (currentState == State.BOOK_CLICKED) {
                currentState = State.BOOKING_REQUEST_SENT;
                updateViewForState();
            }
        }

        @Override
        public void onBookingFailed(String errorMessage) {
            if (currentState == State.BOOK_CLICKED || currentState == State.BOOKING_REQUEST_SENT) {
                showBookingFailed();
            }
            // The issue is tracked even when the state no longer matches. Before any confirmation,
            // booking may be null here.
            CabAnalytics.trackOneTapIssue(booking, "BOOKING", errorMessage);
        }

        @Override
        public void onBookingConfirmed(Booking bookedCab) {
            if (currentState == State.BOOK_CLICKED || currentState == State.BOOKING_REQUEST_SENT) {
                if (bookedCab != null) {
                    currentState = State.BOOKING_CONFIRMED;
                    // Message 2 replaces the five-minute booking reset with the 30-minute stop.
                    stateHandler.sendEmptyMessage(2);
                    booking = bookedCab;
                    etaHandler.removeMessages(7);
                    if (booking.getEta() != null) {
                        // The ETA is cut to whole minutes, with 0 raised to 1, and cleared by
                        // etaHandler after that many minutes. For example, 4.7 becomes 4 and is
                        // cleared after 240,000 ms.
                        int threshold = booking.getEta().intValue();
                        if (threshold == 0) {
                            threshold = 1;
                        }
                        booking.setEta(Double.valueOf(threshold));
                        etaHandler.sendEmptyMessageDelayed(7, threshold * 60 * 1000);
                    }
                    updateViewForState();
                } else {
                    showBookingFailed();
                }
            }
        }

        @Override
        public void onCancelled() {
            if (currentState == State.CANCELLATION_REQUESTED) {
                showCancellationFailed();
            }
            CabAnalytics.trackOneTapIssue(booking, "CANCELLATION", "");
        }

        @Override
        public void onCancelFailed() {
            if (currentState == State.CANCELLATION_REQUESTED) {
                currentState = State.CANCELLATION_CONFIRMED;
                updateViewForState();
            }
        }
    };

    private void showToast(final String message) {
        // The toast is posted to the calling thread's looper and shows for 4500 ms.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SuperToast.create(OneTapBookService.this, message, 4500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
            }
        });
    }

    private Intent startIntent;

    public enum State {
        /**
         * The normal flow is READY, LONG_PRESS_ANIMATION, BOOK_CLICKED, BOOKING_REQUEST_SENT,
         * BOOKING_CONFIRMED, then BOOKING_DETAILS_SHOW. Cancellation adds CANCELLATION_REQUESTED
         * followed by a confirmed or failed state. The SMS states are used only when there is no
         * network.
         */
        BUTTON_DESCRIPTION_FIRST_TIME_USER, ONBOARDING, READY, LONG_PRESS_ANIMATION, BOOK_CLICKED, BOOK_SMS_PERMISSION_SHOW, BOOKING_REQUEST_SENT, BOOKING_CONFIRMED, BOOKING_DETAILS_SHOW, BOOKING_FAILED, CANCEL_SMS_PERMISSION_SHOW, CANCELLATION_REQUESTED, CANCELLATION_CONFIRMED, CANCELLATION_FAILED
    }
}
