/*
 * Launches the app through its splash screen under different sign-in states and checks where it
 * goes next. A first run goes to onboarding and asks the app-updater endpoint. A signed-in user is
 * refreshed through the user-info call with their token, then goes home. A new account is sent to
 * complete its profile. A failed refresh still goes home with the user signed in.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalrono.cabs.login.UpdateProfileActivity;
import com.jalrono.lib.auth.IxiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.Call;
import stubserver.Reply;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Device device = new Device();

    @Test
    public void firstRunGoesFromTheLauncherToOnboarding() {
        Activity splash = device.launch();
        assertTrue(splash instanceof SplashActivity);
        assertEquals(OnBoardingActivity.class, device.activityClass(device.nextStartedIntent()));
        // The update check is made even with nobody signed in.
        assertNotNull(StubServer.get().lastCall("/static/appupdater/"));
    }

    @Test
    public void signedInUserIsRefreshedThenGoesHome() {
        String token = SignedIn.as(SignedIn.demoUser());
        device.launch();
        Call refresh = StubServer.get().lastCall("/api/v2/oauth/userinfo");
        assertNotNull(refresh);
        // The refresh carries the token that SignedIn.as issued as its bearer.
        assertEquals(token, refresh.bearer());
        assertEquals(CabActivity.class, device.activityClass(device.nextStartedIntent()));
    }

    @Test
    public void signedInUserWithoutAVerifiedPhoneCompletesTheProfile() {
        // A freshly added account, unlike the demo user, sends the launch to profile completion.
        Accounts.User user = StubServer.get().module(Accounts.class)
                .addUser("new@travelportal.example", "secret12", "New", "User", "+91", "9000000001");
        SignedIn.as(user);
        device.launch();
        assertEquals(UpdateProfileActivity.class, device.activityClass(device.nextStartedIntent()));
    }

    @Test
    public void refreshThatFailsStillLeavesTheSplash() {
        SignedIn.as(SignedIn.demoUser());
        // A 503 on the refresh must neither hold the user on the splash nor sign them out.
        StubServer.get().on("POST", "/api/v2/oauth/userinfo", call -> Reply.text(503, "down"));
        device.launch();
        assertEquals(CabActivity.class, device.activityClass(device.nextStartedIntent()));
        assertTrue(IxiAuth.getInstance().isAuthenticated());
    }
}
