/*
 * Builds the token-sync URL by appending a fixed API path to the base URL that NetworkUtils
 * currently returns.
 */
package com.jalrono.lib.components.helper;

import android.content.Context;

import com.jalrono.lib.utils.NetworkUtils;

public final class TokenSyncUrlHelper {

    public static String getTokenSyncUrl(Context context) {
        return NetworkUtils.getBaseUrl().concat("/api/v2/users/sync/notification/tokens");
    }
}
