/*
 * Tests phone verification after sign-in against the stub server. verifyAfterSignIn sets up the
 * shared starting point for all three tests. It adds a user whose number is unverified, signs in
 * through LoginActivityTest.signIn, expects VerifyActivity and steps past the SMS permission
 * request. The tests then cover three paths: resending a code so that only the newest one is
 * accepted, verifying by a dialled missed call, and a countdown while a call is awaited that ends
 * in a failure toast. A successful path is confirmed by assertVerifiedHome, which checks three
 * things: the next activity, IxiAuth's profile state, and the stub user's mobileVerified flag.
 */
package com.jalrono.cabs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrono.cabs.Cabs;
import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import phone.Device;
import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
    private final Device device = new Device();

    /** A user whose phone (this phone's number) is not verified signs in: the code screen opens. */
    private Activity verifyAfterSignIn() {
        // The argument order is email, password, first name, last name, dial code, number; the
        // number is this phone's, so the code screen is expected.
        StubServer.get().module(Accounts.class)
                .addUser("nikhil@travelportal.example", "secret123", "Nikhil", "Shah", "+91", "9000000001");
        Activity login = LoginActivityTest.signIn(device, "nikhil@travelportal.example", "secret123");
        Activity verify = device.follow(login, 1);
        assertTrue(verify instanceof VerifyActivity);
        // Every caller gets the verify activity already past the permission request, ready for SMS
        // or call input.
        device.follow(verify, 1); // the SMS permission request
        return verify;
    }

    private static String code(String sms) {
        // Keeps the first run of digits on the line and drops the text around it: "Your code is
        // 4821 for login" gives "4821". Text with no digit does not match and comes back
        // unchanged.
        return sms.replaceAll("\\D*(\\d+).*", "$1");
    }

    private void assertVerifiedHome() {
        assertEquals(MyAccountsPreferenceActivity.class, device.activityClass(device.nextStartedIntent()));
        assertTrue(IxiAuth.getInstance().isProfileComplete());
        assertTrue(StubServer.get().module(Accounts.class).byEmail("nikhil@travelportal.example").mobileVerified);
    }

    @Test
    public void resendSendsANewCodeThatReplacesTheFirst() {
        Activity verify = verifyAfterSignIn();
        verify.findViewById(R.id.tv_resend_otp).performClick();
        Device.settle();
        List<String> sms = device.receiveSms();
        // Two messages arrive: the code sent at sign-in and the resent one, in that order.
        assertEquals(2, sms.size());
        // The field is expected to be filled with the newest code, index 1.
        assertEquals(code(sms.get(1)), ((EditText) verify.findViewById(R.id.ed_otp_code)).getText().toString());

        ((EditText) verify.findViewById(R.id.ed_otp_code)).setText(code(sms.get(0)));
        verify.findViewById(R.id.btn_submit).performClick();
        Device.settle();
        assertTrue(Device.sees("The OTP you entered is incorrect"));
        // A rejected code must leave the phone unverified in IxiAuth.
        assertFalse(IxiAuth.getInstance().isPhoneVerified());

        ((EditText) verify.findViewById(R.id.ed_otp_code)).setText(code(sms.get(1)));
        verify.findViewById(R.id.btn_submit).performClick();
        Device.settle();
        assertVerifiedHome();
    }

    @Test
    public void missedCallVerifiesThePhone() {
        Activity verify = verifyAfterSignIn();
        // The sign-in code arrives but is never entered, so only the call can verify the phone.
        device.receiveSms();
        verify.findViewById(R.id.tv_call).performClick();
        Device.settle();
        Intent dial = device.nextStartedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Placing the dialled call is all the verification needs; assertVerifiedHome follows
        // directly.
        device.placeCall(dial);
        assertVerifiedHome();
    }

    /** While the missed call is awaited, the countdown is on screen. */
    @Test
    public void countdownShowsWhileTheCallIsAwaited() throws Exception {
        Activity verify = verifyAfterSignIn();
        verify.findViewById(R.id.tv_call).performClick();
        Device.settle();
        // The dial intent is taken off the queue but not placed, so no call happens.
        device.nextStartedIntent();
        // The user dials but hangs up before the call connects.
        TelephonyManager telephony = (TelephonyManager) verify.getSystemService(Context.TELEPHONY_SERVICE);
        // CALL_STATE_IDLE right after dialling stands for a hang-up before the call connects.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Device.settle(500);
        TextView countdown = verify.findViewById(R.id.tv_verifying_mobile);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(countdown.getText().toString().endsWith(" seconds"));
        assertFalse(IxiAuth.getInstance().isPhoneVerified());

        // The call never verifies: the wait ends in the failure, with no dialog left open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        Device.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Verification failed. Please try again", Cabs.lastSuperToast());
    }
}
