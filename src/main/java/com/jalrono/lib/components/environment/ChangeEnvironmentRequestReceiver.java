/*
 * Switches the network environment on request: it reads the environment either as a serialized
 * enum extra or by name, then hands it to EnvironmentSwitcher, which applies and rebroadcasts it.
 */
package com.jalrono.lib.components.environment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrono.lib.utils.NetworkUtils;

public class ChangeEnvironmentRequestReceiver extends BroadcastReceiver {

    public static String TAG = "ChangeEnvironmentRequestReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        NetworkUtils.Environment environment = null;

        // The serialized object wins when both extras are present; if neither extra exists,
        // environment stays null and nothing is switched.
        if (intent.hasExtra("KEY_ENVIRONMENT_OBJ")) {
            environment = (NetworkUtils.Environment) intent.getSerializableExtra("KEY_ENVIRONMENT_OBJ");
        } else if (intent.hasExtra("ENVIRONMENT")) {
            environment = NetworkUtils.Environment.fromName(intent.getStringExtra("ENVIRONMENT"));
        }

        if (environment != null) {
            EnvironmentSwitcher.switchEnvironment(context, environment);
        }
    }
}
