package com.jalrono.lib.auth.verify.model;

import com.jalrono.lib.auth.signup.model.UserPhone;

import java.io.Serializable;

/**
 * Profile fields for UpdateProfileLoader, passed in a Bundle under KEY_UPDATE_REQUEST. The email is
 * optional and set only when the user filled it in.
 */
public class UpdateProfileRequest implements Serializable {

    private String firstName;
    private String lastName;
    private String email;
    private UserPhone userPhone;

    private UpdateProfileRequest(String firstName, String lastName, UserPhone userPhone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.userPhone = userPhone;
    }

    public static UpdateProfileRequest create(String firstName, String lastName, UserPhone userPhone) {
        return new UpdateProfileRequest(firstName, lastName, userPhone);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public UserPhone getUserPhone() {
        return userPhone;
    }
}
