/*
 * Shows results for an intercity cab search. It fills a summary header from the request in the
 * intent, then adds a view-less CabSearchResultsFragment that runs the search and reports back
 * through ResultsCallbacks. Results arrive through onResultsAvailable and onResultsUpdated, and
 * onSearchComplete marks the end of the search. All three go through refreshResults, which filters
 * the current list by selectedFilter, hands it to the adapter, shows no-results text once the
 * search has finished, and adds CabFiltersFragment once results exist. Filter choices return
 * through onFilterSelected. The shared flags searchFinished and subFilterPending decide when
 * empty-result messages appear and when a one-time sub-filter fallback runs.
 */
package com.jalrono.cabs.intercity.searchresults;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabs.fragments.CabFiltersFragment;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.intercity.adapter.CabResultsAdapter;
import com.jalrono.cabs.intercity.searchdetail.IntercityCabConfirmationActivity;
import com.jalrono.cabslib.search.filter.CabFilterUtils;
import com.jalrono.cabslib.search.fragments.CabSearchResultsFragment;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.StringUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Results screen for intercity search. Shows the list of CabResults
 */
public class IntercityCabResultsActivity extends BaseAppCompatActivity implements
        CabFiltersFragment.OnFilterSelectedListener, CabResultsAdapter.CabActionListener, CabSearchResultsFragment.ResultsCallbacks {

    public static final String TAG = IntercityCabResultsActivity.class.getSimpleName();

    private IntercityCabSearchRequest searchRequest;
    /**
     * searchResults holds everything the search reported, while cabResults is the list that
     * filters apply to. They are the same list after onResultsAvailable, but onResultsUpdated sets
     * cabResults to the query result, so it can be smaller.
     */
    private List<CabResult> cabResults, searchResults;
    private List<CabFilter> filters;
    private CabFilter selectedFilter;
    private TextView destinationText, originText, departureDateText, returnDateText, noResultText, selectAnotherText;
    private RelativeLayout noResultsLayout;
    private RecyclerView resultsRecyclerView;
    private ProgressBar progressBar;
    private CabResultsAdapter adapter;
    /**
     * Stays false until onSearchComplete. Until then an empty filtered list shows no message,
     * because more results may still arrive.
     */
    private boolean searchFinished;
    private View summaryContainer;
    private Dialog loadingDialog;

    private final int maxLimit = 5;
    private final int secondLimit = maxLimit + 1;

    // Makes sure a fallback sub-filter is auto-selected only once per main filter selection.
    private boolean subFilterPending = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercity_cab_search_result);
        // The request must be present, since initViews reads its address, cities and dates without
        // a null check.
        searchRequest = (IntercityCabSearchRequest) getIntent().getSerializableExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST");
        searchResults = new ArrayList<>();
        cabResults = new ArrayList<>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.outstation));
        // The dialog stays up until the first results callback, refreshResults or onSearchComplete
        // dismisses it.
        loadingDialog = DialogHelper.showProgressDialog(IntercityCabResultsActivity.this, "finding cabs for your trip", true);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches this activity as listener on any filters fragment already in the manager,
        // such as one restored after recreation. Otherwise the listener is set only where this
        // activity creates the fragment.
        if ((getSupportFragmentManager() != null) && (getSupportFragmentManager().findFragmentByTag(CabFiltersFragment.TAG) != null)) {
            ((CabFiltersFragment) getSupportFragmentManager().findFragmentByTag(CabFiltersFragment.TAG)).setOnFilterSelectedListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, and every item returns true as consumed.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return true;
    }

    private void initViews(){
        originText = (TextView) findViewById(R.id.tv_origin);
        originText.setTypeface(AppTypefaces.getRegularTypeface());
        destinationText = (TextView) findViewById(R.id.tv_destination);
        destinationText.setTypeface(AppTypefaces.getRegularTypeface());
        departureDateText = (TextView) findViewById(R.id.tv_departure_date);
        departureDateText.setTypeface(AppTypefaces.getDefaultTypeface());
        returnDateText = (TextView) findViewById(R.id.tv_return_date);
        returnDateText.setTypeface(AppTypefaces.getDefaultTypeface());
        noResultsLayout = (RelativeLayout) findViewById(R.id.rl_no_results);
        noResultText = (TextView) findViewById(R.id.tv_no_result);
        noResultText.setTypeface(AppTypefaces.getRegularTypeface());
        selectAnotherText = (TextView) findViewById(R.id.tv_select_another);
        selectAnotherText.setTypeface(AppTypefaces.getRegularTypeface());
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        // The doubled single quote is a literal apostrophe, so dates print as day, short month,
        // apostrophe, then two-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM''yy");

        // Set current search request
        originText.setText(searchRequest.getAddress());
        destinationText.setText(searchRequest.getDestinationCity().getCity() + ", "
                + searchRequest.getDestinationCity().getState());
        departureDateText.setText(sdf.format(searchRequest.getDepartureDate()));
        // Only these two product types show a return date. For the others the field is hidden but
        // keeps its space.
        if ((searchRequest.getProductTypeEnum()== ProductType.INTERCITY)
                || (searchRequest.getProductTypeEnum()== ProductType.MULTIWAY_INTERCITY)) {
            returnDateText.setText(sdf.format(searchRequest.getReturnDate()));
        } else {
            returnDateText.setVisibility(View.INVISIBLE);
        }

        // Set up the recycler view
        resultsRecyclerView = (RecyclerView) findViewById(R.id.rv_cab_search_result);
        resultsRecyclerView.setHasFixedSize(true);

        // The adapter starts with the empty list created in onCreate. Later lists reach it through
        // setCabResults in refreshResults.
        adapter = new CabResultsAdapter(IntercityCabResultsActivity.this, cabResults);
        // The sticky-header decoration reads its headers from the same adapter, so it has to be
        // built after the adapter.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        resultsRecyclerView.addItemDecoration(headersDecor);
        adapter.setListener(this);

        resultsRecyclerView.setAdapter(adapter);
        summaryContainer  = findViewById(R.id.summary_container);
        // Tapping the summary closes this screen and returns to whichever screen launched it, so
        // the search can be changed there.
        summaryContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        resultsRecyclerView.setLayoutManager(layoutManager);

        searchFinished = false;
        // The fragment is added without a container, so it only runs the search and reports
        // through the callbacks set here. commitAllowingStateLoss lets the add go through even if
        // state was already saved.
        CabSearchResultsFragment resultsFragment = CabSearchResultsFragment.newInstance(searchRequest);
        resultsFragment.setCallbacks(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(resultsFragment, CabSearchResultsFragment.CLASS_NAME)
                .commitAllowingStateLoss();
    }

    @Override
    public void onResultsAvailable(List<CabResult> results, List<CabProvider> providers, List<CabFilter> resultFilters) {
        // An empty first batch shows the modify-search prompt and returns early, leaving the
        // lists, filters and selectedFilter untouched.
        if (results == null || results.isEmpty()) {
            noResultsLayout.setVisibility(View.VISIBLE);
            selectAnotherText.setText(getResources().getString(R.string.modify_search));
            DialogHelper.dismissSafely(loadingDialog);
            return;
        }

        DialogHelper.dismissSafely(loadingDialog);
        progressBar.setVisibility(View.VISIBLE);

        this.searchResults = results;
        this.cabResults = results;
        this.filters = resultFilters;

        //If selectedFilter is null then pick default filter once here. Don't pick it every time.
        if (selectedFilter == null) {
            selectedFilter = CabFilterUtils.pickDefaultFilter(resultFilters);
        }
        refreshResults();
        // refreshResults may have queued an add of the filters fragment. Executing pending
        // transactions now makes it findable by tag, so the check below does not add a second
        // copy.
        getSupportFragmentManager().executePendingTransactions();

        if ((cabResults != null) && (cabResults.size() > 0)
                && (getSupportFragmentManager() != null)
                && (getSupportFragmentManager().findFragmentByTag(CabFiltersFragment.TAG) == null)) {
            CabFiltersFragment filtersFragment = CabFiltersFragment.newInstance(selectedFilter, searchRequest.getProductTypeEnum(), resultFilters);
            filtersFragment.setOnFilterSelectedListener(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_filter_container, filtersFragment, CabFiltersFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onResultsUpdated(List<CabResult> results, List<CabResult> queryResult, List<CabFilter> resultFilters) {
        DialogHelper.dismissSafely(loadingDialog);
        progressBar.setVisibility(View.VISIBLE);

        this.searchResults = results;
        this.cabResults = queryResult;
        this.filters = resultFilters;

        // A filter picked earlier, by default or by the user, is kept across updates. A default is
        // chosen only when none exists yet.
        if (selectedFilter == null) {
            selectedFilter = CabFilterUtils.pickDefaultFilter(resultFilters);
        }
        refreshResults();
    }

    private void refreshResults() {
        List<CabResult> filteredResult = CabFilterUtils.filterResults(cabResults, selectedFilter, false);
        adapter.setCabResults(filteredResult);

        // Before the search finishes, or whenever rows remain, only the dialog is dismissed. Note
        // that this branch does not hide a no-results layout that is already showing.
        if (searchFinished && ((filteredResult == null) || (filteredResult.size() == 0))) {
            noResultsLayout.setVisibility(View.VISIBLE);
            noResultText.setText(buildNoResultsMessage());
        }
        else {
            DialogHelper.dismissSafely(loadingDialog);
        }

        // The same guard as in onResultsAvailable: the filters fragment is added once, only when
        // there are results and no fragment with that tag exists.
        if ((cabResults != null) && (cabResults.size() > 0)
                && (getSupportFragmentManager() != null)
                && (getSupportFragmentManager().findFragmentByTag(CabFiltersFragment.TAG) == null)) {
            CabFiltersFragment filtersFragment = CabFiltersFragment.newInstance(selectedFilter, searchRequest.getProductTypeEnum(), filters);
            filtersFragment.setOnFilterSelectedListener(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_filter_container, filtersFragment, CabFiltersFragment.TAG)
                    .commitAllowingStateLoss();
        }

        // This is the fallback for a sub-filter that matches nothing after the search ends. It
        // runs only while subFilterPending is true and then clears it, so it fires at most once
        // until a main filter is chosen again.
        if (searchFinished && (filteredResult != null) && (filteredResult.isEmpty())
                && subFilterPending && selectedFilter.isSubFilter()) {
            selectSubFilter(cabResults);
            subFilterPending = false;
        }
    }

    /**
     * Walks the parent filter's sub-filters in list order and selects the first one whose filtered
     * list is non-empty. The selection goes through the filters fragment, not by setting
     * selectedFilter here. If nothing matches or the fragment is missing, nothing changes.
     */
    private void selectSubFilter(final List<CabResult> cabResults) {
        String parentFilter = selectedFilter.getParentFilterType();
        CabFilter mainFilter = CabFilterUtils.findFilterByType(parentFilter, filters);
        if ((mainFilter != null) && (mainFilter.getSubFilterList() != null)) {
            for (final CabFilter cabFilter : mainFilter.getSubFilterList()) {
                List<CabResult> results = CabFilterUtils.filterResults(cabResults, cabFilter, false);
                if ((results != null) && !results.isEmpty()) {
                    CabFiltersFragment filtersFragment = (CabFiltersFragment) getSupportFragmentManager().findFragmentByTag(CabFiltersFragment.TAG);
                    if (filtersFragment != null) {
                        filtersFragment.selectSubFilter(cabFilter, null);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds the empty-state text, naming the parent filter when one is set. For example, a
     * sub-filter whose parent displays as "Outstation" gives "No Outstation available.", a main
     * filter uses its own display name, and no filter at all gives "No Cabs available.".
     */
    private String buildNoResultsMessage() {
        String cabProduct = "Cabs";
        if (selectedFilter != null) {
            cabProduct = selectedFilter.getDisplayName();
            if (StringUtils.isNotEmpty(selectedFilter.getParentFilterType())) {
                String parentFilter = selectedFilter.getParentFilterType();
                CabFilter mainFilter = CabFilterUtils.findFilterByType(parentFilter, filters);
                if (mainFilter != null) {
                    cabProduct = mainFilter.getDisplayName();
                }
            }
        }
        String message = "No " + cabProduct + " available.";
        return message;
    }

    /**
     * This method is invoked when query completes on results page.
     */
    @Override
    public void onSearchComplete() {
        searchFinished = true;
        progressBar.setVisibility(View.GONE);
        DialogHelper.dismissSafely(loadingDialog);
        refreshResults();

        // The full result set is checked first. An empty search gets the generic text and the
        // modify-search prompt, and only when results exist but the current filter empties the
        // adapter does the filter-specific message appear.
        if (searchResults.size() == 0) {
            noResultsLayout.setVisibility(View.VISIBLE);
            noResultText.setText(getString(R.string.no_cabs_available));
            selectAnotherText.setText(getString(R.string.modify_search));
        } else if (adapter.getItemCount() == 0) {
            noResultsLayout.setVisibility(View.VISIBLE);
            noResultText.setText(buildNoResultsMessage());
        }
    }

    @Override
    public void onFilterSelected(CabFilter filter) {
        noResultsLayout.setVisibility(View.GONE);
        selectedFilter = filter;

        // Only a main-filter choice re-arms the fallback. A sub-filter choice leaves the flag as
        // it is, so the fallback cannot chain from one sub-filter to the next.
        if (!filter.isSubFilter()) {
            subFilterPending = true;
        }
        refreshResults();
    }

    @Override
    public void onCabClicked(CabResult cabResult) {
        Intent intent = new Intent(this, IntercityCabConfirmationActivity.class);
        // Opens the confirmation screen in request mode, passing the chosen result together with
        // the original search request.
        intent.putExtra("KEY_LAUNCH_MODE", IntercityCabConfirmationActivity.MODE.LAUNCH_FROM_REQUEST);
        intent.putExtra("KEY_CAB_RESULT", cabResult);
        intent.putExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST", searchRequest);
        startActivity(intent);
    }

    @Override
    public void onFareDetailsClicked(CabResult cabResult) {
        // Fare details open as a dialog fragment tagged with its CLASS_NAME, using the same cab
        // result and search request.
        FareDetailDialog fragment = FareDetailDialog.newInstance(cabResult, searchRequest);
        fragment.show(getSupportFragmentManager(), FareDetailDialog.CLASS_NAME);
    }

    @Override
    public void onProvidersLoaded(List<CabProvider> providerList) {

    }
}
