package com.jalrono.lib.components.helper;

import android.app.Activity;
import android.app.ProgressDialog;

public final class ProgressDialogHelper {

    /**
     * One dialog app-wide; show does nothing while it is showing.
     */
    private static ProgressDialog dialog;

    public static void show(Activity activity) {
        show(activity, null, "Please wait...");
    }

    public static void show(Activity activity, String title, String message) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(activity, title, message, true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    public static void dismiss(Activity activity) {
        // Also runs while the activity is finishing or being recreated for a configuration change,
        // so the window and the reference are released.
        if (dialog != null && dialog.isShowing() && activity != null) {

            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared even if dismiss threw.
            dialog = null;
        }
    }
}
