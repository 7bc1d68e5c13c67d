/*
 * Runs one cab search and reports the outcome once through CabSearchListener. A CabSearchTask
 * fetches providers, and offline ones are dropped. Each mobile-scraping provider gets its own
 * results task on the thread pool. API providers are polled together with the search token, at
 * most three times, each poll 3000 ms after the previous result. Both paths append to the shared
 * results list. deliverResults is retried after each mobile result and when API polling stops, and
 * the finished flag makes it report at most once. search resets only the request and the result
 * list, so other fields carry over if the same binder searches again.
 */
package com.jalrono.cabs.mmxservices;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.text.TextUtils;

import com.jalrono.cabslib.search.DefaultCabComparator;
import com.jalrono.cabslib.search.models.CabPollingResult;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResponse;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.tasks.CabPollingTask;
import com.jalrono.cabslib.search.tasks.CabProviderResultsTask;
import com.jalrono.cabslib.search.tasks.CabSearchTask;
import com.jalrono.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CabSearchBinder extends Binder {

    private Context context;
    private CabSearchRequest searchRequest;
    private CabSearchTask searchTask;
    private CabPollingTask apiPollingTask;
    private CabProviderResultsTask mobilePollingTask;

    private String searchToken;
    /**
     * Results gathered from the mobile and API paths; reset by search.
     */
    private List<CabResult> results;
    private long searchStartTime;
    private long completionTime;
    private boolean hasResults;
    /**
     * Number of API polls started; polling stops once it reaches 3.
     */
    private int pollCount;

    private List<CabProvider> providers = new ArrayList<>();
    private Map<Long, CabProvider> providersById = new HashMap<>();
    private List<CabProviderResultsTask> mobileTasks = new ArrayList<>();
    /**
     * Pending provider ids: an id is removed once a poll result lists it as completed, and
     * delivery waits while any id remains.
     */
    private List<Long> apiProviderIds = new ArrayList<>();
    private List<Long> mobileProviderIds = new ArrayList<>();

    /**
     * Set when results are handed to the listener, so later deliverResults calls do nothing.
     */
    private boolean finished = false;

    public CabSearchBinder(Context context) {
        this.context = context;
    }

    public void search(CabSearchRequest searchRequest, final CabSearchListener listener) {
        this.searchRequest = searchRequest;
        this.results = new ArrayList<>();
        searchTask = new CabSearchTask() {
            @Override
            protected void onPostExecute(CabResponse result) {
                processResponse(result);
            }

            protected void processResponse(CabResponse response) {
                // A null or empty response reports the freshly reset, empty results list right
                // away.
                if(response == null || response.getCabProviderList() == null
                        || response.getCabProviderList().size() <= 0) {
                    listener.onSearchResults(results);
                    return;
                }

                handleResponse(response, listener);
            }
        };
        // Runs on AsyncTask's default executor, unlike the per-provider tasks started through
        // executeTask.
        searchTask.execute(new CabSearchRequest[]{searchRequest});
    }

    private void handleResponse(CabResponse response, final CabSearchListener listener) {

        for (CabProvider provider : response.getCabProviderList()) {
            if (provider.isOnline()) {
                providers.add(provider);
                providersById.put(provider.getCabProviderId(), provider);
            }
        }

        // With no online provider the listener gets the empty list now. finished then blocks the
        // deliverResults calls reached later in this method.
        if (providers.size() == 0) {
            finished = true;
            listener.onSearchResults(results);
        }

        for (CabProvider provider : providers) {
            if (provider.isMobileScraping()) {

                // Each mobile scraping provider gets its own results task
                mobilePollingTask = new CabProviderResultsTask(providersById,
                        searchRequest, provider.getCabProviderId()) {

                    @Override
                    protected void onPostExecute(CabPollingResult pollingResult) {
                        onMobilePollResult(pollingResult);
                    }

                    protected void onMobilePollResult(CabPollingResult cabPollingResult) {

                        // A provider missing from the completed list stays pending, and delivery
                        // keeps waiting on it.
                        mobileProviderIds.removeAll(cabPollingResult.getCompletedProviders());

                        // add new results
                        if (cabPollingResult.getCabResults() != null &&
                                cabPollingResult.getCabResults().size() > 0) {
                            addResults(cabPollingResult.getCabResults());
                        }

                        deliverResults(listener);
                    }
                };

                mobileTasks.add(mobilePollingTask);
                // Track the provider as pending until its results are complete
                mobileProviderIds.add(provider.getCabProviderId());

                executeTask(mobilePollingTask);
            } else {
                // Other providers are polled through the API with the search token
                apiProviderIds.add(provider.getCabProviderId());
            }
        }

        // API polling starts only when the response carries a non-empty search token. Without one,
        // API providers are not awaited and delivery is checked once.
        if (response != null && StringUtils.isNotEmpty(response.getSearchToken())) {
            onSearchTokenReceived(response, apiProviderIds, listener);
        } else {
            // Clearing the API ids lets deliverResults treat the API path as done when no token
            // came back.
            apiProviderIds.clear();
            deliverResults(listener);
        }
    }

    private void deliverResults(CabSearchListener listener) {

        // Deliver once, after mobile tasks are done and the API polling is done or exhausted
        if (mobileProviderIds.size() == 0 && ((pollCount >= 3
                && apiPollingTask.getStatus() == AsyncTask.Status.FINISHED)
                || apiProviderIds.size() == 0) && !finished) {

            finished = true;
            if (results.size() > 0) {
                listener.onSearchResults(getSortedResults());
            } else {
                listener.onSearchResults(results);
            }
        }
    }

    /**
     * Keeps the token for every poll, notes the start time and starts the first poll.
     */
    private void onSearchTokenReceived(CabResponse cabResponse, List<Long> numProviders, CabSearchListener listener) {
        this.searchToken = cabResponse.getSearchToken();
        this.searchStartTime = System.currentTimeMillis();

        pollApiProviders(listener, cabResponse);
    }

    /**
     * The thread pool lets the mobile tasks and API polls run side by side.
     */
    private void executeTask(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void pollApiProviders(final CabSearchListener listener, final CabResponse cabResponse) {
        // The 4th call, or the first after all API providers complete, goes to the else branch.
        // That branch runs from the delayed post, after the last task's onPostExecute has
        // returned.
        if (apiProviderIds.size() > 0 && pollCount < 3) {

            apiPollingTask = new CabPollingTask(providersById, searchToken,
                    TextUtils.join(",", apiProviderIds), searchRequest, context, cabResponse.getCabFilterList()) {

                @Override
                protected void onPostExecute(CabPollingResult pollingResult) {
                    onApiPollResult(pollingResult);
                }

                protected void onApiPollResult(CabPollingResult cabPollingResult) {

                    // The next poll will be delayed by three secs
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollApiProviders(listener, cabResponse);
                        }
                    }, 3000);

                    if (cabPollingResult == null) {
                        return;
                    }

                    apiProviderIds.removeAll(cabPollingResult.getCompletedProviders());

                    if (cabPollingResult.getCabResults() != null
                            && cabPollingResult.getCabResults().size() > 0) {

                        hasResults = true;
                        results.addAll(cabPollingResult.getCabResults());
                        addResults(cabPollingResult.getCabResults());
                    }
                }
            };

            executeTask(apiPollingTask);

            // Counted after the task starts, so pollCount is the number of polls started.
            pollCount++;
        } else {
            // Record when polling ended if no results were returned
            if (!hasResults) {
                completionTime = System.currentTimeMillis();
            }

            deliverResults(listener);
        }
    }

    private void addResults(List<CabResult> cabResults) {

        results.addAll(cabResults);
    }

    /**
     * Sorts, then copies into a HashSet to drop entries equal under CabResult's equals. It sorts
     * again because the set loses order.
     */
    List<CabResult> getSortedResults() {
        Collections.sort(results, new DefaultCabComparator());

        Set<CabResult> airportTaxi = new HashSet<>();
        airportTaxi.addAll(results);
        // Get the contents of hash set back into array list
        List<CabResult> cabResultsAL = new ArrayList<>(airportTaxi);
        // sort the new array list
        Collections.sort(cabResultsAL, new DefaultCabComparator());

        return cabResultsAL;
    }
}
