package com.jalrono.cabslib.search.filter;

import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class CabFilterUtils {

    /**
     * Will iterate the list to filter out the cabresults with the provided vehicle type and
     * provider on/offline status
     *
     * @param sourceList     the {@link List <CabResult>}
     * @param filter         the {@link CabFilter}
     * @param isProviderOnline If false, off-line providers are skipped for auto and bike filters
     *                       and otherwise kept when they have rates for all types or for the
     *                       filter's type. If true, off-line providers are matched like the rest.
     * @return the filtered {@link CabResult} {@link List}
     */
    public static List<CabResult> filterResults(List<CabResult> sourceList, CabFilter filter,
                                                boolean isProviderOnline) {
        // A null list or filter gives null, not an empty list, so callers must handle both.
        if (sourceList == null || filter == null) {
            return null;
        }
        List<CabResult> destList = new ArrayList<>();
        for (CabResult result : sourceList) {
            // This branch applies only to off-line providers when isProviderOnline is false. An
            // off-line provider with neither matching rate falls through to the filter match
            // below.
            if (!isProviderOnline && result.getCabProvider().isOffline()) {
                // Auto and bike filters never show off-line providers, whatever rates they carry.
                // The type match ignores case.
                if (filter.getType().equalsIgnoreCase("auto") || filter.getType()
                        .equalsIgnoreCase("bike")) {
                    continue;
                }
                // Rates under "ALL" match any filter type and are checked before the filter's own
                // type. The continue keeps the same result from being added again below.
                if (result.getRatesFromCarType("ALL") != null) {
                    destList.add(result);
                    continue;
                } else if (result.getRatesFromCarType(filter.getType()) != null) {
                    destList.add(result);
                    continue;
                }
            }
            // A result with no filter of its own is never kept, unless it was added by the
            // off-line branch above.
            if (result.getCabFilter() != null) {
                if (result.getCabFilter().equals(filter)) {
                    destList.add(result);
                }
            /*To handle display of share and hatchback cabs together*/
                if ("HATCHBACK".equalsIgnoreCase(filter.getType()) &&
                        "Share".equalsIgnoreCase(result.getCabFilter().getType())) {
                    destList.add(result);
                }
            }
        }
        return destList;
    }

    /**
     * Will iterate through the filters to find a filter with specified type defined by filterType
     *
     * @param filterType the type for which  {@link CabFilter} has to be searched
     * @param filters    the {@link List<CabFilter>}
     * @return the {@link CabFilter}, null if not found
     */
    public static CabFilter findFilterByType(String filterType, List<CabFilter> filters) {
        // A null list, or a null or empty type, gives null.
        if (filters == null || !StringUtils.isNotEmpty(filterType)) {
            return null;
        }
        // The search is depth-first and in list order. A match nested under an earlier entry wins
        // over a later top-level one, and the type match ignores case.
        for (int i = 0; i < filters.size(); i++) {
            CabFilter filter = filters.get(i);
            if (filterType.equalsIgnoreCase(filter.getType())) {
                return filter;
            } else if (filter.getSubFilterList() != null) {
                CabFilter subFilter = findFilterByType(filterType, filter.getSubFilterList());
                if (subFilter != null) {
                    return subFilter;
                }
            }

        }
        return null;
    }

    /**
     * Pick the default filter in the provided list.
     *
     * @param filters the {@link List<CabFilter>}
     * @return filter the default filter, null when not found
     */
    public static CabFilter pickDefaultFilter(List<CabFilter> filters) {
        if (filters == null || filters.size() <= 0) {
            return null;
        }
        // The preference order is share, then sedan, then the first entry. Share and sedan are
        // matched at any depth.
        CabFilter filter = findFilterByType("share", filters);
        if (filter == null) {
            filter = findFilterByType("sedan", filters);
        }
        if (filter == null) {
            filter = filters.get(0);
        }
        // A pick with sub-filters is replaced by its first sub-filter, so a parent that has
        // children is never returned.
        if (filter.getSubFilterList() != null && filter.getSubFilterList().size() > 0) {
            filter = filter.getSubFilterList().get(0);
        }
        return filter;
    }


    /**
     * To create a new instance of sedan filter
     *
     * @return a new instance of {@link CabFilter}
     */
    public static CabFilter createSedanFilter() {
        // Every call builds a new instance, so changing the result affects no other caller.
        CabFilter filter = new CabFilter();
        filter.setType("SEDAN");
        filter.setIcon("/img/touch/vehicle-types/sedan.png");
        filter.setUnselectedIcon("/img/touch/vehicle-types/sedan_unselected.png");
        filter.setDisplayName("Sedan");
        filter.setMapIcon("/img/touch/vehicle-types/sedan_map.png");
        return filter;
    }

}
