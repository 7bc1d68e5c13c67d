/*
 * Holds the state of one cab booking and derives from it the flags and text a caller shows.
 * applyRequest copies a BookCabRequest's pickup, drop, contact and cab-type data into an existing
 * Booking, and the setters fill in provider, driver, fare and trip data. The booking status drives
 * isTerminal, isOngoing and isStale; it is set directly or resolved from a provider string through
 * BookingStatus.fromStatusValue. isStale also reads bookingDate against the current clock. Nested
 * value types hold distances, fare lines, driver position and fare totals, and the two enums map
 * strings to constants case-insensitively.
 */
package com.jalrono.cabslib.booking.models;

import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.models.Surcharge;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Booking implements AuthResult,Serializable {

    /**
     * Fixed so serialized bookings stay readable across recompiles; changing it makes previously
     * serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -5347760241294821325L;
    private CabResult cabResult;
    private String cabNumber;
    private String driverNumber;
    /**
     * Starts as an empty string rather than null, so getMessage returns non-null until setMessage
     * is given null.
     */
    private String message = "";
    private String driverName;
    private String callId;
    private String bookingId;
    /**
     * Two-element array that applyRequest fills as [longitude, latitude], with index 0 holding
     * longitude; this is the reverse of the latitude-first order in Location.
     */
    private double[] dropLocation;
    /**
     * Epoch milliseconds; applyRequest copies it from the request's pickup Date, and isStale
     * compares it with the current time.
     */
    private long bookingDate;
    private boolean bookingConfirmed;
    private String email;
    private String mobile;
    private String id;
    private String pickupAddress;
    /**
     * Same [longitude, latitude] layout as dropLocation when built by applyRequest.
     */
    private double[] pickUpLocation;
    private boolean error;
    private String carType;
    private String carModel;
    private String cabDisplayName;
    private boolean wait;
    private String dropAddress;
    private String tripStartOtp;
    private int providerId;
    /**
     * Null until set; with a null status, isTerminal and isOngoing both return false.
     */
    private BookingStatus bookingStatus;
    private boolean activeBooking;
    private boolean app;
    private String providerMongoId;
    private CancellationType cancellationType;
    private String originCity;
    private String destinationCity;
    private long destinationCityId;
    private long originCityId;
    private String couponApplied;
    private ProductType productType;
    private String providerName;
    private String redirectionUrl;
    private int tripDurationDays;
    private boolean rideTrackingSupported;
    private Double dropEta;
    private String surgeConfirmId;
    private String surgeConfirmUrl;
    private boolean driverCancelled;
    private String driverPic;
    private double driverRating;
    private HashMap<String,Object> redirectParmas;
    private boolean editDestinationSupported;
    private boolean cancellationReasonRequired;
    private String carTypeId;
    private Long dropDate;
    private List<Rider> riders;
    private String disclaimer;
    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public Location getDriverLocation() {
        return driverLocation;
    }

    public void setDriverLocation(Location driverLocation) {
        this.driverLocation = driverLocation;
    }

    public Double getEta() {
        return eta;
    }

    public void setEta(Double eta) {
        this.eta = eta;
    }

    /**
     * Boxed latitude and longitude pair, so either coordinate may be null, unlike the primitive
     * pickup and drop arrays.
     */
    private Location driverLocation;
    private Double eta;
    private Quantity distance;
    private Quantity duration;
    private List<FareBreakupSegment> fareBreakup;
    private TripInfo tripInfo;
    /**
     * Null until setGrandTotal is called, so callers must handle a missing total rather than a
     * zero.
     */
    private Double grandTotal;
    /**
     * Read by getSurchargeText, which returns null text while this is null.
     */
    private Surcharge surcharge;
    private List<WayPoint> wayPoints;
    private String displayText;
    private List<String> viaCities;
    private String providerNumber;

    private Double providerBalance;

    public void setProviderBalance(Double providerBalance) {
        this.providerBalance = providerBalance;
    }



    public TripInfo getTripInfo() {
        return tripInfo;
    }

    public void setTripInfo(TripInfo tripInfo) {
        this.tripInfo = tripInfo;
    }

    public List<FareBreakupSegment> getFareBreakup() {
        return fareBreakup;
    }

    public void setFareBreakup(List<FareBreakupSegment> fareBreakup) {
        this.fareBreakup = fareBreakup;
    }

    public Quantity getDuration() {
        return duration;
    }

    public void setDuration(Quantity duration) {
        this.duration = duration;
    }

    public void setDistance(Quantity distance) {
        this.distance = distance;
    }

    public CabResult getCabResult() {
        return cabResult;
    }

    public void setCabResult(CabResult cabResult) {
        this.cabResult = cabResult;
    }

    public String getRedirectionUrl() {
        return redirectionUrl;
    }

    public void setRedirectionUrl(String redirectionUrl) {
        this.redirectionUrl = redirectionUrl;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setDropDate(Long dropDate) {

        this.dropDate = dropDate;
    }

    public Long getDropDate(){ return dropDate; }
    public void setViaCities(List<String> viaCities) {
        this.viaCities = viaCities;
    }

    public List<String> getViaCities() { return viaCities; }

    public String getProviderNumber() {
        return providerNumber;
    }

    public void setProviderNumber(String providerNumber) {
        this.providerNumber = providerNumber;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }

    private boolean myfSearch;

    public boolean getMyfSearch() {
        return myfSearch;
    }

    public void setMyfSearch(boolean myfSearch) {
        this.myfSearch = myfSearch;
    }

    public void setActiveBooking(boolean activeBooking) {
        this.activeBooking = activeBooking;
    }

    public boolean getActiveBooking() {
        return activeBooking;
    }

    public boolean getWait() {
        return wait;
    }

    public void setWait(boolean wait) {
        this.wait = wait;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getCabDisplayName() {
        return cabDisplayName;
    }

    public void setCabDisplayName(String cabDisplayName) {
        this.cabDisplayName = cabDisplayName;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public String getDropAddress() {
        return dropAddress;
    }

    public void setDropAddress(String dropAddress) {
        this.dropAddress = dropAddress;
    }

    public String getTripStartOtp() {
        return tripStartOtp;
    }

    public void setTripStartOtp(String tripStartOtp) {
        this.tripStartOtp = tripStartOtp;
    }

    public double[] getDropLocation() {
        return dropLocation;
    }

    public void setDropLocation(double[] dropLocation) {
        this.dropLocation = dropLocation;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public void setCabNumber(String cabNumber) {
        this.cabNumber = cabNumber;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(String driverNumber) {
        this.driverNumber = driverNumber;
    }

    public long getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(long bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public double[] getPickUpLocation() {
        return pickUpLocation;
    }

    public void setPickUpLocation(double[] pickUpLocation) {
        this.pickUpLocation = pickUpLocation;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }





    public boolean getBookingConfirmed() {
        return bookingConfirmed;
    }

    public void setBookingConfirmed(boolean bookingConfirmed) {
        this.bookingConfirmed = bookingConfirmed;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public BookingStatus getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(BookingStatus bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public boolean getApp() {
        return app;
    }

    public void setApp(boolean app) {
        this.app = app;
    }

    public String getProviderMongoId() {
        return providerMongoId;
    }

    public CancellationType getCancellationType() {
        return cancellationType;
    }

    public void setCancellationType(CancellationType cancellationType) {
        this.cancellationType = cancellationType;
    }

    public void setProviderMongoId(String providerMongoId) {
        this.providerMongoId = providerMongoId;
    }

    private long queryDate;

    public void setQueryDate(long queryDate) {
        this.queryDate = queryDate;
    }

    public long getDestinationCityId() {
        return destinationCityId;
    }

    public void setDestinationCityId(long destinationCityId) {
        this.destinationCityId = destinationCityId;
    }

    public long getOriginCityId() {
        return originCityId;
    }

    public void setOriginCityId(long originCityId) {
        this.originCityId = originCityId;
    }

    public int getTripDurationDays() {
        return tripDurationDays;
    }

    public void setTripDurationDays(int tripDurationDays) {
        this.tripDurationDays = tripDurationDays;
    }

    public boolean getRideTrackingSupported() {
        return rideTrackingSupported;
    }

    public void setRideTrackingSupported(boolean rideTrackingSupported) {
        this.rideTrackingSupported = rideTrackingSupported;
    }

    public String getOriginCity() {
        return originCity;
    }

    public void setOriginCity(String originCity) {
        this.originCity = originCity;
    }

    public String getDestinationCity() {
        return destinationCity;
    }

    public void setDestinationCity(String destinationCity) {
        this.destinationCity = destinationCity;
    }

    public String getCouponApplied() {
        return couponApplied;
    }

    public void setCouponApplied(String couponApplied) {
        this.couponApplied = couponApplied;
    }

    public Double getDropEta() {
        return dropEta;
    }

    public void setDropEta(Double dropEta) {
        this.dropEta = dropEta;
    }

    public void setSurgeConfirmId(String surgeConfirmId) {
        this.surgeConfirmId = surgeConfirmId;
    }

    public String getSurgeConfirmUrl() {
        return surgeConfirmUrl;
    }
    public void setSurgeConfirmUrl(String surgeConfirmUrl) {
        this.surgeConfirmUrl = surgeConfirmUrl;
    }

    public void setDriverCancelled(boolean driverCancelled) {
        this.driverCancelled = driverCancelled;
    }

    public String getDriverPic() {
        return this.driverPic;
    }

    public void setDriverPic(String driverPic) {
        this.driverPic = driverPic;
    }

    public double getDriverRating() {
        return this.driverRating;
    }

    public void setDriverRating(double driverRating) {
        this.driverRating = driverRating;
    }

    public void setEditDestinationSupported(boolean editDestinationSupported){
        this.editDestinationSupported = editDestinationSupported;
    }

    public boolean getCancellationReasonRequired() {
        return cancellationReasonRequired;
    }

    public void setCancellationReasonRequired(boolean cancellationReasonRequired) {
        this.cancellationReasonRequired = cancellationReasonRequired;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public List<Rider> getRiders() {
        return riders;
    }

    public void setRiders(List<Rider> riders) {
        this.riders = riders;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    /**
     * Amount-with-units pair with no setters, used for trip distance, duration and wait time;
     * neither part is checked, so both may be null.
     */
    public static class Quantity implements Serializable {

        public Quantity(Integer value, String units) {
            this.value = value;
            this.units = units;
        }

        private Integer value;
        private String units;

        public Integer getValue() {
            return value;
        }

        public String getUnits() {
            return units;
        }
    }

    /**
     * Label and amount for one line of the fare breakup, set only through the constructor; value
     * is boxed and may be null.
     */
    public static class FareBreakupSegment implements Serializable {


        public FareBreakupSegment(String displayText, Double value) {
            this.displayText = displayText;
            this.value = value;
        }

        private String displayText;
        private Double value;

        public String getDisplayText() {
            return displayText;
        }

        public Double getValue() {
            return value;
        }
    }

    /**
     * Latitude-first coordinate pair for the driver's position, set only through the constructor.
     */
    public static class Location implements Serializable {


        public Location(Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        private Double latitude;
        private Double longitude;

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }
    }

    /**
     * Mutable fare and trip summary whose amounts are boxed Doubles that stay null until set. None
     * is computed from another; payableAmount, for example, is stored as given rather than derived
     * from amount, discount or advance.
     */
    public static class TripInfo implements Serializable {
        private Double amount;
        private Double payableAmount;
        private Double discount;
        private Double advance;
        private Double convienceCharge;
        private Long rideTime;
        private String displayAmount;
        private Quantity distance;
        private Quantity waitTime;
        private String tripInfoDescription;
        /**
         * Defaults to true, so getBillingEnabled returns true unless setBillingEnabled(false) is
         * called.
         */
        private boolean billingEnabled = true;

        public Long getRideTime() {
            return rideTime;
        }

        public void setRideTime(Long rideTime) {
            this.rideTime = rideTime;
        }

        public String getDisplayAmount() {
            return displayAmount;
        }

        public void setDisplayAmount(String displayAmount) {
            this.displayAmount = displayAmount;
        }

        public Quantity getDistance() {
            return distance;
        }

        public void setDistance(Quantity distance) {
            this.distance = distance;
        }

        public Quantity getWaitTime() {
            return waitTime;
        }

        public void setWaitTime(Quantity waitTime) {
            this.waitTime = waitTime;
        }

        public Double getAmount() {
            return amount;
        }

        public void setAmount(Double amount) {
            this.amount = amount;
        }

        public Double getPayableAmount() {
            return payableAmount;
        }

        public void setPayableAmount(Double payableAmount) {
            this.payableAmount = payableAmount;
        }

        public Double getDiscount() {
            return discount;
        }

        public void setDiscount(Double discount) {
            this.discount = discount;
        }

        public Double getAdvance() {
            return advance;
        }

        public void setAdvance(Double advance) {
            this.advance = advance;
        }

        public Double getConvienceCharge() {
            return convienceCharge;
        }

        public void setConvienceCharge(Double convienceCharge) {
            this.convienceCharge = convienceCharge;
        }

        public String getTripInfoDescription() {
            return tripInfoDescription;
        }

        public void setTripInfoDescription(String tripInfoDescription) {
            this.tripInfoDescription = tripInfoDescription;
        }

        public boolean getBillingEnabled() {
            return billingEnabled;
        }

        public void setBillingEnabled(boolean billingEnabled) {
            this.billingEnabled = billingEnabled;
        }

    }

    /**
     * Pairs each cancellation kind with its string form; fromString maps a string back to a
     * constant.
     */
    public enum CancellationType {
        SERVER("Server"),
        CALL("CALL");

        /**
         * Public and not final, so assigning to it changes what fromString matches for every
         * caller in the process.
         */
        public String cancelType;

        CancellationType(String cancelType) {
            this.cancelType = cancelType;
        }

        public String getCancelType() {
            return this.cancelType;
        }

        /**
         * Scans the constants in order with a case-insensitive match, so "server" and "Call"
         * resolve to SERVER and CALL. Null, empty or unmatched input also falls back to SERVER, so
         * a caller cannot tell an unknown value from a real SERVER one.
         */
        public static CancellationType fromString(String value) {

            for (CancellationType cancel: CancellationType.values()) {
                if (cancel.getCancelType().equalsIgnoreCase(value)) {
                    return cancel;
                }
            }
            return CancellationType.SERVER;
        }
    }

    /**
     * Maps provider status strings to constants and display labels. The string values mix upper
     * case and lower snake case. Several constants share one label, such as RIDE_END and
     * RIDE_COMPLETE both showing "Ride completed", so a label cannot be mapped back to a single
     * constant.
     */
    public enum BookingStatus {
        BOOKED("BOOKED","Active"),
        CANCELLED("CANCELLED","Booking cancelled"),
        PROCESSING("PROCESSING","Booking in process"),
        PAYMENT_FAILURE("payment_failure","Payment failed"),
        RIDE_STARTED("ride_started","Ride in progress"),
        RIDE_END("ride_end","Ride completed"),
        RIDE_COMPLETE("ride_complete","Ride completed"),
        NO_BOOKING("no_booking","Booking rejected"),

        CALL_DRIVER("call_driver","Driver enroute"),

        ARRIVING("arriving","Driver enroute"),

        IN_PROGRESS("in_progress","Ride in progress"),
        APPROVED("approved","Payment pending"),
        REJECTED("rejected","No cabs found"),
        SUPPLIER_ACCEPTED("supplier_accepted","Payment pending"),
        DRIVER_ASSIGNED("driver_assigned","Driver assigned"),
        PAYMENT_PENDING("payment_pending","Payment pending"),
        BOOKING_FAILURE("booking_failure","Booking failed"),
        BOOKING_EXPIRED("booking_expired","Booking timed out"),

        SURGE_PRICING("surge_pricing","Surcharge"),
        //Searching for a driver
        ALLOTMENT_RETRYING("allotment_retrying", "Searching Driver");

        /**
         * bookingStatus is the string matched by fromStatusValue; displayName is only the text
         * shown for it.
         */
        private String bookingStatus;
        private String displayName;

        BookingStatus(String bookingStatus,String displayName) {
            this.bookingStatus = bookingStatus;
            this.displayName = displayName;
        }

        public String getStatusValue() {
            return this.bookingStatus;
        }
        public String getDisplayName() { return this.displayName;}

        /**
         * The match ignores case, so "booked" and "RIDE_STARTED" both resolve. Null or unknown
         * input returns REJECTED, which isTerminal counts as terminal, so an unrecognised status
         * makes both isTerminal and isStale report true.
         */
        public static BookingStatus fromStatusValue(String value) {

            for (BookingStatus booking: BookingStatus.values()) {
                if (booking.getStatusValue().equalsIgnoreCase(value)) {
                    return booking;
                }
            }
            return BookingStatus.REJECTED;
        }

    }

    public Double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(Double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public Surcharge getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(Surcharge surcharge) {
        this.surcharge = surcharge;
    }

    /**
     * Reports whether a booking no longer needs live handling. Terminal statuses count as stale at
     * once; for any other status only the pickup time is checked, and a future pickup is never
     * stale.
     */
    public boolean isStale() {
        // This check runs before any date arithmetic, so a terminal booking with a future date is
        // still stale.
        if (isTerminal()) {
            return true;
        }
        // cal1 holds the current time and cal2 the booking date, so DIFF is positive for a future
        // pickup and negative for a past one.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(new Date(getBookingDate()));
        long DIFF = cal2.getTimeInMillis() - cal1.getTimeInMillis();
        // Integer division truncates toward zero, so any gap under one second, in either
        // direction, becomes 0.
        long intValue = (DIFF / (1000));

        // A booking date exactly now, or less than a second past, gives 0 and falls through to the
        // check below, which returns false for it.
        if (intValue > 0) {
            return false;
        }
        // Example: a pickup 5 hours ago gives DIFF = -18,000,000 ms and intValue = -18,000; since
        // 18,000 > 14,400, the result is true. A pickup exactly 4 hours ago gives 14,400, which is
        // not greater, so the result is false.
        return Math.abs(intValue) > 14400; //stale once the booking date is more than 4 hours past
    }



    /**
     * True for exactly eight statuses: CANCELLED, RIDE_COMPLETE, RIDE_END, NO_BOOKING, REJECTED,
     * PAYMENT_FAILURE, BOOKING_FAILURE and BOOKING_EXPIRED. Calling equals on the constant means a
     * null status returns false rather than throwing.
     */
    public boolean isTerminal() {
        return BookingStatus.CANCELLED.equals(getBookingStatus()) || BookingStatus.RIDE_COMPLETE
                .equals(getBookingStatus()) || BookingStatus.RIDE_END.equals(getBookingStatus())
                || BookingStatus.NO_BOOKING.equals(getBookingStatus()) || BookingStatus.REJECTED
                .equals(getBookingStatus()) || BookingStatus.PAYMENT_FAILURE.equals(getBookingStatus())
                || BookingStatus.BOOKING_FAILURE.equals(getBookingStatus()) || BookingStatus.BOOKING_EXPIRED
                .equals(getBookingStatus());
    }

    /**
     * True for the six statuses BOOKED, CALL_DRIVER, IN_PROGRESS, RIDE_STARTED, DRIVER_ASSIGNED
     * and ARRIVING, compared by identity, which is exact for enum constants. PROCESSING, APPROVED,
     * SUPPLIER_ACCEPTED, PAYMENT_PENDING, SURGE_PRICING, ALLOTMENT_RETRYING and null are neither
     * ongoing nor terminal.
     */
    public boolean isOngoing() {
        return (BookingStatus.BOOKED == getBookingStatus()||
                BookingStatus.CALL_DRIVER == getBookingStatus() ||
                BookingStatus.IN_PROGRESS== getBookingStatus() ||
                BookingStatus.RIDE_STARTED == getBookingStatus() ||
                BookingStatus.DRIVER_ASSIGNED==getBookingStatus() ||
                BookingStatus.ARRIVING==getBookingStatus());

    }

    /**
     * Builds the cab label from the display name, falling back to the car type and then to an
     * empty string, and adds the model only when it differs from that label. Display name Sedan
     * with model Compact gives "Sedan (Compact)". No name or type with model Compact gives
     * "Compact". Name Sedan with model "sedan" gives "Sedan", because the comparison ignores case.
     */
    public String getCabDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.isNotEmpty(getCabDisplayName())?getCabDisplayName():(getCarType() != null ? getCarType() : ""));

        // The model is compared against the whole label built so far, so a model that appears only
        // inside a longer label is still appended; for example, "Sedan Compact" with model Compact
        // gives "Sedan Compact (Compact)".
        if (StringUtils.isNotEmpty(getCarModel()) && !getCarModel().equalsIgnoreCase(sb.toString())) {
            // Parentheses are added only when there is already a label before the model.
            sb.append(StringUtils.isEmpty(sb.toString()) ? getCarModel() : " (" + getCarModel() + ")");
        }
        return sb.toString();

    }

    /**
     * Formats the surcharge for display: null when no surcharge is set, a trailing x for the
     * multiplier type, and a leading plus for any other type. A value that prints as 1.5 becomes
     * "1.5x" as a multiplier, or "+1.5" otherwise.
     */
    public String getSurchargeText() {
        Surcharge surcharge = getSurcharge();
        String surchargeText = null;
        if (surcharge != null) {
            if (surcharge.getSurchargeType() == Surcharge.SURCHARGETYPE.MULITPLIER) {
                surchargeText = String.valueOf(surcharge.getValue()) + "x";
            }
            else {
                surchargeText = "+"+String.valueOf(surcharge.getValue());
            }
        }
        return surchargeText;
    }

    public List<WayPoint> getWayPoints(){
        return wayPoints;
    }

    public void setWayPoints(List<WayPoint> wayPoints){
        this.wayPoints = wayPoints;
    }

    /**
     * Writes request fields into the given booking and returns that same instance, so the argument
     * is changed in place rather than copied. Fields the request does not cover, such as status,
     * provider and driver data, keep whatever the booking already held.
     */
    public static Booking applyRequest(Booking booking, BookCabRequest request) {

        // Throws NullPointerException if the request has no pickup date, before any other field is
        // written.
        booking.setBookingDate(request.getPickUpDate().getTime());

        booking.setPickupAddress(request.getPickUpAddress());
        // Arrays are stored longitude first: index 1 receives latitude and index 0 receives
        // longitude.
        double[] pickupLoc = new double[2];
        pickupLoc[1] = request.getPickUpLatitude();
        pickupLoc[0] = request.getPickUpLongitude();
        booking.setPickUpLocation(pickupLoc);
        // Without a cab filter, carType and cabDisplayName keep their earlier values instead of
        // being cleared.
        if(request.getCabFilter()!=null) {
            booking.setCarType(request.getCabFilter().getType());
            booking.setCabDisplayName(request.getCabFilter().getDisplayName());
        }
        // Runs after the filter copy, so a non-empty request display name overrides the filter's
        // display name.
        if(StringUtils.isNotEmpty(request.getDisplayName()))
            booking.setCabDisplayName(request.getDisplayName());
        booking.setDropAddress(request.getDropAddress());
        // Drop coordinates use the same [longitude, latitude] layout as pickup.
        double[] dropLoc = new double[2];
        dropLoc[1] = request.getDropLatitude();
        dropLoc[0] = request.getDropLongitude();
        booking.setDropLocation(dropLoc);

        booking.setMobile(request.getCustomerPhoneNumber());
        booking.setEmail(request.getCustomerEmail());
        booking.setProductType(request.getProductType());
        booking.setRideTrackingSupported(request.isRideTrackingSupported());
        booking.setCarTypeId(request.getTypeId());
        booking.setCancellationReasonRequired(request.isCancellationReasonRequired());
        booking.setEditDestinationSupported(request.isEditDestinationSupported());
        return booking;
    }
}
