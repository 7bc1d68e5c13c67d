package com.jalrono.cabslib.search.models;

import java.util.List;
import java.util.Map;

/**
 * The Class UserPlacesInfo.
 */
public class UserPlacesInfo
{

    /** The home place entity. */
    private PlacesEntity          home;

    /** The work place entity. */
    private PlacesEntity          work;

    /** The other saved places. */
    private List<PlacesEntity> other;

    /**
     * Each key holds one value, so a place maps to at most one other place. Putting the same key
     * again replaces the earlier value. Lookups depend on how PlacesEntity defines equality.
     */
    private Map<PlacesEntity, PlacesEntity> popularRoutes;

    /**
     * Gets the home place.
     * 
     * @return the home
     */
    public PlacesEntity getHome()
    {
        // Null when no home place has been set.
        return home;
    }

    /**
     * Sets the home place.
     * 
     * @param home
     *            the new home place
     */
    public void setHome(PlacesEntity home)
    {
        this.home = home;
    }

    /**
     * Gets the work place.
     * 
     * @return the work
     */
    public PlacesEntity getWork()
    {
        return work;
    }

    /**
     * Sets the work place.
     * 
     * @param work
     *            the new work place
     */
    public void setWork(PlacesEntity work)
    {
        this.work = work;
    }

    /**
     * The list of other fav places.
     * 
     * @return the other
     */
    public List<PlacesEntity> getOther()
    {
        // Returns the stored list itself, not a copy. Changes made by the caller show up here.
        // Null until set.
        return other;
    }

    /**
     * Sets the list of fav places .
     * 
     * @param other
     *            the new places
     */
    public void setOther(List<PlacesEntity> other)
    {
        this.other = other;
    }

    /**
     * Gets the list of popular routes.
     * 
     * @return the popular routes
     */
    public Map<PlacesEntity, PlacesEntity> getPopularRoutes()
    {
        // Returns the stored map itself. Null until set.
        return popularRoutes;
    }

    /**
     * Sets the list of popular routes .
     * 
     * @param popularRoutes
     *            the new routes
     */
    public void setPopularRoutes(Map<PlacesEntity, PlacesEntity> popularRoutes)
    {
        this.popularRoutes = popularRoutes;
    }
}
