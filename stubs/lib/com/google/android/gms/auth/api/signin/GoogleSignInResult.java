package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' GoogleSignInResult.
 */
public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    /**
     * For Auth's stand-in: a successful result for the given user.
     */
    public static GoogleSignInResult signedIn(String email) {
        return new GoogleSignInResult(new GoogleSignInAccount(email));
    }
}
