/*
 * Checks the first-run path for an app opened from an invite link. The splash screen sends the
 * referee to a welcome screen that names the inviter and the credit. Once that screen returns
 * RESULT_OK, the splash goes on to onboarding. On a later run the same link goes straight to
 * onboarding. Link parameters are held statically on Branch, so the @After hook clears them before
 * the next test.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalrono.cabs.helper.InviteHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.branch.referral.Branch;
import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class RefereeWelcomeActivityTest {
    private final Device device = new Device();

    @After
    public void noLink() {
        Branch.setLinkParams(null);
    }

    private static void openedFromAnInvite() throws Exception {
        // The parameters mark a clicked link of the invite-and-earn type; the welcome text is
        // checked against the name, and the stored parameters against the id.
        Branch.setLinkParams(new JSONObject().put("+clicked_branch_link", true)
                .put("link_type", "link_inviteAndEarn").put("name", "Ravi").put("id", "u2002")
                .put("~referring_link", "https://link.example/u2002"));
    }

    @Test
    public void inviteLinkOnAFirstRunWelcomesTheRefereeThenGoesOn() throws Exception {
        openedFromAnInvite();
        Activity splash = device.launch();
        Intent welcomeIntent = device.nextStartedIntent();
        assertEquals(RefereeWelcomeActivity.class, device.activityClass(welcomeIntent));
        // The splash must have kept the link parameters, since the inviter's id shows up in what
        // InviteHelper returns for it.
        assertTrue(InviteHelper.getBranchParams(splash).contains("u2002"));

        Activity welcome = device.start(welcomeIntent);
        String top = ((TextView) welcome.findViewById(R.id.tv_welcome_msg1)).getText().toString();
        String bottom = ((TextView) welcome.findViewById(R.id.tv_welcome_msg2)).getText().toString();
        assertTrue(top, top.contains("Ravi's invitation"));
        assertTrue(bottom, bottom.contains("\u20B950 jalrono credits"));
        welcome.findViewById(R.id.btn_proceed).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());

        // Robolectric does not pass the welcome screen's result back by itself, so it is handed to
        // the splash here; settling then lets the splash act on it.
        shadowOf(splash).receiveResult(welcomeIntent, Activity.RESULT_OK, null);
        Device.settle();
        assertEquals(OnBoardingActivity.class, device.activityClass(device.nextStartedIntent()));
    }

    @Test
    public void inviteLinkAfterTheFirstRunIsNotWelcomed() throws Exception {
        openedFromAnInvite();
        // Clearing the first-run flag with commit() makes the write land before the launch reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("KEY_FIRST_TIME", false).commit();
        device.launch();
        assertEquals(OnBoardingActivity.class, device.activityClass(device.nextStartedIntent()));
    }
}
