/*
 * Runs the outstation cab search screen, where a round trip tab and a one way tab each show a
 * search form fragment in a ViewPager, and both forms share one IntercityCabSearchRequest. On
 * create, the request comes from saved instance state if present; otherwise it is the most recent
 * saved search in the local ORMLite database, with its dates corrected, or else a new round trip
 * request. Changing the page sets the request's product type and refreshes the visible form, and
 * onRequestChanged lets a form replace the request. The search button checks connectivity and the
 * inputs, stores the request as a saved search, sends analytics and opens the results screen with
 * the request. Saved searches older than an expiry cutoff are deleted on each create.
 */
package com.jalrono.cabs.intercity.searchform;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.intercity.searchresults.IntercityCabResultsActivity;
import com.jalrono.cabslib.login.provider.DatabaseHelper;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.models.SavedCabSearchRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.CalendarUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IntercityCabSearchActivity extends BaseAppCompatActivity
        implements IntercityCabSearchFragment.RequestChangeListener {

    public static final String TAG = IntercityCabSearchActivity.class.getSimpleName();

    /**
     * Used both as the saved instance state key and as the intent extra key under which the
     * request is handed to the results activity.
     */
    private final String requestKey = "KEY_INTER_CITY_CAB_SEARCH_REQUEST";

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private IntercityCabSearchActivity.SearchPagerAdapter pagerAdapter;

    /**
     * Set in onCreate and then mutated by the page listener and validateDates. onRequestChanged
     * can swap in a different object, and the search button always uses whatever this field holds
     * at click time.
     */
    private IntercityCabSearchRequest searchRequest;

    private TextView searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercity_cab_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.outstation));
        initViews();
        // Saved instance state wins over the database, so after a recreation the form keeps its
        // unsaved edits instead of reloading the last stored search.
        if (savedInstanceState != null && savedInstanceState.containsKey(requestKey)) {
            searchRequest = (IntercityCabSearchRequest) savedInstanceState.get(requestKey);
        } else {
            restoreSearchRequest();
        }

        // This runs after restoreSearchRequest, so the newest saved search is read first even if
        // it is past the cutoff and is deleted here.
        deleteOldSearches();

        // The adapter keeps the request passed here. A later onRequestChanged call replaces only
        // the activity's field, not the adapter's copy of the reference.
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), searchRequest);
        // Tabs and pages are kept in step in both directions: the listener below moves the tabs
        // when the page changes, and the tab listener further down moves the page when a tab is
        // picked.
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);

                        // Position 0 is round trip (INTERCITY) and position 1 is one way
                        // (ONEWAY_INTERCITY). This matches the tab order in initViews and the
                        // fragment modes in SearchPagerAdapter.
                        switch (position) {
                            case 0:
                                searchRequest.setProductType(ProductType.INTERCITY);
                                break;
                            case 1:
                                searchRequest.setProductType(ProductType.ONEWAY_INTERCITY);
                                break;
                        }

                        IntercityCabSearchFragment
                                intercityCabSearchFragment = getCurrentFragment();
                        if (intercityCabSearchFragment != null) {
                            intercityCabSearchFragment.updateUi(searchRequest);
                        }
                    }
                });

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Validate dates to show proper values on the search form
     */
    private void validateDates() {

        // A departure earlier than today is moved to the start of today, so a stale saved search
        // never shows a past date.
        if (searchRequest.getDepartureDate().before(DateUtils.getStartOfToday())) {
            searchRequest.setDepartureDate(DateUtils.getStartOfToday());
        }

        // Runs only when there is a return date, so one way requests that have none are left
        // untouched.
        if (null != searchRequest.getReturnDate()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(searchRequest.getReturnDate());

            // The return date is known to be non-null here, so only the second clause can match.
            // It resets the return only when it falls before the departure. For example, a
            // departure on day D at 09:00 with a return on day D-1 becomes a return on day D+2.
            if ((searchRequest.getReturnDate() == null && searchRequest
                    .getDepartureDate() != null) ||
                    (searchRequest.getReturnDate() != null && searchRequest.getReturnDate()
                            .before(searchRequest
                                    .getDepartureDate()))
                    ) {
                calendar.setTime(searchRequest.getDepartureDate());
                calendar.add(Calendar.DAY_OF_MONTH, 2);
            }

            // Every kept return date is pushed to 23:59 of its day. Seconds and milliseconds are
            // left as they were.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            Date returnDate = calendar.getTime();
            searchRequest.setReturnDate(returnDate);
        }
    }

    private void restoreSearchRequest() {
        Dao<SavedCabSearchRequest, Date> savedSearchDao = DatabaseHelper
                .getInstance(this).getSavedSearchRequestDao();
        try {
            // Sorts by search_date in descending order, so element 0 is the most recently saved
            // search.
            QueryBuilder<SavedCabSearchRequest, Date> queryBuilder = savedSearchDao
                    .queryBuilder().orderBy("search_date", false);
            List<SavedCabSearchRequest> lastSearchRequests = queryBuilder.query();
            if (null != lastSearchRequests && lastSearchRequests.size() > 0) {
                searchRequest = lastSearchRequests.get(0);

                //Validate dates to show proper values on the search form
                validateDates();
                // Picks the tab that matches the stored product type. Any other type, such as
                // MULTIWAY_INTERCITY, leaves the tab selection as it is.
                if (ProductType.ONEWAY_INTERCITY == searchRequest.getProductTypeEnum()) {
                    switchTab(1);
                } else if (ProductType.INTERCITY == searchRequest.getProductTypeEnum()) {
                    switchTab(0);
                }
            } else {
                //If the request is fresh, default to RTT tab selection
                switchTab(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            //If the request is empty because of some error, default to RTT tab selection
            switchTab(0);
        }
        // Still null when there are no saved rows or when the query threw, so a new request is
        // built here.
        if (null == searchRequest) {
            searchRequest = new IntercityCabSearchRequest();
            // Dates are filled only when the launching intent carries a non-null CabSearchRequest
            // extra. For example, opened today at 15:30, the departure is tomorrow at 15:30 and
            // the return is three days from today at 23:59.
            if (getIntent().hasExtra("KEY_CAB_SEARCH_REQUEST")) {
                CabSearchRequest cabSearchRequest = (CabSearchRequest) getIntent()
                        .getSerializableExtra("KEY_CAB_SEARCH_REQUEST");
                if (null != cabSearchRequest) {
                    int nextDayIntValue = 1;
                    Calendar nextDayCalendar = Calendar.getInstance();
                    nextDayCalendar.add(Calendar.DAY_OF_MONTH, nextDayIntValue);
                    searchRequest.setDepartureDate(nextDayCalendar.getTime());
                    nextDayCalendar.add(Calendar.DAY_OF_MONTH, 2);
                    nextDayCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    nextDayCalendar.set(Calendar.MINUTE, 59);

                    Date returnDate = nextDayCalendar.getTime();
                    searchRequest.setReturnDate(returnDate);
                }
            }
            // A new request always starts as round trip, which matches the tab 0 chosen above.
            searchRequest.setProductType(ProductType.INTERCITY);
        }
    }

    private void switchTab(final int position) {
        // onCreate calls restoreSearchRequest before the adapter is set. The 600 ms delay defers
        // the animated page change until after that point.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(position, true);
            }
        }, 600);
    }

    private IntercityCabSearchFragment getCurrentFragment() {
        // Looks up the fragment by the tag that FragmentPagerAdapter gives its pages, built from
        // the pager's view id and the item position. It returns null if that page has not been
        // created yet.
        return (IntercityCabSearchFragment) getSupportFragmentManager()
                .findFragmentByTag(
                        "android:switcher:" + R.id.vp_intercity_search
                                + ":" + viewPager.getCurrentItem());
    }

    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tl_intercity_options);

        // The tab order must stay round trip first and one way second, in line with the page
        // positions used by the adapter and the page listener.
        tabLayout.addTab(tabLayout.newTab()
                .setText(getResources().getString(R.string.round_trip_caps)));
        tabLayout.addTab(tabLayout.newTab()
                .setText(getResources().getString(R.string.one_way_caps)));

        viewPager = (ViewPager) findViewById(R.id.vp_intercity_search);
        searchButton = (TextView) findViewById(R.id.tv_search);
        searchButton.setTypeface(AppTypefaces.getRegularTypeface());

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils
                        .isConnected(IntercityCabSearchActivity.this)) {
                    AppUtils.showNoInternetToast(IntercityCabSearchActivity.this);
                    return;
                }
                // Validation runs before saving, so an incomplete request is never stored or sent
                // to the results screen.
                if (!validateSearchInputs()) {
                    return;
                }
                if (!NetworkUtils
                        .isConnected(IntercityCabSearchActivity.this)) {
                    AppUtils.showNoInternetToast(IntercityCabSearchActivity.this);
                    return;
                }
                // The search is saved before analytics and navigation, so it is stored even if
                // tracking fails.
                saveSearchRequest();
                // Any exception from tracking is swallowed so that the results screen still opens.
                try {
                    JalronoTracker.getInstance().sendEvent(IntercityCabSearchActivity.this, getClass()
                            .getSimpleName(), "intercity_cab_search");
                    CabAnalytics.trackCabSearch(
                            searchRequest.getAddress(),
                            searchRequest.getLatitude(),
                            searchRequest.getLongitude(),
                            searchRequest.getDestinationCity().getCity(),
                            searchRequest.getProductTypeEnum()
                    );
                } catch (Exception e) {
                }

                Intent intent = new Intent(IntercityCabSearchActivity.this,
                        IntercityCabResultsActivity.class);
                intent.putExtra(requestKey, searchRequest);
                startActivity(intent);
            }
        });
    }

    private void saveSearchRequest() {
        // This timestamp is stored with the saved search. The DAO uses Date as its id type, and
        // deleteOldSearches and restoreSearchRequest both work on search_date.
        Date creationDate = new Date();

        SavedCabSearchRequest savedCabInfo = SavedCabSearchRequest.build(searchRequest,
                creationDate);

        try {
            DatabaseHelper.getInstance(this).getSavedSearchRequestDao()
                    .create(savedCabInfo);
        } catch (SQLException ex) {
            // If the save fails, the error is only printed, and the search continues without a
            // stored copy.
            ex.printStackTrace();
        }
    }

    private void deleteOldSearches() {
        try {
            // The cutoff comes from CalendarUtils. The lt condition deletes only rows strictly
            // older than it.
            Calendar groomedCalendar = CalendarUtils.getSavedSearchExpiryCalendar();

            Dao<SavedCabSearchRequest, Date> searchRequestDao = DatabaseHelper
                    .getInstance(this).getSavedSearchRequestDao();

            DeleteBuilder<SavedCabSearchRequest, Date> deleteBuilder = searchRequestDao
                    .deleteBuilder();
            Where<SavedCabSearchRequest, Date> deleteWhere = deleteBuilder.where();

            //Delete all saved searches older than the cutoff date
            deleteWhere.lt("search_date", groomedCalendar.getTime());

            searchRequestDao.delete(deleteBuilder.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order. At the first failure, a toast is shown for 2750 ms and false is
     * returned, so only one message appears per tap.
     */
    private boolean validateSearchInputs() {
        if (searchRequest.getOriginCity() == null) {
            SuperToast.create(this, getResources().getString(R.string.from_field_empty_message),
                    2750)
                    .show();
            return false;
        } else if (searchRequest.getProductTypeEnum() == ProductType.MULTIWAY_INTERCITY
                && (searchRequest.getViaCities() == null || (searchRequest.getViaCities() != null
                && searchRequest.getViaCities().size() == 0))) {
            SuperToast.create(this, getResources().getString(R.string.via_field_empty_message),
                    2750)
                    .show();
            return false;
        } else if (searchRequest.getDestinationCity() == null) {
            SuperToast.create(this, getResources().getString(R.string.to_field_empty_message),
                    2750)
                    .show();
            return false;
        } else if (searchRequest.getDepartureDate() == null) {
            SuperToast.create(this,
                    getResources().getString(R.string.departure_date_field_empty_message),
                    2750)
                    .show();
            return false;
        } else if ((searchRequest.getProductTypeEnum() == ProductType.INTERCITY
                || searchRequest.getProductTypeEnum() == ProductType.MULTIWAY_INTERCITY)
                && searchRequest.getReturnDate() == null) {
            SuperToast.create(this,
                    getResources().getString(R.string.return_date_field_empty_message),
                    2750)
                    .show();
            return false;
        } else if ((searchRequest.getProductTypeEnum() == ProductType.INTERCITY
                || searchRequest.getProductTypeEnum() == ProductType.MULTIWAY_INTERCITY)
                && !searchRequest.getReturnDate().after(searchRequest.getDepartureDate())) {
            SuperToast.create(this, getResources().getString(R.string.return_date_smaller_error_message),
                    2750)
                    .show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intracity_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Switches to the CabActivity screen and finishes this one, so pressing back does not
        // return to this form.
        if (id == R.id.action_intracity) {
            startActivity(new Intent(this, CabActivity.class));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current request, including any edits, so onCreate can restore it ahead of the
        // database after a recreation.
        outState.putSerializable(requestKey, searchRequest);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestChanged(IntercityCabSearchRequest searchRequest) {
        // Later tab changes and searches act on this new object.
        this.searchRequest = searchRequest;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adapter for the round trip and one way search forms
     */
    public final class SearchPagerAdapter extends FragmentPagerAdapter {

        /**
         * Passed to each form fragment when the pager first creates it. Fragments that already
         * exist in the FragmentManager are reused and do not get a newer request.
         */
        private IntercityCabSearchRequest searchRequest;

        public SearchPagerAdapter(FragmentManager fm, IntercityCabSearchRequest searchRequest) {
            super(fm);
            this.searchRequest = searchRequest;
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 gives the round trip form and position 1 gives the one way form. Other
            // positions return null, which is never reached because getCount is 2.
            switch (position) {
                case 0:
                    return IntercityCabSearchFragment.newInstance(IntercityCabSearchFragment.Mode.ROUND_TRIP,
                            searchRequest);
                case 1:
                    return IntercityCabSearchFragment.newInstance(IntercityCabSearchFragment.Mode.ONE_WAY,
                            searchRequest);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
