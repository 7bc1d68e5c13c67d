package com.jalrono.lib.utils;

import android.net.Uri;

public final class UriUtils {

    /**
     * When the parameter is absent under the given name, the upper-case name is tried, so "pnr"
     * then "PNR". uri and parameter must not be null.
     */
    public static String getQueryParameterIgnoreCase(Uri uri, String parameter) {
        Uri myUri = uri;

        String value = myUri.getQueryParameter(parameter);
        if (value == null)
            value = myUri.getQueryParameter(parameter.toUpperCase());
        else
            value = myUri.getQueryParameter(parameter.toLowerCase());

        return value;
    }
}
