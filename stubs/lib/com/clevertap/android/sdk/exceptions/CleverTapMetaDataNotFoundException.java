package com.clevertap.android.sdk.exceptions;

/**
 * Stand-in for CleverTap's exception for missing account meta-data. The stand-in never throws it.
 */
public class CleverTapMetaDataNotFoundException extends Exception {
}
