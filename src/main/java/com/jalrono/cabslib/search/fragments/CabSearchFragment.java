/*
 * Shared state ties the pieces together: the current request, the addresses, the two result lists,
 * the filters, the chosen filter and the completion flag. onCreate restores the request, and
 * onViewCreated builds the list and the child fragments before it starts a search. startSearch
 * resets all per-search state, and the results callbacks replace the lists and call showResults,
 * which redraws the list, the spinner and the map. Completion of the search then starts the fare
 * estimates.
 */
package com.jalrono.cabslib.search.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrono.cabs.fragments.CabFiltersFragment;
import com.jalrono.cabslib.R;
import com.jalrono.cabslib.common.location.LatLngAddress;
import com.jalrono.cabslib.search.adapter.CabResultAdapter;
import com.jalrono.cabslib.search.filter.CabFilterUtils;
import com.jalrono.cabslib.search.fragments.PlacesAutoCompleterFragment.Mode;
import com.jalrono.cabslib.search.models.BookingAddresses;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.view.CabSearchView;
import com.jalrono.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-city search screen. PickDropFragment shows the pick-up and drop rows and opens the place
 * search; CabMapContainerFragment shows the map, whose pick-up moves with it and with the current
 * location; every new pick-up or drop starts a search (the headless CabSearchResultsFragment),
 * whose results are listed through CabResultAdapter under the vehicle filter picked in
 * CabFiltersFragment, with CabSearchView animating while it runs. Once a search with a drop is
 * complete, FareEstimateFragment adds the fares to its results. A tapped result goes to the host,
 * which must implement Callbacks.
 */
public class CabSearchFragment extends Fragment implements CabMapContainerFragment.Callbacks,
        PickDropFragment.PickDropListener, CabSearchResultsFragment.ResultsCallbacks,
        FareEstimateFragment.FareEstimateListener, CabFiltersFragment.OnFilterSelectedListener,
        CabResultAdapter.OnCabClickListener {

    public static final String TAG = CabSearchFragment.class.getCanonicalName();

    /**
     * One key serves both the arguments and the saved state, so onCreate reads either bundle the
     * same way.
     */
    private static final String KEY_CAB_SEARCH_REQUEST = "KEY_CAB_SEARCH_REQUEST";

    public interface Callbacks {
        void onCabResultSelected(CabSearchRequest searchRequest, CabResult cabResult);
    }

    /**
     * Set in onAttach by casting the host, which throws ClassCastException when the host does not
     * implement Callbacks.
     */
    private Callbacks callbacks;

    /**
     * Null until a pick-up is known.
     */
    private CabSearchRequest searchRequest;

    /**
     * Shared with PickDropFragment, which updates it as places are picked.
     */
    private BookingAddresses bookingAddresses;

    /**
     * All results of the current search, passed to the map. Like uniqueResults, it is replaced by
     * a new list and never emptied in place by this class, so a list handed out earlier keeps its
     * contents.
     */
    private List<CabResult> cabs = new ArrayList<>();
    /**
     * The results listed, filtered and given fare estimates. The fare fragment receives this very
     * list.
     */
    private List<CabResult> uniqueResults = new ArrayList<>();
    /**
     * Null until the first results arrive, and again after each startSearch.
     */
    private List<CabFilter> filters;
    /**
     * Null means showResults picks the default filter. A filter the user picks stays until the
     * next search.
     */
    private CabFilter selectedFilter;
    /**
     * Hides the search animation once true. It is set by onSearchComplete, or by
     * onResultsAvailable when no providers come back.
     */
    private boolean pollingComplete;

    private PickDropFragment pickDropFragment;
    private CabMapContainerFragment mapContainerFragment;
    /**
     * This reference and the next two let startSearch detach and remove the previous search's
     * fragments. After recreation they are null, and the fragments are found by tag instead.
     */
    private CabSearchResultsFragment resultsFragment;
    private FareEstimateFragment fareEstimateFragment;
    private CabFiltersFragment filtersFragment;
    private CabResultAdapter adapter;
    private CabSearchView searchView;

    /**
     * @param searchRequest the search to start with; null starts at the current location
     */
    public static CabSearchFragment newInstance(CabSearchRequest searchRequest) {
        CabSearchFragment fragment = new CabSearchFragment();
        Bundle args = new Bundle();
        // A null request is stored as well, and onCreate reads it back as null.
        args.putSerializable(KEY_CAB_SEARCH_REQUEST, searchRequest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (Callbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated screen resumes the last search, not
        // the one it was created with.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        searchRequest = (CabSearchRequest) state.getSerializable(KEY_CAB_SEARCH_REQUEST);
        bookingAddresses = searchRequest != null ? BookingAddresses.build(searchRequest)
                : BookingAddresses.build(null, null, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cab_fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchView = (CabSearchView) view.findViewById(R.id.iv_cab_search);
        RecyclerView resultsView = (RecyclerView) view.findViewById(R.id.rv_cab_results);
        resultsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter starts empty; startSearch and showResults give it results later.
        adapter = new CabResultAdapter((AppCompatActivity) getActivity(), new ArrayList<CabResult>(), searchRequest);
        adapter.setCabClickListener(this);
        resultsView.setAdapter(adapter);

        // The address rows are always built afresh, so they share this screen's addresses, also
        // after a restore.
        pickDropFragment = PickDropFragment.newInstance(bookingAddresses);
        pickDropFragment.setListener(this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_pick_drop_container, pickDropFragment, PickDropFragment.CANONICAL_NAME);
        // After recreation the map fragment is found again by tag and reused, so no second map is
        // added. A new one starts with the current lists.
        mapContainerFragment = (CabMapContainerFragment) getChildFragmentManager()
                .findFragmentByTag(CabMapContainerFragment.CLASS_NAME);
        if (mapContainerFragment == null) {
            mapContainerFragment = CabMapContainerFragment.newInstance(searchRequest, cabs, uniqueResults, false);
            transaction.add(R.id.fl_map_container, mapContainerFragment, CabMapContainerFragment.CLASS_NAME);
        }
        // Allowing state loss keeps the commit from throwing when the state is already saved. The
        // address rows and a new map go in one commit.
        transaction.commitAllowingStateLoss();

        if (searchRequest != null) {
            // startSearch uses the adapter, the search view and the map fragment, so this call
            // must stay after all three are set.
            startSearch(searchRequest);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The latest request is saved, so a recreated screen searches again from it.
        outState.putSerializable(KEY_CAB_SEARCH_REQUEST, searchRequest);
    }

    /**
     * Closes a place search opened from the address rows.
     *
     * @return true when the back press was used here
     */
    public boolean handleBackPress() {
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The place picker lives in the activity's fragment manager, not the child one, and
            // popping the back stack closes it.
            if (fragmentManager.findFragmentByTag(PlacesAutoCompleterFragment.PICKER_TAG) != null) {
                fragmentManager.popBackStack();
                return true;
            }
        }
        return false;
    }

    /**
     * Searches from the current addresses: the pick-up, and the drop when one is set.
     */
    private void searchAddresses() {
        LatLngAddress pickUp = bookingAddresses.getPickUp();
        // With no pick-up there is nothing to search, and the previous search stays on screen.
        if (pickUp == null) {
            return;
        }
        // Searches from here are always in-city.
        CabSearchRequest request = CabSearchRequest.build(pickUp.getLatitude(), pickUp.getLongitude(),
                pickUp.getAddress(), ProductType.INTRACITY);
        LatLngAddress drop = bookingAddresses.getDrop();
        if (drop != null) {
            request.setDestinationAddress(drop.getAddress());
            request.setDestinationLatitude(drop.getLatitude());
            request.setDestinationLongitude(drop.getLongitude());
        }
        startSearch(request);
    }

    /**
     * Drops the previous search, its fares and its filters, and starts a new one.
     */
    private void startSearch(CabSearchRequest request) {
        // Per-search state is reset before the adapter gets the new empty list. Otherwise old
        // filters and fares would be applied to the new search.
        searchRequest = request;
        cabs = new ArrayList<>();
        uniqueResults = new ArrayList<>();
        filters = null;
        selectedFilter = null;
        pollingComplete = false;
        adapter.setResults(uniqueResults, request);
        searchView.setVisibility(View.VISIBLE);
        mapContainerFragment.resetToPickup(request);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Looked up by tag when the field is null, as after recreation.
        CabSearchResultsFragment oldResults = resultsFragment != null ? resultsFragment
                : (CabSearchResultsFragment) fragmentManager.findFragmentByTag(CabSearchResultsFragment.CLASS_NAME);
        if (oldResults != null) {
            // The old fragment's callbacks are cleared before removal, so this screen is no longer
            // its target. The fare and filter fragments below are handled the same way.
            oldResults.setCallbacks(null);
            transaction.remove(oldResults);
        }
        FareEstimateFragment oldFares = fareEstimateFragment != null ? fareEstimateFragment
                : (FareEstimateFragment) fragmentManager.findFragmentByTag(FareEstimateFragment.CLASS_NAME);
        if (oldFares != null) {
            oldFares.setListener(null);
            transaction.remove(oldFares);
        }
        CabFiltersFragment oldFilters = filtersFragment != null ? filtersFragment
                : (CabFiltersFragment) fragmentManager.findFragmentByTag(CabFiltersFragment.TAG);
        if (oldFilters != null) {
            oldFilters.setOnFilterSelectedListener(null);
            transaction.remove(oldFilters);
        }
        // Cleared so that startFareEstimates and showResults add fresh fragments for the new
        // search.
        fareEstimateFragment = null;
        filtersFragment = null;

        resultsFragment = CabSearchResultsFragment.newInstance(request);
        resultsFragment.setCallbacks(this);
        // Added without a container because it has no view. Its tag is what the lookup above uses.
        transaction.add(resultsFragment, CabSearchResultsFragment.CLASS_NAME).commitAllowingStateLoss();
    }

    /**
     * Lists the unique results of the selected filter (the default one until the user picks) and
     * passes all results to the map.
     */
    private void showResults() {
        // Callbacks can arrive after the view is destroyed, when the adapter and views must not be
        // touched.
        if (getView() == null) {
            return;
        }
        if (selectedFilter == null) {
            // If no default is found, selectedFilter stays null, all unique results are shown, and
            // the default is tried again on the next call.
            selectedFilter = CabFilterUtils.pickDefaultFilter(filters);
        }
        List<CabResult> shown = selectedFilter != null
                ? CabFilterUtils.filterResults(uniqueResults, selectedFilter, false) : uniqueResults;
        adapter.setResults(shown, searchRequest);
        // The animation stays until polling is complete.
        searchView.setVisibility(pollingComplete ? View.GONE : View.VISIBLE);
        // The map gets every result, not only those of the selected filter.
        mapContainerFragment.updateResults(cabs, uniqueResults, searchRequest, pollingComplete, false, false);

        // The filter bar is added once per search, on the first call that has filters. Later
        // filter lists do not rebuild it.
        if (filtersFragment == null && filters != null && !filters.isEmpty()) {
            filtersFragment = CabFiltersFragment.newInstance(selectedFilter, searchRequest.getProductTypeEnum(), filters);
            filtersFragment.setOnFilterSelectedListener(this);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_filter_container, filtersFragment, CabFiltersFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Fares need a drop; they are worked out for the unique results, which the estimates update in
     * place.
     */
    private void startFareEstimates() {
        // Without a drop there is no trip to price; with no results there is nothing to update.
        if (StringUtils.isEmpty(searchRequest.getDestinationAddress()) || uniqueResults.isEmpty()) {
            return;
        }
        fareEstimateFragment = FareEstimateFragment.newInstance(uniqueResults, searchRequest);
        fareEstimateFragment.setListener(this);
        getChildFragmentManager().beginTransaction()
                .add(fareEstimateFragment, FareEstimateFragment.CLASS_NAME)
                .commitAllowingStateLoss();
    }

    /**
     * Moves the map to the device's location; the place found there comes back through
     * onPlaceSelected.
     */
    private void locateUser() {
        // The map fragment is a child of the container. If it is not added yet, nothing happens.
        CabMapFragment mapFragment = (CabMapFragment) mapContainerFragment.getChildFragmentManager()
                .findFragmentByTag(CabMapFragment.MAP_TAG);
        if (mapFragment != null) {
            mapFragment.requestLocationPermission();
        }
    }

    // CabMapContainerFragment.Callbacks

    @Override
    public void onMarkerClicked() {
        // A tap on the pick-up marker opens the place search for the pick-up, with no result
        // attached.
        pickDropFragment.launchPlacesSearch(Mode.PICK_UP_LOCATION, null);
    }

    @Override
    public void onPlaceSelected(PlacesEntity place) {
        // The address rows get the place first, because searchAddresses reads the pick-up back
        // from the shared addresses.
        pickDropFragment.onPickUpSelected(place);
        searchAddresses();
    }

    @Override
    public void onPickupRequested() {
        mapContainerFragment.setMarkerVisible(true);
        // Only before the first search is the map moved to the device. Otherwise the current
        // pick-up is kept.
        if (searchRequest == null) {
            locateUser();
        }
    }

    // PickDropFragment.PickDropListener

    @Override
    public void onLocationSelected(PlacesEntity placesEntity, Mode mode, CabResult cabResult) {
        // Other modes do not change the addresses searched from.
        if (mode == Mode.PICK_UP_LOCATION || mode == Mode.DROP_LOCATION) {
            searchAddresses();
        }
    }

    @Override
    public void onDropCleared() {
        // Searching again without a drop also drops the fare estimates, since startFareEstimates
        // needs a destination.
        searchAddresses();
    }

    @Override
    public void onPlacesDismissed() {
        // Closing the place search falls back to the device's location.
        locateUser();
    }

    // CabSearchResultsFragment.ResultsCallbacks

    @Override
    public void onSearchComplete() {
        // The flag is set before showResults so the animation hides. Fares start last, from the
        // final unique results.
        pollingComplete = true;
        showResults();
        startFareEstimates();
    }

    @Override
    public void onProvidersLoaded(List<CabProvider> providers) {
        // Providers show only through their results.
    }

    @Override
    public void onResultsAvailable(List<CabResult> cabResults, List<CabProvider> cabProviders,
            List<CabFilter> cabFilters) {
        // Both lists start as separate copies of the same results, so later changes to the passed
        // list do not reach them. onResultsUpdated later supplies a distinct unique list.
        filters = cabFilters;
        cabs = new ArrayList<>(cabResults);
        uniqueResults = new ArrayList<>(cabResults);
        // Without providers nothing is polled and no completion follows.
        if (cabProviders == null) {
            // Marking the search complete here stops the animation, which would otherwise run
            // forever.
            pollingComplete = true;
        }
        showResults();
    }

    @Override
    public void onResultsUpdated(List<CabResult> results, List<CabResult> uniqueResults,
            List<CabFilter> cabFilters) {
        filters = cabFilters;
        cabs = new ArrayList<>(results);
        // The unique list is kept as passed, not copied, so this screen shares it with the sender.
        this.uniqueResults = uniqueResults;
        showResults();
    }

    // FareEstimateFragment.FareEstimateListener

    @Override
    public void onFaresComplete() {
        showResults();
    }

    @Override
    public void onFaresUpdated(List<CabResult> cabResults) {
        // The estimates were written into uniqueResults in place, so redrawing from that list is
        // enough and the argument is not needed.
        showResults();
    }

    // CabFiltersFragment.OnFilterSelectedListener

    @Override
    public void onFilterSelected(CabFilter filter) {
        // Once set, showResults no longer replaces it with the default.
        selectedFilter = filter;
        showResults();
    }

    // CabResultAdapter.OnCabClickListener

    @Override
    public void onCabClick(CabResult result) {
        // The host gets the request that produced the tapped result.
        callbacks.onCabResultSelected(searchRequest, result);
    }
}
