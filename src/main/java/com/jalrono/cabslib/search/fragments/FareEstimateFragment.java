/*
 * Fills in fare estimates for a list of cab results and reports each change both to a
 * FareEstimateListener and as a local broadcast. onCreate derives a first trip distance and
 * duration, sorts the online providers into static, scraping and formula sets, and starts a static
 * request whose search token drives polls every 3 seconds. Either a completed poll for provider
 * 202 or the end of static polling starts the fallback. The fallback fetches the scraping
 * providers and then computes formula estimates from the shared distance and duration.
 * notifyIfDone reports completion once, when the scraping and formula sets are empty and the
 * static set is either empty or at its poll limit.
 */
package com.jalrono.cabslib.search.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.jalrono.cabslib.CabsContextHolder;
import com.jalrono.cabslib.search.models.CabFareEstimatePollingResponse;
import com.jalrono.cabslib.search.models.CabFareEstimateStaticResponse;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.FareEstimate;
import com.jalrono.cabslib.search.tasks.CabFareEstimateTask;
import com.jalrono.cabslib.search.tasks.FareEstimateLoadTask;
import com.jalrono.cabslib.search.tasks.FareEstimatePollingTask;
import com.jalrono.lib.utils.DistanceCalculator;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FareEstimateFragment extends Fragment {

    public static final String TAG = "a";

    private static final String KEY_CAB_RESULTS = "KEY_CAB_RESULTS";
    private static final String KEY_CAB_SEARCH_REQUEST = "KEY_CAB_SEARCH_REQUEST";

    public static final String CLASS_NAME = FareEstimateFragment.class.getCanonicalName();

    /**
     * Every scraping task started, kept so onDestroy can cancel them.
     */
    private List<FareEstimateLoadTask> estimateTasks = new ArrayList<>();

    public interface FareEstimateListener {
        public void onFaresComplete();

        public void onFaresUpdated(List<CabResult> cabResults);
    }

    /**
     * Shared with the listener and the broadcast; estimates are set on these same objects in
     * place.
     */
    private List<CabResult> cabResults;
    private CabSearchRequest searchRequest;
    private FareEstimateListener listener;

    private CabFareEstimateTask staticFareTask;
    private FareEstimatePollingTask pollingTask;

    /**
     * Set on the first completion, so onFaresComplete fires only once.
     */
    private boolean finished;
    private boolean fallbackStarted;
    /**
     * Trip distance and duration shared by every formula estimate. They are set first in onCreate,
     * then replaced by provider 202's estimate or by a scrape result, whichever arrives before the
     * formula estimates run.
     */
    private double distance;
    private int duration;
    private String searchToken;

    private Set<Long> staticProviderIds = new HashSet<>();
    private Set<Long> scrapingProviderIds = new HashSet<>();
    private Set<Long> formulaProviderIds = new HashSet<>();

    /**
     * Starts at 1 and rises with each poll response. startPolling stops once it passes 5, which is
     * after the fifth response, while notifyIfDone already treats static providers as settled at
     * 5, after the fourth.
     */
    private int pollCount = 1;

    /**
     * Created in onCreate on the main thread; it carries the 3-second poll delays and is cleared
     * in onDestroy so that no poll starts afterwards.
     */
    private Handler pollHandler;

    public static FareEstimateFragment newInstance(List<CabResult> cabResults,
            CabSearchRequest searchRequest) {
        FareEstimateFragment fragment = new FareEstimateFragment();
        Bundle args = new Bundle();
        // The list must be a serializable type such as ArrayList, or the cast throws
        // ClassCastException.
        args.putSerializable(KEY_CAB_RESULTS, (Serializable) cabResults);
        args.putSerializable(KEY_CAB_SEARCH_REQUEST, searchRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Completion is reported only while a listener is set; notifyIfDone and notifyResults skip it
     * while it is null.
     */
    public void setListener(FareEstimateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pollHandler = new Handler();
        cabResults = (List<CabResult>) getArguments()
                .getSerializable(KEY_CAB_RESULTS);
        searchRequest = (CabSearchRequest) getArguments()
                .getSerializable(KEY_CAB_SEARCH_REQUEST);

        DistanceCalculator calculator = DistanceCalculator.getInstance(CabsContextHolder.getInstance().getContext());
        // The first guess is the straight-line distance between pickup and destination; duration
        // is 2.5 per unit of distance, truncated, so 8.0 gives 20.
        distance = calculator.calculateDistance(searchRequest.getLatitude(),
                searchRequest.getLongitude(),
                searchRequest.getDestinationLatitude(),
                searchRequest.getDestinationLongitude());
        duration = (int) (distance * 2.5);
        // Every estimate is cleared first. Online providers are then split: scraping providers
        // with formula-based fares go to the formula set, other scraping providers to the scraping
        // set, and the rest to the static set. Providers that are not online get no estimate.
        for (CabResult cabResult : cabResults) {
            cabResult.setFareEstimate(null);
            long cabProviderId = cabResult.getCabProvider().getCabProviderId();
            if (cabResult.getFareEstimate() == null && cabResult.getCabProvider().isOnline()) {
                if (cabResult.getCabProvider().isMobileScraping()) {
                    if(cabResult.isFareEstimateFormulaBased()){
                        formulaProviderIds.add(cabProviderId);
                    } else {
                        scrapingProviderIds.add(cabProviderId);
                    }
                } else {
                    staticProviderIds.add(cabProviderId);
                }
            }
        }
        // Completes at once when no provider needs an estimate and a listener is already set.
        notifyIfDone();
        fetchStaticFares();
    }


    @Override
    public void onDestroy() {
        // Drops any pending 3-second poll before the tasks are cancelled.
        pollHandler.removeCallbacksAndMessages(null);
        if (staticFareTask != null) {
            staticFareTask.cancel(true);
        }

        if (pollingTask != null) {
            pollingTask.cancel(true);
        }
        for (FareEstimateLoadTask task : estimateTasks) {
            if (task != null) {
                task.cancel(true);
            }
        }

        super.onDestroy();
    }


    /**
     * Example: with static ids left but pollCount at 5, and the scraping and formula sets empty,
     * completion fires; a formula id still present holds it back until runFormulaEstimates clears
     * that set.
     */
    private void notifyIfDone() {
        if ((staticProviderIds.size() == 0 || pollCount >= 5)
                && scrapingProviderIds.size() == 0 && formulaProviderIds.size() == 0 && listener != null && !finished) {
            finished = true;
            listener.onFaresComplete();
        }
    }


    private void fetchStaticFares() {
        // Started once, from onCreate; its result, even a null one, always leads to startPolling.
        staticFareTask = new CabFareEstimateTask(searchRequest, staticProviderIds) {
            @Override
            protected void onPostExecute(CabFareEstimateStaticResponse cabFareEstimateStaticResponse) {
                handleStaticResponse(cabFareEstimateStaticResponse);
            }

            // Without a non-empty search token the static set is given up, so startPolling goes
            // straight to the device's own estimates.
            protected void handleStaticResponse(CabFareEstimateStaticResponse response) {
                super.onPostExecute(response);
                if (response != null) {
                    searchToken = response.getSearchToken();
                }
                if (!StringUtils.isNotEmpty(searchToken)) {
                    staticProviderIds.clear();
                }
                startPolling();
            }
        };
        executeTask(staticFareTask);
    }

    private void startPolling() {
        // After the fifth poll response the fallback starts, unless it already has, and completion
        // is checked.
        if (pollCount > 5) {
            fetchFallbackScraping();
            notifyIfDone();
            return;
        }
        // Once every static provider has completed, the polling chain stops here. The device's own
        // estimates start then, unless a poll with provider 202 started them already. Completion
        // then comes from the notifyIfDone inside notifyResults.
        if (staticProviderIds.size() > 0) {
            pollingTask = new FareEstimatePollingTask(searchToken, staticProviderIds) {
                @Override
                protected void onPostExecute(CabFareEstimatePollingResponse cabFareEstimatePollingResponse) {
                    handlePollingResponse(cabFareEstimatePollingResponse);
                }

                protected void handlePollingResponse(CabFareEstimatePollingResponse response) {
                    super.onPostExecute(response);
                    // Posted before the null check, so every response, failed or not, schedules
                    // the next call, which either polls again or moves to the fallback.
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPolling();
                        }
                    }, 3000);
                    pollCount++;
                    if (response != null) {
                        // Provider 202's estimate supplies the trip distance and duration
                        if (response.getCompletedProviders().contains(Long.valueOf("202"))) {
                            try {
                                // Only the first entry of provider 202's map is used. If that map
                                // is missing or empty, the exception is caught and the fallback
                                // starts with the distance and duration already held.
                                Map.Entry<String, FareEstimate> entry = response.getProviderToDisplayNameToFareEstimate().get(Long.valueOf("202")).entrySet().iterator().next();
                                FareEstimate fareEstimate = entry.getValue();
                                distance = fareEstimate.getDistance();
                                duration = fareEstimate.getDuration();
                                fetchFallbackScraping();
                            } catch (Exception e) {
                                fetchFallbackScraping();
                            }
                        }
                        // Completed providers leave the static set, so polling ends early once
                        // every static provider is done.
                        staticProviderIds.removeAll(response.getCompletedProviders());
                        if (response.getProviderToDisplayNameToFareEstimate() != null)
                            applyPollingResults(response.getProviderToDisplayNameToFareEstimate());
                    }
                }
            };
            executeTask(pollingTask);
        } else {
            fetchFallbackScraping();
        }
    }

    /**
     * Fetches one scraping provider's estimates and uses the first entry to replace the shared
     * distance and duration; for example, 5 miles becomes 8.05 km. The provider leaves the
     * scraping set even on a null result. Formula estimates run right after, so only the first
     * scrape to finish sets the distance they use.
     */
    private void fetchScrapingFare(final long cabProviderId) {
        FareEstimateLoadTask task = new FareEstimateLoadTask(searchRequest, cabProviderId) {
            @Override
            protected void onPostExecute(Map<String, FareEstimate> fareEstimates) {
                handleFareEstimates(fareEstimates);
            }

            protected void handleFareEstimates(Map<String, FareEstimate> fareEstimates) {
                super.onPostExecute(fareEstimates);
                Map<Long, Map<String, FareEstimate>> allEstimates = new HashMap<>();
                allEstimates.put(cabProviderId, fareEstimates);
                if (fareEstimates != null) {
                    FareEstimate cabEstimate = fareEstimates.get(fareEstimates.keySet().iterator().next());
                    // miles to kilometres, seconds to minutes
                    distance = cabEstimate.getDistance() * 1.609344;
                    duration = cabEstimate.getDuration() / 60;
                    applyPollingResults(allEstimates);
                }
                scrapingProviderIds.remove(cabProviderId);

                runFormulaEstimates();

                notifyIfDone();
            }
        };
        executeTask(task);
        estimateTasks.add(task);
    }

    /**
     * Builds the estimate for every result of this provider from the cab result itself and the
     * shared distance and duration as they stand at this moment.
     */
    private void applyFormulaEstimate(long providerId) {
        for (CabResult cabResult : cabResults) {
            long cabProviderId = cabResult.getCabProvider().getCabProviderId();
            if (cabProviderId == providerId) {
                FareEstimate estimate = FareEstimate.buildFareEstimateFromCabResult(cabResult, distance,
                        duration, searchRequest, null);
                cabResult.setFareEstimate(estimate);
            }
        }
        notifyResults(cabResults);
        notifyIfDone();
    }

    private void runFormulaEstimates() {
        for (long providerId : formulaProviderIds) {
            applyFormulaEstimate((int) providerId);
        }
        // Cleared after the loop, so each formula provider is estimated at most once, and later
        // calls only recheck completion.
        formulaProviderIds.clear();
        notifyIfDone();
    }

    /**
     * Runs once. When a scrape starts, formula estimates wait for its completion handler instead
     * of running now.
     */
    private void fetchFallbackScraping() {
        if (fallbackStarted) {
            return;
        }
        fallbackStarted = true;
        // Every scraping provider is fetched; without one, fall back to formula estimates
        for (long providerId : scrapingProviderIds) {
            fetchScrapingFare(providerId);
        }
        if (scrapingProviderIds.isEmpty()) {
            runFormulaEstimates();
        }
    }

    /**
     * Parallel execution lets the scraping tasks and polls run together instead of queuing on the
     * serial default executor.
     */
    private void executeTask(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Looks up the estimate by the result's lower-cased display name when the provider's map has
     * it, and otherwise by its lower-cased cab type; for example, display name Mini looks up mini,
     * and if that is absent, cab type SEDAN looks up sedan. Results without a matching non-null
     * estimate keep what they had. Synchronized like notifyResults, so the two never run at the
     * same time on this fragment.
     */
    private synchronized void applyPollingResults(Map<Long, Map<String, FareEstimate>> results) {
        for (CabResult cabResult : cabResults) {
            if (results.containsKey(cabResult.getCabProvider().getCabProviderId())) {
                Map<String, FareEstimate> providerEstimates = results.get(cabResult.getCabProvider().getCabProviderId());
                String key = providerEstimates.containsKey(cabResult.getDisplayName().toLowerCase()) ? cabResult.getDisplayName() : cabResult.getCabType();
                if (providerEstimates.containsKey(key.toLowerCase())) {
                    FareEstimate fareEstimate = providerEstimates.get(key.toLowerCase());
                    if (fareEstimate != null) {
                        if (fareEstimate.getSurgeMultiplier() != 0) {
                            cabResult.getFareEstimate();
                        }
                        cabResult.setFareEstimate(fareEstimate);
                    }
                }
            }
        }
        notifyResults(cabResults);
    }

    /**
     * Broadcasts on every change, with or without a listener; only the listener path also checks
     * completion.
     */
    private synchronized void notifyResults(List<CabResult> results) {
        // A booking screen opened for one of these cabs meanwhile takes its estimate from here.
        LocalBroadcastManager.getInstance(CabsContextHolder.getInstance().getContext()).sendBroadcast(
                new Intent("BROADCAST_FARE_ESTIMATE").putExtra("KEY_CAB_RESULT_LIST", (Serializable) results));
        if (listener != null) {
            listener.onFaresUpdated(results);
            notifyIfDone();
        }
    }

}
