/*
 * Keeps the signed-in user's session in one private preferences file behind a process-wide
 * singleton that init must create before getInstance is called. saveLoginResult writes the token,
 * its expiry, the profile and the base URL in use; the getters read those keys back, and
 * isAuthenticated accepts the session only while that base URL still matches. logout clears the
 * file, drops the token from HttpClient and broadcasts a logged-out intent, as saveLoginResult
 * broadcasts a logged-in one. Actual sign-in is handed to LoginLauncher, and the login dialog
 * class is loaded by name through reflection.
 */
package com.jalrono.lib.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.listener.AuthListenerAdapter;
import com.jalrono.lib.auth.login.LoginDialog;
import com.jalrono.lib.auth.login.LoginSyncHelper;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.components.helper.PushHelper;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import io.branch.referral.Branch;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class IxiAuth {
    /**
     * Each constant carries a short code from getGrantValue, which LoginLauncher sends as the
     * label of its analytics event.
     */
    public enum GrantType {
        FACEBOOK("fb"),
        GOOGLE("go"),
        EMAILPSSWD("pw"),
        MICROMAX("mmx"),
        TRUECALLER("tc");


        String grantValue;

        GrantType(String value) {
            this.grantValue = value;
        }

        public String getGrantValue() {
            return grantValue;
        }
    }

    public static final String TAG = IxiAuth.class.getSimpleName();
    /**
     * Set only by init; every later init replaces it.
     */
    private static IxiAuth instance;
    private Context context;
    private SharedPreferences preferences;
    private List<GrantType> grantTypes;
    private String fragmentClassName;
    private LoginLauncher loginLauncher;

    private IxiAuth(Context context, List<GrantType> grantTypes, String fragmentClassName) {
        this.context = context;
        // The file name is fixed, so every instance reads and writes the same stored session.
        preferences = context.getSharedPreferences("com.jalrono.lib.auth.login.preference", Context.MODE_PRIVATE);
        this.grantTypes = grantTypes;
        this.fragmentClassName = fragmentClassName;
        loginLauncher = new LoginLauncher();
    }

    public static IxiAuth getInstance() {
        if (instance == null) {
            // Calling before init fails here rather than returning null.
            throw new RuntimeException("IxiAuth has not been initialized.");
        }
        return instance;
    }

    /**
     * Replaces any earlier instance; the login dialog is LoginDialog. The grant types given here
     * are what getGrantTypes returns.
     */
    public static void init(Context context, List<GrantType> grantTypes) {
        instance = new IxiAuth(context, grantTypes, LoginDialog.CANONICAL_NAME);
        // True only when a token from an earlier run is stored and was saved against the current
        // base URL.
        if (instance.isAuthenticated()) {
            PushHelper.getInstance();
            String.valueOf(instance.getUserId());
            instance.getUserName();
            instance.getEmail();
        }
    }

    public List<GrantType> getGrantTypes() {
        return grantTypes;
    }

    private String getAuthDomain() {
        // Holds the base URL saved at login, or null if no login was saved.
        return preferences.getString("AUTH_DOMAIN", null);
    }

    public boolean isAuthenticated() {
        // Example: a token was saved while the base URL was A; if NetworkUtils now returns B, this
        // is false though the token remains. A missing AUTH_DOMAIN also gives false, since
        // equals(null) is false.
        return StringUtils.isNotEmpty(preferences.getString("TOKEN", null)) && NetworkUtils.getBaseUrl().equals(getAuthDomain());
    }

    public boolean isPhoneVerified() {
        // False until a login or profile cache has written the flag.
        return preferences.getBoolean("PHONE_VERIFIED", false);
    }

    public boolean isProfileComplete() {
        // All four must hold: a valid session, the verified flag, a non-blank phone number and a
        // non-empty prefix.
        return isAuthenticated() && isPhoneVerified() && hasPhoneNumber() && StringUtils.isNotEmpty(getPrefix());
    }

    // Checks explicitly whether a phone number is stored for the user.
    public boolean hasPhoneNumber() {
        // A number made only of spaces counts as absent, unlike the isNotEmpty checks used for the
        // other fields.
        return StringUtils.isNotBlank(getPhoneNumber());
    }


    public void logout() {
        if (FacebookSdk.isInitialized()) {
            LoginManager.getInstance().logOut();
        }
        // Clears every key in the session file, token, profile and AUTH_DOMAIN alike, so
        // isAuthenticated is false from here on; commit writes synchronously, before the broadcast
        // below.
        preferences.edit().clear().commit();
        if (HttpClient.getInstance() != null) {
            HttpClient.getInstance().setAuthToken(null);
        }
        PushHelper.getInstance();
        if (JalronoTracker.getInstance().isServiceUsable(JalronoTracker.Service.BRANCH)) {
            // Runs only when the tracker reports the Branch service usable.
            Branch.a(context).e();
        }

        Intent intent = new Intent("com.jalrono.lib.auth.ACTION_USER_LOGGED_OUT");
        // Setting the package limits the broadcast to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    /**
     * Writes the profile fields but not USER_NAME, the token or AUTH_DOMAIN, so it refreshes the
     * profile without changing whether the user counts as authenticated.
     */
    public void cacheUserProfile(LoginSuccess loginSuccess) {
        UserInfo userInfo = loginSuccess.getInfo();

        preferences.edit()
                .putString("USER_ID", loginSuccess.getUid())
                .putString("FIRST_NAME", userInfo.getFirstName())
                .putString("LAST_NAME", userInfo.getLastName())
                .putString("EMAIL", userInfo.getEmail())
                .putString("PHONE_NUMBER", userInfo.getPhone())
                .putString("PREFIX", userInfo.getPrefix())
                .putString("COUNTRY_CODE", userInfo.getCountryCode())
                .putBoolean("PHONE_VERIFIED", userInfo.isPhoneVerified())
                .putBoolean("EMAIL_VERIFIED", userInfo.isEmailVerified()).commit();
    }

    public void saveLoginResult(LoginSuccess loginSuccess) {
        UserInfo userInfo = loginSuccess.getInfo();

        preferences.edit()
                .putString("USER_ID", loginSuccess.getUid())
                .putString("USER_NAME", userInfo.getName())
                .putString("FIRST_NAME", userInfo.getFirstName())
                .putString("LAST_NAME", userInfo.getLastName())
                .putString("EMAIL", userInfo.getEmail())
                .putString("PHONE_NUMBER", userInfo.getPhone())
                .putString("PREFIX", userInfo.getPrefix())
                .putString("COUNTRY_CODE", userInfo.getCountryCode())
                .putBoolean("PHONE_VERIFIED", userInfo.isPhoneVerified())
                .putBoolean("EMAIL_VERIFIED", userInfo.isEmailVerified())
                .putString("AUTH_DOMAIN", NetworkUtils.getBaseUrl()).commit();

        // An empty token in the result leaves any earlier stored token in place.
        if (StringUtils.isNotEmpty(loginSuccess.getAccessToken())) {
            preferences.edit().putString("TOKEN", loginSuccess.getAccessToken()).commit();
        }
        preferences.edit().putString("TOKEN_TYPE", loginSuccess.getTokenType()).commit();
        preferences.edit().putLong("EXPIRES_IN", loginSuccess.getExpiresIn()).commit();

        // expiresIn is in seconds; for 3600 the expiry is now plus 3,600,000 ms. The 1000L keeps
        // the product in long arithmetic.
        long tokenExpiryTime = System.currentTimeMillis() + loginSuccess.getExpiresIn() * 1000L;
        preferences.edit().putLong("EXPIRES_TIME", tokenExpiryTime).commit();

        PushHelper.getInstance();
        String.valueOf(getUserId());
        getUserName();
        getEmail();

        // Needs HttpClient to have an instance. The token is read back from preferences, so it is
        // the new one when present and otherwise the earlier one.
        HttpClient.getInstance().setAuthToken(getToken());

        if (JalronoTracker.getInstance().isServiceUsable(JalronoTracker.Service.BRANCH)) {
            Branch.a(context).a(String.valueOf(getUserId()));
        }

        context.sendBroadcast(new Intent("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN").setPackage(context.getPackageName()));
    }

    public String getUserId() {
        return preferences.getString("USER_ID", null);
    }

    public String getUserName() {
        // Example: first name "jo", last name "lee". If USER_NAME is "JO" it matches the first
        // name ignoring case and "JO" is returned; if it is "jo lee" the result is built as "jo
        // lee". With no first name, USER_NAME is returned as is, possibly null.
        String fullName = preferences.getString("USER_NAME", null);
        if (StringUtils.isNotEmpty(getFirstName())) {
            StringBuilder firstName = new StringBuilder(getFirstName());
            if (StringUtils.isNotEmpty(fullName) && fullName.equalsIgnoreCase(firstName.toString())) {
                return fullName;
            }

            if (StringUtils.isNotEmpty(getLastName())) {
                firstName.append(" " + getLastName());
            }
            return firstName.toString();
        }
        return fullName;
    }

    public String getEmail() {
        return preferences.getString("EMAIL", null);
    }

    public String getFirstName() {
        return preferences.getString("FIRST_NAME", null);
    }

    public String getLastName() {
        return preferences.getString("LAST_NAME", null);
    }

    public String getCountryCode() {
        return preferences.getString("COUNTRY_CODE", null);
    }

    public String getPrefix() {
        return preferences.getString("PREFIX", null);
    }

    public UserPhone getUserPhone() {
        return new UserPhone(getPrefix(), getCountryCode(), getPhoneNumber());
    }

    public String getFbLoginParam() {
        String cookie = getLoginCookie();
        // The cookie comes from the default preferences, a different file from the session, so
        // logout's clear leaves it in place.
        if (cookie != null) {
            return "fbLogin=" + cookie;
        }
        return null;
    }

    public String getLoginCookie() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("COOKIE_LOGIN", null);
    }

    public String getDefaultUserImageUrl() {
        String userId = getUserId();
        // For user id 42 this gives the image base URL followed by
        // /node_image/h_160,w_160/user_pic/42.jpg; with no stored id it gives null.
        if (userId != null)
            return NetworkUtils.getImageBaseUrl() + "/node_image/h_160,w_160/user_pic/" + userId + ".jpg";
        else
            return null;
    }

    public String getUserImageUrl(int height, int width) {
        String userId = getUserId();
        // Same pattern as the default URL, with the given height and width put into the h_ and w_
        // parts.
        if (userId != null)
            return NetworkUtils.getImageBaseUrl() + "/node_image/h_" + height + ",w_" + width + "/user_pic/" + userId + ".jpg";
        else
            return null;
    }

    public String getPhoneNumber() {
        return preferences.getString("PHONE_NUMBER", null);
    }

    public String getToken() {
        return preferences.getString("TOKEN", null);
    }

    public void login(AppCompatActivity activity, LoginRequest request, AuthListenerAdapter callback) {
        loginLauncher.login(activity, request, callback);
    }

    public void showLoginDialog(FragmentActivity activity, String message, LoginDialog.DismissCallback callback) {
        // A finishing activity gets no dialog and no callback.
        if (activity.isFinishing()) {
            return;
        }

        try {
            // The class named at init must have a public no-argument constructor and a public
            // setCallbacks taking a DismissCallback, and must be a DialogFragment; otherwise one
            // of the catches below runs and no dialog appears.
            Class clazz = Class.forName(fragmentClassName);
            Constructor constructor = clazz.getConstructor();
            DialogFragment dialog = (DialogFragment) constructor.newInstance();
            Method method = clazz.getMethod("setCallbacks",
            new Class[] { LoginDialog.DismissCallback.class });
            method.invoke(dialog, callback);
            Bundle bundle = new Bundle();
            bundle.putString("KEY_TITLE", message);
            dialog.setArguments(bundle);
            // The tag is always LoginDialog.CANONICAL_NAME, whatever class was loaded.
            dialog.show(activity.getSupportFragmentManager(),
                    LoginDialog.CANONICAL_NAME);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showOtpDialog(FragmentActivity activity,
            long delayTimeInMillis, LoginSyncHelper.SyncListener callback) {
        // Uses the context stored at init, not the activity, to reach the helper.
        LoginSyncHelper.getInstance(context).sync(activity, delayTimeInMillis, callback);
    }
}
