/*
 * Tests email and password sign-in from the launcher through onboarding, against the stub server.
 * signIn fills the form and taps Sign In. Each test then checks where the app went next or, on
 * failure, the message shown and that no screen was started.
 */
package com.jalrono.cabs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Device;
import phone.SignedIn;
import stubserver.Reply;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Device device = new Device();

    /** From the launcher: onboarding's Sign In, the form filled in, Sign In tapped. */
    static Activity signIn(Device device, String email, String password) {
        Activity onboarding = device.follow(device.launch(), 1);
        onboarding.findViewById(R.id.tv_sign_in).performClick();
        Activity login = device.follow(onboarding, 1);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.ed_email)).setText(email);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        login.findViewById(R.id.tv_sign_in).performClick();
        Device.settle();
        return login;
    }

    @Test
    public void signsInWithEmailAndPassword() {
        signIn(device, "demo@travelportal.example", "demo1234");
        Intent next = device.nextStartedIntent();
        assertEquals(MyAccountsPreferenceActivity.class, device.activityClass(next));
        assertTrue(IxiAuth.getInstance().isProfileComplete());
        assertEquals("Asha", IxiAuth.getInstance().getFirstName());
        // Reads the grant_type field of the login request that the stub server recorded.
        assertEquals("pw", StubServer.get().lastCall("/api/v2/oauth/login").form("grant_type"));
    }

    /** Home opens in a new task cleared of onboarding and sign-in, so Back leaves the app. */
    @Test
    public void userWithAConnectedCabAccountGoesHomeInAClearedTask() throws org.json.JSONException {
        // Giving the demo user a connected cab account sends sign-in to the home screen instead of
        // the accounts screen reached in the first test.
        SignedIn.demoUser().providerAccounts.put(202, Reply.obj("token", "ola-token-1", "expiryTime", 4102444800000L));
        signIn(device, "demo@travelportal.example", "demo1234");
        Intent home = device.nextStartedIntent();
        assertEquals(com.jalrono.cabs.CabActivity.class, device.activityClass(home));
        // Masking the flags checks that both bits are set while allowing any others.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, home.getFlags() & cleared);
    }

    @Test
    public void wrongPasswordShowsTheCombinationMessage() {
        Activity login = signIn(device, "demo@travelportal.example", "wrong-pass");
        assertTrue(Device.sees("Please enter a valid email and password combination"));
        // A rejected password leaves the user unauthenticated and the login screen open, with
        // nothing started.
        assertFalse(IxiAuth.getInstance().isAuthenticated());
        assertNull(device.nextStartedIntent());
        assertFalse(login.isFinishing());
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyCall() {
        Activity login = signIn(device, "demo@travelportal", "demo1234");
        assertEquals("Please enter a valid email",
                String.valueOf(((TextInputLayout) login.findViewById(R.id.input_layout_email)).getError()));
        // An email with no dot after the @ fails the field check, so no login request reaches the
        // stub server.
        assertNull(StubServer.get().lastCall("/api/v2/oauth/login"));
    }
}
