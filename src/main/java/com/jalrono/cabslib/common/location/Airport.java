/*
 * A Location identified only by a code string, kept exactly as passed.
 */
package com.jalrono.cabslib.common.location;

public class Airport implements Location {

    private String code;

    public Airport(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
