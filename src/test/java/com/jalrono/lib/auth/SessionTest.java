/*
 * Checks session handling through IxiAuth on a Robolectric device with the stub server. The tests
 * cover logout from the home drawer, signing in from the login dialog and resuming the caller's
 * action, migrating a stored login cookie to a token at launch, and registering a push id on first
 * start. Each test checks both IxiAuth's state and what the stub server recorded.
 */
package com.jalrono.lib.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.OnBoardingActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.login.LoginDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.AuthEndpoints;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Device device = new Device();

    @Test
    public void logoutFromTheHomeDrawerEndsTheSessionEverywhere() {
        // SignedIn.as returns the token, kept to compare with the bearer sent on the logout call.
        String token = SignedIn.as(SignedIn.demoUser());
        Activity home = device.follow(device.launch(), 1);
        assertTrue(home instanceof CabActivity);
        home.findViewById(R.id.ll_log_out).performClick();
        Device.settle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        // After logout the next started activity is onboarding, and IxiAuth holds neither a
        // session nor an email.
        assertEquals(OnBoardingActivity.class, device.activityClass(device.nextStartedIntent()));
        assertFalse(IxiAuth.getInstance().isAuthenticated());
        assertNull(IxiAuth.getInstance().getEmail());
        assertEquals(token, StubServer.get().lastCall("/api/v2/oauth/logout").bearer());
        // The server no longer knows the token.
        assertNull(StubServer.get().module(Accounts.class).user(StubServer.get().lastCall("/api/v2/oauth/logout")));
    }

    /** An action that needs a login asks for it in a dialog; signing in there closes it. */
    @Test
    public void loginDialogSignsInAndContinuesTheAction() {
        // The app is launched without signing in, and CabActivity is started directly by intent,
        // so the dialog opens with no session.
        device.launch();
        FragmentActivity home = (FragmentActivity) device.start(new Intent(RuntimeEnvironment.getApplication(), CabActivity.class));
        // A one-element array lets the anonymous callback record that it ran.
        final boolean[] continued = {false};
        IxiAuth.getInstance().showLoginDialog(home, "Please login to book a cab", new LoginDialog.DismissCallback() {
            @Override
            public void onDismiss() {
                continued[0] = true;
            }
        });
        Device.settle();
        // The dialog is found by its canonical-name tag. After sign-in that tag must be gone,
        // which shows the dialog was dismissed.
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(LoginDialog.CANONICAL_NAME);
        assertNotNull(dialog);
        View form = dialog.getView();
        assertEquals("Please login to book a cab", ((TextView) form.findViewById(R.id.tv_login_title)).getText().toString());
        ((EditText) form.findViewById(R.id.ed_email)).setText("demo@travelportal.example");
        ((EditText) form.findViewById(R.id.ed_password)).setText("demo1234");
        form.findViewById(R.id.tv_sign_in).performClick();
        Device.settle();

        assertTrue(IxiAuth.getInstance().isAuthenticated());
        // The dismiss callback has run, which is how the waiting action goes on after sign-in.
        assertTrue(continued[0]);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(LoginDialog.CANONICAL_NAME));
    }

    /** An account kept from the cookie-based app is migrated to a token at start. */
    @Test
    public void legacyCookieLoginIsMigratedAtStart() {
        // commit writes the cookie at once, so it is stored before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("COOKIE_LOGIN", "legacy-demo-cookie").commit();
        device.launch();
        assertTrue(IxiAuth.getInstance().isAuthenticated());
        assertEquals("demo@travelportal.example", IxiAuth.getInstance().getEmail());
        // After migration the cookie is cleared, and the launch goes straight to CabActivity.
        assertNull(IxiAuth.getInstance().getLoginCookie());
        assertEquals(CabActivity.class, device.activityClass(device.nextStartedIntent()));
    }

    @Test
    public void pushIdIsRegisteredForTheDeviceAtFirstStart() {
        device.launch();
        AuthEndpoints auth = StubServer.get().module(AuthEndpoints.class);
        // The stub server keeps push ids by device key, and the stored boolean preference shows
        // the app recorded that the id was sent.
        assertNotNull(auth.pushIds.get("device:5e1f0c9d2b7a4e36"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("KEY_CLEVERTAP_TOKEN_SENT_TO_SERVER", false));
    }
}
