/*
 * A Location identified only by a code string, kept exactly as passed to the constructor.
 */
package com.jalrono.cabslib.common.location;

public class RailwayStation implements Location {

    private String code;

    public RailwayStation(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
