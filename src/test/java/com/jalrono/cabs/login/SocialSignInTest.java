/*
 * Drives the onboarding screen's Facebook, Google and Truecaller buttons under Robolectric, with
 * each provider's signed-in user preset before launch. Every sign-in test ends in
 * assertSignedInHomeWith, which checks four things: the app started MyAccountsPreferenceActivity,
 * IxiAuth holds a complete profile with the DEMO email, and the last form posted to the stub
 * server's OAuth login path carried the expected grant type and the expected token. The Google
 * flows also feed a result back for the account picker's intent. The detour test checks two
 * things: a new Truecaller user is sent to SignUpActivity with a prefilled phone, and Google
 * sign-in still completes from the same onboarding activity afterwards.
 */
package com.jalrono.cabs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.truecaller.android.sdk.TrueClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Device;
import stubserver.Call;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    /**
     * The email every test's provider returns and that assertSignedInHomeWith expects IxiAuth to
     * hold afterwards.
     */
    private static final String DEMO = "demo@travelportal.example";
    private final Device device = new Device();

    /**
     * Runs after each test and puts the same neutral user back into all three providers, so a user
     * set by one test is not what the next test starts with.
     */
    @After
    public void signOutOfTheProviders() {
        FacebookSdk.setSignInUser("1000001", "Test", "User", "test.user@example.com");
        Auth.setSignInUser("test.user@example.com");
        TrueClient.setSignInUser("Test", "User", "IN", "+919876543210", "test.user@example.com");
    }

    /**
     * Checks only the most recent call to the login path, so within one test it inspects the
     * sign-in that finished last; the pairs used are "fb", "go" and "tc", with tokens built as
     * provider prefix plus the provider's identity.
     */
    private void assertSignedInHomeWith(String grant, String token) {
        Intent next = device.nextStartedIntent();
        assertEquals(MyAccountsPreferenceActivity.class, device.activityClass(next));
        assertTrue(IxiAuth.getInstance().isProfileComplete());
        assertEquals(DEMO, IxiAuth.getInstance().getEmail());
        Call login = StubServer.get().lastCall("/api/v2/oauth/login");
        assertEquals(grant, login.form("grant_type"));
        assertEquals(token, login.form("token"));
    }

    @Test
    public void facebook() {
        FacebookSdk.setSignInUser("1000042", "Asha", "Rao", DEMO);
        // The activity reached one step after launch is the onboarding screen whose provider
        // buttons are clicked.
        Activity onboarding = device.follow(device.launch(), 1);
        onboarding.findViewById(R.id.rl_facebook).performClick();
        Device.settle();
        assertSignedInHomeWith("fb", "facebook:" + DEMO);
    }

    @Test
    public void google() {
        Auth.setSignInUser(DEMO);
        Activity onboarding = device.follow(device.launch(), 1);
        onboarding.findViewById(R.id.rl_google).performClick();
        Device.settle();
        // Google's account picker is another app; the user picks the account there.
        Intent picker = device.nextStartedIntent();
        // An empty RESULT_OK intent stands for the user choosing an account in the picker; the
        // test expects sign-in to use the user preset on Auth.
        shadowOf(onboarding).receiveResult(picker, Activity.RESULT_OK, new Intent());
        Device.settle();
        assertSignedInHomeWith("go", "google:" + DEMO);
    }

    @Test
    public void truecaller() {
        TrueClient.setSignInUser("Asha", "Rao", "IN", "+919876543210", DEMO);
        Activity onboarding = device.follow(device.launch(), 1);
        onboarding.findViewById(R.id.rl_true_caller).performClick();
        Device.settle();
        device.follow(onboarding, 1); // Truecaller's own screen returns the profile
        // The Truecaller token joins phone and email after the prefix and ends with "~truecaller",
        // unlike the other two providers.
        assertSignedInHomeWith("tc", "truecaller:+919876543210:" + DEMO + "~truecaller");
    }

    /** A new Truecaller user goes to sign-up; back on onboarding, Google still signs in. */
    @Test
    public void googleAfterTruecallerSignUpDetour() {
        TrueClient.setSignInUser("Ravi", "Kumar", "IN", "+919811111111", "ravi@travelportal.example");
        Auth.setSignInUser(DEMO);
        Activity onboarding = device.follow(device.launch(), 1);
        onboarding.findViewById(R.id.rl_true_caller).performClick();
        Device.settle();
        device.follow(onboarding, 1);
        Intent signUp = device.nextStartedIntent();
        assertEquals(SignUpActivity.class, device.activityClass(signUp));
        MmxResponse prefill = (MmxResponse) signUp.getSerializableExtra("KEY_MMX_RESPONSE");
        // The prefill carries the national number without the dial code, so "+919811111111" is
        // expected as "9811111111".
        assertEquals("9811111111", prefill.getUserPhone().getPhoneNumber());

        // The same onboarding activity is reused after the sign-up detour; no relaunch happens
        // before Google is tried.
        onboarding.findViewById(R.id.rl_google).performClick();
        Device.settle();
        shadowOf(onboarding).receiveResult(device.nextStartedIntent(), Activity.RESULT_OK, new Intent());
        Device.settle();
        assertSignedInHomeWith("go", "google:" + DEMO);
    }
}
