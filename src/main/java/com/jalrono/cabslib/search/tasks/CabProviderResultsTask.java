/*
 * Runs a search against a single cab provider in the background and wraps its cabs in a
 * CabPollingResult, so a direct provider search has the same shape as a server polling round.
 */
package com.jalrono.cabslib.search.tasks;

import android.os.AsyncTask;

import com.jalrono.cabslib.search.CabProviderFactory;
import com.jalrono.cabslib.search.models.CabPollingResult;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CabProviderResultsTask extends AsyncTask<Object, Void, CabPollingResult> {

    private CabSearchRequest request;
    private long providerId;
    private Map<Long, CabProvider> providers;


    @Override
    protected CabPollingResult doInBackground(Object[] params) {
        return searchProvider(params);
    }

    public CabProviderResultsTask(Map<Long, CabProvider> providers, CabSearchRequest request, long providerId) {
        this.providers = providers;
        this.request = request;
        this.providerId = providerId;
    }

    /**
     * The provider is reported as completed even when the search throws; in that case the
     * exception is printed and no cab list is set, so callers still see the provider as finished.
     */
    protected CabPollingResult searchProvider(Object... params) {
        CabPollingResult result = new CabPollingResult();
        List<Long> completedProviders = new ArrayList<>(1);
        completedProviders.add(providerId);
        result.setCompletedProviders(completedProviders);

        try {
            // The long id is narrowed to int for the factory lookup, while the provider map is
            // read with the original long key.
            List<CabResult> cabResults = CabProviderFactory.getProvider((int) providerId).search(request, providers.get(providerId));
            result.setCabResults(cabResults);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
