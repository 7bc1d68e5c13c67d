/*
 * Reads a query parameter from a Uri, retrying with the upper-cased name when the name as given
 * has no value.
 */
package com.jalrono.lib.utils;

import android.net.Uri;

public final class UriUtils {

    public static String getQueryParameterIgnoreCase(Uri uri, String parameter) {
        String value = uri.getQueryParameter(parameter);
        if (value == null)
            value = uri.getQueryParameter(parameter.toUpperCase());
        else
            value = uri.getQueryParameter(parameter.toLowerCase());

        return value;
    }
}
