/*
 * Runs CabSearchService.search on a background thread for the first request passed to execute; any
 * further requests are ignored, and at least one is required because request[0] is read without a
 * check.
 */
package com.jalrono.cabslib.search.tasks;

import android.os.AsyncTask;

import com.jalrono.cabslib.search.CabSearchService;
import com.jalrono.cabslib.search.models.CabResponse;
import com.jalrono.cabslib.search.models.CabSearchRequest;

public class CabSearchTask extends AsyncTask<CabSearchRequest, Void, CabResponse> {

    private CabSearchService searchService = new CabSearchService();

    @Override
    protected CabResponse doInBackground(CabSearchRequest[] params) {
        return search((CabSearchRequest[]) params);
    }

    protected CabResponse search(CabSearchRequest... request) {
        return searchService.search(request[0]);
    }

}
