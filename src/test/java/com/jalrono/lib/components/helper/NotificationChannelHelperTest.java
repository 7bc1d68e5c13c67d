/*
 * Checks under Robolectric that NotificationChannelHelper.init creates only the channels whose ids
 * the NotificationManager lacks, and leaves an existing channel as it is.
 */
package com.jalrono.lib.components.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationChannelHelperTest {

    @Test
    public void registersOnlyChannelsNotYetRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // TRANSACTIONAL is registered first under the name kept, so init finds it already present.
        manager.createNotificationChannel(new NotificationChannel("TRANSACTIONAL", "kept", NotificationManager.IMPORTANCE_LOW));

        Map<String, NotificationChannel> channels = new HashMap<>();
        channels.put("TRANSACTIONAL", new NotificationChannel("TRANSACTIONAL", "new", NotificationManager.IMPORTANCE_DEFAULT));
        channels.put("PROMOTIONAL", new NotificationChannel("PROMOTIONAL", "Promotional", NotificationManager.IMPORTANCE_DEFAULT));
        // TRANSACTIONAL is offered again under the name new, next to a channel that does not exist
        // yet.
        NotificationChannelHelper.init(context, channels);

        assertTrue(NotificationChannelHelper.channelExists(context, "PROMOTIONAL"));
        // Calling createNotificationChannel again renames an existing channel, so a name that
        // still reads kept shows init skipped TRANSACTIONAL.
        assertEquals("kept", manager.getNotificationChannel("TRANSACTIONAL").getName().toString());
    }
}
