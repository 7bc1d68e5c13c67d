/*
 * Drives a home-screen cab widget from broadcasts. Location updates are requested for
 * ActiveLocationReceiver, and an ACTION_UPDATE_LOCATION broadcast with a location and an address
 * writes the address and binds the book button to an ACTION_SEARCH_CABS broadcast carrying that
 * location. Tapping the button comes back here, and after attribution, network and location checks
 * the search is handed to WidgetControllerService. Only one widget, the primary, gets the booking
 * layout; any others show a layout that opens the app. The static fields hold the primary id, last
 * location and booking flag for the life of the process, and onReceive, onUpdate, onDisabled and
 * resetWidget all share them.
 */
package com.jalrono.cabs.widget;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.SplashActivity;
import com.jalrono.cabs.receivers.ActiveLocationReceiver;
import com.jalrono.lib.utils.NetworkUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * App widget provider class
 * Defines basic methods that allow to programmatically interface with the app widget
 * based on broadcasts.
 * <p>
 * It keeps the widget's address and book button up to date with location updates,
 * and passes cab searches started from the widget to WidgetControllerService.
 */

public class CabWidgetProvider extends AppWidgetProvider {
    public static final String TAG = "CabWidgetProvider";

    /**
     * Set only by ACTION_UPDATE_LOCATION. While it is null, every broadcast rebinds the book
     * button to a search intent with no location, and a tap on that intent asks for the location
     * instead of booking.
     */
    private static Location lastLocation = null;
    /**
     * True from a started search until resetWidget runs. While it is true, onUpdate leaves the
     * widget alone, so a periodic update does not flip the view back to its first child in the
     * middle of a booking.
     */
    private static boolean bookingInProgress = false;
    /**
     * Id of the primary widget, the only one given the booking layout and passed to the service.
     * It is null until the first broadcast after process start, and again after onDisabled or the
     * primary's removal. resetWidget unboxes it, so it must be set before that call.
     */
    private static Integer firstWidgetId = null;


    /**
     * Called from outside the provider. It starts location updates only when at least one widget
     * of this provider exists, and returns quietly if the manager or the id list is missing or
     * empty.
     */
    public static void refreshLocationIfWidgetsExist(final Context context) {
        // request location updates only when a widget is on the home screen
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager == null) return;
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, CabWidgetProvider.class));
        if (widgetIds == null) return;

        if (widgetIds.length <= 0) {
            return;
        }

        startLocationUpdates(context);
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Dispatches the standard widget actions first, so onUpdate and onDisabled run before the
        // logic below sees the same broadcast.
        super.onReceive(context, intent);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, CabWidgetProvider.class));
        // With no widgets placed nothing below applies, including ACTION_SEARCH_CABS.
        if (widgetIds.length == 0) {
            return;
        }

        // A primary widget that was removed while others remain is replaced by the next one.
        if (firstWidgetId != null) {
            boolean primaryPlaced = false;
            for (int widgetId : widgetIds) {
                if (widgetId == firstWidgetId) primaryPlaced = true;
            }
            if (!primaryPlaced) firstWidgetId = null;
        }

        // Runs on the first broadcast after process start, after onDisabled or after the primary
        // widget is removed, so the primary widget gets its layout and updates start once.
        if (firstWidgetId == null) {
            // First id is assumed for super cab
            firstWidgetId = widgetIds[0];
            // Runs only after the id is set, because resetWidget writes to that id.
            resetWidget(context, widgetManager);
            startLocationUpdates(context);
        }

        if (widgetIds.length > 1) {
            // Set the rest of secondary widgets to no conversion mode
            for (int widgetId : widgetIds) {
                // The primary keeps its booking layout, and each other widget gets the secondary
                // layout, whose whole area opens the app.
                if (widgetId == firstWidgetId) continue;
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_cab_secondary);
                views.setOnClickPendingIntent(R.id.fl_widget_cab_fallback, openApp(context));
                widgetManager.updateAppWidget(widgetId, views);
            }
        }

        // A reset returns before the location and search branches, so it never rebinds the book
        // button itself; resetWidget reuses whatever search intent is already pending.
        if ("ACTION_RESET".equals(intent.getAction())) {
            resetWidget(context, widgetManager);
            return;
        }

        if (lastLocation == null) {
            // no location known yet, reset the button
            Intent searchCabsIntent = new Intent(context, CabWidgetProvider.class);
            searchCabsIntent.setAction("ACTION_SEARCH_CABS");
            // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier ACTION_SEARCH_CABS
            // broadcast. Extras are not part of PendingIntent matching, so cancelling is what
            // swaps in the new extras. This intent has none, so a tap on it goes to the
            // missing-location branch below.
            PendingIntent searchCapsPendingIntent = PendingIntent.getBroadcast(context, 1, searchCabsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_cab);
            remoteViews.setOnClickPendingIntent(R.id.btn_book_now, searchCapsPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.fl_open_app, openApp(context));
            widgetManager.updateAppWidget(firstWidgetId, remoteViews);
        }

        if ("ACTION_UPDATE_LOCATION".equals(intent.getAction())) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_cab);
            remoteViews.setTextViewText(R.id.tv_address, intent.getStringExtra("KEY_ADDRESS"));

            Intent searchCabsIntent = new Intent(context, CabWidgetProvider.class);
            searchCabsIntent.setAction("ACTION_SEARCH_CABS");
            searchCabsIntent.putExtra("KEY_LOCATION", (Location) intent.getParcelableExtra("KEY_LOCATION"));
            searchCabsIntent.putExtra("KEY_ADDRESS", intent.getStringExtra("KEY_ADDRESS"));

            // Same request code 1 and action as the bare intent, so this located one replaces it,
            // and resetWidget's FLAG_NO_CREATE lookup finds this one later.
            PendingIntent searchCapsPendingIntent = PendingIntent.getBroadcast(context, 1, searchCabsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btn_book_now, searchCapsPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.fl_open_app, openApp(context));
            widgetManager.updateAppWidget(firstWidgetId, remoteViews);

            // Stored after the views are sent. On the first fix the null branch above has already
            // pushed a bare button, and this update then replaces it with the located one.
            lastLocation = intent.getParcelableExtra("KEY_LOCATION");

        } else if ("ACTION_SEARCH_CABS".equals(intent.getAction())) {

            // Without an attribution target, the app restarts from SplashActivity in a cleared new
            // task instead of searching.
            if (JalronoTracker.getInstance().getAttributionTarget() == null) {
                Intent intentNew = new Intent(context, SplashActivity.class);
                intentNew.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentNew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentNew);
                return;
            }

            // Offline taps only show a toast. The button stays bound, so a later tap can retry.
            if (!NetworkUtils.isConnected(context)) {
                SuperToast.create(context, "Please check your Internet connection.", 3500).show();
                return;
            }

            // Only the bare intent bound while lastLocation was null lacks KEY_LOCATION. With
            // permission granted, updates start and a later fix rebinds the button; without it,
            // the permission path runs.
            if (!intent.hasExtra("KEY_LOCATION")) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    SuperToast.create(context, "Please wait while we fetch your location", 3500).show();
                    startLocationUpdates(context);
                } else {
                    requestLocationPermission(context);
                }
                return;
            }

            // stop the old service
            context.stopService(new Intent(context, WidgetControllerService.class));

            // The service gets the location, address and primary widget id under its own key
            // names, which differ from the KEY_ extras used between broadcasts.
            Intent serviceIntent = new Intent(context, WidgetControllerService.class);
            serviceIntent.setAction("SEARCH_CABS");
            serviceIntent.putExtra("LOCATION", (Location) intent.getParcelableExtra("KEY_LOCATION"));
            serviceIntent.putExtra("ADDRESS", intent.getStringExtra("KEY_ADDRESS"));
            serviceIntent.putExtra("WIDGET_ID", firstWidgetId);
            context.startService(serviceIntent);

            JalronoTracker.getInstance().sendEvent(context, "widget", "book_now");

            // Blocks resets from onUpdate until resetWidget runs, for example on an ACTION_RESET
            // broadcast.
            bookingInProgress = true;
        }

    }

    private void requestLocationPermission(final Context context) {
        // Dexter asks from an activity. A broadcast's context is none, so the app opens, and its
        // home screen asks for the location.
        if (!(context instanceof Activity)) {
            Intent appIntent = new Intent(context, CabActivity.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appIntent);
            return;
        }
        // Reached only with an Activity context; the context the system passes to onReceive is not
        // one, so the branch above applies there.
        Dexter.withActivity((Activity) context)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startLocationUpdates(context);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Goes straight on to the system dialog without showing a rationale.
                        token.continuePermissionRequest();

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // nothing to do when the permission is denied
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
                // Errors are only reported to Crashlytics, and the widget is left as it is.
                Crashlytics.logException(new Throwable(error.toString()));
            }
        })
                .check();
    }

    /**
     * Opens the app's home screen; every widget's open-app tap shares this one PendingIntent.
     */
    private static PendingIntent openApp(Context context) {
        // Request code 1 does not clash with the search broadcast, because activity and broadcast
        // PendingIntents are matched separately.
        return PendingIntent.getActivity(context, 1, new Intent(context, CabActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the primary widget to its idle state: first flipper child, open-app tap, and the
     * book button still bound if a search intent exists. It also clears bookingInProgress. Callers
     * ignore the returned views.
     */
    private RemoteViews resetWidget(Context context, AppWidgetManager widgetManager) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_cab);
        remoteViews.setDisplayedChild(R.id.view_flipper, 0);
        remoteViews.setOnClickPendingIntent(R.id.fl_open_app, openApp(context));
        // Keeps the book button bound to the latest search intent, if one exists.
        Intent searchCabsIntent = new Intent(context, CabWidgetProvider.class);
        searchCabsIntent.setAction("ACTION_SEARCH_CABS");
        // FLAG_NO_CREATE looks up the pending ACTION_SEARCH_CABS broadcast with request code 1
        // without creating one. Extras are ignored when matching, so this returns the intent
        // carrying the last location, or null when none exists.
        PendingIntent searchCabsPendingIntent = PendingIntent.getBroadcast(context, 1, searchCabsIntent, PendingIntent.FLAG_NO_CREATE);
        if (searchCabsPendingIntent != null) {
            remoteViews.setOnClickPendingIntent(R.id.btn_book_now, searchCabsPendingIntent);
        }
        widgetManager.updateAppWidget(firstWidgetId, remoteViews);
        bookingInProgress = false;
        return remoteViews;
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIds) {
        super.onUpdate(context, widgetManager, widgetIds);
        // If user has a super cab widget and not booking in progress

        if (firstWidgetId != null && !bookingInProgress) {
            // After a process restart firstWidgetId is null here, so the reset is left to
            // onReceive, which continues once this returns.
            resetWidget(context, widgetManager);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // The next widget placed becomes primary. Until then onReceive returns early, because no
        // ids exist.
        firstWidgetId = null;
    }


    /**
     * Requests network location updates, delivered to ActiveLocationReceiver
     *
     * @param context used to check the permission and to request location updates
     */
    private static void startLocationUpdates(final Context context) {
        // Without fine location permission nothing is requested; requestLocationPermission in the
        // search path asks for it.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // Zero minimum time and distance ask for every network fix. Request code 0 with
        // FLAG_CANCEL_CURRENT means each call cancels the PendingIntent made by the previous call
        // and registers a new one.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F,
                PendingIntent.getBroadcast(context, 0, new Intent(context, ActiveLocationReceiver.class),
                        PendingIntent.FLAG_CANCEL_CURRENT));
    }

}
