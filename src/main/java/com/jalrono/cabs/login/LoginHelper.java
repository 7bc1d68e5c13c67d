/*
 * Static helpers for login state: the checks read the shared IxiAuth and tracker instances, and
 * logout clears local user data.
 */
package com.jalrono.cabs.login;

import android.content.Context;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabslib.common.helpers.SavedPlacesManager;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.AppInfo;

public final class LoginHelper {

    public static boolean isAuthenticated(Context context) {
        return IxiAuth.getInstance()
                .isAuthenticated();
    }

    /**
     * True only when both the tracker's attribution target matches and the named package is
     * installed.
     */
    public static boolean isMicromaxSsoAvailable(Context context) {
        return JalronoTracker.AttributionTarget.MICROMAX == JalronoTracker.getInstance()
                .getAttributionTarget()
                && AppInfo.isPackageInstalled(context, "com.micromaxinfo.sso");
    }

    /**
     * Removes the saved home and work places, then ends the IxiAuth session, then asks AuthManager
     * to delete the access tokens.
     */
    public static void logout(Context context) {
        SavedPlacesManager.deletePlace(context, SavedPlacesManager.getHomePlace(context));
        SavedPlacesManager.deletePlace(context, SavedPlacesManager.getWorkPlace(context));

        IxiAuth.getInstance()
                .logout();
        AuthManager.getInstance(context)
                .deleteAllAccessTokens(context);
    }
}
