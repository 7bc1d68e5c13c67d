package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' GoogleSignInAccount: the signed-in Google user. Its server auth
 * code carries the user's email ("google:" + email), so a stand-in backend can tell who it is.
 */
public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getServerAuthCode() {
        return "google:" + email;
    }
}
