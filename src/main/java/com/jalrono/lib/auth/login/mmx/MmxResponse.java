/*
 * Holds, without setters, the partial user details that MmxAuthService reads from a login reply
 * that is not a full login: names, a token and a phone that may be null. It implements AuthResult
 * so it travels the same delivery path as LoginSuccess.
 */
package com.jalrono.lib.auth.login.mmx;

import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.signup.model.UserPhone;

import java.io.Serializable;

public class MmxResponse implements AuthResult, Serializable {

    private String firstName;

    private String lastName;

    private String token;

    private UserPhone userPhone;

    public MmxResponse(String firstName, String lastName, String token, UserPhone userPhone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.token = token;
        this.userPhone = userPhone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getToken() {
        return token;
    }

    public UserPhone getUserPhone() {
        return userPhone;
    }
}
