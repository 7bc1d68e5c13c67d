package com.jalrono.cabslib.search.models;

import java.io.Serializable;
import java.util.List;

/**
 * A vehicle-type filter of the search results (e.g. SEDAN), with optional sub-filters (e.g. seats).
 * Icons are relative URLs. Filters are equal when their type and parent type are, since results
 * travel through Bundles and filters are rebuilt, so the same filter is not the same instance.
 */
public class CabFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String displayName;
    private String icon;
    private String unselectedIcon;
    private String mapIcon;
    /**
     * The type of the filter this one is a sub-filter of; null at the top level.
     */
    private String parentFilterType;
    private List<CabFilter> subFilterList;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUnselectedIcon() {
        return unselectedIcon;
    }

    public void setUnselectedIcon(String unselectedIcon) {
        this.unselectedIcon = unselectedIcon;
    }

    public String getMapIcon() {
        return mapIcon;
    }

    public void setMapIcon(String mapIcon) {
        this.mapIcon = mapIcon;
    }

    public String getParentFilterType() {
        return parentFilterType;
    }

    public void setParentFilterType(String parentFilterType) {
        this.parentFilterType = parentFilterType;
    }

    public boolean isSubFilter() {
        return parentFilterType != null;
    }

    public List<CabFilter> getSubFilterList() {
        return subFilterList;
    }

    public void setSubFilterList(List<CabFilter> subFilterList) {
        this.subFilterList = subFilterList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CabFilter other = (CabFilter) o;

        if (type != null ? !type.equals(other.type) : other.type != null) return false;
        return parentFilterType != null ? parentFilterType.equals(other.parentFilterType) : other.parentFilterType == null;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (parentFilterType != null ? parentFilterType.hashCode() : 0);
        return result;
    }
}
