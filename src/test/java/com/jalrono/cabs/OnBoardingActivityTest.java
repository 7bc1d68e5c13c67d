/*
 * Launches the app without signing a user in and checks the onboarding screen: its slide count,
 * the three social sign-in rows, and the buttons that lead to the sign-in and sign-up screens.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalrono.cabs.login.LoginActivity;
import com.jalrono.cabs.login.SignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Device;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {
    private final Device device = new Device();

    @Test
    public void slidesAndEveryWayIn() {
        Activity onboarding = device.follow(device.launch(), 1);
        // The slide count checked next is computed from the same intercity flag the app reads, so
        // the test holds with the flag on or off.
        assertTrue(onboarding instanceof OnBoardingActivity);
        // Slide 2 (intercity) only when intercity is enabled.
        assertEquals(com.jalrono.cabs.helper.CabUtils.isIntercityEnabled() ? 4 : 3, ((ViewPager) onboarding.findViewById(R.id.vp_onboarding)).getAdapter().getCount());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.rl_true_caller).getVisibility());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.rl_facebook).getVisibility());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.rl_google).getVisibility());

        onboarding.findViewById(R.id.tv_sign_in).performClick();
        // Each click's started intent is read right away, so the sign-in intent is used up before
        // the register click adds its own.
        assertEquals(LoginActivity.class, device.activityClass(device.nextStartedIntent()));
        onboarding.findViewById(R.id.tv_register).performClick();
        Intent register = device.nextStartedIntent();
        assertEquals(SignUpActivity.class, device.activityClass(register));
        assertEquals("ACTION_SIGN_UP", register.getAction());
        // Both leave onboarding open underneath, so Back returns to it.
        assertTrue(!onboarding.isFinishing());
    }
}
