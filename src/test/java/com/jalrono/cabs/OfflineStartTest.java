/*
 * Starts the app with the phone offline from its first launch and checks that the failing
 * attribution lookup offers a retry that, once online, leads to onboarding.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phone.Device;

/** The app started for the first time with the phone offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {
    private final Device device = new Device();

    @BeforeClass
    public static void offline() {
        // Set before any test in the class creates its device, because the phone must be offline
        // from app start; the AfterClass method clears it so later test classes start online.
        System.setProperty("phone.offlineAtStart", "true");
    }

    @AfterClass
    public static void online() {
        System.clearProperty("phone.offlineAtStart");
    }

    @Test
    public void attributionLookupThatFailsOffersRetry() {
        device.launch();
        // Nothing is started while offline; the retry dialog is the only thing shown.
        assertNull(device.nextStartedIntent());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        device.setOnline(true);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(OnBoardingActivity.class, device.activityClass(device.nextStartedIntent()));
    }
}
