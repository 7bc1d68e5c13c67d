package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play services' Auth entry point to Google Sign-In. Every sign-in succeeds as the
 * user set with setSignInUser (default: test.user@example.com): whatever result the
 * sign-in activity returned, getSignInResultFromIntent answers that user.
 */
public final class Auth {
    public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private static String userEmail = "test.user@example.com";

    private Auth() {
    }

    /**
     * The Google user who signs in, for runs and tests.
     */
    public static void setSignInUser(String email) {
        userEmail = email;
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        /**
         * The intent to start for result. Nothing in the app answers it; the caller's
         * onActivityResult is then handed a RESULT_OK by the run or test.
         */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.api.signin.SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return GoogleSignInResult.signedIn(userEmail);
        }
    }
}
