package com.jalrono.cabslib.search.models;

import java.io.Serializable;

/**
 * An extra charge on a fare: a multiplier of it (e.g. 1.5x) or a fixed amount added to it.
 */
public class Surcharge implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SURCHARGETYPE {
        MULITPLIER, FIXED
    }

    private String name;
    private String description;
    private double value;
    private SURCHARGETYPE surchargeType;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public SURCHARGETYPE getSurchargeType() {
        return surchargeType;
    }

    public void setSurchargeType(SURCHARGETYPE surchargeType) {
        this.surchargeType = surchargeType;
    }
}
