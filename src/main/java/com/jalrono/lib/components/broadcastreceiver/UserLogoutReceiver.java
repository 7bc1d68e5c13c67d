/*
 * Clears every notification this app has posted when a broadcast with the logged-out action
 * arrives, and ignores any other action.
 */
package com.jalrono.lib.components.broadcastreceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UserLogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant comes first, so a null action simply fails the check.
        if ("com.jalrono.lib.auth.ACTION_USER_LOGGED_OUT".equals(intent.getAction())) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
        }
    }
}
