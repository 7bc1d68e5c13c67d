package com.google.android.gms.internal;

/**
 * Stand-in for Play services' internal round interface that jm, kc, la, md and on implement.
 */
public interface jg {
    void a(byte[] first, byte[] second);
}
