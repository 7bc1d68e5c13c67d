/*
 * Keeps one provider sign-in as a database row and as a Serializable object. Outside the package,
 * new tokens come only from AccessTokenBuilder, which needs the provider id and token value and
 * takes the refresh token, type, scope and expiry as options; build copies these into a fresh
 * token. The builder leaves email, user reference id, phone and name null, and synched starts
 * false, with setSynched as its only setter.
 */
package com.jalrono.cabslib.login.provider;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A provider's OAuth token (e.g. 202 Ola, 208 Uber), stored by OrmLite and looked up by its
 * provider_id column. synched is true once the server has accepted the token.
 */
@DatabaseTable(tableName = AccessToken.TABLE_NAME)
public class AccessToken implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "access_token";

    /**
     * The database generates this row key; the builder never sets it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * A required column; every built token has one because the builder's constructor takes it.
     */
    @DatabaseField(columnName = "provider_id", canBeNull = false)
    private int providerId;

    @DatabaseField(columnName = "access_token")
    private String accessTokenValue;

    @DatabaseField(columnName = "refresh_token")
    private String refreshToken;

    @DatabaseField(columnName = "token_type")
    private String tokenType;

    @DatabaseField(columnName = "scope")
    private String scope;

    /**
     * 0 when the provider gave no expiry.
     */
    @DatabaseField(columnName = "expire_time")
    private long expireTime;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "user_reference_id")
    private String userReferenceId;

    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "synched")
    private boolean synched;

    /**
     * No-arg constructor that OrmLite uses to build objects when reading rows.
     */
    AccessToken() {
    }

    /**
     * Copies only the six builder fields; the rest keep their Java defaults.
     */
    private AccessToken(AccessTokenBuilder builder) {
        this.providerId = builder.providerId;
        this.accessTokenValue = builder.accessTokenValue;
        this.refreshToken = builder.refreshToken;
        this.tokenType = builder.tokenType;
        this.scope = builder.scope;
        this.expireTime = builder.expireTime;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getAccessTokenValue() {
        return accessTokenValue;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getScope() {
        return scope;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getEmail() {
        return email;
    }

    public String getUserReferenceId() {
        return userReferenceId;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public boolean isSynched() {
        return synched;
    }

    public void setSynched(boolean synched) {
        this.synched = synched;
    }

    /**
     * A fluent builder: each option setter returns the same builder, so calls chain before build.
     * Options that are never called stay null, or 0 for expireTime.
     */
    public static class AccessTokenBuilder {

        private final int providerId;
        private final String accessTokenValue;
        private String refreshToken;
        private String tokenType;
        private String scope;
        private long expireTime;

        public AccessTokenBuilder(int providerId, String accessTokenValue) {
            this.providerId = providerId;
            this.accessTokenValue = accessTokenValue;
        }

        /**
         * If this is never called, expireTime stays 0, the value the expire_time column uses for
         * no expiry.
         */
        public AccessTokenBuilder expireTime(long expireTime) {
            this.expireTime = expireTime;
            return this;
        }

        public AccessTokenBuilder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public AccessTokenBuilder tokenType(String tokenType) {
            this.tokenType = tokenType;
            return this;
        }

        public AccessTokenBuilder scope(String scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Each call makes a new token from the builder's current values, so one builder can build
         * several.
         */
        public AccessToken build() {
            return new AccessToken(this);
        }
    }
}
