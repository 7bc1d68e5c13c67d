package com.truecaller.android.sdk;

/**
 * Stand-in for the Truecaller SDK's ITrueCallback (names as the app's code spells them).
 */
public interface ITrueCallback {
    void onSuccesProfileShared(TrueProfile trueProfile);

    void onFailureProfileShared(TrueError trueError);
}
