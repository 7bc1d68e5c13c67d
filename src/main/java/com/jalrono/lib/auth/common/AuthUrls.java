package com.jalrono.lib.auth.common;

import com.jalrono.lib.utils.NetworkUtils;

/**
 * Outlines the API end points for Authentication
 */
public final class AuthUrls
{

    /**
     * Every endpoint is built on each call from NetworkUtils.getBaseUrl(), so each URL reflects
     * the base URL at the time of the call.
     */
    public static String loginUrl()
    {
        // Each path starts with "/", so a base URL ending in "/" would produce a double slash.
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/login").toString();
    }

    /**
     * Returns the URL end point for making a signup API call
     */
    public static String signupUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/signup").toString();
    }

    /**
     * The sign-up OTP check has its own v3 path, separate from verifyOtpUrl.
     */
    public static String signupVerifyOtpUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v3/users/signup/verifyotp").toString();
    }

    /**
     * Returns the URL end point to initiate forgot password API call
     * v3 api
     */
    public static String forgotPasswordUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v3/users/forgot/password")
            .toString();
    }

    /**
     * Returns the URL end point to initiate forgot password API call
     * v2 api
     */
    public static String oauthForgotPasswordUrl()
    {
        // The v2 oauth counterpart of forgotPasswordUrl. Both endpoints are offered here.
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/forgot/password")
            .toString();
    }

    public static String resetPasswordUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/reset/password").toString();
    }

    /**
     * Returns the logout api
     */
    public static String logoutUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/logout").toString();
    }

    /**
     * Used to send otp code to a given phone number
     */
    public static String sendOtpUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v3/users/sendotp").toString();
    }


    /**
     * Used to verify the otp
     */
    public static final String verifyOtpUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v3/users/verifyotp").toString();
    }

    /**
     * Call-based verification, under the same v3 users path as verifyOtpUrl.
     */
    public static final String verifyCallUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v3/users/verify/call").toString();
    }

    public static final String migrateUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/migrate").toString();
    }

    public static final String userInfoUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/userinfo").toString();
    }

    public static String userUrl()
    {
        return new StringBuilder(NetworkUtils.getBaseUrl()).append("/api/v2/oauth/user").toString();
    }

}
