/*
 * Hidden environment picker: every fifth click opens a dialog listing each environment's host, and
 * choosing one switches to it through EnvironmentSwitcher.
 */
package com.jalrono.lib.components.environment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jalrono.lib.utils.NetworkUtils;

public class EnvironmentPickerListener implements View.OnClickListener {

    public static final String TAG = "b";

    /**
     * This count is static, so it is shared by all listener instances and all views, and it keeps
     * growing until the fifth click resets it to zero.
     */
    private static int clickCount;

    @Override
    public void onClick(final View view) {
        clickCount++;

        if (clickCount == 5) {

            final NetworkUtils.Environment[] environments = NetworkUtils.Environment.values();
            String[] envNames = new String[environments.length];
            for (int i = 0; i < environments.length; i++) {
                envNames[i] = environments[i].getHost();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Select Environment");
            builder.setItems(envNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog items were built in values() order, so the tapped index maps
                    // straight back to its enum constant.
                    NetworkUtils.Environment environment = environments[which];
                    EnvironmentSwitcher.switchEnvironment(view.getContext(), environment);
                }
            });
            builder.create().show();

            clickCount = 0;
        }
    }
}
