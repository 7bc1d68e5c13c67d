/*
 * Wraps a child CabMapFragment with a pickup overlay: a pickup label, a progress bar, a
 * shortest-duration badge, a pickup action, a current-location button and a location marker the
 * user can tap. Host code pushes cab lists in through updateResults and resetToPickup. Both store
 * the lists and forward them to the map child, which is looked up again each time by its MAP_TAG.
 * The overlay is then redrawn from uniqueResults and a polling flag. Map events and marker taps
 * travel the other way, through the MapListener methods, to a Callbacks owner that onCreate
 * resolves before any view exists.
 */
package com.jalrono.cabslib.search.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.utils.AppTypefaces;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class CabMapContainerFragment extends Fragment implements CabMapFragment.MapListener {

    public static final String TAG = "b";

    public static final String CLASS_NAME = CabMapContainerFragment.class.getCanonicalName();

    public static final String KEY_CAB_SEARCH_REQUEST = "KEY_CAB_SEARCH_REQUEST";

    public static final String KEY_CABS = "KEY_CABS";

    public static final String KEY_UNIQUE_RESULTS = "KEY_UNIQUE_RESULTS";

    public static final String KEY_POLLING_COMPLETE = "KEY_POLLING_COMPLETE";

    /**
     * Implemented by the owner of this fragment, which is the target fragment, the parent fragment
     * or the activity; onCreate picks the first of these that matches.
     */
    public interface Callbacks {

        /**
         * Fired by a tap on the location marker.
         */
        public void onMarkerClicked();


        /**
         * Fired when the map child resolves a place and reports it through onPlaceResolved.
         */
        public void onPlaceSelected(PlacesEntity place);


        /**
         * Fired when the map child reports through onReady.
         */
        public void onPickupRequested();

    }

    /**
     * Resolved in onCreate, which throws if no owner implements Callbacks, so it is non-null once
     * onCreate has returned.
     */
    private Callbacks callbacks;

    private CabSearchRequest searchRequest;

    private List<CabResult> cabs;

    /**
     * Drives the overlay: its size and its first entry decide what updateResultsView shows, while
     * cabs is what the map child receives.
     */
    private List<CabResult> uniqueResults;

    /**
     * Read only from the arguments and used by bindViews when it redraws the overlay; the flag
     * given to updateResults goes straight to updateResultsView.
     */
    private boolean pollingComplete;

    private LinearLayout markerContainer;

    private LinearLayout locationMarker;

    private TextView pickupLocationView;

    private FrameLayout pickupActionView;

    private ImageView currentLocationView;

    private TextView durationView;

    private ProgressBar progressBar;


    /**
     * The lists go into the arguments Bundle by a cast to Serializable, so they must be
     * serializable list types such as ArrayList, or the cast throws ClassCastException.
     */
    public static CabMapContainerFragment newInstance(CabSearchRequest searchRequest,
            List<CabResult> cabs,
            List<CabResult> uniqueResults,
            boolean pollingComplete) {
        CabMapContainerFragment fragment = new CabMapContainerFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_CAB_SEARCH_REQUEST, searchRequest);
        args.putSerializable(KEY_CABS, (Serializable) cabs);
        args.putSerializable(KEY_UNIQUE_RESULTS, (Serializable) uniqueResults);
        args.putBoolean(KEY_POLLING_COMPLETE, pollingComplete);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * The framework recreates fragments through this no-argument constructor and restores the
     * arguments Bundle, which is why all state travels through newInstance.
     */
    public CabMapContainerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first owner that implements Callbacks wins, checked in the order target fragment,
        // parent fragment, activity. If none does, creation fails with a RuntimeException.
        if (callbacks == null) {
            if (getTargetFragment() instanceof Callbacks) {
                callbacks = (Callbacks) getTargetFragment();
            } else if (getParentFragment() instanceof Callbacks) {
                callbacks = (Callbacks) getParentFragment();
            } else if (getActivity() instanceof Callbacks) {
                callbacks = (Callbacks) getActivity();
            } else {
                throw new RuntimeException("Parent must implement CabMapContainerFragment.Callbacks");
            }
        }

        // Assumes the fragment was built by newInstance: without arguments getArguments returns
        // null and these reads throw.
        searchRequest = (CabSearchRequest) getArguments().getSerializable(KEY_CAB_SEARCH_REQUEST);
        cabs = (List<CabResult>) getArguments().getSerializable(KEY_CABS);
        uniqueResults = (List<CabResult>) getArguments().getSerializable(KEY_UNIQUE_RESULTS);
        pollingComplete = getArguments().getBoolean(KEY_POLLING_COMPLETE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.cab_fragment_search_map_container, container, false);
        bindViews(view);

        // After a recreation the child fragment manager already holds the restored map fragment.
        // Its listener is not restored, so only this fragment is reattached; adding a new one
        // would put a second map in the container.
        CabMapFragment mapFragment = (CabMapFragment) getChildFragmentManager().findFragmentByTag(CabMapFragment.MAP_TAG);
        if (mapFragment != null) {
            mapFragment.setListener(this);
            return view;
        }

        // With a search request the map starts with that request and its cabs; without one it
        // starts in address-pickup mode alone.
        if (searchRequest != null) {
            mapFragment = CabMapFragment.newInstance(searchRequest, CabMapFragment.Mode.ADDRESS_PICKUP, cabs);
        } else {
            mapFragment = CabMapFragment.newInstance(CabMapFragment.Mode.ADDRESS_PICKUP);
        }
        mapFragment.setListener(this);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once the
        // state has been saved, at the cost that this add can be lost if that saved state is
        // restored.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fl_container_map, mapFragment, CabMapFragment.MAP_TAG)
                .commitAllowingStateLoss();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the same view a second time: each lookup and click listener is replaced, and the
        // overlay is redrawn once more.
        bindViews(view);
    }


    public void resetToPickup(CabSearchRequest searchRequest) {
        // Both lists become immutable empty lists; this class only ever replaces them, never adds
        // to them.
        cabs = Collections.emptyList();
        uniqueResults = Collections.emptyList();
        this.searchRequest = searchRequest;
        // The fields change even without a view, so the next bindViews draws from the cleared
        // state; the widgets are touched only while the view exists.
        if (getView() != null) {
            durationView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            pickupActionView.setVisibility(View.VISIBLE);
            pickupLocationView.setText(getActivity().getResources().getString(R.string.set_pick_up_location));
            CabMapFragment fragment = (CabMapFragment) getChildFragmentManager().findFragmentByTag(CabMapFragment.MAP_TAG);
            if (fragment != null) {
                // The empty list clears the map's cabs; true goes where updateResults passes its
                // skipZooming flag.
                fragment.updateResults(cabs, searchRequest, true);
            }
        }
    }


    public void updateResults(List<CabResult> cabs, List<CabResult> uniqueResults,
            CabSearchRequest searchRequest,
            boolean pollingComplete,
            boolean skipZooming,
            boolean onlyUpdateMapView) {

        // Nothing is stored while there is no view, so calls made before onCreateView or after the
        // view is gone are dropped, and the fragment keeps its earlier lists.
        if (getView() != null) {

            this.cabs = cabs;
            this.uniqueResults = uniqueResults;
            this.searchRequest = searchRequest;

            CabMapFragment fragment = (CabMapFragment) getChildFragmentManager().findFragmentByTag(CabMapFragment.MAP_TAG);

            if (fragment != null) {
                fragment.updateResults(cabs, searchRequest, skipZooming);
            }

            updateResultsView(pollingComplete, onlyUpdateMapView);

        }
    }

    /**
     * Picks one of three overlay states. Example: polling done with 0 unique results shows the
     * no-cab message with the cab word in upper case, hides the duration badge and pickup action
     * (INVISIBLE keeps their space) and removes the spinner. Not done with 0 results keeps the
     * spinner and the pickup prompt. With 1 or more results the first result's duration is shown
     * in bold. A null uniqueResults matches no branch and leaves every view as it was.
     */
    private void updateResultsView(boolean pollingComplete, boolean onlyUpdateMapView) {

        if (getView() != null) {
            if (pollingComplete && uniqueResults != null && uniqueResults.size() == 0) {
                pickupLocationView.setText(String.format(getActivity().getResources().getString(R.string.no_cab_result_map), getActivity().getResources().getString(R.string.cab).toUpperCase()));
                durationView.setVisibility(View.INVISIBLE);
                pickupActionView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
            } else if (!pollingComplete && uniqueResults != null && uniqueResults.size() == 0) {
                durationView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                pickupActionView.setVisibility(View.VISIBLE);
                pickupLocationView.setText(getActivity().getResources().getString(R.string.set_pick_up_location));
            } else if (uniqueResults != null && uniqueResults.size() > 0) {
                progressBar.setVisibility(View.GONE);
                durationView.setVisibility(View.VISIBLE);
                pickupActionView.setVisibility(View.VISIBLE);
                pickupLocationView.setText(getActivity().getResources().getString(R.string.set_pick_up_location));
                // Only the first entry of uniqueResults is read, so the order set by the caller
                // decides which duration is shown; the badge is hidden when that cab's provider is
                // offline.
                if (!uniqueResults.get(0).getCabProvider().isOffline()) {
                    durationView.setVisibility(View.VISIBLE);
                    durationView.setText(Html.fromHtml("<b>" + uniqueResults.get(0).getDuration() + "</b>"));
                } else {
                    durationView.setVisibility(View.GONE);
                }
                durationView.append("\nmin");
            }
        }
    }

    /**
     * Must run before setMarkerVisible or updateResultsView touch the widgets, because these
     * fields stay null until here. It hides the marker, wires a marker tap to Callbacks and a
     * current-location tap to the map's permission request, then draws the overlay from the stored
     * fields.
     */
    private void bindViews(View v) {
        durationView = (TextView) v.findViewById(R.id.tv_minimum_cab_duration);
        durationView.setTypeface(AppTypefaces.getRegularTypeface());
        progressBar = (ProgressBar) v.findViewById(R.id.pb_search_cabs);
        pickupLocationView = (TextView) v.findViewById(R.id.tv_pickup_location);
        pickupLocationView.setTypeface(AppTypefaces.getRegularTypeface());
        pickupActionView = (FrameLayout) v.findViewById(R.id.fl_action_pickup);
        currentLocationView = (ImageView) v.findViewById(R.id.iv_current_location);
        locationMarker = (LinearLayout) v.findViewById(R.id.ll_location_marker);
        markerContainer = (LinearLayout) v.findViewById(R.id.ll_map_marker_container);
        setMarkerVisible(false);
        locationMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onMarkerClicked();
                }
            }
        });
        currentLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CabMapFragment fragment = (CabMapFragment) getChildFragmentManager().findFragmentByTag(CabMapFragment.MAP_TAG);
                if (fragment != null) {
                    fragment.requestLocationPermission();
                }
            }
        });
        updateResultsView(pollingComplete, false);
    }

    /**
     * INVISIBLE rather than GONE keeps the marker's space in the layout, so showing it does not
     * shift other views. Calling this before the view is bound throws, because locationMarker is
     * still null.
     */
    public void setMarkerVisible(boolean visible) {
        if (visible) {
            locationMarker.setVisibility(View.VISIBLE);
        } else {
            locationMarker.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Relays the map's place resolution to the owner as onPlaceSelected.
     */
    @Override
    public void onPlaceResolved(PlacesEntity place) {
        if (callbacks != null) {
            callbacks.onPlaceSelected(place);
        }
    }

    /**
     * Relays the map's ready signal to the owner as a pickup request.
     */
    @Override
    public void onReady() {
        if (callbacks != null) {
            callbacks.onPickupRequested();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the map child if it is attached; the stored lists are left unchanged.
     */
    public void refreshMapFragment() {
        CabMapFragment fragment = (CabMapFragment) getChildFragmentManager().findFragmentByTag(CabMapFragment.MAP_TAG);
        if (fragment != null) {
            fragment.clearMap();
        }
    }
}
