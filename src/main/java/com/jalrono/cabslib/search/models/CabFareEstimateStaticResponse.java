/*
 * Carries only a search token, which stays null until setSearchToken runs.
 */
package com.jalrono.cabslib.search.models;

/**
 * Response model for Static API
 *
 */
public class CabFareEstimateStaticResponse {

    private String searchToken;

    public void setSearchToken(String searchToken) {
        this.searchToken = searchToken;
    }

    public String getSearchToken() {
        return searchToken;
    }
}
