/*
 * Holds the currency code read once from default preferences when init runs, defaulting to "INR",
 * and maps codes to display symbols. getInstance returns null and logs an error until init has
 * been called, so init must run at application start.
 */
package com.jalrono.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class CurrencyUtils {

    private static final String TAG = "c";

    private String currencyCode;

    private static CurrencyUtils instance;

    /**
     * initialize currencyUtils preference from the application class.
     */
    public static void init(Context context) {
        // Each call replaces the instance, which is how a changed preference gets picked up.
        instance = new CurrencyUtils(context);
    }

    private CurrencyUtils(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        currencyCode = defaultPrefs.getString(context.getResources().getString(
                R.string.currency), "INR");
    }

    public static CurrencyUtils getInstance() {
        if (instance == null) {
            Log.e(TAG, "init currencyUtils from Application file "
                    + " to use it");
            return null;
        }
        return instance;
    }

    /**
     * A null argument uses the stored code. Matching ignores case, so "usd" gives "$", and an
     * unlisted code such as "JPY" is returned as it is.
     */
    public String getSymbol(String currencyCode) {
        if(currencyCode == null){
            currencyCode = getCurrencyCode();
        }
        if (currencyCode.equalsIgnoreCase("INR"))
            return "₹";
        else if (currencyCode.equalsIgnoreCase("USD"))
            return "$";
        else if (currencyCode.equalsIgnoreCase("GBP"))
            return "£";
        else if (currencyCode.equalsIgnoreCase("EUR"))
            return "€";
        else
            return currencyCode;
    }

    /**
     * get current selected currency.
     */
    public String getCurrencyCode() {
        return currencyCode;
    }
}
