/*
 * Shows a booked cab ride live on a map and lets the rider cancel it or change the drop address. A
 * self-rescheduling networkHandler restarts a booking loader. Each result refreshes the toolbar,
 * the footer detail fragment and the map markers, and then queues the next poll, at an interval
 * that depends on the status. While the ride is in progress, a second handler periodically fetches
 * a directions route, which is decoded and drawn as a polyline. Cancelling binds to
 * CabBookingControllerService, asks for a reason through CabCancelHelper, then reacts to the
 * service's callbacks. Destination picks from the child PickDropFragment go to a separate update
 * loader.
 */
package com.jalrono.cabslib.booking.detail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalrono.cabslib.R;
import com.jalrono.cabslib.booking.CabBookingControllerService;
import com.jalrono.cabslib.booking.loader.BookingLoader;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.Booking.BookingStatus;
import com.jalrono.cabslib.booking.models.BookingCancelInfo;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.booking.models.WayPoint;
import com.jalrono.cabslib.booking.ui.CabCancelHelper;
import com.jalrono.cabslib.booking.ui.MapMarkers;
import com.jalrono.cabslib.common.async.DirectionsLoader;
import com.jalrono.cabslib.common.async.DropAddressUpdateLoader;
import com.jalrono.cabslib.common.helpers.CabUtils;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabslib.common.helpers.PolylineUtils;
import com.jalrono.cabslib.search.fragments.PickDropFragment;
import com.jalrono.cabslib.search.fragments.PlacesAutoCompleterFragment;
import com.jalrono.cabslib.search.models.BookingAddresses;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PickDropListener so the child pick/drop fragment can report a newly chosen
 * destination back here.
 */
public class RideTrackingFragment extends Fragment implements PickDropFragment.PickDropListener {

    public static final String TAG = "b";
    public static final String CLASS_NAME = RideTrackingFragment.class.getCanonicalName();
    /**
     * The booking loader uses this fragment's LoaderManager, while the route and destination
     * loaders use the activity's, each under its own id.
     */
    private static final int BOOKING_LOADER_ID = 1;
    private static final int DIRECTIONS_ROUTE_LOADER_ID = 3;
    private static final int DESTINATION_UPDATE_LOADER_ID = 4;


    private TextView noInternetView;
    private ImageView currentLocationButton;

    private Toolbar toolbar;
    private MenuItem cancelMenuItem;
    private GoogleMap map;

    /**
     * Map objects are created lazily once the map is ready and reused across polls, so they must
     * be removed and nulled rather than re-added to avoid duplicates.
     */
    private Marker sourceMarker;
    private Marker cabMarker;
    private Marker dropMarker;
    private List<Marker> waypointMarkers;
    private Polyline routePolyline;
    private List<LatLng> routePoints;


    private RideTrackingCallbacks callbacks;
    /**
     * Last position the cab marker was placed at; null means the cab marker has not been created
     * yet, which updateMarkers uses to decide between adding and moving it.
     */
    private LatLng lastCabLatLng = null;
    /**
     * Pickup position, filled in when the map becomes ready and reused by the current-location
     * button.
     */
    private LatLng sourceLatLng = null;
    private Booking booking;
    /**
     * Built when cancel is tapped and completed with a reason later; being non-null also tells
     * onDestroy that a service bind was requested.
     */
    private CancelCabRequest cancelRequest;
    /**
     * Origin for route requests: the cab's start point of the last animated move, or its new point
     * after a large jump, so it may lag the marker by one poll.
     */
    private LatLng previousLatLng = null;
    /**
     * Holds either the cancelling spinner or the cancel-success dialog; while it is showing, a
     * polled cancelled status does not open a second dialog.
     */
    private Dialog progressDialog;

    /**
     * The booking travels as a Serializable argument under KEY_BOOKING, so it survives recreation
     * and is read back in onCreate.
     */
    public static RideTrackingFragment newInstance(Booking booking) {
        RideTrackingFragment fragment = new RideTrackingFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("KEY_BOOKING", booking);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Toolbar and child-fragment setup read booking without a null check, so creating the
            // fragment through newInstance with a booking is a precondition.
            booking = (Booking) arguments.getSerializable("KEY_BOOKING");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cab_fragment_ride_tracking, null, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run before setupChildFragments because the map-ready callback attaches a
        // listener to currentLocationButton.
        bindViews(view);
        setupChildFragments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives ride completion through RideTrackingCallbacks; attaching to
        // any other context fails immediately with a RuntimeException.
        if (context instanceof RideTrackingCallbacks) {
            callbacks = (RideTrackingCallbacks) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RideTrackingFragment.Callbacks");
        }
    }

    @Override
    public void onDestroy() {
        // cancelRequest is set only just before a bind, so the service is unbound whenever a bind
        // was requested, connected or not.
        if (bookingService != null || cancelRequest != null) {
            getActivity().unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling starts as soon as the fragment is visible. The handler drops pending poll
        // messages first, so resuming does not stack extra polls.
        networkHandler.sendEmptyMessage(MESSAGE_SEND_REQUEST);
        if (booking != null && BookingStatus.IN_PROGRESS == booking.getBookingStatus()) {
            // Route refreshes are started here only for rides already in progress; for other
            // statuses the poll result starts them later.
            routeHandler.sendEmptyMessage(MESSAGE_TIME_TO_REQUEST_ROUTE);
        }
    }

    private void bindViews(View view) {
        noInternetView = (TextView) view.findViewById(R.id.tv_no_internet);
        currentLocationButton = (ImageView) view.findViewById(R.id.iv_current_location);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // This default title stays only for statuses that updateToolbarForStatus does not handle;
        // the three driver statuses overwrite it.
        toolbar.setTitle("Ride Tracking");
        setupToolbar();
    }

    private void setupToolbar() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        // The cancel action is added straight to the toolbar's menu rather than through the
        // options-menu callbacks, so its visibility is driven only by updateToolbarForStatus.
        cancelMenuItem = toolbar.getMenu().add("CANCEL");
        cancelMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        cancelMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                cancelBooking();
                return false;
            }
        });

        updateToolbarForStatus();
    }

    /**
     * Maps the booking status to a title and cancel visibility. Cancel is offered while the driver
     * is coming or arriving and hidden once the ride starts. Any other status leaves the title and
     * menu item as they were.
     */
    private void updateToolbarForStatus() {
        if (BookingStatus.CALL_DRIVER == booking.getBookingStatus()) {
            toolbar.setTitle(R.string.driver_on_the_way);
            cancelMenuItem.setVisible(true);
        } else if (BookingStatus.ARRIVING == booking.getBookingStatus()) {
            toolbar.setTitle(R.string.arriving_now);
            cancelMenuItem.setVisible(true);
        } else if (BookingStatus.IN_PROGRESS == booking.getBookingStatus()) {
            toolbar.setTitle(R.string.ride_in_progress);
            cancelMenuItem.setVisible(false);
        }
    }

    private void setupChildFragments() {
        setupMap();
        // After recreation the child fragments are restored by the fragment manager, but the
        // listener is not, so only the listener is reattached. The early return also prevents
        // adding a second pick/drop and footer fragment.
        PickDropFragment restored = (PickDropFragment) getChildFragmentManager()
                .findFragmentByTag(PickDropFragment.CANONICAL_NAME);
        if (restored != null) {
            restored.setListener(this);
            return;
        }

        PickDropFragment pickDrop = PickDropFragment
                .newInstance(BookingAddresses.build(booking, false), false, true, false);
        // For car type SHARE the pick/drop fragment is rebuilt with only the third flag changed
        // from true to false.
        if ("SHARE".equalsIgnoreCase(booking.getCarType())) {
            pickDrop = PickDropFragment.newInstance(BookingAddresses.build(booking, false), false, false, false);
        }
        pickDrop.setListener(this);
        // commitAllowingStateLoss lets the children be added even if the state has already been
        // saved, at the cost of possibly losing this transaction on restore.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fl_edit_destination, pickDrop, PickDropFragment.CANONICAL_NAME)
                .commitAllowingStateLoss();

        getChildFragmentManager().beginTransaction()
                .add(R.id.fl_footer_container, BookingDetailFragment.newInstance(booking),
                        BookingDetailFragment.TAG)
                .commitAllowingStateLoss();

    }

    /**
     * Finds the map fragment declared in the layout and configures it asynchronously. The map
     * field is assigned only at the end of onMapReady, so marker and route calls made before that
     * do nothing.
     */
    private void setupMap() {
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map));
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);

                sourceLatLng = MapMarkers.toLatLng(booking.getPickUpLocation());
                if (sourceLatLng != null) {
                    // The bottom-centre anchor puts the pin's tip on the pickup point; flat
                    // markers stay aligned with the map surface.
                    sourceMarker = googleMap.addMarker(new MarkerOptions().position(sourceLatLng)
                            .anchor(0.5f, 1.0f)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_source_marker))
                            .flat(true));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sourceLatLng, 14));
                }
                // Once the ride is in progress the rider is already aboard, so the camera centres
                // on the driver at zoom 15 and the pickup pin is hidden.
                if (BookingStatus.IN_PROGRESS == booking.getBookingStatus() && booking.getDriverLocation() != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(booking.getDriverLocation().getLatitude(),
                                    booking.getDriverLocation().getLongitude()), 15));
                    if (sourceMarker != null) {
                        sourceMarker.setVisible(false);
                    }
                }

                // The recentre button targets the pickup before the driver arrives. During the
                // ride it fits the visible route, or otherwise centres on the driver at zoom 14.
                // Other statuses ignore the tap.
                currentLocationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (BookingStatus.CALL_DRIVER == booking.getBookingStatus() ||
                                BookingStatus.ARRIVING == booking.getBookingStatus()) {
                            if (sourceLatLng != null) {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(sourceLatLng, 14));
                            }
                        } else if (BookingStatus.IN_PROGRESS == booking.getBookingStatus() && booking.getDriverLocation() != null) {
                            if (routePolyline != null && routePolyline.isVisible()) {
                                zoomToRoute(routePoints);
                            } else {
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                        new LatLng(booking.getDriverLocation().getLatitude(),
                                                booking.getDriverLocation().getLongitude()), 14));

                            }
                        }
                    }
                });
                // Top padding of 100 density-scaled pixels shrinks the area the camera centres and
                // fits bounds into, keeping targets out of that top strip.
                googleMap.setPadding(0, (int) AppUtils.scaleByDensityDpi(100, getActivity()), 0, 0);
                map = googleMap;
            }
        });
    }

    /**
     * Destroying the loader before restarting it makes onCreateLoader run again with the current
     * booking, so each poll queries with the latest state. forceLoad then starts the fetch.
     */
    private void restartBookingLoader() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_BOOKING", booking);
        getLoaderManager().destroyLoader(BOOKING_LOADER_ID);
        getLoaderManager().restartLoader(BOOKING_LOADER_ID, bundle, bookingLoaderCallbacks).forceLoad();
    }

    private LoaderManager.LoaderCallbacks<Booking> bookingLoaderCallbacks = new LoaderManager.LoaderCallbacks<Booking>() {
        @Override
        public Loader<Booking> onCreateLoader(int i, Bundle bundle) {
            // This local booking shadows the field; it is the copy bundled by
            // restartBookingLoader.
            Booking booking = (Booking) bundle.getSerializable("KEY_BOOKING");
            return new BookingLoader(getActivity(), booking);
        }

        @Override
        public void onLoadFinished(Loader<Booking> loader, Booking booking) {
            // Results that arrive after the activity has gone or is finishing are dropped, and no
            // further poll is scheduled from them.
            if (getActivity() == null || getActivity().isFinishing()) return;
            // A result without a status is not stored, so the held booking keeps its last known
            // state.
            if (booking != null && booking.getBookingStatus() != null) {
                RideTrackingFragment.this.booking = booking;
                // The footer is refreshed only if it has been added; before that, the new booking
                // is simply kept for later.
                if (getChildFragmentManager().findFragmentByTag(BookingDetailFragment.TAG) != null) {
                    ((BookingDetailFragment) getChildFragmentManager().findFragmentByTag(BookingDetailFragment.TAG))
                            .showBooking(RideTrackingFragment.this.booking);

                }

                updateToolbarForStatus();
                boolean isAfterDriverAssigned = false;
                // The host is told about the completed ride once, since polling ends here, and the
                // pickup marker is hidden because isAfterDriverAssigned stays false.
                if (BookingStatus.RIDE_COMPLETE == RideTrackingFragment.this.booking.getBookingStatus()) {
                    callbacks.onRideCompleted(RideTrackingFragment.this.booking);
                    updateMarkers(isAfterDriverAssigned);
                    return;

                } else if (BookingStatus.CALL_DRIVER == RideTrackingFragment.this.booking.getBookingStatus() ||
                        BookingStatus.ARRIVING == RideTrackingFragment.this.booking.getBookingStatus()) {
                    // The driver is assigned but the rider is not yet picked up, so the pickup
                    // marker is shown with its wait-time icon.
                    isAfterDriverAssigned = true;
                    updateMarkers(isAfterDriverAssigned);

                } else if (BookingStatus.CANCELLED == RideTrackingFragment.this.booking.getBookingStatus()
                        || BookingStatus.NO_BOOKING == RideTrackingFragment.this.booking.getBookingStatus()) {
                    // A cancellation started from this screen shows its own dialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        return;
                    }
                    // The return after the dialog ends polling, and confirming the dialog closes
                    // the activity.
                    DialogHelper.createCanceledSuccessDialog(getActivity(), new DialogHelper.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            getActivity().finish();
                        }
                    }, false);
                    return;

                } else {
                    // Reached for IN_PROGRESS and any other status. The pickup marker is hidden
                    // because the flag is still false.
                    updateMarkers(isAfterDriverAssigned);
                }
            }
            // Every branch that gets here schedules the next poll. The completed and cancelled
            // branches return above and so end polling. A result with no booking or status still reschedules,
            // using the booking held from before.
            if (BookingStatus.IN_PROGRESS == RideTrackingFragment.this.booking.getBookingStatus()) {
                networkHandler.sendEmptyMessageDelayed(MESSAGE_SEND_REQUEST, BOOKING_REFRESH_TIME_IN_PROGRESS);
                // A route is requested only when a drop location exists and no route is visible;
                // after that routeHandler keeps requesting it on its own timer.
                if (MapMarkers.toLatLng(RideTrackingFragment.this.booking.getDropLocation()) != null) {
                    if (routePolyline == null || !routePolyline.isVisible()) {
                        routeHandler.sendEmptyMessage(MESSAGE_TIME_TO_REQUEST_ROUTE);
                    }
                }
            } else {
                networkHandler.sendEmptyMessageDelayed(MESSAGE_SEND_REQUEST, BOOKING_REFRESH_TIME_ASSIGNED);
            }

        }

        @Override
        public void onLoaderReset(Loader<Booking> loader) {

        }
    };

    /**
     * Redraws all waypoint markers from the booking on every poll. Old markers are removed first
     * so they do not pile up. DROP_OFF waypoints use the drop icon and every other type uses the
     * pickup icon, centred on the point. Requires map to be set, which the caller checks.
     */
    private void drawWayPoints() {
        if (booking.getWayPoints() == null || booking.getWayPoints().isEmpty()) {
            return;
        }
        if (waypointMarkers == null) {
            waypointMarkers = new ArrayList<>();
        } else if (!waypointMarkers.isEmpty()) {
            for (Marker marker : waypointMarkers) {
                marker.remove();
            }
            waypointMarkers.clear();
        }

        for (WayPoint wayPoint : booking.getWayPoints()) {
            LatLng wayPointLatLng = new LatLng(wayPoint.getLatitude(), wayPoint.getLongitude());
            BitmapDescriptor icon = WayPoint.Type.DROP_OFF.equals(wayPoint.getType()) ? BitmapDescriptorFactory.fromResource(R.drawable.ic_drop_waypoint)
                    : BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup_waypoint);
            Marker marker = map.addMarker(new MarkerOptions().position(wayPointLatLng)
                    .anchor(0.5f, 0.5f).icon(icon).flat(true));
            waypointMarkers.add(marker);
        }
    }

    /**
     * Needs a ready map and a driver location with both coordinates. Without them it returns
     * before touching the pickup, drop or waypoint markers, so those keep their previous state.
     */
    private void updateMarkers(boolean isAfterDriverAssigned) {
        if (map != null) {
            LatLng cabLatLng = null;
            if (booking.getDriverLocation() != null && booking.getDriverLocation().getLatitude() != null
                    && booking.getDriverLocation().getLongitude() != null) {
                cabLatLng = new LatLng(booking.getDriverLocation().getLatitude(), booking.getDriverLocation().getLongitude());
            } else {
                return;
            }
            // The first driver fix creates the cab marker. The camera jumps to it only during the
            // ride and only when no route has been fitted yet.
            if (lastCabLatLng == null) {
                BitmapDescriptor vehicleIcon = MapMarkers.getVehicleIcon(booking);
                cabMarker = map.addMarker(new MarkerOptions().position(cabLatLng)
                        .anchor(0.5f, 0.5f).icon(vehicleIcon).flat(true));
                //Move only in case inprogress and no route is drawn yet
                if (BookingStatus.IN_PROGRESS == booking.getBookingStatus()) {
                    if (routePolyline == null || !routePolyline.isVisible()) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(cabLatLng, 14));
                    }
                }
                lastCabLatLng = cabLatLng;
            } else {
                // The distance uses whatever unit CabUtils.distanceBetween returns. A move of 500
                // is animated from the old to the new point and sets previousLatLng to the old
                // point; a move of 1500 jumps directly and sets it to the new point.
                float distance = CabUtils.distanceBetween(lastCabLatLng.latitude, lastCabLatLng.longitude,
                        cabLatLng.latitude, cabLatLng.longitude);
                // Small moves are ignored, large jumps are not animated
                if (!cabLatLng.equals(lastCabLatLng) && distance > 10) {
                    if (distance > 1000) {
                        moveMarker(cabMarker, cabLatLng);
                        previousLatLng = cabLatLng;
                    } else {
                        MapMarkers.getInstance().animateMarker(map, booking,
                                cabMarker, lastCabLatLng, cabLatLng);
                        previousLatLng = lastCabLatLng;
                    }
                    // lastCabLatLng advances only on accepted moves, so a run of tiny moves can
                    // add up until the total passes the threshold.
                    lastCabLatLng = cabLatLng;
                }
            }

            // The pickup pin is visible only while a driver is assigned, and it shows the
            // wait-time icon only when an ETA is known.
            if (sourceMarker != null) {
                sourceMarker.setVisible(isAfterDriverAssigned);
                if (isAfterDriverAssigned && booking.getEta() != null) {
                    updateSourceIcon();
                }
            }

            LatLng dropLatLng = MapMarkers.toLatLng(booking.getDropLocation());
            if (dropLatLng != null) {
                updateDropMarker(dropLatLng);
            }

            drawWayPoints();

        }
    }

    /**
     * Sets the position without animation and ignores null arguments.
     */
    private void moveMarker(Marker cabMarker, LatLng cabLatLng) {
        if (cabMarker != null && cabLatLng != null) {
            cabMarker.setPosition(cabLatLng);
        }
    }

    /**
     * The icon is rebuilt from the booking on each call, so it reflects the current ETA; the
     * caller guarantees sourceMarker is not null.
     */
    private void updateSourceIcon() {
        BitmapDescriptor waitTimeIcon = MapMarkers.createWaitTimeMarker(getActivity(), booking);
        sourceMarker.setIcon(waitTimeIcon);
    }

    /**
     * The drop marker exists only while the ride is in progress. It is created once, then moved
     * and given a fresh ETA icon. For any other status it is removed and nulled so a later
     * in-progress update creates it again. If the map is not ready, dropMarker stays null and the
     * next call retries.
     */
    private void updateDropMarker(LatLng dropLatLng) {
        if (BookingStatus.IN_PROGRESS == booking.getBookingStatus()) {
            if (dropLatLng != null && getActivity() != null) {
                BitmapDescriptor packageIcon = MapMarkers
                        .createDestinationMarker(getActivity(), booking.getDropEta());
                if (dropMarker == null) {
                    if (map != null) {
                        dropMarker = map.addMarker(new MarkerOptions().position(dropLatLng)
                                .anchor(0.5f, 1.0f)
                                .icon(packageIcon).flat(true));
                    }
                } else {
                    dropMarker.setPosition(dropLatLng);
                    dropMarker.setIcon(packageIcon);
                }
            }
        } else {
            if (dropMarker != null) {
                dropMarker.remove();
                dropMarker = null;
            }
        }
    }

    /**
     * Nulling both fields makes the "no visible route" checks true again, which lets the poll
     * result and requestRoute schedule a new route.
     */
    private void clearRoute() {
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
            routePoints = null;
        }
    }


    /**
     * The old route is cleared before the options are built, so if they come back null no route is
     * shown. A drawn route immediately becomes the camera target.
     */
    private void drawRoute(List<LatLng> latLngList) {
        clearRoute();
        PolylineOptions polyLineOptions = PolylineUtils.buildPolylineOptions(latLngList);
        if (polyLineOptions != null) {
            if (map != null) {
                routePolyline = map.addPolyline(polyLineOptions);
                routePoints = latLngList;
                zoomToRoute(routePoints);
            }
        }
    }

    /**
     * Builds bounds that contain every route point and animates the camera to fit them, with a
     * 30-pixel density-scaled margin.
     */
    private void zoomToRoute(List<LatLng> latLngList) {
        if (map != null && latLngList != null) {
            if (getActivity() != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng : latLngList) {
                    builder.include(latLng);
                }
                LatLngBounds bounds = builder.build();

                float padding = AppUtils.scaleByDensityDpi(30, getActivity());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) padding);
                map.animateCamera(cu);
            }
        }
    }

    /**
     * Cancelling needs a connection. With one, the request is built from the booking. If the
     * service is not bound yet, the reason prompt waits for onServiceConnected; if it is bound,
     * the prompt opens at once.
     */
    private void cancelBooking() {
        if (!NetworkUtils.isConnected(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
        } else {
            if (booking != null) {
                cancelRequest = CancelCabRequest.fromBooking(booking);
                if (bookingService == null) {
                    // The cancel flow continues once the service is connected
                    Intent serviceIntent = new Intent(getActivity(), CabBookingControllerService.class);
                    getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    CabCancelHelper cabCancelHelper = new CabCancelHelper();
                    cabCancelHelper.startCancel((AppCompatActivity) getActivity(), cancelRequest, cancelReasonListener);
                }
            }
        }
    }

    /**
     * Sends the current booking and the chosen place to DropAddressUpdateLoader on the activity's
     * LoaderManager; restartLoader replaces any update still running.
     */
    private void reloadDestination(PlacesEntity destinationModel) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Bundle params = new Bundle();
        params.putSerializable("KEY_BOOKING", booking);
        params.putSerializable("KEY_PLACES_ENTITY", destinationModel);
        getActivity().getSupportLoaderManager().restartLoader(DESTINATION_UPDATE_LOADER_ID, params, addressLoaderCallbacks)
                .forceLoad();
    }

    /**
     * Runs after the rider chooses a reason. The reason is stored on the pending request and the
     * service performs the cancellation; if no service is bound, nothing is sent.
     */
    private CabCancelHelper.CancelCallback cancelReasonListener = new CabCancelHelper.CancelCallback() {
        @Override
        public void onResult(String reason) {
            cancelRequest.setCancellationReason(reason);
            if (bookingService != null) {
                bookingService.startCancel(cancelRequest);
            }

        }
    };
    /**
     * Set only in onServiceConnected and not cleared on disconnect; a non-null value is what makes
     * cancelBooking skip binding.
     */
    private CabBookingControllerService bookingService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CabBookingControllerService.ServiceBinder serviceBinder = (CabBookingControllerService.ServiceBinder) iBinder;
            bookingService = serviceBinder.getService();
            // The cancel listener is registered before the prompt opens, so the service's start,
            // success and failure events reach this fragment.
            bookingService.setCancelListener(cancelCallbacks);
            if (cancelRequest != null) {
                CabCancelHelper cabCancelHelper = new CabCancelHelper();
                cabCancelHelper.startCancel((AppCompatActivity) getActivity(), cancelRequest, cancelReasonListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    /**
     * Receives the cancellation's progress from the service and updates the UI. Each callback
     * first checks that the activity is still usable.
     */
    private CabBookingControllerService.CancelListener cancelCallbacks = new CabBookingControllerService.CancelListener() {
        @Override
        public void onCancelStarted() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // The spinner is not indeterminate and can be dismissed with back; storing it in
            // progressDialog makes the loader's cancelled branch stay quiet while it shows.
            progressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.cancelling_booking), false, true);
        }

        @Override
        public void onCancelSucceeded(CancelCabResponse response) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // An error saying the booking is already cancelled still counts as cancelled
            if (!response.getError() || (StringUtils.isNotEmpty(response.getStatus())
                    && (response.getStatus().equalsIgnoreCase("BOOKING_ALREADY_CANCELLED")
                    || response.getStatus().equalsIgnoreCase("CANCELLED")))) {
                booking.setBookingStatus(BookingStatus.CANCELLED);
                // Destroying the booking loader drops any poll result still in flight, and the
                // success dialog kept in progressDialog keeps a later cancelled result from
                // opening another one.
                getLoaderManager().destroyLoader(BOOKING_LOADER_ID);
                progressDialog = DialogHelper.createCanceledSuccessDialog(getActivity(), new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        getActivity().finish();
                    }
                }, false);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.issue_cancellation), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancelFailed(AuthError authError) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The service's error message is preferred over the generic text, and polling restarts
            // at once so the screen reflects the booking's actual state.
            String errMsg = getResources().getString(R.string.issue_cancellation);
            if (authError != null) {
                errMsg = authError.getMessage();
            }
            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
            networkHandler.sendEmptyMessage(MESSAGE_SEND_REQUEST);
        }
    };

    /**
     * Fetches directions from the cab (or its last animation start) to the drop point through the
     * booking's waypoints. The result is an encoded polyline string that is decoded and drawn.
     */
    private LoaderManager.LoaderCallbacks<String> routeLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(int i, Bundle bundle) {
            LatLng origin = ((LatLng) bundle.get("KEY_SOURCE_LAT_LNG"));
            LatLng destination = ((LatLng) bundle.get("KEY_DROP_LAT_LNG"));
            //noinspection unchecked
            return new DirectionsLoader(getActivity(), origin.latitude, origin.longitude,
                    destination.latitude, destination.longitude, (List<WayPoint>) bundle.getSerializable("KEY_WAY_POINTS"));
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String routePolyline) {
            // A null or empty result leaves the current route as it is; the next timed request
            // tries again.
            if (StringUtils.isNotEmpty(routePolyline)) {
                List<LatLng> latLngList = PolylineUtils.decodePolyline(routePolyline);
                drawRoute(latLngList);
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };


    /**
     * Applies the result of a drop-address change. destinationEntity is kept from loader creation,
     * because onLoadFinished receives only the server result.
     */
    private LoaderManager.LoaderCallbacks<AuthResult> addressLoaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>() {

        private PlacesEntity destinationEntity;

        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle bundle) {
            destinationEntity = (PlacesEntity) bundle.getSerializable("KEY_PLACES_ENTITY");
            return new DropAddressUpdateLoader(getActivity(),
                    (Booking) bundle.getSerializable("KEY_BOOKING"),
                    destinationEntity);
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult authResult) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            String errMsg = null;
            // The update counts as successful only when the result is a BookingCancelInfo whose
            // reason is exactly "success"; anything else, including null, takes the error path.
            if (authResult != null && authResult instanceof BookingCancelInfo && "success".equals(((BookingCancelInfo) authResult).getReason())) {
                if (booking != null) {
                    booking.setDropAddress(destinationEntity.getAddress());
                    if (destinationEntity.getLatitude() != null && destinationEntity.getLongitude() != null) {
                        // The stored location array is ordered longitude first, then latitude.
                        double[] dropLocation = {destinationEntity.getLongitude(), destinationEntity.getLatitude()};
                        booking.setDropLocation(dropLocation);
                    } else {
                        booking.setDropLocation((double[]) null);
                    }
                    // During the ride the new drop point needs a new route at once and the drop
                    // marker moved; before the ride only the stored address changes.
                    if (BookingStatus.IN_PROGRESS == booking.getBookingStatus()) {
                        routeHandler.sendEmptyMessage(MESSAGE_TIME_TO_REQUEST_ROUTE);
                        LatLng latLng = MapMarkers.toLatLng(booking.getDropLocation());
                        updateDropMarker(latLng);
                    }
                }
            } else {
                // An AuthError's message is used if present; otherwise, or if it is empty, a
                // generic update-error string is shown.
                if (authResult instanceof AuthError) {
                    errMsg = ((AuthError) authResult).getMessage();
                }
                if (StringUtils.isEmpty(errMsg)) {
                    errMsg = getResources().getString(R.string.destination_update_error);
                }
                // Restore the addresses shown to the ones still on the booking
                PickDropFragment pickDrop = (PickDropFragment)
                        getChildFragmentManager().findFragmentByTag(PickDropFragment.CANONICAL_NAME);
                if (pickDrop != null) {
                    // The pick/drop fragment is reset to the booking's unchanged addresses so the
                    // failed choice does not stay on screen.
                    pickDrop.setBookingAddresses(BookingAddresses.build(booking, false));
                }
                SuperToast superToast = SuperToast.create(getActivity(), errMsg, 3500,
                        com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN));
                superToast.show();
            }
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {

        }
    };

    /**
     * Message codes for the two handlers; each handler acts only on its own code.
     */
    private static final int MESSAGE_SEND_REQUEST = 2;
    private static final int MESSAGE_TIME_TO_REQUEST_ROUTE = 5;


    /**
     * Poll interval before the ride starts: 5 s. In progress it is 30
     * s, and the route is re-fetched every 2 min (120000 ms).
     */
    private static final long BOOKING_REFRESH_TIME_ASSIGNED = 5000;
    private static final long BOOKING_REFRESH_TIME_IN_PROGRESS = 30000;
    private static final long DIRECTIONS_ROUTE_REFRESH_TIME = 120000;
    /**
     * Drives booking polling. Every message first clears queued polls, so at most one poll stays
     * pending however many callers trigger it.
     */
    private Handler networkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            networkHandler.removeMessages(MESSAGE_SEND_REQUEST);
            // When the fragment is no longer attached, the message is consumed without
            // rescheduling, which ends the polling loop.
            if (getActivity() == null || !isAdded() || isDetached()) {
                return true;
            }
            if (msg.what == MESSAGE_SEND_REQUEST) {
                if (!NetworkUtils.isConnected(getActivity())) {
                    noInternetView.setVisibility(View.VISIBLE);
                    // While offline, the banner shows and the check repeats every 5000 ms without
                    // touching the loader; once connected, the banner hides and the booking is
                    // fetched.
                    networkHandler.sendEmptyMessageDelayed(MESSAGE_SEND_REQUEST, 5000);
                } else {
                    noInternetView.setVisibility(View.GONE);
                    restartBookingLoader();
                }
            }
            return true;
        }
    });

    /**
     * Drives route refreshing. Each handled message requests a route and queues the next one
     * DIRECTIONS_ROUTE_REFRESH_TIME later, so once started it repeats on its own.
     */
    private Handler routeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return true;
            }
            if (msg.what == MESSAGE_TIME_TO_REQUEST_ROUTE) {
                // Removing pending copies before rescheduling keeps a single refresh queued even
                // when onResume, the poll result and a destination change all trigger it.
                routeHandler.removeMessages(MESSAGE_TIME_TO_REQUEST_ROUTE);
                requestRoute();
                routeHandler.sendEmptyMessageDelayed(MESSAGE_TIME_TO_REQUEST_ROUTE, DIRECTIONS_ROUTE_REFRESH_TIME);
            }
            return true;
        }
    });

    /**
     * Only acts while the ride is in progress. The origin prefers previousLatLng and falls back to
     * the driver's location. Without an origin or a drop point, the route is cleared and pending
     * refreshes are removed.
     */
    private void requestRoute() {
        if (BookingStatus.IN_PROGRESS == booking.getBookingStatus()) {
            LatLng pickDrop = null;
            if (previousLatLng != null) {
                pickDrop = previousLatLng;
            } else if (booking.getDriverLocation() != null) {
                pickDrop = new LatLng(booking.getDriverLocation().getLatitude(), booking.getDriverLocation().getLongitude());
            }
            LatLng dropLatLng = MapMarkers.toLatLng(booking.getDropLocation());
            if (pickDrop != null && dropLatLng != null && getActivity() != null) {
                Bundle params = new Bundle();
                params.putParcelable("KEY_SOURCE_LAT_LNG", pickDrop);
                params.putParcelable("KEY_DROP_LAT_LNG", dropLatLng);
                // The waypoint list is stored as a Serializable, so the list the booking returns
                // must be serializable for the bundle.
                params.putSerializable("KEY_WAY_POINTS", (Serializable) booking.getWayPoints());

                getActivity().getSupportLoaderManager().restartLoader(DIRECTIONS_ROUTE_LOADER_ID, params, routeLoaderCallbacks)
                        .forceLoad();
            } else {
                clearRoute();
                routeHandler.removeMessages(MESSAGE_TIME_TO_REQUEST_ROUTE);
            }
        }
    }

    /**
     * Implemented by the host activity; called when a poll reports RIDE_COMPLETE.
     */
    public interface RideTrackingCallbacks {
        void onRideCompleted(Booking booking);
    }

    /**
     * Any selected place starts a drop-address update, whatever the mode or cab passed in.
     */
    @Override
    public void onLocationSelected(PlacesEntity locationModel, PlacesAutoCompleterFragment.Mode mode, CabResult cab) {
        reloadDestination(locationModel);
    }

    /**
     * Clearing the drop field changes nothing here; the booking keeps its drop address.
     */
    @Override
    public void onDropCleared() {

    }

    /**
     * Closing the place search needs no action, because the booking is only updated when a place
     * is selected.
     */
    @Override
    public void onPlacesDismissed() {

    }
}
