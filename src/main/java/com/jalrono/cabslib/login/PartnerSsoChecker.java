/*
 * Reports whether the partner single sign-on app can be used. This needs both the tracker's
 * attribution target to be the partner one and the partner's SSO package to be installed. The
 * attribution check runs first, so the package lookup happens only for that target.
 */
package com.jalrono.cabslib.login;

import android.content.Context;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.AppInfo;

public final class PartnerSsoChecker {

    public static boolean isPartnerSsoInstalled(Context context){
        return JalronoTracker.AttributionTarget.MICROMAX ==
                JalronoTracker.getInstance().getAttributionTarget() &&
                AppInfo.isPackageInstalled(context, "com.micromaxinfo.sso");
    }
}
