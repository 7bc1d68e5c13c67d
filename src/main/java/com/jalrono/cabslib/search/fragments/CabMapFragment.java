/*
 * Hosts a Google map inside a touch-intercepting frame and drives it from a cab search: the map is
 * configured once it is ready, markers, routes and camera moves follow the current mode and search
 * request, and the user's location is shown after the location permission is granted. Lifting a
 * finger off the map queues a delayed message, and the handler for it checks the fragment, the
 * network and any lookup in progress before measuring how far the camera target has drifted from
 * the search point. A large enough drift starts a reverse-geocode loader, and its result goes to
 * the registered MapListener. While a lookup runs, isLoadingPlaces blocks new searches, and
 * skipZoomOnUpdate makes the next updateResults keep the user's zoom.
 */
package com.jalrono.cabslib.search.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalrono.cabslib.R;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.tasks.ReverseGeocodeLoader;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.DistanceCalculator;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.Serializable;
import java.text.ChoiceFormat;
import java.util.HashMap;
import java.util.List;

public class CabMapFragment extends SupportMapFragment {

    public static final String TAG = CabMapFragment.class.getSimpleName();
    public static final String MAP_TAG = CabMapFragment.class.getCanonicalName() + "2";
    public static final String MAP_STATE_KEY = CabMapFragment.class.getCanonicalName() + "3";

    private static final String KEY_MODE = "KEY_MODE";
    private static final String KEY_LATITUDE = "KEY_LATITUDE";
    private static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    private static final String KEY_CABS = "KEY_CABS";
    private static final String KEY_CAB_SEARCH_REQUEST = "KEY_CAB_SEARCH_REQUEST";
    private static final String KEY_CAB_RESULT = "KEY_CAB_RESULT";

    /**
     * Wraps the map's own view so touch events can be observed; it is created in onCreateView, so
     * it is null until then.
     */
    public TouchableWrapper touchableWrapper;

    /**
     * Null until the async map callback fires, which is why almost every method checks it before
     * use.
     */
    private GoogleMap map;
    private CabSearchRequest searchRequest;
    private MapListener listener;
    /**
     * Read from the arguments in onCreate; configureMap picks gesture settings and markers from
     * it.
     */
    private Mode mode;
    private CabResult selectedCab;
    private List<CabResult> cabs;
    /**
     * Set true when a reverse-geocode load starts and false when it finishes, so touch-triggered
     * searches do not pile up.
     */
    private boolean isLoadingPlaces;
    private HashMap<Marker, CabResult> markerCabs = new HashMap<>();

    private float[] markerOffsets = {20.0f, -20.0f, 175.0f, 225.0f, 40.0f, -40.0f};
    /**
     * Set true after a drift-triggered search so the next updateResults only pans and keeps the
     * user's zoom; updateResults always resets it to false.
     */
    private boolean skipZoomOnUpdate = false;

    /**
     * Stores the search coordinates, mode, request and result list in the arguments so they are
     * restored with the fragment; the list is cast to Serializable, so it must be a serializable
     * list type.
     */
    public static CabMapFragment newInstance(CabSearchRequest searchRequest, Mode mode,
            List<CabResult> cabResults) {
        CabMapFragment cabMapFragment = new CabMapFragment();
        Bundle args = new Bundle();
        args.putDouble(KEY_LATITUDE, searchRequest.getLatitude());
        args.putDouble(KEY_LONGITUDE, searchRequest.getLongitude());
        args.putSerializable(KEY_MODE, mode);
        args.putSerializable(KEY_CAB_SEARCH_REQUEST, searchRequest);
        args.putSerializable(KEY_CABS, (Serializable) cabResults);
        cabMapFragment.setArguments(args);
        return cabMapFragment;
    }

    /**
     * Same as the list variant but stores a single selected cab, which BOOKING mode needs to draw
     * its wait-time marker.
     */
    public static CabMapFragment newInstance(CabSearchRequest searchRequest, Mode mode,
            CabResult cabResult) {
        CabMapFragment cabMapFragment = new CabMapFragment();
        Bundle args = new Bundle();
        args.putDouble(KEY_LATITUDE, searchRequest.getLatitude());
        args.putDouble(KEY_LONGITUDE, searchRequest.getLongitude());
        args.putSerializable(KEY_MODE, mode);
        args.putSerializable(KEY_CAB_SEARCH_REQUEST, searchRequest);
        args.putSerializable(KEY_CAB_RESULT, cabResult);
        cabMapFragment.setArguments(args);
        return cabMapFragment;
    }

    /**
     * Stores only the mode, so searchRequest, cabs and selectedCab stay null until updateResults
     * supplies them.
     */
    public static CabMapFragment newInstance(Mode mode) {
        CabMapFragment cabMapFragment = new CabMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_MODE, mode);
        cabMapFragment.setArguments(args);
        return cabMapFragment;
    }

    public void setListener(MapListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any argument that was not put by the chosen factory method reads back as null.
        if (getArguments() != null) {
            mode = (Mode) getArguments().getSerializable(KEY_MODE);
            cabs = (List<CabResult>) getArguments().getSerializable(KEY_CABS);
            searchRequest = (CabSearchRequest) getArguments()
                    .getSerializable(KEY_CAB_SEARCH_REQUEST);
            selectedCab = (CabResult) getArguments().getSerializable(KEY_CAB_RESULT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        touchableWrapper = new TouchableWrapper(getActivity());
        touchableWrapper.addView(view);
        // The callback runs later on the main thread; listener.onReady fires only after
        // configureMap, so a listener can rely on the map being set up.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (map != null) {
                    configureMap();
                    if (listener != null) {
                        listener.onReady();
                    }
                }
            }
        });
        return touchableWrapper;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a first creation the map is usually still null here, because getMapAsync delivers it
        // later.
        if (map != null) {
            map.animateCamera(CameraUpdateFactory
                    .newLatLng(new LatLng(searchRequest.getLatitude(), searchRequest.getLongitude
                            ())));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void configureMap() {
        // ADDRESS_PICKUP keeps pan and zoom so the user can move the map to pick a place; NORMAL
        // turns off every gesture and the zoom controls.
        if (mode == Mode.ADDRESS_PICKUP) {
            map.getUiSettings().setRotateGesturesEnabled(false);
        } else if (mode == Mode.NORMAL) {
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
        } else if (mode == Mode.BOOKING) {
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            // Marks the search location with a bitmap that shows the selected cab's wait time.
            LatLng loader = new LatLng(searchRequest.getLatitude(), searchRequest.getLongitude());
            map.addMarker(new MarkerOptions().position(loader).icon(
                    BitmapDescriptorFactory.fromBitmap(createMarkerBitmap())));
        }

        // Jumps straight to zoom level 14 on the search point without animation, so the map opens
        // already centred.
        if (searchRequest != null) {
            map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(
                            new LatLng(searchRequest.getLatitude(), searchRequest.getLongitude()),
                            14));
        }

        if (cabs != null && cabs.size() > 0) {
            new StringBuilder("PLot Markers").append(cabs.size());
        }
        // The built-in location button is hidden; requestLocationPermission and moveToMyLocation
        // take its place.
        map.getUiSettings().setMyLocationButtonEnabled(false);

    }

    /**
     * Renders the user marker layout off screen into a bitmap, because map markers take images
     * rather than views; returns null when the fragment has no activity.
     */
    private Bitmap createMarkerBitmap() {
        if (getActivity() != null) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout markerLayout = (LinearLayout) inflater
                    .inflate(R.layout.layout_user_marker, null);
            TextView title = (TextView) markerLayout.findViewById(R.id.tv_wait_time);
            title.setText(String.valueOf(selectedCab.getDuration()));
            TextView unit = (TextView) markerLayout.findViewById(R.id.tv_wait_time_unit);
            double waitTime = selectedCab.getDuration();
            // The limits make any duration up to and including 1 read "min" and anything above 1
            // read "mins", so a wait of 1 shows "1 min" and a wait of 3 shows "3 mins".
            ChoiceFormat choiceFormat = new ChoiceFormat(
                    new double[]{0, ChoiceFormat.nextDouble(1)}, new String[]{"min", "mins"});
            String unitText = choiceFormat.format(waitTime);
            unit.setText(unitText);

            // Measuring with UNSPECIFIED specs and laying out at the measured size gives the
            // detached layout real dimensions; without this the drawing cache would be empty.
            markerLayout.setDrawingCacheEnabled(true);
            markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());
            Bitmap bitmap = Bitmap
                    .createBitmap(markerLayout.getDrawingCache());
            return bitmap;
        } else {
            return null;
        }

    }

    /**
     * Always stores the new request and results, but moves the camera and clears overlays only
     * when the map is ready and animate is true.
     */
    public void updateResults(List<CabResult> cabResults, CabSearchRequest searchRequest,
            boolean animate) {
        this.searchRequest = searchRequest;
        this.cabs = cabResults;
        if (map != null) {
            if (animate) {
                // A normal update recentres at zoom 14; after a drift search it only pans, so the
                // zoom the user chose is kept.
                if (!skipZoomOnUpdate) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(searchRequest.getLatitude(),
                                    searchRequest.getLongitude()), 14));
                } else {
                    map.animateCamera(CameraUpdateFactory
                            .newLatLng(new LatLng(searchRequest.getLatitude(),
                                    searchRequest.getLongitude())));
                }
                // Removes every marker, polyline and overlay, including the BOOKING marker and any
                // drawn route.
                map.clear();

            }
        }
        skipZoomOnUpdate = false;
    }

    /**
     * Restarting loader 10 discards any earlier lookup under that id, so only the latest
     * coordinates produce a result.
     */
    private void searchPlaces(double latitude, double longitude) {
        // Skips the lookup when the fragment is not attached, because getLoaderManager and the
        // loader's context need a live host.
        if (isAdded() && !isDetached() && !isRemoving()) {
            isLoadingPlaces = true;
            Bundle args = new Bundle();
            args.putDouble(KEY_LATITUDE, latitude);
            args.putSerializable(KEY_LONGITUDE, longitude);
            // forceLoad is called because a restarted loader may not start loading on its own.
            getLoaderManager().restartLoader(10, args, placesLoaderCallbacks).forceLoad();
        }
    }

    /**
     * Does nothing until the map is ready, since a granted permission leads straight to map calls.
     */
    public void requestLocationPermission() {
        if (map != null) {
            Dexter.withActivity(getActivity())
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(permissionListener)
                    .withErrorListener(new PermissionRequestErrorListener() {
                        @Override
                        public void onError(DexterError dexterError) {

                            // Dexter errors are only logged; the user sees no message.
                            Crashlytics.logException(new Throwable(dexterError.toString()));
                        }
                    }).check();
        }
    }

    /**
     * Each callback first checks for a live, non-finishing activity, because the permission result
     * can arrive after the screen has gone.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                moveToMyLocation();
            } else {
                return;
            }
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // The Settings action opens this app's system details screen, where a permission
                // that was denied permanently can still be granted.
                Snackbar.make(getActivity().findViewById(android.R.id.content), "Please grant us location permission to use this feature.", Snackbar.LENGTH_LONG)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                // NEW_TASK starts the settings screen in its own task, separate
                                // from the app's task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                        .show();
            } else {
                return;
            }
        }


        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Continues straight to the system dialog without showing a rationale of its own.
                token.continuePermissionRequest();
            } else {
                return;
            }
        }

    };


    /**
     * Called only after the permission is granted, because enabling the my-location layer needs
     * it; if no fix is known yet, nothing moves and no search starts.
     */
    private void moveToMyLocation() {
        map.setMyLocationEnabled(true);
        Location location = map.getMyLocation();
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            // Resolves the place at the device location through the same loader path that map
            // drags use.
            searchPlaces(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Draws the route through the points in order, fits the camera to all of them and adds pickup
     * and drop markers taken from the request.
     */
    public void drawRoute(List<LatLng> p, BookCabRequest request) {
        if (getView() != null && map != null) {
            // Clears the map first so a new route replaces the old one instead of stacking on it.
            map.clear();
            PolylineOptions options = new PolylineOptions().width(10).color(Color.parseColor("#52A2D9")).geodesic(true);
            // Pairs each point with the next; for three points the loop runs with i at 0 and 1.
            for (int i = 0; i < p.size() - 1; i++) {
                LatLng src = p.get(i);
                LatLng dest = p.get(i + 1);
                options.add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude)).width(10).color(Color.parseColor("#52A2D9")).geodesic(true);
            }

            if (options != null) {
                map.addPolyline(options);
                // The bounds include every route point, so the whole route fits on screen after
                // the camera moves.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng : p) {
                    builder.include(latLng);
                }
                LatLngBounds bounds = builder.build();
                // The 100 dp top padding keeps the route clear of the top of the map, and the 20
                // dp bounds padding keeps the end points away from the edges.
                int marginPaddingTopAndBottom = (int) AppUtils.scaleByDensityDpi(100, getActivity());
                map.setPadding(0, marginPaddingTopAndBottom, 0, 0);
                int padding = (int) AppUtils.scaleByDensityDpi(20, getActivity());
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                map.addMarker(new MarkerOptions().position(new LatLng(request.getPickUpLatitude(), request.getPickUpLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_source_marker)));
                map.addMarker(new MarkerOptions().position(new LatLng(request.getDropLatitude(), request.getDropLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_destination_marker)));
            }
        }
    }


    /**
     * Resolves the place at the camera target when it is more than 500 m away from the
     * current search location.
     */
    private void searchIfMovedFar() {
        // Returns early when the fragment has no live host, because the distance calculator and
        // the loader need an activity.
        if (this.getActivity() == null || isDetached() || !isAdded() || isRemoving()) {
            return;
        }
        if (searchRequest != null && map != null) {
            CameraPosition camPosition = map.getCameraPosition();
            LatLng latLng = camPosition.target;
            double distance = DistanceCalculator.getInstance(getActivity())
                    .calculateDistance(searchRequest.getLatitude(), searchRequest.getLongitude(),
                            latLng.latitude, latLng.longitude);
            // The distance is multiplied by 1000 and truncated, so a result of 0.6 becomes 600 and
            // starts a search, while 0.5 becomes 500 and does not, since the test is strictly
            // greater than 500.
            int distanceInMeters = (int) (distance * 1000);
            if (distanceInMeters > 500) {
                new StringBuilder("Distance").append(distance).append(" search launch");
                searchPlaces(latLng.latitude, latLng.longitude);
                // Makes the updateResults that follows this search pan without resetting the zoom.
                skipZoomOnUpdate = true;
            }
        }

    }

    /**
     * Safe to call before the map is ready; it then does nothing.
     */
    public void clearMap() {
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Package-private so onCreateLoader can build a ReverseGeocodeLoader from the coordinates that
     * searchPlaces put in the bundle.
     */
    LoaderManager.LoaderCallbacks<PlacesEntity> placesLoaderCallbacks = new LoaderManager.LoaderCallbacks<PlacesEntity>() {
        @Override
        public Loader<PlacesEntity> onCreateLoader(int id, Bundle args) {
            ReverseGeocodeLoader placesLoader = new ReverseGeocodeLoader(getActivity(),
                    args.getDouble(KEY_LATITUDE), args.getDouble(KEY_LONGITUDE));
            return placesLoader;
        }

        @Override
        public void onLoadFinished(Loader<PlacesEntity> loader, PlacesEntity data) {
            onPlacesLoaded(loader, data);
        }

        public void onPlacesLoaded(Loader<PlacesEntity> loader, PlacesEntity data) {
            // Cleared before the null check so a failed lookup does not block later searches.
            isLoadingPlaces = false;
            if (data == null) {
                return;
            }
            // Only places with a non-empty address reach the listener; empty results are dropped
            // without notice.
            if (listener != null && StringUtils.isNotEmpty(data.getAddress())) {
                listener.onPlaceResolved(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<PlacesEntity> loader) {

        }
    };


    /**
     * Passes every touch on to the map unchanged and only watches for the finger lifting, which
     * starts the debounced drift check.
     */
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Debounce: search once the map has settled after the touch ends.
                    searchHandler.removeMessages(1);
                    // Message 1 is picked up by searchHandler one second later; removing any
                    // pending copy first means rapid drags lead to one check.
                    searchHandler.sendEmptyMessageDelayed(1, 1000);

                    break;
                }
            }
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * onReady fires once the map is configured; onPlaceResolved receives each reverse-geocoded
     * place that has a non-empty address.
     */
    public interface MapListener {
        void onPlaceResolved(PlacesEntity place);

        void onReady();
    }

    /**
     * Chooses the gesture rules and marker set applied in configureMap.
     */
    public enum Mode {
        NORMAL, ADDRESS_PICKUP, BOOKING
    }

    /**
     * Runs on the thread that built the fragment and handles only message 1; every message counts
     * as handled, even when ignored.
     */
    private Handler searchHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // A delayed message can arrive after the fragment has left its activity, so it is
            // ignored then.
            if (getActivity() == null || !isAdded() || isRemoving() || isDetached()) {
                return true;
            }

            if (msg.what == 1) {
                // Shows a no-internet toast instead of searching, since the reverse-geocode lookup
                // needs the network.
                if (!NetworkUtils.isConnected(getActivity())) {
                    AppUtils.showNoInternetToast(getActivity());
                    return true;
                }
                // While a lookup is in flight the drift check is skipped entirely, not queued for
                // later.
                if (!isLoadingPlaces) {
                    searchIfMovedFar();
                }
            }
            return true;
        }
    });


}
