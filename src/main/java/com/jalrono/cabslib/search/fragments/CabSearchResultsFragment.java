/*
 * Runs one cab search with no view of its own and reports results to a ResultsCallbacks set by the
 * host. onCreate starts a CabSearchTask, and its response splits providers into two groups.
 * Offline providers become results at once. Each online provider is either scraped by its own
 * CabProviderResultsTask or put in a static set, which is polled with the search token every 3
 * seconds, at most 5 times. Task results are appended to the shared results list, sorted and
 * de-duplicated in addResults, and passed on. notifyIfDone reports completion once the scraping
 * set is empty and the static set is either empty or out of polls. Every task result is handled in
 * onPostExecute on the main thread.
 */
package com.jalrono.cabslib.search.fragments;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalrono.cabslib.search.DefaultCabComparator;
import com.jalrono.cabslib.search.IntracityCabComparator;
import com.jalrono.cabslib.search.OutstationCabComparator;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabPollingResult;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResponse;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.tasks.CabPollingTask;
import com.jalrono.cabslib.search.tasks.CabProviderResultsTask;
import com.jalrono.cabslib.search.tasks.CabSearchTask;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CabSearchResultsFragment extends Fragment {

    public static final String TAG = "c";
    public static final String CLASS_NAME = CabSearchResultsFragment.class.getCanonicalName();

    private static final String KEY_SEARCH_REQUEST = "CAB_SEARCH_REQUEST";

    /**
     * Callbacks are delivered only after setCallbacks; events that fire before it are dropped,
     * since every call site checks for null.
     */
    public interface ResultsCallbacks {

        public void onSearchComplete();


        /**
         * Receives the online providers right after the search response is processed.
         */
        public void onProvidersLoaded(List<CabProvider> providers);


        /**
         * Receives the offline results along with all providers and the filters; for an empty
         * response it receives the current list and null providers.
         */
        public void onResultsAvailable(List<CabResult> cabResults,
                List<CabProvider> cabProviders, List<CabFilter> cabFilters);


        /**
         * Receives the full sorted list and the de-duplicated sorted list after every batch of
         * scraping or polling results.
         */
        public void onResultsUpdated(List<CabResult> results,
                List<CabResult> uniqueResults,
                List<CabFilter> cabFilters);
    }



    private CabSearchRequest searchRequest;


    /**
     * Replaced by the offline results when the response arrives; later scraping and polling
     * results are appended to that same list.
     */
    private List<CabResult> results = new ArrayList<>();


    /**
     * Ids of static providers still waiting on polling; completed ids are removed after each poll.
     */
    private List<Long> staticProviderIds = new ArrayList<>();


    /**
     * Ids of scraping providers still waiting on their task; completion requires this list to be
     * empty.
     */
    private List<Long> scrapingProviderIds = new ArrayList<>();

    private List<CabProvider> onlineProviders = new ArrayList<>();

    /**
     * Online providers keyed by id, handed to each scraping and polling task.
     */
    private Map<Long, CabProvider> providersById = new HashMap<>();


    private CabSearchTask responseTask;


    /**
     * Holds only the most recent scraping task; scrapingTasks keeps all of them for cancelling.
     */
    private CabProviderResultsTask scrapingTask;


    /**
     * Only the latest poll is held, so onDestroy cancels just that one.
     */
    private CabPollingTask pollingTask;


    private List<CabProviderResultsTask> scrapingTasks = new ArrayList<>();


    private CabResponse response;


    private List<CabProvider> providers;


    private ResultsCallbacks callbacks;


    /**
     * Stops notifyIfDone from firing onSearchComplete more than once.
     */
    private boolean finished = false;


    private String searchToken;

    /**
     * Together with searchEndTime, gives the polling time sent with the no-results request.
     */
    private long searchStartTime;

    private long searchEndTime;

    /**
     * Number of polls started so far; pollResults caps it at 5 and notifyIfDone reads it.
     */
    private int pollCount;

    /**
     * Set once any poll brings results; while it stays false, the no-results request is sent at
     * the end.
     */
    private boolean hasResults;

    private List<CabFilter> filters = null;


    public static CabSearchResultsFragment newInstance(CabSearchRequest request) {

        Bundle args = new Bundle();
        args.putSerializable(KEY_SEARCH_REQUEST, request);

        CabSearchResultsFragment fragment = new CabSearchResultsFragment();
        fragment.setArguments(args);

        return fragment;
    }



    public CabSearchResultsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchRequest = (CabSearchRequest) getArguments().getSerializable(KEY_SEARCH_REQUEST);

        // The anonymous task routes its result to handleResponse, which runs on the main thread
        // and can reach this fragment's fields.
        responseTask = new CabSearchTask() {

            @Override
            protected void onPostExecute(CabResponse cabResponse) {
                handleResponse(cabResponse);
            }


            protected void handleResponse(CabResponse cabResponse) {

                if (cabResponse != null &&
                        cabResponse.getCabProviderList() != null &&
                        cabResponse.getCabProviderList().size() > 0) {

                    response = cabResponse;
                    filters = cabResponse.getCabFilterList();
                    providers = response.getCabProviderList();
                    // processProviders fills onlineProviders and starts the scraping and polling
                    // tasks before it returns. Their results arrive later on the main thread,
                    // after this assignment, so they are appended to the list that holds the
                    // offline results.
                    results = processProviders(providers);
                    if (!onlineProviders.isEmpty() && callbacks != null) {
                        callbacks.onProvidersLoaded(onlineProviders);
                    }

                    // onResultsAvailable fires only when offline results exist. Completion is
                    // reported here when every provider is offline, or checked once when online
                    // providers have nothing left pending.
                    if (results != null && results.size() > 0) {
                        notifyResults(results, providers);
                        if (onlineProviders.size() == 0 && callbacks != null) {
                            callbacks.onSearchComplete();
                        }
                    }
                    if (!onlineProviders.isEmpty()) {
                        notifyIfDone();
                    }

                } else {
                    // With no providers, the current list (empty at first) is reported with null
                    // providers, and this path makes no completion callback.
                    notifyResults(results, null);
                }
            }
        };

        responseTask.execute(searchRequest);
    }

    /**
     * Returns results only for providers marked offline and not online; every other provider
     * counts as online, even one with both flags set. Each online scraping provider gets a task at
     * once, and the rest are static and need the search token. Polling starts only when response
     * is non-null, which handleResponse sets before calling here.
     */
    private List<CabResult> processProviders(List<CabProvider> providers) {

        List<CabResult> cabResults = new ArrayList<>();
        if (providers != null && providers.size() > 0) {

            for (CabProvider provider : providers) {

                if (provider.isOffline() && !provider.isOnline()) {
                    CabResult cabResult = new CabResult();
                    cabResult.setCabProvider(provider);
                    cabResults.add(cabResult);
                } else {
                    providersById.put(provider.getCabProviderId(), provider);
                    onlineProviders.add(provider);
                }

            }

        }

        if (onlineProviders.size() > 0) {

            for (CabProvider provider : onlineProviders) {

                // The id enters scrapingProviderIds here and leaves when its task reports it among
                // the completed providers.
                if (provider.isMobileScraping()) {

                    scrapingTask = new CabProviderResultsTask(
                            providersById, searchRequest,
                            provider.getCabProviderId()) {

                        @Override
                        protected void onPostExecute(CabPollingResult cabPollingResult) {
                            handleScrapingResult(cabPollingResult);
                        }


                        protected void handleScrapingResult(CabPollingResult scrapingResult) {
                            scrapingProviderIds
                                    .removeAll(scrapingResult.getCompletedProviders());
                            if(scrapingResult.getCabResults() !=null && scrapingResult.getCabResults().size() >0) {
                                addResults(scrapingResult.getCabResults());
                            }
                            notifyIfDone();
                        }

                    };

                    scrapingTasks.add(scrapingTask);
                    scrapingProviderIds.add(provider.getCabProviderId());

                    executeTask(scrapingTask);

                } else {
                    staticProviderIds.add(provider.getCabProviderId());
                }
            }

            if (response != null) {
                // call polling
                if (StringUtils.isNotEmpty(response.getSearchToken())) {
                    startSearch(response, staticProviderIds);
                } else {
                    // Without a token the static providers can never be polled, so they are
                    // dropped and completion waits on scraping alone.
                    staticProviderIds.clear();
                }
            }

        }

        return cabResults;
    }


    /**
     * Example: with the scraping set empty, the static set still holding [7] and pollCount at 5,
     * completion fires; with pollCount at 3 it waits for further polls.
     */
    private void notifyIfDone() {

        if (scrapingProviderIds.size() == 0
                && (pollCount >= 5 || staticProviderIds.size() == 0)
                && callbacks != null && !finished) {
            finished = true;
            callbacks.onSearchComplete();
        }


    }

    private void startSearch(CabResponse response, List<Long> staticIds) {
        searchToken = response.getSearchToken();
        searchStartTime = System.currentTimeMillis();
        pollResults();

    }

    /**
     * Each call either starts one poll or ends the chain, which it does when the static set is
     * empty or 5 polls have started. The next poll is posted from the previous poll's result, so
     * polls run one after another and never overlap.
     */
    private void pollResults() {
        // Ends the chain once the fragment is detached or the activity is finishing, since the
        // delayed Runnable posted by the previous poll still runs.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (staticProviderIds.size() > 0 && pollCount < 5) {

            pollingTask = new CabPollingTask(providersById, searchToken,
                    TextUtils.join(",", staticProviderIds), searchRequest, getActivity(),
                    filters) {

                @Override
                protected void onPostExecute(CabPollingResult cabPollingResult) {
                    handlePollingResult(cabPollingResult);
                }


                protected void handlePollingResult(CabPollingResult pollingResult) {

                    // Scheduled before the null check, so a failed poll still leads to the next
                    // one. The Handler is created in onPostExecute on the main thread, so
                    // pollResults also runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pollResults();
                        }
                    }, 3000);

                    if (pollingResult == null) {
                        return;
                    }

                    // Ids the server reports as completed leave the static set, which can end
                    // polling before the fifth poll.
                    staticProviderIds.removeAll(pollingResult
                            .getCompletedProviders());

                    if (pollingResult.getCabResults() != null
                            && pollingResult.getCabResults().size() > 0) {
                        hasResults = true;
                        addResults(pollingResult.getCabResults());
                    }
                }
            };
            executeTask(pollingTask);
            // Counted when a poll starts, so after 5 polls the next call lands in the else branch.
            pollCount++;
        } else {
            if (callbacks != null) {
                try {
                    // Runs only when no poll brought results. It loads an image URL from the base
                    // URL into an unattached ImageView, sending as query parameters the elapsed
                    // seconds (for example 16500 ms / 1000 = 16), the static ids still pending,
                    // the encoded address and the product name. Any exception is ignored so that
                    // completion is still checked.
                    if (!hasResults) {
                        searchEndTime = System.currentTimeMillis();
                        long seconds = (searchEndTime - searchStartTime) / 1000;
                        String providerIdList = TextUtils.join(",", staticProviderIds);
                        ImageView imageView = new ImageView(getActivity());
                        Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + "/img/no_results.jpg?type=cab&pollingTime=" + seconds + "&providers=" + providerIdList + "&address=" + Uri.encode(searchRequest.getAddress()) + "&product=" + searchRequest.getProductTypeEnum().getProductTypeName()).into(imageView);
                    }
                } catch (Exception e) {

                }
                notifyIfDone();
            }

        }

    }

    /**
     * Appends a batch to the shared list and re-sorts it, with DefaultCabComparator for INTRACITY
     * searches and OutstationCabComparator otherwise. The unique list drops entries that are equal
     * by CabResult's equals and hashCode. A HashSet has no order, so that list is sorted again,
     * using IntracityCabComparator for INTRACITY. Both lists go to the callback, and the unique
     * one is a new list on every call.
     */
    private void addResults(List<CabResult> results) {
        this.results.addAll(results);

        Comparator<CabResult> comparator = new DefaultCabComparator();
        if (!searchRequest.getProductTypeEnum().equals(ProductType.INTRACITY)) {
            comparator = new OutstationCabComparator();
        }
        Collections.sort(this.results, comparator);

        // Sort unique results
        Set<CabResult> unique = new HashSet<>();
        unique.addAll(this.results);
        List<CabResult> uniqueResults = new ArrayList<>(unique);
        Collections.sort(uniqueResults, searchRequest.getProductTypeEnum().equals(ProductType.INTRACITY) ? new IntracityCabComparator() : comparator);

        notifyResultsChanged(this.results, uniqueResults);

    }

    private void notifyResults(List<CabResult> cabs,
                               List<CabProvider> providers) {

        // Skipped while the activity is absent or finishing.
        if (callbacks != null && getActivity() != null && !getActivity().isFinishing()) {
            callbacks.onResultsAvailable(cabs, providers, filters);
        }
    }


    /**
     * THREAD_POOL_EXECUTOR runs tasks in parallel, where execute() would queue them one at a time
     * on the serial default executor; this keeps scraping tasks and polls from waiting on each
     * other.
     */
    private void executeTask(AsyncTask task) {

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void notifyResultsChanged(List<CabResult> cabResults, List<CabResult> uniqueResults) {
        if(getActivity() == null){
            return;
        }
        if (callbacks != null) {
            callbacks.onResultsUpdated(cabResults, uniqueResults, filters);
        }
    }


    /**
     * Cancels the search task, the latest poll and every scraping task before the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {

        if (responseTask != null) {
            responseTask.cancel(true);
        }
        if (pollingTask != null) {
            pollingTask.cancel(true);
        }

        for (CabProviderResultsTask task : scrapingTasks) {
            if (task != null) {
                task.cancel(true);
            }
        }

        super.onDestroy();

    }

    public void setCallbacks(ResultsCallbacks callbacks) {
        this.callbacks = callbacks;
    }




}
