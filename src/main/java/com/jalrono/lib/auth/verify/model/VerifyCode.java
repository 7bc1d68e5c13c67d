package com.jalrono.lib.auth.verify.model;

import com.jalrono.lib.auth.signup.model.UserPhone;

import java.io.Serializable;

/**
 * What is being verified: where the code was sent (recipient), the account's email, the mode and,
 * for mobile verification, the phone. Travels as the extra or argument KEY_VERIFY_CODE.
 */
public class VerifyCode implements Serializable {

    private String recipient;
    private String email;
    private VerifyRequest.Mode mode;
    private UserPhone phone;

    private VerifyCode(String recipient, String email, VerifyRequest.Mode mode, UserPhone phone) {
        this.recipient = recipient;
        this.email = email;
        this.mode = mode;
        this.phone = phone;
    }

    /**
     * Without a phone, VerifyCodeFragment hides resend and edit-number.
     */
    public static VerifyCode create(String recipient, String email, VerifyRequest.Mode mode) {
        return new VerifyCode(recipient, email, mode, null);
    }

    public static VerifyCode create(String recipient, String email, VerifyRequest.Mode mode, UserPhone phone) {
        return new VerifyCode(recipient, email, mode, phone);
    }

    public String getRecipient() {
        return recipient;
    }

    public String getEmail() {
        return email;
    }

    public VerifyRequest.Mode getMode() {
        return mode;
    }

    public UserPhone getPhone() {
        return phone;
    }
}
