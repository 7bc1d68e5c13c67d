package com.jalrono.cabslib.search;

import com.jalrono.cabslib.search.models.CabResult;

import java.util.Comparator;

/**
 * Orders in-city results: providers that are online before offline ones, then the cab that
 * reaches the pick-up soonest (duration, minutes) first.
 */
public class DefaultCabComparator implements Comparator<CabResult> {

    @Override
    public int compare(CabResult lhs, CabResult rhs) {
        boolean lhsOffline = lhs.getCabProvider().isOffline();
        boolean rhsOffline = rhs.getCabProvider().isOffline();
        if (lhsOffline != rhsOffline) {
            return lhsOffline ? 1 : -1;
        }
        return Integer.compare(lhs.getDuration(), rhs.getDuration());
    }
}
