package com.jalrono.cabslib.booking.models;

import com.jalrono.lib.auth.common.AuthError;

/**
 * The error the server answers a booking with ("errors": {code, message}). Besides the session
 * codes of AuthError, each predicate below tests for one server code:
 * <ul>
 * <li>40311 isConfirmed: the rider's phone is not yet verified with the provider</li>
 * <li>40901 isUpcoming: the rider already has a ride; the message tells which</li>
 * <li>40902 isPaymentPending: the quoted fare has expired and must be fetched again</li>
 * <li>40201 isCancellable: the chosen payment method cannot be used</li>
 * <li>40202 isCancelledByUser: an unpaid balance with the provider from a cancelled ride</li>
 * <li>40203 isStarted: the wallet balance is too low for the ride</li>
 * <li>40104 isNoShow: the provider rejected the stored access token</li>
 * </ul>
 */
public class CabBookingStatus extends AuthError {

    public CabBookingStatus(int errorCode, String message) {
        super(errorCode, message);
    }

    public boolean isConfirmed() {
        return errorCode == 40311;
    }

    public boolean isUpcoming() {
        return errorCode == 40901;
    }

    public boolean isPaymentPending() {
        return errorCode == 40902;
    }

    public boolean isCancellable() {
        return errorCode == 40201;
    }

    public boolean isCancelledByUser() {
        return errorCode == 40202;
    }

    public boolean isStarted() {
        return errorCode == 40203;
    }

    public boolean isNoShow() {
        return errorCode == 40104;
    }
}
