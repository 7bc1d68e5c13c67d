package com.jalrono.cabslib.search;

import com.jalrono.cabslib.search.models.CabResult;

import java.util.Comparator;

/**
 * Orders the one-per-cab-type in-city results: as DefaultCabComparator (online first, nearest
 * first), then the lower minimum fare first.
 */
public class IntracityCabComparator implements Comparator<CabResult> {

    private final DefaultCabComparator defaultComparator = new DefaultCabComparator();

    @Override
    public int compare(CabResult lhs, CabResult rhs) {
        int result = defaultComparator.compare(lhs, rhs);
        if (result != 0) {
            return result;
        }
        return Double.compare(lhs.getMinimumFare(), rhs.getMinimumFare());
    }
}
