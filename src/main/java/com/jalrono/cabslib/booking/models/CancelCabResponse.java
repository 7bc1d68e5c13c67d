/*
 * Holds a provider's reply to a cancellation: an error flag, a status string, a refund amount and
 * the provider id it came from.
 */
package com.jalrono.cabslib.booking.models;

import com.jalrono.lib.auth.common.AuthResult;

import java.io.Serializable;

public class CancelCabResponse implements AuthResult,Serializable {


    private static final long serialVersionUID = -6401268737911317402L;
    private int providerId;
    private String message;
    private boolean error;
    private String status;
    /**
     * Primitive, so a response that never set a refund reads as 0.0, the same as a zero refund.
     */
    private double refundAmount;


    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }



    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(double refundAmount) {
        this.refundAmount = refundAmount;
    }
}
