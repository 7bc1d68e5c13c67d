/*
 * Holds one cab option shown in search results: position, provider, filter, and a large set of
 * fare fields with day, night and airport variants, plus surcharges and a fare estimate. Fare
 * fields are either set directly or filled from the provider's product rate tables, which are
 * found by product type and then by upper-cased display name. The formatting methods turn those
 * fields into display strings by choosing the night or day value from the current time, optionally
 * scaling by the surcharge value and prefixing a currency symbol. Most lookups go through
 * cabProvider without null checks, so the provider should be set before they are called.
 */
package com.jalrono.cabslib.search.models;

import com.jalrono.cabslib.CabsContextHolder;
import com.jalrono.cabslib.R;
import com.jalrono.cabslib.common.helpers.CabUtils;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CabResult implements Serializable {

    /**
     * Fixed so that serialized instances stay readable across builds, as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -785480070257233115L;

    private String cabId;

    private String cabNumber;

    private double latitude;

    private double longitude;

    private String city;

    private CabProvider cabProvider;

    private String cabCategory;
    
    private String cabAddress;
    
    private String displayName;
    
    private String nightFrom;
    
    private String nightTo;
    
    private String description;
    
    private double roundTripDistance;
    
    private boolean shared;

    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getCabCategory() {
		return cabCategory;
	}

	public void setCabCategory(String cabCategory) {
		this.cabCategory = cabCategory;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	private String logo;

	private List<Surcharge> surcharges;

	private FareEstimate fareEstimate;

	private List<GarageAddress> garageAddresses;

	private boolean fareEstimateFormulaBased;

    private double perMinuteRate;

    private CabFilter cabFilter;

    /**
     * Starts as true, so a result counts as available online until something sets it to false.
     */
    private boolean onlineAvaliablity = true;

    private String currency;

    private String distanceUnit;

    private double driverCharge;

    private double baseFare;

    private double nightBaseFare;

    private double minimumFare;

    private double nightMinimumFare;
    
    private double perMinuteRateAirport;
    
    private double baseFareAirport;
    
    private double nightBaseFareAirport;
    
    private double nightMinimumFareAirport;
    
    private double minimumFareAirport;
    
    private int minuimumKnAirport;
    
    private double minBaseFare;
    
    private double maxBaseFare;
    
    private double minEstimatedFare;
    
    private double maxEstimatedFare;

    private double minimumKM;

    private double cancellationCharge;

    private double estimatedFare;

    private String redirectUrl;

    private double distanceFromDriver;

    private float orientationDegree;

    private double otherTaxes;
    
    private double advance;
    
    private double advanceAmount;
    
    private boolean isAirportPickup;
    
    private int duration;

    /**
     * Key used by populateRates and the rate lookups to pick a Product out of the provider's
     * product map, via its getProductType() value.
     */
    private ProductType productType;

    private String carModel;

    private String typeId;
    
    private boolean destinationRequired;

    private int noOfSeats;
    
    private double nightCharges;
    
    private int acType;
    
    private String paymentLink;

	/**
	 * Boxed unlike the other fare values, so it can be null; populateRatesFromRatesObject copies
	 * it from the rate's included kilometres.
	 */
	private Double includedDistance;
	
	private boolean editDestinationSupported;
	
	public boolean isDestinationRequired() {
		return destinationRequired;
	}

	public void setDestinationRequired(boolean destinationRequired) {
		this.destinationRequired = destinationRequired;
	}
	
	public boolean isAirportPickup() {
		return isAirportPickup;
	}

	public void setIsAirportPickup(boolean isAirportPickup) {
		this.isAirportPickup = isAirportPickup;
	}

	public double getNightMinimumFareAirport() {
		return nightMinimumFareAirport;
	}

	public void setNightMinimumFareAirport(double nightMinimumFareAirport) {
		this.nightMinimumFareAirport = nightMinimumFareAirport;
	}

	public double getBaseFareAirport() {
		return baseFareAirport;
	}

	public void setBaseFareAirport(double baseFareAirport) {
		this.baseFareAirport = baseFareAirport;
	}

	public double getNightBaseFareAirport() {
		return nightBaseFareAirport;
	}

	public void setNightBaseFareAirport(double nightBaseFareAirport) {
		this.nightBaseFareAirport = nightBaseFareAirport;
	}

	public double getMinimumFareAirport() {
		return minimumFareAirport;
	}

	public void setMinimumFareAirport(double minimumFareAirport) {
		this.minimumFareAirport = minimumFareAirport;
	}

	public int getMinuimumKnAirport() {
		return minuimumKnAirport;
	}

	public void setMinuimumKnAirport(int minuimumKnAirport) {
		this.minuimumKnAirport = minuimumKnAirport;
	}

	public double getPerMinuteRateAirport() {
		return perMinuteRateAirport;
	}

	public void setPerMinuteRateAirport(double perMinuteRateAirport) {
		this.perMinuteRateAirport = perMinuteRateAirport;
	}
	
	public void setPerMinuteRate(double perMinuteRate){
		this.perMinuteRate = perMinuteRate ;
	}
	public double getPerMinuteRate(){
		return perMinuteRate;
		
	}

    public boolean isFareEstimateFormulaBased() {
        return fareEstimateFormulaBased;
    }

    public void setFareEstimateFormulaBased(boolean fareEstimateFormulaBased) {
        this.fareEstimateFormulaBased = fareEstimateFormulaBased;
    }

    public FareEstimate getFareEstimate() {
        return fareEstimate;
    }

    public void setFareEstimate(FareEstimate fareEstimate) {
        this.fareEstimate = fareEstimate;
    }

    public List<GarageAddress> getGarageAddresses() {
        return garageAddresses;
    }

    public void setGarageAddresses(List<GarageAddress> garageAddresses) {
        this.garageAddresses = garageAddresses;
    }

    public int getAcType() {
		return acType;
	}

	public void setAcType(int acType) {
		this.acType = acType;
	}

	public String getNightTo() {
		return nightTo;
	}

	public void setNightTo(String nightTo) {
		this.nightTo = nightTo;
	}

	public List<Surcharge> getSurcharges() {
        return surcharges;
    }

    public void setSurcharges(List<Surcharge> surcharges) {
        this.surcharges = surcharges;
    }

    public boolean isOnlineAvaliablity() {
        return onlineAvaliablity;
    }

    public void setOnlineAvaliablity(boolean onlineAvaliablity) {
        this.onlineAvaliablity = onlineAvaliablity;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDriverCharge() {
        return driverCharge;
    }

    public void setDriverCharge(double driverCharge) {
        this.driverCharge = driverCharge;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public double getNightBaseFare() {
        return nightBaseFare;
    }

    public void setNightBaseFare(double nightBaseFare) {
        this.nightBaseFare = nightBaseFare;
    }

    public double getMinimumFare() {
        return minimumFare;
    }

    public void setMinimumFare(double minimumFare) {
        this.minimumFare = minimumFare;
    }

    public double getNightMinimumFare() {
        return nightMinimumFare;
    }

    public void setNightMinimumFare(double nightMinimumFare) {
        this.nightMinimumFare = nightMinimumFare;
    }

    public double getMinimumKM() {
        return minimumKM;
    }

    public void setMinimumKM(double minimumKM) {
        this.minimumKM = minimumKM;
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

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public double getDistanceFromDriver() {
        return distanceFromDriver;
    }

    public void setDistanceFromDriver(double distanceFromDriver) {
        this.distanceFromDriver = distanceFromDriver;
    }

    /**
     * Exposes the productType field under an Enum-suffixed name; getRates and getRatesFromCarType
     * use it to choose a product from the first one in the map.
     */
    public ProductType getProductTypeEnum() {
        return productType;
    }

    public void setProductTypeEnum(ProductType productType) {
        this.productType = productType;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public int getNoOfSeats() {
        return noOfSeats;
    }

    public void setNoOfSeats(int noOfSeats) {
        this.noOfSeats = noOfSeats;
    }

    public double getOtherTaxes() {
        return otherTaxes;
    }

    public void setOtherTaxes(double otherTaxes) {
        this.otherTaxes = otherTaxes;
    }

    public float getOrientationDegree() {
        return orientationDegree;
    }

    public void setOrientationDegree(float orientationDegree) {
        this.orientationDegree = orientationDegree;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    public String getCabAddress() {
		return cabAddress;
	}

	public void setCabAddress(String cabAddress) {
		this.cabAddress = cabAddress;
	}

	public String getCabOperator() {
		return cabOperator;
	}

	public void setCabOperator(String cabOperator) {
		this.cabOperator = cabOperator;
	}

	private String cabOperator;

    public CabFilter getCabFilter() {
        return cabFilter;
    }

    public void setCabFilter(CabFilter cabFilter) {
        this.cabFilter = cabFilter;
    }
    
    public double getAdvance() {
        return advance;
    }

    public void setAdvance(double advance) {
        this.advance = advance;
    }
    
    

    /**
     * Only stores the provider; no fare, filter or position fields are copied from it.
     */
    public void createCabResultFromCab(CabProvider cabProvider) {

        this.setCabProvider(cabProvider);
    }

    public String getCabId() {
        return cabId;
    }

    public void setCabId(String cabId) {
        this.cabId = cabId;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public void setCabNumber(String cabNumber) {
        this.cabNumber = cabNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Returns the filter's type when a filter is set, otherwise falls back to the provider name,
     * which needs a non-null provider.
     */
    public String getCabType() {
        if (cabFilter != null) {
            return cabFilter.getType();
        } else {
            return getCabProvider().getCabProviderName();
        }
    }

    /**
     * A non-empty display name wins; an empty or null one falls back to the provider name.
     */
    public String getCabTypeFormatted() {

        if (StringUtils.isNotEmpty(getDisplayName()))
            return getDisplayName();
        else
            return getCabProvider().getCabProviderName();
    }

    /**
     * Same fallback pattern as getCabType but with the filter's display name instead of its type.
     */
    public String getCabFilterName() {
        if (cabFilter != null) {
            return cabFilter.getDisplayName();
        } else {
            return getCabProvider().getCabProviderName();
        }
    }

    public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getNightFrom() {
		return nightFrom;
	}

	public void setNightFrom(String nightFrom) {
		this.nightFrom = nightFrom;
	}

	public CabProvider getCabProvider() {
        return cabProvider;
    }

    public void setCabProvider(CabProvider cabProvider) {
        this.cabProvider = cabProvider;
    }

	public double getRoundTripDistance() {
		return roundTripDistance;
	}

	public void setRoundTripDistance(double roundTripDistance) {
		this.roundTripDistance = roundTripDistance;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public double getMinBaseFare() {
		return minBaseFare;
	}

	public void setMinBaseFare(double minBaseFare) {
		this.minBaseFare = minBaseFare;
	}

	public double getMaxBaseFare() {
		return maxBaseFare;
	}

	public void setMaxBaseFare(double maxBaseFare) {
		this.maxBaseFare = maxBaseFare;
	}

	public double getMinEstimatedFare() {
		return minEstimatedFare;
	}

	public void setMinEstimatedFare(double minEstimatedFare) {
		this.minEstimatedFare = minEstimatedFare;
	}

	public double getMaxEstimatedFare() {
		return maxEstimatedFare;
	}

	public void setMaxEstimatedFare(double maxEstimatedFare) {
		this.maxEstimatedFare = maxEstimatedFare;
	}
    /**
     * Does nothing when a base fare is already set, so non-zero fares are never overwritten.
     * Otherwise it looks up the Product for this result's product type, then a Rates entry keyed
     * by the upper-cased display name, and copies fares from it. When the product map has an entry
     * for the product type, productType must be non-null for the containsKey call.
     */
    public void populateRates() {
        if (getBaseFare() == 0) {
            Map<String, Rates> ratesMap = null;
            if (cabProvider.getProductMap() != null
                    && cabProvider.getProductMap()
                            .containsKey(productType.getProductType())) {
                Product product = cabProvider.getProductMap().get(
                        productType.getProductType());

                if (product.getRatesMap() != null) {
                    ratesMap = product.getRatesMap();
                }
            }

            // Both a rate table and a filter are needed; the filter supplies the lookup name when
            // no display name is set.
            if (ratesMap != null && getCabFilter() != null) {
                String displayName = this.getDisplayName();

                if (StringUtils.isEmpty(displayName)) {
                    displayName = this.getCabFilter().getDisplayName();
                }

                // Rate keys are matched in upper case, so "Sedan" finds an entry stored as
                // "SEDAN".
                if (ratesMap.containsKey(displayName.toUpperCase())) {
                    Rates rates = ratesMap.get(displayName.toUpperCase());
                    Map<Integer, Double> costPerKmMap = rates.getFixedCostPerKm();

                    Map<Integer, Double> nightCostPerKmMap = rates.getFixedCostPerKmNight();

                    // Every entry overwrites minimumKM and minimumFare, so with several entries
                    // the last one in the map's iteration order wins. For example {4: 100.0} gives
                    // minimumKM 4 and minimumFare 100; the night minimum is only set when the
                    // night map has the same key, so otherwise the earlier night value stays.
                    for (Integer kilometres : costPerKmMap.keySet()) {
                        this.setMinimumKM(kilometres);
                        this.setMinimumFare(costPerKmMap.get(kilometres));

                        if (nightCostPerKmMap.containsKey(kilometres)) {
                            this.setNightMinimumFare(nightCostPerKmMap.get(kilometres));
                        }
                    }
                    // Runs after the loop, so minimumKM is replaced by the rate's minimum
                    // chargeable distance, while the minimum fares from the loop are kept.
                    populateRatesFromRatesObject(rates);
                }
            }
        }
    }

    /**
     * Copies the rate's fields onto this result; a null rate leaves everything unchanged. The
     * display name is replaced by the rate's own, which can change the result of equals. The
     * minimum chargeable distance is truncated to a whole number, so 4.7 becomes 4, and the
     * distance unit is set to "km" for every rate.
     */
    private void populateRatesFromRatesObject(Rates rates) {
        if (rates != null) {

            this.setCurrency(rates.getCurrency());
            this.setBaseFare(rates.getAcPerKm());
            this.setNoOfSeats(rates.getNoOfSeats());

            this.setDisplayName(rates.getDisplayName());
            this.setMinimumKM((int) rates.getMinChargeableKm());
            this.setDriverCharge(rates.getDriverCharges());

            this.setEstimatedFare(rates.getEstimatedFare());
            this.setCancellationCharge(rates.getCancellationCharge());
            this.setOtherTaxes(rates.getOtherCharges());
            this.setNightCharges(rates.getNightCharges());
            this.setAdvanceAmount(rates.getAdvanceAmount());
            this.setPaymentLink(rates.getPaymentLink());
            this.setRoundTripDistance(rates.getRoundTripDistance());
            this.setIncludedDistance(rates.getIncludedKilometres());
            this.setNightBaseFare(rates.getAcPerKmNight());
            this.setDistanceUnit("km");
            this.setNightTo(rates.getNightTo());
            this.setNightFrom(rates.getNightFrom());
        }

    }

    /**
     * Uses whatever getRates resolves; when that is null the private overload makes this a no-op.
     */
    public void populateRatesFromRatesObject() {
        populateRatesFromRatesObject(getRates());
    }

    /**
     * Reads the rating of the first product in the provider's map, doubles its overall quality and
     * rounds it, so 3.8 becomes 8. Returns 0 when that product has no rating.
     */
    public int getRating() {
        Product product = getCabProvider().getFirstProductFromProductMap(getCabProvider().getProductMap());
        if (product.getRating() != null) {
            return (int) (Math.round(product.getRating().getOverallQuality() * 2));
        }

        return 0;
    }

    /**
     * Returns the same doubled and rounded value as getRating, as a double, not the raw quality.
     */
    public double getOverAllQuality() {
    	Product product = getCabProvider().getFirstProductFromProductMap(getCabProvider().getProductMap());
    	if (product.getRating() != null) {
    		return (Math.round(product.getRating().getOverallQuality() * 2));
    	}
    	return 0;
    }


    public double getNightCharges() {
        return nightCharges;
    }

    public void setNightCharges(double nightCharges) {
        this.nightCharges = nightCharges;
    }

    /**
     * Starts from the first product in the map and replaces it with the product for this result's
     * product type when one is set. With no display name the first rate in the table is returned;
     * otherwise the lookup uses the upper-cased display name and yields null when no key matches.
     * A missing or empty rate table also gives null.
     */
    public Rates getRates() {
        Product product = getCabProvider().getFirstProductFromProductMap(getCabProvider().getProductMap());
        if (getProductTypeEnum() != null)
            product = getCabProvider().getProductMap().get(getProductTypeEnum().getProductType());

        if (product.getRatesMap() != null && product.getRatesMap().size() > 0) {
            if (StringUtils.isEmpty(this.displayName)) {
                return product.getFirstRateFromRateMap(product.getRatesMap());
            } else {
                return product.getRatesMap().get(this.getDisplayName().toUpperCase());
            }

        }
        return null;

    }
    
    /**
     * Scans all rates of the chosen product and returns the first whose car type matches the
     * argument ignoring case; when several match, the map's iteration order decides. The argument
     * must be non-null, and null is returned when nothing matches or the table is empty.
     */
    public Rates getRatesFromCarType(String carType) {
    	Product product = getCabProvider().getFirstProductFromProductMap(getCabProvider().getProductMap());
        if (getProductTypeEnum() != null)
            product = getCabProvider().getProductMap().get(getProductTypeEnum().getProductType());

        if (product.getRatesMap() != null && product.getRatesMap().size() > 0) {
        	
        	Iterator<Rates> iterator = product.getRatesMap().values().iterator();
        	while (iterator.hasNext()) {
        		Rates rates = iterator.next();
        		if (carType.equalsIgnoreCase(rates.getCarType())) {
        			return rates;
        		}
        	}

        }
        return null;
    	
    }

    /**
     * Defaults to the symbol for INR when no currency is set. When a currency is set but
     * CurrencyUtils has no symbol for it, the raw currency code itself is returned.
     */
    public String getCurrencySymbol() {
        String currency = CurrencyUtils.getInstance().getSymbol("INR");
        if (StringUtils.isNotEmpty(getCurrency())) {
            currency = CurrencyUtils.getInstance().getSymbol(getCurrency());
            if (!StringUtils.isNotEmpty(currency)) {
                currency = getCurrency();
            }
        }

        return currency;
    }

    /**
     * Starts with the fare estimate's surge multiplier when it is above 1, else 0. Listed
     * surcharges then replace it: a flat value overwrites the running result, so the last flat one
     * is kept, but a multiplier returns at once. For example surge 1.5 with flat surcharges 20
     * then 30 yields 30.
     */
    public double getSurchargeValue() {
        double returnValue = 0;

        if (getFareEstimate() != null)
                if (getFareEstimate().getSurgeMultiplier() > 1) {
                    returnValue = getFareEstimate().getSurgeMultiplier();
                }


        // listed surcharges take precedence over the surge multiplier
        if (getSurcharges() != null && getSurcharges().size() > 0) {
            for (Surcharge surcharge : getSurcharges()) {
                // The first multiplier-type surcharge ends the scan, even if flat surcharges came
                // before it.
                if (surcharge.getSurchargeType() == Surcharge.SURCHARGETYPE.MULITPLIER) {
                    return surcharge.getValue();
                } else {
                    returnValue = surcharge.getValue();
                }
            }
        }
        return returnValue;
    }

    /**
     * Unlike getSurchargeValue, a surge multiplier above 1 returns first, so surge 1.5 gives
     * "1.5x" whatever the list holds. Otherwise the first multiplier surcharge gives for example
     * "2.0x", and flat ones give "+" and the value, the last one winning. Returns null when there
     * is neither a surge nor any surcharge.
     */
    public String getFormattedSurchargeValue() {
        String returnValue = null;

        if (getFareEstimate() != null)
            if (getFareEstimate().getSurgeMultiplier() > 1) {
                return returnValue = String.valueOf(getFareEstimate().getSurgeMultiplier()) + "x";
            }


        if (getSurcharges() != null && getSurcharges().size() > 0) {
            for (Surcharge surcharge : getSurcharges()) {
                if (surcharge.getSurchargeType() == Surcharge.SURCHARGETYPE.MULITPLIER) {
                    return String.valueOf(surcharge.getValue()) + "x";
                } else {
                    returnValue = "+" + String.valueOf(surcharge.getValue());
                }
            }
        }
        return returnValue;
    }

	public double getAdvanceAmount() {
		return advanceAmount;
	}

	public void setAdvanceAmount(double advanceAmount) {
		this.advanceAmount = advanceAmount;
	}

    public String getPaymentLink() {
        return paymentLink;
    }

    public void setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
    }

	public Double getIncludedDistance() {
		return includedDistance;
	}

	public void setIncludedDistance(Double includedDistance) {
		this.includedDistance = includedDistance;
	}

	public boolean isEditDestinationSupported() {
		return editDestinationSupported;
	}

	public void setEditDestinationSupported(boolean editDestinationSupported) {
		this.editDestinationSupported = editDestinationSupported;
	}

	/**
	 * Two results are equal when their provider ids match, their filters are equal or both null,
	 * and their display names match, with null and empty names treated as the same. Both objects
	 * must have a provider set.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CabResult)) return false;

		CabResult that = (CabResult) o;

		// Both branches of the conditional come down to comparing the two provider ids.
		if (getCabProvider().getCabProviderId() != 0 ? (getCabProvider().getCabProviderId() != that.getCabProvider().getCabProviderId()) : that.getCabProvider().getCabProviderId() != 0)
			return false;
		if (cabFilter != null ? !cabFilter.equals(that.cabFilter) : that.cabFilter != null)
			return false;
        if(StringUtils.isNotEmpty(displayName) ? !displayName.equals(that.getDisplayName()) : StringUtils.isNotEmpty(that.getDisplayName()))
            return false;

		return true;
	}

	/**
	 * Built from the filter and the provider id only; display name is left out, which still keeps
	 * equal objects on equal hashes because equals also checks both of these.
	 */
	@Override
	public int hashCode() {
		int result = cabFilter != null ? cabFilter.hashCode() : 0;
		result = 31 * result + (getCabProvider().getCabProviderId() != 0 ? Long.valueOf(getCabProvider().getCabProviderId()).hashCode() : 0);
		return result;
	}
    /**
     * Adds "s" only above one, so 1 gives "1 min", 5 gives "5 mins" and 0 gives "0 min".
     */
    public String getFormattedDuration(){
        StringBuilder result =  new StringBuilder(String.valueOf(getDuration()));
        result.append(" min");
        if(duration>1){
            result.append("s");
        }
        return result.toString();
    }
    /**
     * Night window defaults to 22:00:00 through 05:00:00; stored night times get ":00" appended,
     * so they are expected as hours and minutes. The night minimum is shown when it is positive
     * and CabUtils.isTimeInRange accepts the window, otherwise the day minimum when positive,
     * otherwise null. For example minimumFare 100 with a surcharge value of 1.5 and
     * applySurchargeValue true gives the symbol, a space, then "150".
     */
    public String getFormattedMinimumFare(boolean applySurchargeValue) {
        double nightMinimumFare = getNightMinimumFare();
        double minimumFare = getMinimumFare();

        String nightFrom = "22:00:00";
        String nightTo = "05:00:00";

        if (StringUtils.isNotEmpty(getNightFrom())) {
            nightFrom = getNightFrom() + ":00";
        }

        if (StringUtils.isNotEmpty(getNightTo())) {
            nightTo = getNightTo() + ":00";
        }

        // Shows up to two decimals and drops trailing zeros, so 150.0 prints as "150" and 99.5 as
        // "99.5".
        DecimalFormat df = new DecimalFormat("###.##");
        // The value from getSurchargeValue is used as a factor whatever its surcharge type; a
        // value of 0 leaves the fares unscaled.
        if (applySurchargeValue && getSurchargeValue() != 0) {
            nightMinimumFare = (nightMinimumFare * getSurchargeValue());
        }

        if (applySurchargeValue && getSurchargeValue() != 0) {
            minimumFare = (minimumFare * getSurchargeValue());
        }

        if (nightMinimumFare > 0
                && CabUtils.isTimeInRange(nightFrom, nightTo)) {
            return getCurrencySymbol() + " " + df.format(nightMinimumFare);
        } else if (minimumFare > 0) {
            return getCurrencySymbol() + " " + df.format(minimumFare);
        } else {
            return null;
        }

    }

    /**
     * The positive check reads the stored rate, not the scaled one, and there is no space between
     * symbol and amount here. The unit text comes from the space_min string resource, which needs
     * the context held by CabsContextHolder.
     */
    public String getFormattedPerMinuteRate(boolean applySurchargeValue) {

        DecimalFormat df = new DecimalFormat("###.##");
        double perMinuteRate = getPerMinuteRate();
        if (applySurchargeValue && getSurchargeValue() != 0) {
        	perMinuteRate = (perMinuteRate * getSurchargeValue());
        }
        
        if (getPerMinuteRate() > 0) {
            return getCurrencySymbol() + df.format(perMinuteRate) + " /" + CabsContextHolder.getInstance().getContext().getString(R.string.space_min);
        }else{
            return null;
        }

    }

    /**
     * Picks the night or day base fare with the same window and surcharge rules as
     * getFormattedMinimumFare and appends a distance suffix. For example baseFare 12, unit "miles"
     * and no surcharge gives the symbol, " 12 / mi".
     */
    public String getFormattedBaseFare(boolean applySurchargeValue) {

        double nightBaseFare = getNightBaseFare();
        double baseFare = getBaseFare();

        String nightFrom = "22:00:00";
        String nightTo = "05:00:00";

        if (StringUtils.isNotEmpty(getNightFrom())) {
            nightFrom = getNightFrom() + ":00";
        }

        if (StringUtils.isNotEmpty(getNightTo())) {
            nightTo = getNightTo() + ":00";
        }

        DecimalFormat df = new DecimalFormat("###.##");
        String distancePrefix = "km";
        // Any non-empty unit other than "km", in any case, is shown as "mi"; an empty unit stays
        // "km".
        if (StringUtils.isNotEmpty(getDistanceUnit())
                && !getDistanceUnit().equalsIgnoreCase("km")) {
            distancePrefix = "mi";
        }
        if (applySurchargeValue && getSurchargeValue() != 0) {
            nightBaseFare = (nightBaseFare * getSurchargeValue());
        }

        if (applySurchargeValue && getSurchargeValue() != 0) {
            baseFare = (baseFare * getSurchargeValue());
        }

        if (nightBaseFare > 0
                && CabUtils.isTimeInRange(nightFrom, nightTo)) {
            return getCurrencySymbol() + " " + df.format(nightBaseFare) + " / "
                    + distancePrefix;
        } else if (baseFare > 0) {
            return getCurrencySymbol() + " " + df.format(baseFare) + " / "
                    + distancePrefix;
        } else {
            return null;
        }


    }

    /**
     * A minimum distance of 4 with unit "km" gives "first 4 km"; zero or less falls back to the
     * min_fare string resource.
     */
    public String getFormattedFixedFareDesc() {
        String fixedFareDesc = "";

        double minimumKM = getMinimumKM();
        String distancePrefix = "km";
        if (StringUtils.isNotEmpty(getDistanceUnit())
                && !getDistanceUnit().equalsIgnoreCase("km")) {
            distancePrefix = "mi";
        }

        if (minimumKM > 0) {
            DecimalFormat df = new DecimalFormat("###.##");
           
            fixedFareDesc = "first " + df.format(minimumKM) + " " + distancePrefix +"";
        }else{
        	fixedFareDesc = CabsContextHolder.getInstance().getContext().getResources().getString(R.string.min_fare); 
        }

        return fixedFareDesc;
    }

    /**
     * Pairs with getFormattedFixedFareDesc: 4 km gives "after 4 km", and zero or less gives an
     * empty string rather than null.
     */
    public String getFormattedPerKmDesc() {
        String fixedFareDesc = "";

        double minimumKM = getMinimumKM();
        
        String distancePrefix = "km";
        if (StringUtils.isNotEmpty(getDistanceUnit())
                && !getDistanceUnit().equalsIgnoreCase("km")) {
            distancePrefix = "mi";
        }

        if (minimumKM > 0) {
            DecimalFormat df = new DecimalFormat("###.##");
            fixedFareDesc = "after " + df.format(minimumKM) + " " + distancePrefix+ "";
        }
        return fixedFareDesc;
    }
}
