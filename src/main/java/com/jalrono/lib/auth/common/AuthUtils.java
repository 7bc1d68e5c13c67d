package com.jalrono.lib.auth.common;

import android.util.Base64;
import android.util.Patterns;

import java.nio.charset.Charset;

/**
 * Helpers shared by the auth screens and loaders.
 */
public final class AuthUtils {

    private AuthUtils() {
    }

    /**
     * True for a non-null address of the form name@domain.tld.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Encodes a request token: the "~"-joined values (e.g. email~source~deviceId~time) as Base64 of
     * their UTF-8 bytes, so the server can read them back and match them against the deviceId and
     * deviceTime headers. NO_WRAP keeps the token on one line, so it can also go into a header.
     */
    public static String generateToken(String value) {
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
