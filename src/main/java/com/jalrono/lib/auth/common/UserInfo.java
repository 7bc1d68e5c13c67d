/*
 * Profile fields for the signed-in user, built by AuthResponseParser from the "info" object of a
 * login response and read by LoginTracker for analytics and crash reports. Every field is
 * optional: strings stay null and booleans false when the matching key is absent.
 */
package com.jalrono.lib.auth.common;

import org.json.JSONObject;

public final class UserInfo
{
    private String name;

    private String firstName;

    private String lastName;

    private String email;

    /**
     * Filled from the "mobile" key of info.
     */
    private String phone;

    private String prefix;

    /**
     * Country of the phone number, e.g. "IN".
     */
    private String countryCode;

    private String fullName;

    /**
     * Filled from "isPhNoVerified"; it is also false when that key was absent.
     */
    private boolean phoneVerified;

    private boolean emailVerified;

    /**
     * Read from the data object rather than from info, and set only when info is present.
     */
    private boolean emailUpdateRequired;

    /**
     * Raw "places" object taken from the data object next to info and kept unparsed; null when
     * absent.
     */
    private JSONObject places;


    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getFullName()
    {
        return fullName;
    }

    public boolean isPhoneVerified()
    {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified)
    {
        this.phoneVerified = phoneVerified;
    }

    public void setEmailVerified(boolean emailVerified)
    {
        this.emailVerified = emailVerified;
    }

    public JSONObject getPlaces()
    {
        return places;
    }

    public void setPlaces(JSONObject places)
    {
        this.places = places;
    }

    public boolean isEmailVerified() { return emailVerified; }
    public void setEmailUpdateRequired(boolean emailUpdateRequired) { this.emailUpdateRequired = emailUpdateRequired; }


}
