/*
 * Holds the two values of a token refresh, fixed at build time; only the builder creates one.
 */
package com.jalrono.cabslib.login.provider;

/**
 * Asks for a new access token of a provider in exchange for its refresh token.
 */
public class AccessTokenRequest {

    private final int providerId;
    private final String refreshToken;

    private AccessTokenRequest(AccessTokenRequestBuilder builder) {
        this.providerId = builder.providerId;
        this.refreshToken = builder.refreshToken;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * The constructor requires the provider id. The refresh token is optional and stays null until
     * refreshToken is called, which returns the builder for chaining.
     */
    public static class AccessTokenRequestBuilder {

        private final int providerId;
        private String refreshToken;

        public AccessTokenRequestBuilder(int providerId) {
            this.providerId = providerId;
        }

        public AccessTokenRequestBuilder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public AccessTokenRequest build() {
            return new AccessTokenRequest(this);
        }
    }
}
