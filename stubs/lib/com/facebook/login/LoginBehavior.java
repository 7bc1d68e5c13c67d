package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginBehavior.
 */
public enum LoginBehavior {
    NATIVE_ONLY,
    WEB_VIEW_ONLY
}
