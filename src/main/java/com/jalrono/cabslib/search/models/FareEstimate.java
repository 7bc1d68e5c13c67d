package com.jalrono.cabslib.search.models;

import com.jalrono.cabslib.common.helpers.CabUtils;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A fare quote for one cab type: the text shown (estimate), the low and high amounts, and the trip
 * distance (km) and duration (minutes) it was quoted for. Comes from the server, from a
 * provider's own API, or is worked out on the device from the result's rate card.
 */
public class FareEstimate implements Serializable {

    private static final long serialVersionUID = 1L;

    private String productId;
    private String currencyCode;
    private String estimate;
    private String displayName;
    private String cabCategory;
    private int lowEstimate;
    private int highEstimate;
    private int duration;
    private double distance;
    private String fareId;
    private long expiresAt;
    private String disclaimer;
    private String fareDiscount;
    private String actualCost;
    /**
     * Set only by providers that quote a surge; 0 when there is none.
     */
    private double surgeMultiplier;

    /**
     * The formula fare of a trip from the result's rate card: the minimum fare covers the first
     * minimumKM, each further distance unit costs the per-km rate (baseFare), and each minute the
     * per-minute rate; night rates apply inside the night window. Surcharges then apply: a
     * multiplier scales the fare and a fixed one is added.
     *
     * @param cabResult the result whose rates are used
     * @param distance  trip distance in km
     * @param duration  trip duration in minutes
     * @param request   the search the estimate is for
     * @param surcharge a surcharge to apply in place of the result's own ones; null applies the
     *                  result's
     * @return the estimate; its low estimate is 0 when the result has no rates
     */
    public static FareEstimate buildFareEstimateFromCabResult(CabResult cabResult, double distance,
            int duration, CabSearchRequest request, Surcharge surcharge) {
        String nightFrom = StringUtils.isNotEmpty(cabResult.getNightFrom()) ? cabResult.getNightFrom() + ":00" : "22:00:00";
        String nightTo = StringUtils.isNotEmpty(cabResult.getNightTo()) ? cabResult.getNightTo() + ":00" : "05:00:00";
        boolean night = CabUtils.isTimeInRange(nightFrom, nightTo);

        double minimumFare = night && cabResult.getNightMinimumFare() > 0 ? cabResult.getNightMinimumFare() : cabResult.getMinimumFare();
        double perKmRate = night && cabResult.getNightBaseFare() > 0 ? cabResult.getNightBaseFare() : cabResult.getBaseFare();

        // Rates of a result whose unit is not km are per mile.
        double tripDistance = distance;
        if (StringUtils.isNotEmpty(cabResult.getDistanceUnit()) && !cabResult.getDistanceUnit().equalsIgnoreCase("km")) {
            tripDistance = distance / 1.609344;
        }

        double fare = minimumFare + Math.max(0, tripDistance - cabResult.getMinimumKM()) * perKmRate
                + duration * cabResult.getPerMinuteRate();

        List<Surcharge> surcharges = cabResult.getSurcharges();
        if (surcharge != null) {
            surcharges = Collections.singletonList(surcharge);
        }
        if (surcharges != null) {
            for (Surcharge each : surcharges) {
                if (each.getSurchargeType() == Surcharge.SURCHARGETYPE.MULITPLIER) {
                    fare = fare * each.getValue();
                } else if (each.getSurchargeType() == Surcharge.SURCHARGETYPE.FIXED) {
                    fare = fare + each.getValue();
                }
            }
        }

        int amount = (int) Math.round(fare);
        FareEstimate fareEstimate = new FareEstimate();
        fareEstimate.setProductId(cabResult.getTypeId());
        fareEstimate.setCurrencyCode(cabResult.getCurrency());
        fareEstimate.setDisplayName(cabResult.getDisplayName());
        fareEstimate.setCabCategory(cabResult.getCabCategory());
        fareEstimate.setLowEstimate(amount);
        fareEstimate.setHighEstimate(amount);
        fareEstimate.setEstimate(cabResult.getCurrencySymbol() + " " + amount);
        fareEstimate.setDistance(distance);
        fareEstimate.setDuration(duration);
        return fareEstimate;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getEstimate() {
        return estimate;
    }

    public void setEstimate(String estimate) {
        this.estimate = estimate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCabCategory(String cabCategory) {
        this.cabCategory = cabCategory;
    }

    public int getLowEstimate() {
        return lowEstimate;
    }

    public void setLowEstimate(int lowEstimate) {
        this.lowEstimate = lowEstimate;
    }

    public void setHighEstimate(int highEstimate) {
        this.highEstimate = highEstimate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getFareId() {
        return fareId;
    }

    public void setFareId(String fareId) {
        this.fareId = fareId;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getFareDiscount() {
        return fareDiscount;
    }

    public void setFareDiscount(String fareDiscount) {
        this.fareDiscount = fareDiscount;
    }

    public String getActualCost() {
        return actualCost;
    }

    public void setActualCost(String actualCost) {
        this.actualCost = actualCost;
    }

    public double getSurgeMultiplier() {
        return surgeMultiplier;
    }
}
