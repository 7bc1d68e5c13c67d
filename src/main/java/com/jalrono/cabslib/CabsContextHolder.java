/*
 * Keeps one process-wide context for the library. init stores the given context and replaces any
 * earlier holder, and getInstance throws a RuntimeException if init has not run.
 */
package com.jalrono.cabslib;

import android.content.Context;
import android.support.annotation.NonNull;

public class CabsContextHolder {

    public static final String TAG = "a";

    private static CabsContextHolder instance;

    private Context appContext;

    private CabsContextHolder(@NonNull Context context) {
        // Stored as passed, not converted to the application context.
        this.appContext = context;
    }

    public static CabsContextHolder getInstance() {
        if (instance == null) {
            throw new RuntimeException("IxiCabs has not been initialized.");
        }

        return instance;
    }

    public static void init(@NonNull Context context) {
        instance = new CabsContextHolder(context);
    }

    public Context getContext() {
        return appContext;
    }
}
