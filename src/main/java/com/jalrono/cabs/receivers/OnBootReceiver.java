/*
 * Accepts its broadcast and does nothing; onReceive has an empty body.
 */
package com.jalrono.cabs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
