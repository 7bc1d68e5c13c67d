package com.jalrono.cabslib.search.models;

import java.io.Serializable;

/**
 * A provider's phone contact. The number is dialled as prefix followed by number.
 */
public class CabProviderContact implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String number;
    private String prefix;

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
