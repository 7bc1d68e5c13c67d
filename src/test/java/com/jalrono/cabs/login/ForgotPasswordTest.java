/*
 * Covers the forgotten-password path from onboarding's sign-in screen. requestCode types an email
 * and taps Forgot Password. A known email then leads to an SMS code and a new password; an unknown
 * one stays on the login screen with the server's message.
 */
package com.jalrono.cabs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import phone.Device;
import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    /** The demo user's own phone. */
    private final Device device = new Device().number("+919876543210");

    private Activity requestCode(String email) {
        Activity onboarding = device.follow(device.launch(), 1);
        onboarding.findViewById(R.id.tv_sign_in).performClick();
        Activity login = device.follow(onboarding, 1);
        ((EditText) login.findViewById(R.id.ed_email)).setText(email);
        login.findViewById(R.id.tv_forgot_password).performClick();
        Device.settle();
        return login;
    }

    @Test
    public void aCodeBySmsSetsANewPasswordAndSignsIn() {
        Activity login = requestCode("demo@travelportal.example");
        Activity verify = device.follow(login, 1);
        assertTrue(verify instanceof VerifyActivity);
        // The device's number appears with a space after its +91 prefix.
        assertEquals("Your One Time Password (OTP) has been sent to +91 9876543210 by SMS",
                ((TextView) verify.findViewById(R.id.tv_otp_title)).getText().toString());
        List<String> sms = device.receiveSms();
        assertEquals(1, sms.size());

        ((EditText) verify.findViewById(R.id.ed_otp_code)).setText(sms.get(0).replaceAll("\\D*(\\d+).*", "$1"));
        ((EditText) verify.findViewById(R.id.ed_password)).setText("fresh-pass-1");
        verify.findViewById(R.id.btn_submit).performClick();
        Device.settle();

        assertEquals(MyAccountsPreferenceActivity.class, device.activityClass(device.nextStartedIntent()));
        // Submitting signs the user in, and the stub account now accepts the new password and
        // refuses the old demo one.
        assertTrue(IxiAuth.getInstance().isProfileComplete());
        Accounts.User demo = StubServer.get().module(Accounts.class).byEmail("demo@travelportal.example");
        assertTrue(demo.checkPassword("fresh-pass-1"));
        assertFalse(demo.checkPassword("demo1234"));
    }

    @Test
    public void unknownEmailShowsTheServersMessage() {
        Activity login = requestCode("nobody@travelportal.example");
        assertTrue(Device.sees("No account exists with this email"));
        // The failure leaves navigation untouched: no intent is started and the login screen is
        // not finishing.
        assertEquals(null, device.nextStartedIntent());
        assertFalse(login.isFinishing());
    }
}
