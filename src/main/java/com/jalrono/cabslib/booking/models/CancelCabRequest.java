/*
 * Carries what a cancellation call needs. fromBooking builds one from an existing Booking by
 * copying its identity, contact, cab-type and product fields, and adds the user name returned by
 * IxiAuth.getInstance(). The reason fields can then be set before the request is sent.
 */
package com.jalrono.cabslib.booking.models;

import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.IxiAuth;

import java.io.Serializable;

public class CancelCabRequest implements Serializable{

    /**
     * Fixed so serialized requests stay readable across recompiles; changing it breaks
     * deserialization of earlier instances.
     */
    private static final long serialVersionUID = 2382467654182690501L;
    private String bookingId;
    private int providerId;
    private String mobile;
    private String email;
    private String cancellationReason;
    private boolean cancellationReasonRequired;
    private boolean app;
    private String customerName;
    private String cabDisplayName;
    private String carTypeId;
    private ProductType productType;
    private double[] pickUpLocation;
    private String providerName;

    public boolean getApp() {
        return app;
    }

    public void setApp(boolean app) {
        this.app = app;
    }

    public String getCarTypeId() {
        return carTypeId;
    }

    public void setCarTypeId(String carTypeId) {
        this.carTypeId = carTypeId;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCancellationReason() {
        return cancellationReason;
    }

    public void setCancellationReason(String cancellationReason) {
        this.cancellationReason = cancellationReason;
    }

    public boolean getCancellationReasonRequired() {
        return cancellationReasonRequired;
    }

    public void setCancellationReasonRequired(boolean cancellationReasonRequired) {
        this.cancellationReasonRequired = cancellationReasonRequired;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    /**
     * Builds a new request without changing the booking. cabDisplayName and pickUpLocation are not
     * copied, and cancellationReason stays null.
     */
    public static CancelCabRequest fromBooking(Booking booking) {
        CancelCabRequest request = new CancelCabRequest();
        // A provider id of 0 is treated as missing, and the id is parsed from providerMongoId
        // instead. For example, 0 with "42" yields 42, while a null or non-numeric providerMongoId
        // throws NumberFormatException.
        request.setProviderId(booking.getProviderId()!=0?booking.getProviderId():Integer.parseInt(booking.getProviderMongoId()));
        request.setMobile(booking.getMobile());
        request.setEmail(booking.getEmail());
        request.setApp(booking.getApp());
        // Read from the IxiAuth singleton, so the value depends on its state at call time, not on
        // the booking.
        request.setCustomerName(IxiAuth.getInstance().getUserName());
        request.setBookingId(booking.getBookingId());
        request.setProviderName(booking.getProviderName());
        request.setCarTypeId(booking.getCarTypeId());
        request.setCancellationReasonRequired(booking.getCancellationReasonRequired());
        request.setProductType(booking.getProductType());
        return request;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getProviderName() {
        return providerName;
    }
}
