/*
 * Holds the result of checking a coupon code: whether it is valid, a description message, the
 * coupon amount as text, and optional advance and estimated fare figures.
 */
package com.jalrono.cabslib.booking.models;

import java.io.Serializable;

public class Coupon implements Serializable{


    private String couponCode;
    /**
     * Exposed through isValid and setValid, the bean pattern for a boolean field with this name;
     * it is false until set.
     */
    private boolean isValid;
    private String descMessage;
    /**
     * Kept as a string, unlike advanceAmount and estimatedFare, which are boxed Doubles that stay
     * null until set.
     */
    private String couponAmount;
    private String category;
    private Double advanceAmount;
    private Double estimatedFare;

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getDescMessage() {
        return descMessage;
    }

    /**
     * Whatever text is passed here becomes the value returned by getDescMessage.
     */
    public void setDescMessage(String errorMsg) {
        this.descMessage = errorMsg;
    }

    public String getCouponAmount() {
        return couponAmount;
    }

    public void setCouponAmount(String couponAmount) {
        this.couponAmount = couponAmount;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Double getAdvanceAmount() {
        return advanceAmount;
    }

    public void setAdvanceAmount(Double advanceAmount) {
        this.advanceAmount = advanceAmount;
    }

    public Double getEstimatedFare() {
        return estimatedFare;
    }

    public void setEstimatedFare(Double estimatedFare) {
        this.estimatedFare = estimatedFare;
    }
}
