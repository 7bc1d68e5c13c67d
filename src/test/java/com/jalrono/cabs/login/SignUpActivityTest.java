/*
 * Exercises registration from onboarding's Register. fillSignUp enters names, email, an optional
 * country from the picker dialog, phone and password, and then submits. The first-run test follows
 * the SMS permission request and checks that the code arrives in the OTP field. It then checks
 * that the code leads to the accounts screen and home, and that the stub account ends up verified
 * with the chosen prefix. Another test covers an email that is already registered, and one checks
 * that a recreated screen keeps one form.
 */
package com.jalrono.cabs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.signup.CountryPickerDialog;
import com.jalrono.lib.auth.signup.SignUpFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import phone.Device;
import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {
    /**
     * A UAE number, matching the country and local number that the first-run test enters.
     */
    private final Device device = new Device().number("+971501234567");

    /** The screen recreated, as on a rotation, keeps one form. */
    @Test
    public void recreatedSignUpScreenKeepsOneForm() {
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        Device.settle();
        controller.recreate();
        Device.settle();
        // Counting SignUpFragment instances in the fragment manager fails if recreation added a
        // second form next to the restored one.
        int forms = 0;
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            forms += f instanceof SignUpFragment ? 1 : 0;
        }
        assertEquals(1, forms);
    }

    /** From onboarding's Register: the form, another country from the picker, then the SMS code. */
    static Activity fillSignUp(Device device, String email, String countryName, String number) {
        Activity onboarding = device.follow(device.launch(), 1);
        onboarding.findViewById(R.id.tv_register).performClick();
        Activity signUp = device.follow(onboarding, 1);
        assertTrue(signUp instanceof SignUpActivity);
        ((EditText) signUp.findViewById(R.id.user_first_name)).setText("Meera");
        ((EditText) signUp.findViewById(R.id.user_last_name)).setText("Iyer");
        ((EditText) signUp.findViewById(R.id.tv_email)).setText(email);
        // A null country leaves the form's default prefix untouched.
        if (countryName != null) {
            signUp.findViewById(R.id.ed_prefix).performClick();
            Device.settle();
            CountryPickerDialog picker = (CountryPickerDialog) ((FragmentActivity) signUp).getSupportFragmentManager()
                    .findFragmentByTag(CountryPickerDialog.classTag);
            ListView countries = picker.getDialog().findViewById(R.id.lv_countries);
            // The loop clicks every row whose name matches, passing the row index as both position
            // and id, with no view.
            for (int i = 0; i < countries.getCount(); i++) {
                if (countryName.equals(((com.jalrono.lib.auth.signup.model.Country) countries.getItemAtPosition(i)).getName())) {
                    countries.performItemClick(null, i, i);
                }
            }
            Device.settle();
        }
        ((EditText) signUp.findViewById(R.id.ed_phone_number)).setText(number);
        ((EditText) signUp.findViewById(R.id.ed_password)).setText("newpass123");
        signUp.findViewById(R.id.btn_login_continue).performClick();
        Device.settle();
        return signUp;
    }

    @Test
    public void firstRunUserSignsUpVerifiesTheSmsCodeAndReachesHome() {
        Activity signUp = fillSignUp(device, "meera@travelportal.example", "United Arab Emirates", "501234567");
        Activity verify = device.follow(signUp, 1);
        assertTrue(verify instanceof VerifyActivity);
        device.follow(verify, 1); // the SMS permission request

        // The verify screen fills the code in itself; the test compares it with the digits the
        // regex pulls from the SMS.
        List<String> sms = device.receiveSms();
        assertEquals(1, sms.size());
        String code = sms.get(0).replaceAll("\\D*(\\d+).*", "$1");
        assertEquals(code, ((EditText) verify.findViewById(R.id.ed_otp_code)).getText().toString());

        verify.findViewById(R.id.btn_submit).performClick();
        Device.settle();
        // No cab account connected yet: the accounts screen offers Skip, which leads home.
        Activity accounts = device.follow(verify, 1);
        assertTrue(accounts instanceof MyAccountsPreferenceActivity);
        accounts.findViewById(R.id.tv_skip).performClick();
        assertEquals(com.jalrono.cabs.CabActivity.class, device.activityClass(device.nextStartedIntent()));
        // The signed-in profile and the stub account both carry +971, the profile has the AE
        // country code from the picker, and the mobile is marked verified after the OTP.
        assertTrue(IxiAuth.getInstance().isProfileComplete());
        assertEquals("+971", IxiAuth.getInstance().getPrefix());
        assertTrue("AE".equalsIgnoreCase(IxiAuth.getInstance().getCountryCode()));
        Accounts.User user = StubServer.get().module(Accounts.class).byEmail("meera@travelportal.example");
        assertTrue(user.mobileVerified);
        assertEquals("+971", user.prefix);
    }

    @Test
    public void alreadyRegisteredEmailIsOfferedTheLoginInstead() {
        Activity signUp = fillSignUp(device, "demo@travelportal.example", null, "9000000002");
        assertTrue(Device.sees("You seem to have already registered with us. Please login instead."));
        // The already-registered message comes with a dialog. Its positive button opens login with
        // the email passed in the KEY_EMAIL extra and leaves the sign-up screen open.
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        android.content.Intent login = device.nextStartedIntent();
        assertEquals(LoginActivity.class, device.activityClass(login));
        assertEquals("demo@travelportal.example", login.getStringExtra("KEY_EMAIL"));
        assertTrue(!signUp.isFinishing());
    }
}
