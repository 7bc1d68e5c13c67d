/*
 * Plain holder for one payment option's id, type, name, description and icon URL, with no
 * validation; every field starts null.
 */
package com.jalrono.cabslib.booking.models;

import java.io.Serializable;

public class PaymentMethod implements Serializable{


    /**
     * No equals or hashCode is defined, so two instances with the same id are still unequal.
     */
    private String paymentMethodId;

    private String description;
    private String type;
    private String name;
    private String iconUrl;

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
