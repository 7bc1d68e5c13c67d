/*
 * Loads one provider's fare estimates, keyed by string, on a background thread: it looks the
 * provider up in CabProviderFactory by the constructor's id and asks it for estimates for the
 * stored request.
 */
package com.jalrono.cabslib.search.tasks;

import android.os.AsyncTask;

import com.jalrono.cabslib.search.CabProviderFactory;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.FareEstimate;

import java.util.Map;

public class FareEstimateLoadTask extends AsyncTask<Object, Void, Map<String, FareEstimate>> {


    private CabSearchRequest request;
    private long providerId;


    @Override
    protected Map<String, FareEstimate> doInBackground(Object[] params) {
        return fetchFareEstimates(params);
    }

    public FareEstimateLoadTask(CabSearchRequest request, long providerId) {
        this.request = request;
        this.providerId = providerId;
    }

    /**
     * Any exception from the lookup or the fetch is printed and turned into a null result.
     */
    protected Map<String, FareEstimate> fetchFareEstimates(Object... params) {
        try {
            return CabProviderFactory.getProvider((int) providerId).fetchFareEstimates(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
