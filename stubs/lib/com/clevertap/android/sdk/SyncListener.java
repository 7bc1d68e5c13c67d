package com.clevertap.android.sdk;

import org.json.JSONObject;

/**
 * Stand-in for CleverTap's SyncListener.
 */
public interface SyncListener {
    void profileDataUpdated(JSONObject updates);

    void profileDidInitialize(String cleverTapId);
}
