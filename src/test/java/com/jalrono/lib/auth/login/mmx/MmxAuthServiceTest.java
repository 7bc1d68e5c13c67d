/*
 * Runs the cab app under Robolectric as a partner-attributed install: a simulated partner SSO app
 * holds an account, the home screen's log-in row is tapped, and the tests then check what the stub
 * server recorded and what the app showed. The system property is set before the first test and
 * cleared after the last, so both tests share it. The first account ends up signed in, with its
 * name in the drawer. The second is sent to SignUpActivity with the partner's details.
 */
package com.jalrono.lib.auth.login.mmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.login.SignUpActivity;
import com.jalrono.lib.auth.IxiAuth;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Device;
import phone.PartnerSsoApp;
import stubserver.AuthEndpoints;
import stubserver.Call;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MmxAuthServiceTest {
    /**
     * JUnit creates a new test object for each test method, so each test drives a fresh Device.
     */
    private final Device device = new Device();

    /** A partner phone: the install is attributed to the partner (from process start). */
    @BeforeClass
    public static void partnerInstall() {
        // It is set in a static @BeforeClass so it is already in place when either test launches
        // the app.
        System.setProperty("phone.attribution", "MICROMAX");
    }

    @AfterClass
    public static void ownInstall() {
        // System properties last for the whole JVM, so the value is cleared here and later test
        // classes do not inherit the partner attribution.
        System.clearProperty("phone.attribution");
    }

    /** The partner's SSO app is installed with the account; the user taps Log in in the home drawer. */
    private Activity partnerHome(String email, String number, String first, String last) {
        PartnerSsoApp.install(email, "+91", number, first, last);
        Activity home = device.follow(device.launch(), 1);
        // Fails early if the launch did not land on CabActivity; otherwise the findViewById calls
        // below would search the wrong layout.
        assertTrue(home instanceof CabActivity);
        home.findViewById(R.id.ll_log_in).performClick();
        // Callers inspect the stub server's calls and the started intents only after this returns,
        // so settle must run the work started by the click.
        Device.settle();
        return home;
    }

    @Test
    public void partnerSsoSignsInTheKnownUserFromTheHomeDrawer() {
        Activity home = partnerHome("demo@travelportal.example", "9876543210", "Asha", "Rao");
        Call login = StubServer.get().lastCall("/api/v2/oauth/login");
        assertEquals("mmx", login.form("grant_type"));
        assertTrue(IxiAuth.getInstance().isAuthenticated());
        assertEquals("demo@travelportal.example", IxiAuth.getInstance().getEmail());
        // The user details block becomes visible, and the name shown is the first and last name
        // joined by one space.
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.rl_user_details).getVisibility());
        assertEquals("Asha Rao", ((TextView) home.findViewById(R.id.tv_user_name)).getText().toString());
        // The saved login is announced, so the push id is tied to the user.
        assertNotNull(StubServer.get().module(AuthEndpoints.class).pushIds.get("user:u1001"));
    }

    @Test
    public void newPartnerUserIsSentToSignUpWithTheirDetails() {
        partnerHome("kiran@travelportal.example", "9822222222", "Kiran", "Das");
        // For this account the click does not sign anyone in; it starts a SignUpActivity intent.
        Intent signUp = device.nextStartedIntent();
        assertEquals(SignUpActivity.class, device.activityClass(signUp));
        // The partner's details reach sign-up as a Serializable extra, and its first name and
        // number match what the SSO app was given.
        MmxResponse details = (MmxResponse) signUp.getSerializableExtra("KEY_MMX_RESPONSE");
        assertEquals("Kiran", details.getFirstName());
        assertEquals("9822222222", details.getUserPhone().getPhoneNumber());
        // The account was installed with the dialling prefix +91, but the country code carried
        // over is the region code IN, compared ignoring case.
        assertTrue("IN".equalsIgnoreCase(details.getUserPhone().getCountryCode()));
    }
}
