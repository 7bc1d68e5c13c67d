/*
 * Holds one country's code, name and dialling number, and finds a Country in CountryList by dial
 * code or by country code. Each lookup scans a freshly built list in order and returns the first
 * match, or a new India entry when nothing matches or the input is null or empty.
 */
package com.jalrono.lib.auth.signup.model;

import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;

public class Country implements Serializable {
    private static final long serialVersionUID = 3366337552158840519L;
    private String countryCode;
    private String name;
    private int isdCode;

    public String getCountryCode() {
        return countryCode;
    }

    public String getName() {
        return name;
    }

    public int getIsdCode() {
        return isdCode;
    }

    public Country(String countryCode, String name, int isdCode) {
        this.countryCode = countryCode;
        this.name = name;
        this.isdCode = isdCode;
    }

    /**
     * Builds the text that the dial-code lookup compares against; for example, isdCode 91 gives
     * "+91".
     */
    public String getDialCode() {
        return "+" + getIsdCode();
    }

    // Falls back to India when no country matches.
    public static Country findByDialCode(final String dialCode) {
        if (StringUtils.isNotEmpty(dialCode)) {
            for (final Country country : CountryList.getAllCountries()) {
                // The input must include the plus sign, so "91" matches nothing and falls back,
                // while "+91" matches the India entry in the list.
                if (country.getDialCode().equalsIgnoreCase(dialCode)) {
                    return country;
                }
            }
        }

        return new Country("in", "India", 91);
    }

    // Falls back to India when no country matches.
    public static Country findByCountryCode(final String countryCode) {
        if (StringUtils.isNotEmpty(countryCode)) {
            for (final Country country : CountryList.getAllCountries()) {
                if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                    return country;
                }
            }
        }

        return new Country("in", "India", 91);
    }
}
