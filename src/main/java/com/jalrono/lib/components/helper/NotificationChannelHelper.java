/*
 * Registers a given set of notification channels with the system on Android O and later. init
 * stores the id-to-channel map in a static instance, then creates each channel whose id the
 * NotificationManager does not know yet. createChannel looks the channel up in the stored map, so
 * any id passed to it must be a key of that map.
 */
package com.jalrono.lib.components.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Map;

public final class NotificationChannelHelper {

    private Map<String, NotificationChannel> channels;

    private static NotificationChannelHelper instance;

    public static void init(Context context, Map<String, NotificationChannel> channels) {
        instance = new NotificationChannelHelper(channels);
        instance.createChannels(context, channels);
    }

    private NotificationChannelHelper(Map<String, NotificationChannel> channels) {
        this.channels = channels;
    }

    public void createChannels(Context context, Map<String, NotificationChannel> channels) {
        // Channels exist only from API 26, so older versions skip creation entirely; this guard
        // also keeps the O-only call inside channelExists from running there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (Map.Entry<String, NotificationChannel> entry : channels.entrySet()) {
                String channelId = entry.getKey();
                if (!channelExists(context, channelId)) {
                    createChannel(context, channelId);
                }
            }
        }
    }

    public void createChannel(Context context, String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channels.get(channelId));
    }

    public static boolean channelExists(Context context, String channelId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getNotificationChannel(channelId) != null;
    }

}
