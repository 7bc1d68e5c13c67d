package com.google.android.gms.internal;

/**
 * Stand-in for Play services' internal round interface that StateTransform implements.
 */
public interface RoundCallback {
    void transform(byte[] data, byte[] extra);
}
