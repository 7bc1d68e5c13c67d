/*
 * Builds the sign-in URLs for two cab providers and stores their access tokens in a local ORMLite
 * table keyed by provider_id. Static methods assemble authorization URLs from built-in defaults,
 * let a URL saved in default shared preferences replace the base, and add the signed-in user's
 * name, email and phone number. Instance methods read, save and delete AccessToken rows through
 * DatabaseHelper. getInstance creates a new object each time. Every instance and the static
 * getUberAuthUrl share one static context, set by the latest constructor call, so getInstance must
 * run before getUberAuthUrl is used.
 */
package com.jalrono.cabslib.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabslib.CabsContextHolder;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.login.provider.DatabaseHelper;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.StringUtils;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the access tokens and auth URLs of the supported cab providers
 * (Ola and Uber).
 */
public final class AuthManager {

    /**
     * Written by every constructor call and null until the first getInstance call. getUberAuthUrl
     * and the token methods read it; deleteAllAccessTokens uses its own argument instead.
     */
    private static Context appContext;

    /**
     * Appended without encoding as redirect_uri by getUberAuthUrl when the provider app is
     * missing, and by appendUberParams.
     */
    private static String uberBaseUrl = "https://www.travel.example/cabs";

    private AuthManager(Context context) {
        appContext = context;
    }

    /**
     * Chooses one of two built-in implicit-grant URLs (response_type=token), depending on whether
     * the tracker's attribution target is the partner one.
     */
    public static String getOlaAuthUrl() {
        String url = null;

        // Preferences are read through the global context holder rather than appContext, so this
        // method works before any AuthManager exists.
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(CabsContextHolder.getInstance().getContext());


        boolean isPartnerAttribution = JalronoTracker.AttributionTarget.MICROMAX ==
                JalronoTracker.getInstance().getAttributionTarget();


        if (isPartnerAttribution) {
            url = "https://devapi.olacabs.com/oauth2/authorize?response_type=token"
                    + "&client_id=YOUR_OLA_PARTNER_CLIENT_ID"
                    + "&redirect_uri=http://www.partner.example/mobiles/smartphones"
                    + "&scope=profile%20booking&state=state123";
        } else {
            url = "https://devapi.olacabs.com/oauth2/authorize?response_type=token"
                    + "&client_id=YOUR_OLA_CLIENT_ID"
                    + "&redirect_uri=https://www.travel.example&scope=profile%20booking&state=state123";
        }


        // A URL stored under KEY_OLA_AUTH_URL always wins, whatever the attribution; the built-in
        // URL is used only when nothing is stored.
        url = sharedPreferences.getString("KEY_OLA_AUTH_URL", url);

        return url;
    }

    public static void setOlaAuthUrl(String url) {
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(CabsContextHolder.getInstance().getContext());
        // commit writes synchronously, so the next getOlaAuthUrl call sees the new value. Passing
        // null removes the key and brings back the built-in default.
        sharedPreferences.edit().putString("KEY_OLA_AUTH_URL", url).commit();
    }


    /**
     * Starts from the built-in authorization-code URL or its stored override. It then adds the
     * Base64 signup JSON and, when the provider app is not installed, the user's details as
     * separate query parameters. appContext is read for the package manager, so getInstance must
     * have been called first.
     */
    public static String getUberAuthUrl() {
        String signupParams = buildUberSignupParams();

        String url = "https://login.uber.com/oauth/v2/authorize" + "?show_fb=false"
                + "&response_type=code"
                + "&client_id=YOUR_UBER_CLIENT_ID" + "&redirect_uri=https://www.travel.example/cabs"
                + "&scope=request request_receipt profile";


        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(CabsContextHolder.getInstance().getContext());

        // The override replaces only the base URL; the signup and user parameters below are still
        // added to it.
        url = sharedPreferences.getString("KEY_UBER_AUTH_URL", url);

        // buildUberSignupParams gives null for a signed-out user, so signup_params is added only
        // when a user is signed in.
        if (StringUtils.isNotEmpty(signupParams)) {
            try {
                // The signup JSON is sent as Base64 of its UTF-8 bytes, on one line and URL-encoded.
                url = url + "&signup_params=" + URLEncoder.encode(
                        Base64.encodeToString(signupParams.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        boolean isUberInstalled = false;
        PackageManager pm = appContext.getPackageManager();
        if (pm != null) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // leaves isUberInstalled false. A null package manager is also treated as not
                // installed.
                pm.getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);

                isUberInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Each detail is skipped when empty. Names and email pass through encodeQueryValue, while
        // the phone number is appended raw after %2B91, the encoded form of +91. For example,
        // 9876543210 becomes &mobile_number=%2B919876543210.
        if (!isUberInstalled) {

            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotEmpty(IxiAuth.getInstance().getFirstName())) {
                sb.append("&first_name=" + UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getFirstName()));
            }
            if (StringUtils.isNotEmpty(IxiAuth.getInstance().getLastName())) {
                sb.append("&last_name=" + UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getLastName()));
            }
            if (StringUtils.isNotEmpty(IxiAuth.getInstance().getEmail())) {
                sb.append("&email=" + UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getEmail()));
            }
            if (StringUtils.isNotEmpty(IxiAuth.getInstance().getPhoneNumber())) {
                sb.append("&mobile_number=%2B91" + IxiAuth.getInstance().getPhoneNumber());
            }
            sb.append("&redirect_uri=" + uberBaseUrl);
            sb.append("&response_type=code");
            sb.append("&payment_method=Cash");
            url = url + sb.toString();
        }

        return url;
    }

    public static void setUberAuthUrl(String url) {
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(CabsContextHolder.getInstance().getContext());
        // Stores the override read by getUberAuthUrl. It replaces only the base URL, and as with
        // setOlaAuthUrl, null removes the key.
        sharedPreferences.edit().putString("KEY_UBER_AUTH_URL", url).commit();
    }

    /**
     * Creates an instance of the AuthManager.
     *
     * @return The authManager
     */
    public static AuthManager getInstance(Context context) {
        // Nothing is cached: each call makes a new object and overwrites the shared static
        // context, so every instance uses the context passed most recently.
        return new AuthManager(context);
    }

    /**
     * Gets the access token for a particular provider.
     *
     * @param providerId the provider id
     * @return the access token
     */
    public AccessToken getAccessToken(int providerId) {
        AccessToken accessToken = null;
        try {
            QueryBuilder<AccessToken, Integer> qb =
                    DatabaseHelper.getInstance(appContext).getAccessTokenDao().queryBuilder();
            // When several rows share a provider_id, the first row the query returns is used; no
            // ordering is applied.
            qb.where().eq("provider_id", providerId);
            List<AccessToken> result = qb.query();
            if (result != null && !result.isEmpty()) {
                accessToken = result.get(0);
            }
        } catch (SQLException e) {
            // A database error is printed and reported the same way as a missing token, as null.
            e.printStackTrace();
        }

        return accessToken;
    }

    public boolean isOlaConnected() {
        // Any stored row counts, even one with an empty token value; hasValidToken is the stricter
        // check.
        return getAccessToken(202) != null;
    }

    /**
     * Delete the access token for provider. Provider denotes a particular
     * auth-type.
     *
     * @param providerId the provider id
     */
    public void deleteAccessToken(int providerId) {
        try {
            DeleteBuilder<AccessToken, Integer> db =
                    DatabaseHelper.getInstance(appContext).getAccessTokenDao().deleteBuilder();
            // Removes every row for the provider, not only the first one getAccessToken would
            // return.
            db.where().eq("provider_id", providerId);
            db.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether a non-empty access token is stored for a particular provider.
     *
     * @param providerId the provider id
     * @return true if a non-empty access token is stored.
     */
    public boolean hasValidToken(int providerId) {
        AccessToken accessToken = getAccessToken(providerId);
        if (accessToken != null && StringUtils.isNotEmpty(accessToken.getAccessTokenValue())) {
            return true;
        }
        return false;
    }

    public boolean isOlaLinked(Context context) {
        // Runs the same check as isOlaConnected, using the shared appContext.
        return getAccessToken(202) != null;
    }

    public static boolean isSupportedProvider(int providerId) {
        // 202 is Ola, 208 is Uber
        if (202 == providerId
                || 208 == providerId) {
            return true;
        }
        return false;
    }

    /**
     * Sends each id to its static builder and gives null for any id that isSupportedProvider
     * rejects. An instance exists here, so appContext has already been set for getUberAuthUrl.
     */
    public String getAuthUrl(int providerId) {
        if (202 == providerId) {
            return getOlaAuthUrl();
        } else if (208 == providerId) {
            return getUberAuthUrl();
        }

        return null;
    }

    /**
     * Copies a token from default shared preferences under KEY_OLA_AUTH into the token table, with
     * its expiry from KEY_OLA_EXPIRY (0 when absent). This happens only for provider 202 and only
     * when the stored token is non-empty.
     */
    public void saveOlaTokenFromPrefs(int providerId) {
        if (202 == providerId &&
                StringUtils.isNotEmpty(PreferenceManager.getDefaultSharedPreferences(appContext).getString("KEY_OLA_AUTH", null))) {
            AccessToken.AccessTokenBuilder accessTokenBuilder = new AccessToken.AccessTokenBuilder(providerId,
                    PreferenceManager.getDefaultSharedPreferences(appContext).getString("KEY_OLA_AUTH", null));
            accessTokenBuilder.expireTime(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("KEY_OLA_EXPIRY", 0));

            try {
                // createIfNotExists inserts only when no row with the built token's id exists;
                // otherwise the stored row is left unchanged.
                DatabaseHelper.getInstance(appContext).getAccessTokenDao().createIfNotExists(accessTokenBuilder.build());

            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }
    }

    public void saveAccessToken(AccessToken accessToken) {
        try {
            // A token whose id is already stored replaces that row, so a changed synced flag is kept.
            DatabaseHelper.getInstance(appContext).getAccessTokenDao().createOrUpdate(accessToken);
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
    }


    public void deleteToken(AccessToken accessToken) {
        try {
            // ORMLite deletes by the object's id, so only that one row goes, unlike
            // deleteAccessToken, which removes every row for a provider.
            DatabaseHelper.getInstance(appContext).getAccessTokenDao().delete(accessToken);
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
    }

    /**
     * Returns null when no user is signed in or when building the JSON fails. Empty name, email
     * and phone fields are left out, and language_code and payment_method are always added. For
     * example, a signed-in user with only a last name, on an English locale, gives exactly three
     * keys: last_name, language_code set to en and payment_method set to Cash.
     */
    public static String buildUberSignupParams() {

        if (IxiAuth.getInstance().isAuthenticated()) {
            try {
                JSONObject jsonObject = new JSONObject();

                if (StringUtils.isNotEmpty(IxiAuth.getInstance().getEmail())) {
                    jsonObject.put("email", IxiAuth.getInstance().getEmail());
                }

                if (StringUtils.isNotEmpty(IxiAuth.getInstance().getFirstName())) {
                    jsonObject.put("first_name", IxiAuth.getInstance().getFirstName());
                }

                if (StringUtils.isNotEmpty(IxiAuth.getInstance().getLastName())) {
                    jsonObject.put("last_name", IxiAuth.getInstance().getLastName());
                }

                if (StringUtils.isNotEmpty(IxiAuth.getInstance().getPhoneNumber())) {
                    jsonObject.put("mobile_number", "+91" + IxiAuth.getInstance().getPhoneNumber());
                }

                jsonObject.put("language_code", Locale.getDefault().getLanguage());
                jsonObject.put("payment_method", "Cash");

                return jsonObject.toString();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }

            return null;
        } else {
            return null;
        }
    }

    public static String getUberRideUrl() {
        String endUrl = "https://get.uber.com/go/?client_id=YOUR_UBER_CLIENT_ID"
                + "&language_code=en" + "&scope=ride_widgets+profile" + "&redirect_to_login=true";

        // The fixed ride link takes the user's details with response_type=token. It reads no
        // stored override and needs no AuthManager instance.
        return appendUberParams(endUrl);
    }

    /**
     * Appends to the given URL as is, so that URL must already carry a query string, because every
     * added parameter starts with &. With no user details set, the suffix is &redirect_uri
     * followed by uberBaseUrl, then &response_type=token&payment_method=Cash.
     */
    public static String appendUberParams(String url) {
        StringBuilder sb = new StringBuilder();

        // Names, email and phone number are each skipped when empty; names and email are
        // URL-encoded.
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getFirstName())) {
            sb.append("&first_name="+UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getFirstName()));
        }
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getLastName())) {
            sb.append("&last_name="+UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getLastName()));
        }
        sb.append("&redirect_uri="+uberBaseUrl);
        sb.append("&response_type=token");
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getEmail())) {
            sb.append("&email="+UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getEmail()));
        }
        sb.append("&payment_method=Cash");
        if (StringUtils.isNotEmpty(IxiAuth.getInstance().getPhoneNumber())) {
            sb.append("&mobile_number=%2B91"+IxiAuth.getInstance().getPhoneNumber());
        }
        return url + sb.toString();
    }

    public void deleteAllAccessTokens(Context context) {
        try {
            // A delete builder with no where clause removes every row in the token table, for all
            // providers, through the context passed in rather than appContext.
            DatabaseHelper.getInstance(context).getAccessTokenDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
