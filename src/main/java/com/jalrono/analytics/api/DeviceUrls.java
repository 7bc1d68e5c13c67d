package com.jalrono.analytics.api;

import android.content.Context;

import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;

/**
 * Provides util methods to get urls to work with the device endpoints
 */
public final class DeviceUrls {

    /**
     * Identifies the install by Android ID plus package name, so two apps on one device get
     * distinct URLs.
     */
    public static String getDeviceUrl(Context context) {
        return NetworkUtils.getBaseUrl() + "/rest/api/v_1/devices/" + AppUtils.getAndroidId(context) + "/" + context.getPackageName();
    }

    /**
     * context is unused here because the collection endpoint has no per-device segment.
     */
    public static String getDevicesUrl(Context context) {
        return NetworkUtils.getBaseUrl() + "/rest/api/v_1/devices";
    }
}
