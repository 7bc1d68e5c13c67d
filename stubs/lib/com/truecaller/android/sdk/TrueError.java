package com.truecaller.android.sdk;

/**
 * Stand-in for the Truecaller SDK's TrueError: why a profile was not shared.
 */
public final class TrueError {
}
