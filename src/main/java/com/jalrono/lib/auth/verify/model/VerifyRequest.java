package com.jalrono.lib.auth.verify.model;

import com.jalrono.lib.auth.signup.model.UserPhone;

import java.io.Serializable;

/**
 * An OTP submission, passed to VerifyOtpLoader in a Bundle under KEY_VERIFY_REQUEST. The mode
 * picks the URL and the form fields the loader sends.
 */
public class VerifyRequest implements Serializable {

    /**
     * What the code verifies.
     */
    public enum Mode {
        VERIFY_MOBILE_SIGN_UP,
        UPDATE_MOBILE,
        UPDATE_MOBILE_SIGN_UP,
        FORGOT_PASSWORD_EMAIL,
        FORGOT_PASSWORD_MOBILE
    }

    private String otp;
    private String email;
    private String password;
    private Mode mode;
    private UserPhone userPhone;

    private VerifyRequest(String otp, String email, String password, Mode mode, UserPhone userPhone) {
        this.otp = otp;
        this.email = email;
        this.password = password;
        this.mode = mode;
        this.userPhone = userPhone;
    }

    /**
     * A request without a phone; the password is read only in the forgot-password modes.
     */
    public static VerifyRequest create(String otp, String email, String password, Mode mode) {
        return new VerifyRequest(otp, email, password, mode, null);
    }

    /**
     * A request for the update-mobile modes, which also send the phone being verified.
     */
    public static VerifyRequest createWithPhone(String otp, String email, String password, Mode mode, UserPhone userPhone) {
        return new VerifyRequest(otp, email, password, mode, userPhone);
    }

    public String getOtp() {
        return otp;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public Mode getMode() {
        return mode;
    }

    public UserPhone getUserPhone() {
        return userPhone;
    }
}
