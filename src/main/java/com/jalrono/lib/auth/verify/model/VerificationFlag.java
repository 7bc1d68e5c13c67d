package com.jalrono.lib.auth.verify.model;

import com.jalrono.lib.auth.common.AuthResult;

/**
 * Result of a request that succeeded without returning data (OTP sent, password changed,
 * logged out). The loaders set it enabled on success.
 */
public class VerificationFlag implements AuthResult {

    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
