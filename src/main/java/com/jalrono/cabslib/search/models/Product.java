/*
 * Groups what is known about one cab product: its id, name and enabled flag, its ratings, filters
 * keyed by cab type, and its fares, held either as one Rates or as Rates keyed by string. The
 * class only stores these values; getFirstRateFromRateMap is the one method that computes
 * anything.
 */
package com.jalrono.cabslib.search.models;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class Product implements Serializable{

    private static final long serialVersionUID = -2204476293621865787L;

    private int id;
    private String name;
    private boolean enabled;
    private long totalRatings;
    private Map<String, CabFilter> cabTypeMap;
    private Rates rates;
    private Rating rating;
    private Map<String,Rates> ratesMap;
    private  ProductType productType;

    public Map<String, Rates> getRatesMap() {
        return ratesMap;
    }

    public void setRatesMap(Map<String, Rates> ratesMap) {
        this.ratesMap = ratesMap;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public Rates getRates() {
        return rates;
    }

    public void setRates(Rates rates) {
        this.rates = rates;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getTotalRatings() {
        return totalRatings;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public void setTotalRatings(long totalRatings) {
        this.totalRatings = totalRatings;
    }

    public Map<String, CabFilter> getCabTypeMap() {
        return cabTypeMap;
    }

    public void setCabTypeMap(Map<String, CabFilter> cabTypeMap) {
        this.cabTypeMap = cabTypeMap;
    }

    /**
     * Works on the map passed in, not on the ratesMap field, and needs that map to be non-null. It
     * returns the value of the first entry the map's iterator yields, so which entry that is
     * depends on the map type, for example insertion order for a LinkedHashMap; an empty map gives
     * null.
     */
    public Rates getFirstRateFromRateMap(Map<String, Rates> rateMap ) {
        Iterator<Map.Entry<String, Rates>> rateIterator = rateMap.entrySet().iterator();
        if (rateIterator.hasNext()) {
            return rateIterator.next().getValue();
        }
        return null;
    }

}
