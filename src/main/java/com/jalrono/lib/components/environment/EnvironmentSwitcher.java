/*
 * Applies a chosen network environment and tells the rest of the app about it. Both
 * switchEnvironment and restoreLastEnvironment go through applyEnvironment. That method sets the
 * active environment in NetworkUtils. For a non-PROD choice it saves the name and shows a reset
 * notification; for PROD it clears both. It then records the host for Crashlytics and shows a
 * toast. Each caller then sends a broadcast limited to this package that carries the environment,
 * under either the change action or the init action. Tapping the notification sends PROD to
 * ChangeEnvironmentRequestReceiver, which loops back into switchEnvironment.
 */
package com.jalrono.lib.components.environment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jalrono.lib.utils.NetworkUtils;

public class EnvironmentSwitcher {

    public static final String TAG = "a";

    private static void showResetNotification(Context context, NetworkUtils.Environment environment) {
        // Environment reset intent
        Intent resetEnvironmentIntent = new Intent(context, ChangeEnvironmentRequestReceiver.class);
        // The reset target is always PROD, whatever environment the notification shows;
        // FLAG_UPDATE_CURRENT keeps request code 0 pointing at this latest extra.
        resetEnvironmentIntent.putExtra("KEY_ENVIRONMENT_OBJ", NetworkUtils.Environment.PROD);

        // Create pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, resetEnvironmentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getResources().getIdentifier("pw_notification", "drawable", context.getPackageName()))
                .setAutoCancel(true)
                .setContentTitle("Using " + environment.getHost())
                .setContentText("Tap to reset")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        new StringBuilder("Issuing notification for: ").append(environment.name());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is fixed at 5001, a later switch replaces the earlier notification, and
        // cancelResetNotification can remove it.
        notificationManager.notify(5001, builder.build());
    }

    private static void cancelResetNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(5001);
    }

    public static void restoreLastEnvironment(Context context) {
        // The key is only saved while a non-PROD environment is applied, so null means PROD was
        // last applied or nothing was ever saved; in that case nothing is restored or broadcast.
        String lastEnvironmentName = PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_NETWORK_ENVIRONMENT", null);
        if (lastEnvironmentName != null) {
            NetworkUtils.Environment lastEnvironment = NetworkUtils.Environment.fromName(lastEnvironmentName);
            new StringBuilder("Last used environment: ").append(lastEnvironment.name());
            applyEnvironment(context, lastEnvironment);

            // Notify others that the environment setup is done
            broadcastEnvironment(context, context.getPackageName() + ".ENVIRONMENT_STAGE_INIT", lastEnvironment);
        }
    }

    public static void switchEnvironment(Context context, NetworkUtils.Environment environment) {
        applyEnvironment(context, environment);

        // Notify others
        broadcastEnvironment(context, context.getPackageName() + ".ENVIRONMENT_CHANGE", environment);
    }

    private static void applyEnvironment(Context context, NetworkUtils.Environment environment) {
        NetworkUtils.setEnvironment(environment);

        // PROD is the baseline and is not stored, so removing the key makes restoreLastEnvironment
        // do nothing on the next launch.
        if (NetworkUtils.Environment.PROD != environment) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("KEY_NETWORK_ENVIRONMENT", environment.name()).apply();
            showResetNotification(context, environment);
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove("KEY_NETWORK_ENVIRONMENT").apply();
            cancelResetNotification(context);
        }

        // Update crashlytics
        Crashlytics.setString("Host", environment.getHost());
        new StringBuilder("Using ").append(environment.getHost());
        Toast.makeText(context, "Using " + environment.getHost(), Toast.LENGTH_LONG).show();
    }

    private static void broadcastEnvironment(Context context, String action, NetworkUtils.Environment environment) {
        Intent intent = new Intent(action);
        intent.putExtra("KEY_ENVIRONMENT_OBJ", environment);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
