package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk. It also holds the Facebook user who signs in
 * (setSignInUser; default: id 1000001, "Test User", test.user@example.com), whom LoginManager
 * logs in and GraphRequest describes.
 */
public final class FacebookSdk {
    private static boolean initialized;

    static String userId = "1000001";
    static String userFirstName = "Test";
    static String userLastName = "User";
    static String userEmail = "test.user@example.com";

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * The Facebook user who signs in, for runs and tests.
     */
    public static void setSignInUser(String id, String firstName, String lastName, String email) {
        userId = id;
        userFirstName = firstName;
        userLastName = lastName;
        userEmail = email;
    }
}
