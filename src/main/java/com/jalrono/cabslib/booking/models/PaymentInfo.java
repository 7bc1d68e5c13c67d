package com.jalrono.cabslib.booking.models;

import com.jalrono.lib.auth.common.AuthResult;

import java.util.List;

/**
 * The payment methods a provider offers the rider, and the id of the one last used.
 */
public class PaymentInfo implements AuthResult {

    private String paymentId;
    private List<PaymentMethod> paymentMethods;

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }
}
