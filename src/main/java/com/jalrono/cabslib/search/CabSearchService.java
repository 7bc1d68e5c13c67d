package com.jalrono.cabslib.search;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.CabResponse;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

/**
 * Starts a cab search on the server: posts the request as JSON and parses the providers, filters
 * and search token of the answer. Blocking; run it off the main thread.
 */
public class CabSearchService {

    /**
     * Null on a network error, an empty body, or a body the parser rejects.
     */
    public CabResponse search(CabSearchRequest request) {
        try {
            String result = HttpClient.getInstance().post(String.class, UrlBuilder.getCabSearchUrl(),
                    HttpClient.MediaTypes.JSON, request.toString(), 1);
            if (StringUtils.isNotEmpty(result)) {
                return new CabJsonParser().parseSearchResponse(result, request);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
