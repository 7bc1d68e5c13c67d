package com.facebook;

/**
 * Stand-in for the Facebook SDK's AccessToken. The token text carries the user's email
 * ("facebook:" + email), so a stand-in backend can tell who it is.
 */
public final class AccessToken {
    private static AccessToken current;

    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * For LoginManager's stand-in: the signed-in user's token becomes the current one (null on
     * log out).
     */
    public static synchronized AccessToken setCurrentForSignInUser(boolean signedIn) {
        current = signedIn ? new AccessToken("facebook:" + FacebookSdk.userEmail) : null;
        return current;
    }
}
