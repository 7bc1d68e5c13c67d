package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: the outcome of a Play services call, by code.
 */
public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
