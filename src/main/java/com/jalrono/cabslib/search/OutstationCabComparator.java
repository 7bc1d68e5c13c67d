package com.jalrono.cabslib.search;

import com.jalrono.cabslib.search.models.CabResult;

import java.util.Comparator;

/**
 * Orders intercity results: the lower estimated fare first, then the shorter duration.
 */
public class OutstationCabComparator implements Comparator<CabResult> {

    @Override
    public int compare(CabResult lhs, CabResult rhs) {
        int result = Double.compare(lhs.getEstimatedFare(), rhs.getEstimatedFare());
        if (result != 0) {
            return result;
        }
        return Integer.compare(lhs.getDuration(), rhs.getDuration());
    }
}
