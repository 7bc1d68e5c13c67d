/*
 * Creates four sans-serif typefaces once and keeps them in static fields for the getters, which
 * return null until init has run. Regular and default use the same family and style, and light
 * uses the light family.
 */
package com.jalrono.lib.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.crashlytics.android.Crashlytics;

@Deprecated
public final class AppTypefaces {

    private static Typeface boldTypeface;
    private static Typeface regularTypeface;
    private static Typeface lightTypeface;
    private static Typeface defaultTypeface;

    private static boolean isInitialized;

    public static void init(Context context) {
        try {
            // The flag turns repeated init calls into no-ops after the first success.
            if (!isInitialized) {
                boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
                regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
                lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                defaultTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
                isInitialized = true;
            }
        } catch (Exception ex) {
            boldTypeface = Typeface.create((Typeface) null, Typeface.BOLD);
            regularTypeface = Typeface.create((Typeface) null, Typeface.NORMAL);
            lightTypeface = Typeface.create((Typeface) null, Typeface.NORMAL);
            defaultTypeface = Typeface.create((Typeface) null, Typeface.NORMAL);
            Crashlytics.logException(ex);
        }
    }

    public static Typeface getDefaultTypeface() {
        return defaultTypeface;
    }

    public static Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public static Typeface getLightTypeface() {
        return lightTypeface;
    }

    public static Typeface getRegularTypeface() {
        return regularTypeface;
    }
}
