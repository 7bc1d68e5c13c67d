/*
 * Turns the raw JSON body of a login-style response into one of three AuthResult types, or null.
 * An "errors" object at the root yields an AuthError. Otherwise the "data" object is read: a
 * "contactNumber" without "access_token" yields an MmxResponse at once, and every other case
 * builds a LoginSuccess from whichever optional keys are present. Missing keys leave fields at
 * their defaults rather than failing, but structural problems such as absent "data" or malformed
 * JSON are caught and turned into null, so callers must handle null alongside the three result
 * types.
 */
package com.jalrono.lib.auth.common;

import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthResponseParser
{

    /**
     * Returns null for null or empty input and whenever a JSONException is thrown, for example for
     * malformed text, a non-object "data", or an "errors" object without an integer "code". A
     * non-numeric account key raises NumberFormatException, which this catch does not handle, so
     * it reaches the caller.
     */
    public static AuthResult parseAuthResponse(String loginResponse)
    {
        if (StringUtils.isNotEmpty(loginResponse))
        {
            try
            {
                // If the login is success, we get an object
                // of type LoginSuccess in Json.
                // If the login is failure, we get a response
                // of object as AuthError in Json.
                JSONObject rootObject = new JSONObject(loginResponse);
                // Errors take precedence: when "errors" is present, "data" is never read, even if
                // the body also carries it.
                if (JsonUtils.hasValue(rootObject, "errors"))
                {
                    JSONObject errorObject = rootObject.getJSONObject("errors");
                    // getInt and getString throw JSONException when "code" or "message" is
                    // missing, so such an error body ends in null rather than an AuthError.
                    return new AuthError(errorObject.getInt("code"),
                        errorObject.getString("message"));
                }
                else
                {
                    LoginSuccess loginSuccess = new LoginSuccess();
                    // The body is parsed again here, and getJSONObject throws if "data" is absent
                    // or not an object, which the catch turns into null.
                    JSONObject jsonObject =
                        new JSONObject(loginResponse).getJSONObject("data");

                    // access_token wins over contactNumber: when both are present, the token is
                    // stored, parsing continues into LoginSuccess and the contact branch is
                    // skipped.
                    if (JsonUtils.hasValue(jsonObject, "access_token"))
                    {
                        loginSuccess
                            .setAccessToken(JsonUtils.getString(jsonObject, "access_token"));
                    }
                    else if (JsonUtils.hasValue(jsonObject, "contactNumber"))
                    {
                        // This branch returns before the expiry, uid, accounts and info sections
                        // below, so none of those keys are read for an MmxResponse.
                        JSONObject contactJsonObject =
                            JsonUtils.getJSONObject(jsonObject, "contactNumber");
                        JSONObject adJsonObject =
                            JsonUtils.getJSONObject(jsonObject, "ad");
                        UserPhone userPhone = null;
                        // A UserPhone is built only when the contact object has "number" and the
                        // "ad" object has "countryCode"; "prefix" is read without a presence
                        // check. Otherwise userPhone stays null and the MmxResponse carries no
                        // phone.
                        if (JsonUtils.hasValue(contactJsonObject, "number")
                            && JsonUtils.hasValue(adJsonObject, "countryCode")
                            && JsonUtils.hasValue(contactJsonObject,
                            "number"))
                        {
                            userPhone = new UserPhone(
                                JsonUtils
                                    .getString(contactJsonObject, "prefix"),
                                JsonUtils.getString(adJsonObject, "countryCode"),
                                JsonUtils
                                    .getString(contactJsonObject, "number"));

                        }
                        // First name, last name and token come from the "fn", "ln" and "token"
                        // keys of the data object itself, not from contactNumber.
                        return new MmxResponse(
                            JsonUtils.getString(jsonObject, "fn"),
                            JsonUtils.getString(jsonObject, "ln"),
                            JsonUtils.getString(jsonObject, "token"),
                            userPhone);
                    }

                    // From here on every key is optional: each setter runs only when hasValue
                    // reports the key, so absent keys leave LoginSuccess fields at null, 0 or
                    // false.
                    if (JsonUtils.hasValue(jsonObject, "expires_in"))
                    {
                        loginSuccess.setExpiresIn(
                            JsonUtils.getLong(jsonObject, "expires_in").longValue());
                    }
                    if (JsonUtils.hasValue(jsonObject, "token_type"))
                    {
                        loginSuccess
                            .setTokenTypeValue(JsonUtils.getString(jsonObject, "token_type"));
                    }
                    if (JsonUtils.hasValue(jsonObject, "otp"))
                    {
                        loginSuccess.setOtp(JsonUtils.getBoolean(jsonObject, "otp"));
                    }
                    if (JsonUtils.hasValue(jsonObject, "uid"))
                    {
                        loginSuccess.setUid(JsonUtils.getString(jsonObject, "uid"));
                    }
                    // Each property of "accounts" becomes one AccountDetails keyed by the property
                    // name parsed as an int. For example, {"2": {"name": "x"}} yields a map of
                    // size one with key 2, whose name is set and whose other fields keep their
                    // defaults.
                    if (JsonUtils.hasValue(jsonObject, "accounts"))
                    {
                        Map<Integer, AccountDetails> accountDetailsMap = new HashMap<>();
                        JSONObject accountJSONObject =
                            JsonUtils.getJSONObject(jsonObject, "accounts");
                        // Two property names that parse to the same int, such as "1" and "01",
                        // share one map slot, and the one iterated last is kept.
                        Iterator accounts = accountJSONObject.keys();
                        while (accounts.hasNext())
                        {
                            String key = (String) accounts.next();
                            // The cast assumes every account value is a JSON object; any other
                            // value type fails with ClassCastException, which the JSONException
                            // handler does not catch.
                            JSONObject account = (JSONObject) accountJSONObject.get(key);
                            AccountDetails accountDetails = new AccountDetails();
                            if (JsonUtils.hasValue(account, "email"))
                            {
                                accountDetails.setEmail(JsonUtils.getString(account,
                                    "email"));
                            }
                            if (JsonUtils.hasValue(account, "hash"))
                            {
                                accountDetails.setHash(JsonUtils.getString(account,
                                    "hash"));
                            }
                            if (JsonUtils.hasValue(account, "token"))
                            {
                                accountDetails
                                    .setToken(JsonUtils.getString(account, "token"));
                            }
                            if (JsonUtils.hasValue(account, "mobile"))
                            {
                                accountDetails.setMobile(JsonUtils.getString(account,
                                    "mobile"));
                            }
                            if (JsonUtils.hasValue(account, "rfCode"))
                            {
                                accountDetails.setRfCode(JsonUtils.getString(account,
                                    "rfCode"));
                            }
                            if (JsonUtils.hasValue(account, "name"))
                            {
                                accountDetails.setName(JsonUtils.getString(account,
                                    "name"));
                            }
                            if (JsonUtils.hasValue(account, "pId"))
                            {
                                accountDetails
                                    .setPId(JsonUtils.getString(account, "pId"));
                            }
                            if (JsonUtils.hasValue(account, "uId"))
                            {
                                accountDetails
                                    .setUId(JsonUtils.getString(account, "uId"));
                            }
                            if (JsonUtils.hasValue(account, "expiryTime"))
                            {
                                accountDetails.setExpiryTime(
                                    JsonUtils.getLong(account, "expiryTime")
                                        .longValue());
                            }
                            if (JsonUtils.hasValue(account, "mobileVerified"))
                            {
                                accountDetails.setMobileVerified(JsonUtils
                                    .getBoolean(account, "mobileVerified")
                                    .booleanValue());
                            }
                            if (JsonUtils.hasValue(account, "rfToken"))
                            {
                                accountDetails.setRfToken(
                                    JsonUtils.getString(account, "rfToken"));
                            }
                            // The lookup is case-sensitive, so only the exact upper-case key
                            // "SCOPE" fills the scope; "scope" would be ignored.
                            if (JsonUtils.hasValue(account, "SCOPE"))
                            {
                                accountDetails.setScope(
                                    JsonUtils.getString(account, "SCOPE"));
                            }

                            if (JsonUtils.hasValue(account, "tokenType"))
                            {
                                accountDetails.setTokenType(
                                    JsonUtils.getString(account, "tokenType"));
                            }
                            accountDetailsMap.put(Integer.parseInt(key), accountDetails);
                        }
                        // The map is attached only when "accounts" exists, so getAccounts returns
                        // null, not an empty map, for responses without it.
                        loginSuccess.setAccounts(accountDetailsMap);
                    }

                    // UserInfo is created only when "info" exists; the phone comes from the
                    // "mobile" key and phone verification from "isPhNoVerified".
                    if (JsonUtils.hasValue(jsonObject, "info"))
                    {
                        // parse the info object
                        UserInfo userInfo = new UserInfo();
                        JSONObject info = JsonUtils.getJSONObject(jsonObject, "info");
                        if (JsonUtils.hasValue(info, "fn"))
                        {
                            userInfo.setFirstName(JsonUtils.getString(info, "fn"));
                        }
                        if (JsonUtils.hasValue(info, "name"))
                        {
                            userInfo.setName(JsonUtils.getString(info, "name"));
                        }
                        if (JsonUtils.hasValue(info, "ln"))
                        {
                            userInfo.setLastName(JsonUtils.getString(info, "ln"));
                        }
                        if (JsonUtils.hasValue(info, "email"))
                        {
                            userInfo.setEmail(JsonUtils.getString(info, "email"));
                        }
                        if (JsonUtils.hasValue(info, "mobile"))
                        {
                            userInfo.setPhone(JsonUtils.getString(info, "mobile"));
                        }
                        if (JsonUtils.hasValue(info, "prefix"))
                        {
                            userInfo.setPrefix(JsonUtils.getString(info, "prefix"));
                        }
                        if (JsonUtils.hasValue(info, "countryCode"))
                        {
                            userInfo.setCountryCode(JsonUtils.getString(info, "countryCode"));
                        }
                        if (JsonUtils.hasValue(info, "isPhNoVerified"))
                        {
                            userInfo.setPhoneVerified(
                                JsonUtils.getBoolean(info, "isPhNoVerified")
                                    .booleanValue());
                        }
                        if (JsonUtils.hasValue(info, "emailVerified"))
                        {
                            userInfo.setEmailVerified(
                                JsonUtils.getBoolean(info, "emailVerified")
                                    .booleanValue());
                        }

                        // places and emailUpdateRequired are read from the data object, not from
                        // info, and are picked up only when info is also present; places is stored
                        // as the raw JSONObject.
                        if (JsonUtils.hasValue(jsonObject, "places"))
                        {
                            userInfo.setPlaces(JsonUtils.getJSONObject(jsonObject, "places"));
                        }
                        if (JsonUtils.hasValue(jsonObject, "emailUpdateRequired"))
                        {
                            userInfo.setEmailUpdateRequired(JsonUtils.getBoolean(jsonObject, "emailUpdateRequired"));
                        }

                        loginSuccess.setInfo(userInfo);
                    }

                    // Reached both when access_token was found and when neither access_token nor
                    // contactNumber was present, so a LoginSuccess may have a null access token.
                    return loginSuccess;
                }
            }
            catch (JSONException e)
            {
                // The exception is only printed, and execution falls through to return null.
                e.printStackTrace();
            }
        }
        return null;
    }
}
