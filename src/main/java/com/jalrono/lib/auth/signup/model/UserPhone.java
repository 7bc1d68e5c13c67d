package com.jalrono.lib.auth.signup.model;

import java.io.Serializable;

/**
 * Represents user phone number.
 */
public class UserPhone implements Serializable {

    private String isdCode;
    private String countryCode;
    private String phoneNumber;

    /**
     * Nothing is validated, so null or blank parts pass through unchanged.
     */
    public UserPhone(String isdCode, String countryCode, String phoneNumber) {
        this.isdCode = isdCode;
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Returns the ISD Code of the phone number.
     */
    public String getIsdCode() {
        return isdCode;
    }

    /**
     * Returns the country code of the phone number.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Returns the phone number.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
