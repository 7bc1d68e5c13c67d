/*
 * Successful login result assembled by AuthResponseParser from the "data" object, with each field
 * set only when its key was present. LoginTracker reads the uid and info from it to report the
 * user.
 */
package com.jalrono.lib.auth.common;

import java.util.Map;

public final class LoginSuccess
    implements AuthResult
{
    private String accessToken;

    /**
     * Value of "expires_in" as sent; it is 0 when the key was absent.
     */
    private long expiresIn;

    private String tokenType;

    private String uid;

    private UserInfo info;

    /**
     * Keyed by the integer form of each "accounts" property name; null, not empty, when the
     * response had no accounts.
     */
    private Map<Integer, AccountDetails> accounts;

    private boolean otp;

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public long getExpiresIn()
    {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn)
    {
        this.expiresIn = expiresIn;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getUid()
    {
        return uid;
    }

    /**
     * Sets the field returned by getTokenType, taken from the "token_type" key.
     */
    public void setTokenTypeValue(String tokenType)
    {
        this.tokenType = tokenType;
    }

    public UserInfo getInfo()
    {
        return info;
    }

    public void setInfo(UserInfo info)
    {
        this.info = info;
    }

    public boolean isOtp()
    {
        return otp;
    }

    public void setOtp(boolean otp)
    {
        this.otp = otp;
    }

    public Map<Integer, AccountDetails> getAccounts()
    {
        return accounts;
    }

    public void setAccounts(Map<Integer, AccountDetails> accounts)
    {
        this.accounts = accounts;
    }

    public String getTokenType()
    {
        return tokenType;
    }
}
