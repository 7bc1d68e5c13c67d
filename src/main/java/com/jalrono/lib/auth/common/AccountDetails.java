/*
 * Plain holder for one entry of the "accounts" object in an auth response, filled by
 * AuthResponseParser with one setter call per key present, so absent keys leave strings null,
 * expiryTime 0 and mobileVerified false. Only token, expiryTime, rfToken, scope and tokenType can
 * be read back through getters here.
 */
package com.jalrono.lib.auth.common;

public final class AccountDetails
{
    private String email;

    private String hash;

    private String mobile;

    private String rfCode;

    private String name;

    private String pId;

    private String uId;

    /**
     * Raw long from the "expiryTime" key, stored without conversion.
     */
    private long expiryTime;

    /**
     * Set from "mobileVerified"; it stays false when the key is missing, which looks the same as
     * an explicit false.
     */
    private boolean mobileVerified;

    private String token;

    private String rfToken;

    /**
     * Filled from the upper-case "SCOPE" key of the account object.
     */
    private String scope;

    private String tokenType;

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public void setRfCode(String rfCode)
    {
        this.rfCode = rfCode;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPId(String pId)
    {
        this.pId = pId;
    }

    public void setUId(String uId)
    {
        this.uId = uId;
    }

    public long getExpiryTime()
    {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime)
    {
        this.expiryTime = expiryTime;
    }

    public void setMobileVerified(boolean mobileVerified)
    {
        this.mobileVerified = mobileVerified;
    }

    public void setRfToken(String rfToken)
    {
        this.rfToken = rfToken;
    }

    public String getRfToken()
    {
        return rfToken;
    }

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public String getTokenType()
    {
        return tokenType;
    }

    public void setTokenType(String tokenType)
    {
        this.tokenType = tokenType;
    }
}
