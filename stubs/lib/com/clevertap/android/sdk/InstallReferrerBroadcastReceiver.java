package com.clevertap.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for CleverTap's install referrer receiver: keeps each "referrer" extra it is handed in
 * REFERRERS.
 */
public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    public static final List<String> REFERRERS = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onReceive(Context context, Intent intent) {
        REFERRERS.add(intent.getStringExtra("referrer"));
    }
}
