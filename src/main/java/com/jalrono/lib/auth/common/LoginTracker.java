/*
 * Reports authentication outcomes and the signed-in user to the analytics and crash-reporting
 * services reached through JalronoTracker. The two result methods classify an AuthResult: a null
 * grant type records nothing, a null result or an AuthError records one error event, and a
 * LoginSuccess records a success event plus one property map sent to five further event sinks. Any
 * other AuthResult type, such as MmxResponse, records nothing. trackUserLogin is separate: it
 * copies the uid and the non-empty profile fields into the user profile, Crashlytics and the
 * Appsee module.
 */
package com.jalrono.lib.auth.common;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.StringUtils;

import java.util.HashMap;

public final class LoginTracker
{

    public static void trackLoginResult(Context context, AuthResult authResult,
        IxiAuth.GrantType grantType)
    {
        // grantType supplies both the event label, through getGrantValue, and the "Login Platform"
        // value, so a null one ends tracking before any event is sent.
        if (grantType == null)
        {
            return;
        }
        if (authResult == null || authResult instanceof AuthError)
        {
            JalronoTracker.getInstance().getGoogleAnalyticsModule()
                .sendEvent("Login", "Error", grantType.getGrantValue());
            return;
        }
        else if (authResult instanceof LoginSuccess)
        {
            JalronoTracker.getInstance().getGoogleAnalyticsModule()
                .sendEvent("Login", "Successful", grantType.getGrantValue());
            HashMap<String, Object> prop = new HashMap<>();
            prop.put("Login Platform", grantType.toString());
            // Only the EMAILPSSWD grant adds "Login Type" "Sign-in"; other grant types send the
            // map with "Login Platform" alone.
            if (grantType == IxiAuth.GrantType.EMAILPSSWD)
            {
                prop.put("Login Type", "Sign-in");
            }
            JalronoTracker.getInstance().sendCleverTapEvent("Login", prop);
            JalronoTracker.getInstance().sendBranchEvent("Login", prop);
            JalronoTracker.getInstance().sendFabricEvent("Login", prop);
            JalronoTracker.getInstance().sendFacebookEvent(context, "Login", prop);
            JalronoTracker.getInstance().getKochavaModule().trackEvent("Login", prop);
        }
    }

    /**
     * Follows trackLoginResult, including the "Login" category for the analytics event, but always
     * adds "Login Type" "Sign-up" to the property map whatever the grant type.
     */
    public static void trackSignUpResult(Context context, AuthResult authResult,
        IxiAuth.GrantType grantType)
    {

        if (grantType == null)
        {
            return;
        }
        if (authResult == null || authResult instanceof AuthError)
        {
            JalronoTracker.getInstance().getGoogleAnalyticsModule()
                .sendEvent("Login", "Error", grantType.getGrantValue());
            return;
        }
        else if (authResult instanceof LoginSuccess)
        {
            JalronoTracker.getInstance().getGoogleAnalyticsModule()
                .sendEvent("Login", "Successful", grantType.getGrantValue());
            HashMap<String, Object> prop = new HashMap<>();
            prop.put("Login Platform", grantType.toString());
            prop.put("Login Type", "Sign-up");
            JalronoTracker.getInstance().sendCleverTapEvent("Login", prop);
            JalronoTracker.getInstance().sendBranchEvent("Login", prop);
            JalronoTracker.getInstance().sendFabricEvent("Login", prop);
            JalronoTracker.getInstance().sendFacebookEvent(context, "Login", prop);
            JalronoTracker.getInstance().getKochavaModule().trackEvent("Login", prop);
        }
    }

    /**
     * loginSuccess must be non-null, because both helpers and the Appsee call dereference it; the
     * uid goes to Appsee even when it is empty or null.
     */
    public static void trackUserLogin(LoginSuccess loginSuccess)
    {
        updateUserProfile(loginSuccess);
        reportCrashlyticsUser(loginSuccess);
        JalronoTracker.getInstance().getAppseeModule().setUserId(loginSuccess.getUid());
    }

    private static void updateUserProfile(LoginSuccess loginSuccess)
    {
        HashMap<String, Object> userProperties = new HashMap<>();
        // Identity is put unconditionally, so a missing uid is sent as a null value; the other
        // properties are added only when info was parsed and the field is non-empty.
        userProperties.put("Identity", loginSuccess.getUid());
        UserInfo userInfo = loginSuccess.getInfo();
        if (userInfo != null)
        {
            if (StringUtils.isNotEmpty(userInfo.getFirstName()))
            {
                userProperties.put("FirstName", userInfo.getFirstName());
            }
            if (StringUtils.isNotEmpty(userInfo.getLastName()))
            {
                userProperties.put("LastName", userInfo.getLastName());
            }
            if (StringUtils.isNotEmpty(userInfo.getName()))
            {
                userProperties.put("Name", userInfo.getName());
            }
            if (StringUtils.isNotEmpty(userInfo.getEmail()))
            {
                userProperties.put("Email", userInfo.getEmail());
            }
            if (StringUtils.isNotEmpty(userInfo.getPhone()))
            {
                userProperties.put("Phone", userInfo.getPhone());
            }
        }
        JalronoTracker.getInstance().updateUserProfileProperties(userProperties);
    }

    private static void reportCrashlyticsUser(LoginSuccess loginSuccess)
    {
        // Unlike the profile update, this gives Crashlytics the uid only when it is non-empty, and
        // applies the same rule to each name field separately.
        if (StringUtils.isNotEmpty(loginSuccess.getUid()))
        {
            Crashlytics.setUserIdentifier(loginSuccess.getUid());
        }
        UserInfo userInfo = loginSuccess.getInfo();
        if (userInfo == null)
        {
            return;
        }
        if (StringUtils.isNotEmpty(userInfo.getName()))
        {
            Crashlytics.setUserName(userInfo.getName());
        }
        if (StringUtils.isNotEmpty(userInfo.getFirstName()))
        {
            Crashlytics.setString("FirstName", userInfo.getFirstName());
        }
        if (StringUtils.isNotEmpty(userInfo.getLastName()))
        {
            Crashlytics.setString("LastName", userInfo.getLastName());
        }
    }

}
