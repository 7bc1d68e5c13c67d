/*
 * A Robolectric walk from the home screen to the About screen, where tapping the about text opens
 * a server picker. The test picks the second host and checks that the switch shows up in the base
 * URL, in a broadcast and as a sign-out. It then sends the notification's own intent and checks
 * that everything is back on production.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import phone.Device;
import phone.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Device device = new Device();

    @Test
    public void everyFifthTapOnAboutSwitchesTheServerAndTheNotificationResetsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SignedIn.as(SignedIn.demoUser());
        Activity home = device.follow(device.launch(), 1);
        home.findViewById(R.id.ll_about).performClick();
        Activity about = device.follow(home, 1);
        assertTrue(about instanceof AboutActivity);

        // Four taps must leave no dialog, so the picker needs the fifth tap.
        for (int i = 0; i < 4; i++) {
            about.findViewById(R.id.tv_about).performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        about.findViewById(R.id.tv_about).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView hosts = picker.getListView();
        // The picker lists hosts as text; index 1 is asserted to be the NEO host before that same
        // position is clicked.
        assertEquals("neo.travelportal.example", hosts.getAdapter().getItem(1));
        hosts.performItemClick(hosts.getChildAt(1), 1, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picking a host posts a notification whose title names the host in use; its content
        // intent is kept for the reset at the end.
        Notification reset = shadowOf(notifications).getNotification(5001);
        assertEquals("Using neo.travelportal.example", shadowOf(reset).getContentTitle().toString());
        Device.settle();

        assertEquals("https://neo.travelportal.example", NetworkUtils.getBaseUrl());
        Intent change = null;
        // Keeps the last ENVIRONMENT_CHANGE broadcast and skips any other broadcasts sent on the
        // way.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            change = "com.jalrono.cabs.ENVIRONMENT_CHANGE".equals(broadcast.getAction()) ? broadcast : change;
        }
        // The environment travels as a Serializable extra, so the enum constant itself is
        // compared.
        assertEquals(NetworkUtils.Environment.NEO, change.getSerializableExtra("KEY_ENVIRONMENT_OBJ"));
        // A session belongs to the server it was made on.
        assertFalse(IxiAuth.getInstance().isAuthenticated());

        // The user taps the notification.
        reset.contentIntent.send();
        Device.settle();
        // Sending the intent restores PROD, cancels the notification and drops the saved
        // environment preference.
        assertEquals("https://www.travelportal.example", NetworkUtils.getBaseUrl());
        assertNull(shadowOf(notifications).getNotification(5001));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_NETWORK_ENVIRONMENT", null));
    }
}
