/*
 * Turns a cab search and one chosen CabResult into a booking payload that can be serialized, then
 * renders it as the JSON body of a booking call. createFromSearch fills in the customer's phone,
 * name and email from IxiAuth, using the device's primary Google account when the email is
 * missing. It then hands off to populateFromSearch, which copies provider, fare, location, timing
 * and token data onto the same instance. createFromIntercitySearch runs that path and then resets
 * the drop point to the destination city. toJson reads the fields back and adds product-specific
 * keys, so productType must be set before it is called, and for non-intracity products cabType,
 * originCity and destinationCity must be set as well.
 */
package com.jalrono.cabslib.booking.models;

import android.content.Context;

import com.jalrono.cabslib.common.helpers.CabUtils;
import com.jalrono.cabslib.common.location.Location;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder whose fields are set only through setters or the static factories; no constructor
 * enforces any field, so a request from createFromLocation carries just a product type and a
 * pickup location.
 */
public class BookCabRequest implements Serializable {
    /**
     * Cab category from the search result; toJson uppercases it and sends it as cabType only for
     * non-intracity products.
     */
    private String cabType;

    private String cabTypeFormatted;

    /**
     * Filter name of the chosen cab; toJson sends it as cabType, and for non-intracity products
     * that key is then overwritten with cabType.
     */
    private String cabTypeFilterName;

    private long providerId;

    private String city;

    private String pickUpAddress;

    private String pickUpArea;

    private String dropAddress;

    private String dropArea;

    private double pickUpLatitude;

    private double pickUpLongitude;

    private double dropLatitude;

    private double dropLongitude;

    /**
     * Copied from the provider's isMobileScraping flag by populateFromSearch.
     */
    private boolean app;

    /**
     * Selects pickUpMode "LATER" or "NOW" in toJson, and decides whether populateFromSearch
     * computes a pickup time itself.
     */
    private boolean pickLater;

    /**
     * For immediate bookings this is now plus the provider lead time; for intercity searches it is
     * the departure date. toJson formats it into the pickUpDate key.
     */
    private Date pickUpDate;

    private String landmark;

    private Location pickUpLocation;

    private String dropLandmark;

    private String extraKmFare;

    private String baseFare;

    private CabFilter cabFilter;

    private String baseKm;

    private double tripTimePulserate;

    private double estimatedFare;

    private int acType;

    private boolean rideTrackingSupported;

    private String providerName;

    private String displayName;

    private Double perKmRate;

    private boolean destinationRequired;

    /**
     * Minutes until arrival, kept as a string and sent as "eta"; populateFromSearch stores "5"
     * when the result's duration is 0.
     */
    private String estimatedArrivelTime;

    private Double distance;

    private String fareId;

    private String customerEmail;

    private String typeId;

    private String customerName;

    private String customerPhoneNumber;

    /**
     * Set only when AuthManager holds a valid token for this provider; toJson sends "" while it is
     * null.
     */
    private String accessToken;

    private ProductType productType;

    private String cabId;

    private CityEntity destinationCity;

    private CityEntity originCity;

    private List<CityEntity> viaCities;

    /**
     * Return date for intercity searches; serialized only for INTERCITY and MULTIWAY_INTERCITY
     * products.
     */
    private Date dropDate;

    private String providerPhoneNumber;

    private PaymentMethod paymentMethod;

    /**
     * populateFromSearch always sets 1; a request from createFromLocation keeps the int default 0
     * unless a caller sets it.
     */
    private int seatCount;

    private String surgeConfirmId;

    private String couponCode;

    private boolean cancellationReasonRequired;

    private boolean editDestinationSupported;

    public boolean isEditDestinationSupported() {
        return editDestinationSupported;
    }

    public void setEditDestinationSupported(boolean isEditDestinationSupported) {
        this.editDestinationSupported = isEditDestinationSupported;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getSurgeConfirmId() {
        return surgeConfirmId;
    }

    public void setSurgeConfirmId(String surgeConfirmId) {
        this.surgeConfirmId = surgeConfirmId;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTripTimePulserate(double tripTimePulserate) {
        this.tripTimePulserate = tripTimePulserate;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setDestinationCity(CityEntity destinationCity) {
        this.destinationCity = destinationCity;
    }

    public CityEntity getDestinationCity() {
        return destinationCity;
    }

    public CityEntity getOriginCity() {
        return originCity;
    }

    public void setOriginCity(CityEntity originCity) {
        this.originCity = originCity;
    }

    public void setViaCities(List<CityEntity> viaCities) {
        this.viaCities = viaCities;
    }

    public void setProviderPhoneNumber(String number) {
        this.providerPhoneNumber = number;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public String getCabId() {
        return cabId;
    }

    public void setCabId(String cabId) {
        this.cabId = cabId;
    }

    public Date getDropDate() {
        return dropDate;
    }

    public void setDropDate(Date dropDate) {
        this.dropDate = dropDate;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getCabTypeFilterName() {
        return cabTypeFilterName;
    }

    public boolean isDestinationRequired() {
        return destinationRequired;
    }

    public void setDestinationRequired(boolean destinationRequired) {
        this.destinationRequired = destinationRequired;
    }

    public void setCabTypeFilterName(String cabTypeFilterName) {
        this.cabTypeFilterName = cabTypeFilterName;
    }

    public long getProviderId() {
        return providerId;
    }

    public void setProviderId(long providerId) {
        this.providerId = providerId;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public Date getPickUpDate() {
        return pickUpDate;
    }

    public void setPickUpDate(Date pickUpDate) {
        this.pickUpDate = pickUpDate;
    }

    public Location getPickUpLocation() {
        return pickUpLocation;
    }

    public void setPickUpLocation(Location pickUpLocation) {
        this.pickUpLocation = pickUpLocation;
    }

    public double getPickUpLatitude() {
        return pickUpLatitude;
    }

    public void setPickUpLatitude(double pickUpLatitude) {
        this.pickUpLatitude = pickUpLatitude;
    }

    public double getPickUpLongitude() {
        return pickUpLongitude;
    }

    public void setPickUpLongitude(double pickUpLongitude) {
        this.pickUpLongitude = pickUpLongitude;
    }

    public String getPickUpArea() {
        return pickUpArea;
    }

    public void setPickUpArea(String pickUpArea) {
        this.pickUpArea = pickUpArea;
    }

    public String getPickUpAddress() {
        return pickUpAddress;
    }

    public void setPickUpAddress(String pickUpAddress) {
        this.pickUpAddress = pickUpAddress;
    }

    public String getDropArea() {
        return dropArea;
    }

    public void setDropArea(String dropArea) {
        this.dropArea = dropArea;
    }

    public String getDropAddress() {
        return dropAddress;
    }

    public void setDropAddress(String dropAddress) {
        this.dropAddress = dropAddress;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public double getDropLatitude() {
        return dropLatitude;
    }

    public void setDropLatitude(double dropLatitude) {
        this.dropLatitude = dropLatitude;
    }

    public double getDropLongitude() {
        return dropLongitude;
    }

    public void setDropLongitude(double dropLongitude) {
        this.dropLongitude = dropLongitude;
    }

    public void setDropLandmark(String dropLandmark) {
        this.dropLandmark = dropLandmark;
    }

    public CabFilter getCabFilter() {
        return cabFilter;
    }

    public void setCabFilter(CabFilter cabFilter) {
        this.cabFilter = cabFilter;
    }

    public void setBaseFare(String baseFare) {
        this.baseFare = baseFare;
    }

    public void setBaseKm(String baseKm) {
        this.baseKm = baseKm;
    }

    public void setExtraKmFare(String extraKmFare) {
        this.extraKmFare = extraKmFare;
    }

    public double getEstimatedFare() {
        return estimatedFare;
    }

    public void setEstimatedFare(double estimatedFare) {
        this.estimatedFare = estimatedFare;
    }

    public boolean isRideTrackingSupported() {
        return rideTrackingSupported;
    }

    public void setRideTrackingSupported(boolean rideTrackingSupported) {
        this.rideTrackingSupported = rideTrackingSupported;
    }

    public String getFareId() {
        return fareId;
    }

    public void setFareId(String fareId) {
        this.fareId = fareId;
    }

    public boolean isCancellationReasonRequired() {
        return cancellationReasonRequired;
    }

    public void setCancellationReasonRequired(boolean cancellationReasonRequired) {
        this.cancellationReasonRequired = cancellationReasonRequired;
    }

    /**
     * Runs the generic search path and then replaces the drop address, area and coordinates with
     * the destination city's name and position. Those four values would otherwise come from the
     * search's generic destination fields. The latitude and longitude are unboxed with
     * doubleValue, so a destination city without coordinates throws here.
     */
    public static BookCabRequest createFromIntercitySearch(Context context, IntercityCabSearchRequest intercitySearchRequest, CabResult cabResult, boolean pickLater) {
        BookCabRequest bookCabRequest = createFromSearch(context, intercitySearchRequest, cabResult, pickLater);
        bookCabRequest = populateFromSearch(context, bookCabRequest, intercitySearchRequest, cabResult, pickLater);
        bookCabRequest.setDropAddress(intercitySearchRequest.getDestinationCity().getCity());
        bookCabRequest.setDropArea(intercitySearchRequest.getDestinationCity().getCity());
        bookCabRequest.setDropLatitude(intercitySearchRequest.getDestinationCity().getLatitude().doubleValue());
        bookCabRequest.setDropLongitude(intercitySearchRequest.getDestinationCity().getLongitude().doubleValue());
        return bookCabRequest;
    }

    /**
     * Builds a bare intracity request around a pickup location. Fare, provider, customer and date
     * fields keep their Java defaults, so callers fill in whatever toJson needs before sending.
     */
    public static BookCabRequest createFromLocation(Context context, Location location) {
        BookCabRequest bookCabRequest = new BookCabRequest();
        bookCabRequest.setProductType(ProductType.INTRACITY);
        bookCabRequest.setPickUpLocation(location);
        return bookCabRequest;
    }

        /**
         * Entry point for both intracity and intercity searches; customer identity is set here,
         * and everything derived from the search and result is delegated to populateFromSearch.
         */
        public static BookCabRequest createFromSearch(Context context, CabSearchRequest cabSearchRequest, CabResult cabResult, boolean pickLater) {
        BookCabRequest bookCabRequest = new BookCabRequest();
        bookCabRequest.setCustomerPhoneNumber(IxiAuth.getInstance().getPhoneNumber());
        bookCabRequest.setCustomerName(IxiAuth.getInstance().getUserName());

        String email = IxiAuth.getInstance().getEmail();
        // An email that is empty or the literal text "null" in any case is treated as absent. For
        // example, "NULL" falls back to the primary Google account of the device.
        if (StringUtils.isEmpty(email) || "null".equalsIgnoreCase(email)) {
            email = AppUtils.getPrimaryGoogleAccount(context);
        }
        bookCabRequest.setCustomerEmail(email);

        if (cabSearchRequest instanceof IntercityCabSearchRequest) {
            final IntercityCabSearchRequest intercityCabSearchRequest = (IntercityCabSearchRequest) cabSearchRequest;
            bookCabRequest.setDropAddress(intercityCabSearchRequest.getDestinationCity().getCity());
        }

        // populateFromSearch writes dropAddress again from the search's destination address, so
        // what counts for intracity and intercity alike is the value set there.
        return populateFromSearch(context, bookCabRequest, cabSearchRequest, cabResult, pickLater);
    }

    /**
     * Mutates the request passed in and returns that same instance. It can be called on an already
     * populated request, which simply overwrites the same fields.
     */
    private static BookCabRequest populateFromSearch(Context context, BookCabRequest bookCabRequest, CabSearchRequest cabSearchRequest, CabResult cabResult, boolean pickLater) {
        bookCabRequest.setCity(cabResult.getCity());
        bookCabRequest.setProviderId(cabResult.getCabProvider().getCabProviderId());
        bookCabRequest.setProviderName(cabResult.getCabProvider().getCabProviderName());
        bookCabRequest.setRideTrackingSupported(cabResult.getCabProvider().isRideTrackingSupported());
        bookCabRequest.setApp(cabResult.getCabProvider().isMobileScraping());
        // Both landmarks are reset to empty strings rather than left null.
        bookCabRequest.setLandmark("");
        // The single search address serves as both the pickup address and the pickup area, and the
        // destination address likewise fills both drop fields.
        bookCabRequest.setPickUpAddress(cabSearchRequest.getAddress());
        bookCabRequest.setPickUpArea(cabSearchRequest.getAddress());
        bookCabRequest.setDropAddress(cabSearchRequest.getDestinationAddress());
        bookCabRequest.setDropArea(cabSearchRequest.getDestinationAddress());
        bookCabRequest.setDropLatitude(cabSearchRequest.getDestinationLatitude());
        bookCabRequest.setDropLongitude(cabSearchRequest.getDestinationLongitude());
        bookCabRequest.setDropLandmark("");
        bookCabRequest.setPickUpLatitude(cabSearchRequest.getLatitude());
        bookCabRequest.setPickUpLongitude(cabSearchRequest.getLongitude());
        bookCabRequest.setCabFilter(cabResult.getCabFilter());
        bookCabRequest.setTripTimePulserate(cabResult.getPerMinuteRate());
        bookCabRequest.setExtraKmFare(String.valueOf(cabResult.getBaseFare()));
        bookCabRequest.setBaseKm(String.valueOf(cabResult.getMinimumKM()));
        bookCabRequest.setBaseFare(String.valueOf(cabResult.getMinimumFare()));
        bookCabRequest.setPickLater(pickLater);
        bookCabRequest.setCabType(cabResult.getCabCategory());
        bookCabRequest.setCabTypeFormatted(cabResult.getCabTypeFormatted());
        bookCabRequest.setCabTypeFilterName(cabResult.getCabFilterName());
        bookCabRequest.setDisplayName(cabResult.getDisplayName());
        bookCabRequest.setDestinationRequired(cabResult.isDestinationRequired());
        bookCabRequest.setDistance(cabResult.getDistanceFromDriver());
        bookCabRequest.setEditDestinationSupported(cabResult.isEditDestinationSupported());
        // A result without a fare estimate leaves fareId null, and toJson then omits the key.
        bookCabRequest.setFareId(cabResult.getFareEstimate() != null ? cabResult.getFareEstimate().getFareId() : null);
        bookCabRequest.setSeatCount(1);
        // A duration of 0 is replaced by "5" for the displayed ETA, but the pickup time below
        // still adds 0 minutes. For example, duration 12 gives eta "12" and a pickup 12 minutes
        // from now.
        if (cabResult.getDuration() == 0) {
            bookCabRequest.setEstimatedArrivelTime("5");
        } else {
            bookCabRequest.setEstimatedArrivelTime(String.valueOf(cabResult.getDuration()));
        }
        // Only immediate bookings get a computed pickup time; scheduled bookings keep whatever
        // pickUpDate the caller set. Intercity searches overwrite it further down in either case.
        if (!pickLater) {
            Calendar pickUpDateAndTime = Calendar.getInstance();
            // Provider 203 always gets a fixed 16-minute lead time
            if (bookCabRequest.getProviderId() == 203) {
                pickUpDateAndTime.add(Calendar.MINUTE, 16);
            } else {
                pickUpDateAndTime.add(Calendar.MINUTE, cabResult.getDuration());
            }
            bookCabRequest.setPickUpDate(pickUpDateAndTime.getTime());
        }
        // AuthManager is keyed by an int provider id, so the long id is narrowed; ids beyond the
        // int range would wrap.
        int cabProviderId = (int) cabResult.getCabProvider().getCabProviderId();
        if (AuthManager.getInstance(context).hasValidToken(cabProviderId))
            bookCabRequest.setAccessToken(AuthManager.getInstance(context).getAccessToken(cabProviderId).getAccessTokenValue());
        bookCabRequest.setProductType(cabSearchRequest.getProductTypeEnum());

        // Each link of the contact chain is null-checked, and the list is checked for emptiness,
        // so the first contact number is used only when it exists. Otherwise providerPhoneNumber
        // stays unset.
        if (cabResult.getCabProvider().getCountryToContactNumber() != null &&
                cabResult.getCabProvider().getCountryToContactNumber().getCabProviderContactList() != null &&
                !cabResult.getCabProvider().getCountryToContactNumber().getCabProviderContactList().isEmpty() &&
                cabResult.getCabProvider().getCountryToContactNumber().getCabProviderContactList().get(0) != null) {
            bookCabRequest.setProviderPhoneNumber(cabResult.getCabProvider().getCountryToContactNumber().getCabProviderContactList().get(0).getNumber());
        }

        // Intercity-only data: the cab id, origin, destination and via cities, and the return date
        // as dropDate. The departure date replaces any pickup time computed above, even for
        // immediate bookings.
        if (cabSearchRequest instanceof IntercityCabSearchRequest) {
            final IntercityCabSearchRequest intercityCabSearchRequest = (IntercityCabSearchRequest) cabSearchRequest;
            bookCabRequest.setCabId(cabResult.getCabId());
            bookCabRequest.setDestinationCity(intercityCabSearchRequest.getDestinationCity());
            bookCabRequest.setOriginCity(intercityCabSearchRequest.getOriginCity());
            bookCabRequest.setViaCities(intercityCabSearchRequest.getViaCities());
            bookCabRequest.setDropDate(intercityCabSearchRequest.getReturnDate());
            bookCabRequest.setPickUpDate(intercityCabSearchRequest.getDepartureDate());
        }

        // Fare, AC type, type id and the cancellation-reason flag are copied for every product
        // type.
        bookCabRequest.setAcType(cabResult.getAcType());
        bookCabRequest.setEstimatedFare(cabResult.getEstimatedFare());
        bookCabRequest.setTypeId(cabResult.getTypeId());
        bookCabRequest.setCancellationReasonRequired(cabResult.getCabProvider().isCancellationReasonRequired());
        return bookCabRequest;
    }

    public boolean isApp() {
        return app;
    }

    public void setApp(boolean app) {
        this.app = app;
    }

    public boolean isPickLater() {
        return pickLater;
    }

    public void setPickLater(boolean pickLater) {
        this.pickLater = pickLater;
    }

    public void setCabType(String cabType) {
        this.cabType = cabType;
    }

    public void setCabTypeFormatted(String cabTypeFormatted) {
        this.cabTypeFormatted = cabTypeFormatted;
    }

    public String getCabType() {
        return cabType;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getDistance() {
        return distance;
    }

    public String getEstimatedArrivelTime() {
        return estimatedArrivelTime;
    }

    public void setEstimatedArrivelTime(String estimatedArrivelTime) {
        this.estimatedArrivelTime = estimatedArrivelTime;
    }

    public void setAcType(int acType) {
        this.acType = acType;
    }

    public int getAcType() {
        return acType;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public void setSeatCount(int seatCount) {
        this.seatCount = seatCount;
    }

    /**
     * Builds the booking body from current field values. Some string fields are null-guarded to ""
     * and optional ids are skipped when empty, but productType is dereferenced unconditionally.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("providerId", getProviderId());
        // Date and time are concatenated with no separator: the day-month-year date, followed by
        // whatever CabUtils.formatTime returns for the same Date.
        jsonObj.put("pickUpDate", DateUtils.formatDate(getPickUpDate(), "ddMMyyyy") + CabUtils.formatTime(getPickUpDate()));
        jsonObj.put("pickUpLatitude", getPickUpLatitude());
        jsonObj.put("pickUpLongitude", getPickUpLongitude());
        jsonObj.put("pickUpArea", getPickUpArea());
        jsonObj.put("pickUpAddress", getPickUpAddress());
        // Drop fields and the access token fall back to "" so the keys are always present, while
        // pickUpArea and pickUpAddress are put as they are.
        jsonObj.put("dropArea", getDropArea() != null ? getDropArea() : "");
        jsonObj.put("dropAddress", getDropAddress() != null ? getDropAddress() : "");
        jsonObj.put("dropLatitude", getDropLatitude());
        jsonObj.put("dropLongitude", getDropLongitude());
        jsonObj.put("pickUpMode", isPickLater() ? "LATER" : "NOW");
        // Provisional value; the non-intracity branch below replaces it with the uppercased cab
        // category.
        jsonObj.put("cabType", getCabTypeFilterName());
        jsonObj.put("accessToken", getAccessToken() != null ? getAccessToken() : "");
        jsonObj.put("destinationRequired", isDestinationRequired());
        // A null productType throws a NullPointerException here before any product-specific keys
        // are added.
        jsonObj.put("productSubType", getProductType().getProductType());
        // acType is sent as a string, for example 1 becomes "1", unlike the numeric keys around
        // it.
        jsonObj.put("acType", String.valueOf(getAcType()));
        jsonObj.put("estimatedFare", getEstimatedFare());
        jsonObj.put("displayName", getDisplayName());
        jsonObj.put("eta", getEstimatedArrivelTime());
        // In org.json, putting a null value removes the mapping, so paymentMethodId is left out
        // entirely when no payment method is set.
        jsonObj.put("paymentMethodId", getPaymentMethod() != null ? getPaymentMethod().getPaymentMethodId() : null);
        jsonObj.put("seats", getSeatCount());
        // These four keys are added only when non-empty, so a null or "" coupon, fare, type or
        // surge id never reaches the body.
        if (StringUtils.isNotEmpty(getFareId()))
            jsonObj.put("fareId", getFareId());
        if (StringUtils.isNotEmpty(getCouponCode()))
            jsonObj.put("couponCode", getCouponCode());
        if (StringUtils.isNotEmpty(getTypeId()))
            jsonObj.put("typeId", getTypeId());
        if (StringUtils.isNotEmpty(getSurgeConfirmId()))
            jsonObj.put("surgeConfirmId", getSurgeConfirmId());
        // Every product type other than INTRACITY needs cabType, originCity and destinationCity to
        // be non-null, because each is dereferenced below.
        if (getProductType() != ProductType.INTRACITY) {
            // toUpperCase() uses Locale.ROOT, so the sent value does not depend on device
            // language settings.
            jsonObj.put("cabType", this.getCabType().toUpperCase(Locale.ROOT));
            // A missing cab id is sent as an empty "id" rather than being omitted.
            jsonObj.put("id", StringUtils.isNotEmpty(this.getCabId()) ? this.getCabId() : "");
            // Cities are identified by their xid values, not by name.
            jsonObj.put("originCityId", getOriginCity().getXid());
            jsonObj.put("destinationCityId", getDestinationCity().getXid());
            // Only INTERCITY and MULTIWAY_INTERCITY carry a drop date, formatted like pickUpDate;
            // other non-intracity types send none.
            if (getProductType() == ProductType.INTERCITY || getProductType() == ProductType.MULTIWAY_INTERCITY)
                jsonObj.put("dropDate", DateUtils.formatDate(getDropDate(), "ddMMyyyy") + CabUtils.formatTime(getDropDate()));
        }
        return jsonObj;
    }
}
