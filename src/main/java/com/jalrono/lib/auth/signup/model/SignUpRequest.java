/*
 * Holds the fields of one sign-up attempt, which SignUpLoader reads through the getters. Instances
 * come only from the nested Builder, since the constructor is private and the class has no
 * setters.
 */
package com.jalrono.lib.auth.signup.model;

import java.io.Serializable;

/**
 * Serializable along with its UserPhone, so a whole request, password included, can be serialized
 * as one object.
 */
public class SignUpRequest implements Serializable {

    private String title;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * May be null; SignUpLoader then sends none of the phone fields.
     */
    private UserPhone userPhone;
    private String password;
    /**
     * When null or empty, SignUpLoader sends an empty key field instead.
     */
    private String socialToken;

    private SignUpRequest(String title, String firstName, String lastName, String email, UserPhone userPhone, String password, String socialToken) {
        this.title = title;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.userPhone = userPhone;
        this.password = password;
        this.socialToken = socialToken;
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

    public String getPassword() {
        return password;
    }

    public String getSocialToken() {
        return socialToken;
    }

    /**
     * Collects values in any order through chained setters. Fields left unset stay null, and build
     * checks nothing.
     */
    public static final class Builder {
        private String title;
        private String firstName;
        private String lastName;
        private String email;
        private UserPhone userPhone;
        private String password;
        private String socialToken;

        public Builder setFirstName(final String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setUserPhone(UserPhone userPhone) {
            this.userPhone = userPhone;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setSocialToken(String socialToken) {
            this.socialToken = socialToken;
            return this;
        }

        /**
         * Each call makes a new request from the current values, so one Builder can produce
         * several requests, and later setter calls do not change requests already built.
         */
        public SignUpRequest build() {
            return new SignUpRequest(title, firstName, lastName, email, userPhone, password, socialToken);
        }
    }
}
