/*
 * Marks the user as no longer valid in the default shared preferences, then shows an incentive
 * dialog that closes itself when its action is taken.
 */
package com.jalrono.cabs;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.helper.InviteHelper;

public final class InvalidSessionHandler implements InviteHelper.IncentiveCallback
{
    /**
     * Static so the action callback can reach the dialog it belongs to; it is replaced on each
     * call to create.
     */
    public static AlertDialog dialog;

    @Override
    public void create(final Context context)
    {
        // commit writes synchronously, so the flag is stored before the dialog appears.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("KEY_VALID_USER", false).commit();

        dialog = null;

        dialog = DialogHelper.createIncentiveDialog(context, new DialogHelper.ActionCallback()
        {
            @Override
            public void onAction()
            {
                InvalidSessionHandler.dialog.dismiss();
            }
        });

        dialog.show();
    }
}
