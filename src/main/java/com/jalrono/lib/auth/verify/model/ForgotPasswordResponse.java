package com.jalrono.lib.auth.verify.model;

import com.jalrono.lib.auth.common.AuthResult;

/**
 * Answer to a forgot-password request: where the reset code was sent (attribute, e.g. a masked
 * number or address) and by which channel ("SMS" or "EMAIL").
 */
public class ForgotPasswordResponse implements AuthResult {

    private String attribute;
    private String channel;

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
