package com.jalrono.cabslib.booking.models;

import com.jalrono.lib.auth.common.AuthResult;

/**
 * A status and message answered for a change to a booking; reason is "success" when it worked.
 */
public class BookingCancelInfo implements AuthResult {

    private String reason;
    private String remarks;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
