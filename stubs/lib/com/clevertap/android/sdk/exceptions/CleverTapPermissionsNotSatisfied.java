package com.clevertap.android.sdk.exceptions;

/**
 * Stand-in for CleverTap's exception for missing permissions. The stand-in never throws it.
 */
public class CleverTapPermissionsNotSatisfied extends Exception {
}
