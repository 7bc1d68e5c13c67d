/*
 * Holds a rate card or fare quote for one car type. It covers flat amounts such as base fare,
 * estimated fare and various charges, per-km rates for day and night, maps of fixed costs keyed by
 * integers, a night window given as two strings, payment details and display data. Nearly every
 * member is a plain getter or setter. getCurrencySymbol is the one that derives a value, turning
 * the stored currency code into a symbol through CurrencyUtils. Because it is Serializable, the
 * whole set, maps included, travels as one object.
 */
package com.jalrono.cabslib.search.models;

import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Rates implements Serializable {
    /**
     * A fixed id, so serialized instances stay readable while the field set stays compatible.
     */
    private static final long serialVersionUID = 1266650589925665098L;

    /**
     * Unset numbers stay at 0.0, and nothing here checks signs or ranges, so a 0 cannot be told
     * apart from a value never supplied.
     */
    private double baseFare;
    private double estimatedFare;
    private double cancellationCharge;
    private double costPerMin;
    private double minChargeableKm;
    private double waitingCharges;
    private double otherCharges;
    private double driverCharges;
    private double nightCharges;
    /**
     * Both flags are false unless set.
     */
    private boolean includedTollTax;
    private boolean includedParking;
    private String displayName;
    /**
     * Stays 0 when no seat count is given.
     */
    private int noOfSeats;
    private double refundableAmount;

    /**
     * A separate field from waitingCharges with its own accessors; setting one leaves the other
     * unchanged.
     */
    private double waitingChanges;
    /**
     * Day rates; the Night fields below hold the same kinds of rate for the night window, and this
     * class never chooses between them.
     */
    private double acPerKm;
    private double nonAcPerKm;
    private double acPerKmNight;
    private double nonAcPerKmNight;
    /**
     * Each map starts empty rather than null, so callers can read it at once; a setter can still
     * replace it with null or with a map the caller keeps sharing.
     */
    private Map<Integer, Double> fixedCostPerHour = new HashMap<Integer, Double>();
    private Map<Integer, Double> fixedCostPerKm = new HashMap<Integer, Double>();
    /**
     * Night counterparts of the two maps above, which also start empty.
     */
    private Map<Integer, Double> fixedCostPerHourNight = new HashMap<Integer, Double>();
    private Map<Integer, Double> fixedCostPerKmNight = new HashMap<Integer, Double>();
    private double waitingChargesNight;

    /**
     * Kept as given; getCurrencySymbol turns it into a display symbol.
     */
    private String currency;
    private String carType;
    /**
     * Stored as raw strings that this class neither parses nor checks.
     */
    private String nightFrom;
    private String nightTo;
    /**
     * Held as a plain string and returned unchanged.
     */
    private String paymentLink;
    /**
     * Plain stored values; this class does no arithmetic with them, so any link to estimatedFare
     * is up to whoever fills them.
     */
    private double roundTripDistance;
    private double advanceAmount;
    private double includedKilometres;

    public double getIncludedKilometres() {
        return includedKilometres;
    }

    public void setIncludedKilometres(double includedKilometres) {
        this.includedKilometres = includedKilometres;
    }

    public String getNightFrom() {
        return nightFrom;
    }

    public void setNightFrom(String nightFrom) {
        this.nightFrom = nightFrom;
    }

    public String getNightTo() {
        return nightTo;
    }

    public void setNightTo(String nightTo) {
        this.nightTo = nightTo;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public Map<Integer, Double> getFixedCostPerHour() {
        return fixedCostPerHour;
    }

    public void setFixedCostPerHour(Map<Integer, Double> fixedCostPerHour) {
        this.fixedCostPerHour = fixedCostPerHour;
    }

    public Map<Integer, Double> getFixedCostPerKm() {
        return fixedCostPerKm;
    }

    public void setFixedCostPerKm(Map<Integer, Double> fixedCostPerKm) {
        this.fixedCostPerKm = fixedCostPerKm;
    }

    public double getAcPerKm() {
        return acPerKm;
    }

    public Map<Integer, Double> getFixedCostPerHourNight() {
        return fixedCostPerHourNight;
    }

    public void setFixedCostPerHourNight(Map<Integer, Double> fixedCostPerHourNight) {
        this.fixedCostPerHourNight = fixedCostPerHourNight;
    }

    public Map<Integer, Double> getFixedCostPerKmNight() {
        return fixedCostPerKmNight;
    }

    public void setFixedCostPerKmNight(Map<Integer, Double> fixedCostPerKmNight) {
        this.fixedCostPerKmNight = fixedCostPerKmNight;
    }

    public double getWaitingChanges() {
        return waitingChanges;
    }

    public void setWaitingChanges(double waitingChanges) {
        this.waitingChanges = waitingChanges;
    }

    public double getAcPerKmNight() {
        return acPerKmNight;
    }

    public void setAcPerKmNight(double acPerKmNight) {
        this.acPerKmNight = acPerKmNight;
    }

    public double getNonAcPerKmNight() {
        return nonAcPerKmNight;
    }

    public void setNonAcPerKmNight(double nonAcPerKmNight) {
        this.nonAcPerKmNight = nonAcPerKmNight;
    }

    public double getWaitingChargesNight() {
        return waitingChargesNight;
    }

    public void setWaitingChargesNight(double waitingChargesNight) {
        this.waitingChargesNight = waitingChargesNight;
    }

    public void setAcPerKm(double acPerKm) {
        this.acPerKm = acPerKm;
    }

    public double getNonAcPerKm() {
        return nonAcPerKm;
    }

    public void setNonAcPerKm(double nonAcPerKm) {
        this.nonAcPerKm = nonAcPerKm;
    }

    public double getNightCharges() {
        return nightCharges;
    }

    public void setNightCharges(double nightCharges) {
        this.nightCharges = nightCharges;
    }

    public boolean isIncludedTollTax() {
        return includedTollTax;
    }

    public void setIncludedTollTax(boolean includedTollTax) {
        this.includedTollTax = includedTollTax;
    }

    public boolean isIncludedParking() {
        return includedParking;
    }

    public void setIncludedParking(boolean includedParking) {
        this.includedParking = includedParking;
    }

    public double getDriverCharges() {
        return driverCharges;
    }

    public void setDriverCharges(double driverCharges) {
        this.driverCharges = driverCharges;
    }

    public double getCancellationCharge() {
        return cancellationCharge;
    }

    public void setCancellationCharge(double cancellationCharge) {
        this.cancellationCharge = cancellationCharge;
    }

    public double getEstimatedFare() {
        return estimatedFare;
    }

    public void setEstimatedFare(double estimatedFare) {
        this.estimatedFare = estimatedFare;
    }

    public double getOtherCharges() {
        return otherCharges;
    }

    public void setOtherCharges(double otherCharges) {
        this.otherCharges = otherCharges;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public double getWaitingCharges() {
        return waitingCharges;
    }

    public void setWaitingCharges(double waitingCharges) {
        this.waitingCharges = waitingCharges;
    }

    public double getMinChargeableKm() {
        return minChargeableKm;
    }

    public void setMinChargeableKm(double minChargeableKm) {
        this.minChargeableKm = minChargeableKm;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public double getCostPerMin() {
        return costPerMin;
    }

    public void setCostPerMin(double costPerMin) {
        this.costPerMin = costPerMin;
    }

    /**
     * Declared among the methods, yet it is an ordinary field serialized with the rest.
     */
    private String logo;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * Starts from the symbol for "INR", which is returned whenever no currency is stored. With a
     * currency set, that currency's symbol replaces the default; for example, a code for which
     * CurrencyUtils gives back an empty value returns the code itself.
     */
    public String getCurrencySymbol() {
        String currencySymbol = CurrencyUtils.getInstance().getSymbol(
                "INR");
        // A currency that isNotEmpty rejects is treated like a missing one and also yields the INR
        // symbol.
        if (StringUtils.isNotEmpty(this.getCurrency())) {
            currencySymbol = CurrencyUtils.getInstance().getSymbol(
                    this.getCurrency());
            // Fall back to the raw currency code when no symbol is known
            if (!StringUtils.isNotEmpty(currencySymbol)) {
                currencySymbol = this.getCurrency();

            }
        }
        return currencySymbol;
    }

    public int getNoOfSeats() {
        return noOfSeats;
    }

    public void setNoOfSeats(int noOfSeats) {
        this.noOfSeats = noOfSeats;
    }

    public double getRoundTripDistance() {
        return roundTripDistance;
    }

    public void setRoundTripDistance(double roundTripDistance) {
        this.roundTripDistance = roundTripDistance;
    }

    public String getPaymentLink() {
        return paymentLink;
    }

    public void setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
    }

    public double getAdvanceAmount() {
        return advanceAmount;
    }

    public void setAdvanceAmount(double advanceAmount) {
        this.advanceAmount = advanceAmount;
    }

    public double getRefundableAmount() {
        return refundableAmount;
    }

    public void setRefundableAmount(double refundableAmount) {
        this.refundableAmount = refundableAmount;
    }
}
