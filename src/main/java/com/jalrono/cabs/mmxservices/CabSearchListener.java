/*
 * Callback through which a cab search hands back its final result list.
 */
package com.jalrono.cabs.mmxservices;

import com.jalrono.cabslib.search.models.CabResult;

import java.util.List;

public interface CabSearchListener {
    public void onSearchResults(List<CabResult> results);
}
