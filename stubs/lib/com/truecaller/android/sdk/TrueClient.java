package com.truecaller.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Truecaller SDK's TrueClient. Every profile request succeeds with the user set
 * with setSignInUser (default: Test User, +919876543210, IN, test.user@example.com), answered on
 * the main thread after the current message. The payload carries the phone number and email
 * ("truecaller:" + phone + ":" + email), so a stand-in backend can tell who it is.
 */
public final class TrueClient {
    private static String userFirstName = "Test";
    private static String userLastName = "User";
    private static String userCountryCode = "IN";
    private static String userPhoneNumber = "+919876543210";
    private static String userEmail = "test.user@example.com";

    private final ITrueCallback callback;

    public TrueClient(Context context, ITrueCallback callback) {
        this.callback = callback;
    }

    /**
     * The Truecaller user who shares a profile, for runs and tests.
     */
    public static void setSignInUser(String firstName, String lastName, String countryCode,
            String phoneNumber, String email) {
        userFirstName = firstName;
        userLastName = lastName;
        userCountryCode = countryCode;
        userPhoneNumber = phoneNumber;
        userEmail = email;
    }

    /**
     * The stand-in starts no activity, so no result is ever its own.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    void requestProfile() {
        final TrueProfile profile = new TrueProfile();
        profile.firstName = userFirstName;
        profile.lastName = userLastName;
        profile.countryCode = userCountryCode;
        profile.phoneNumber = userPhoneNumber;
        profile.email = userEmail;
        profile.payload = "truecaller:" + userPhoneNumber + ":" + userEmail;
        profile.signature = "truecaller";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccesProfileShared(profile);
            }
        });
    }
}
