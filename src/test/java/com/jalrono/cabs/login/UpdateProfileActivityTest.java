/*
 * Tests profile editing against the stub server's Accounts module, whose users persist for the
 * test so their fields can be checked after the app acts. A signed-in account with no name or
 * phone is expected to open UpdateProfileActivity at launch; filling it in leads through
 * VerifyActivity's SMS code to MyAccountsPreferenceActivity and updates the stub user. A stored
 * dial code must show unchanged in the prefix field. Change password from MyProfileActivity must
 * reject a wrong old password with the screen left open, then accept the right one and finish.
 */
package com.jalrono.cabs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.MyProfileActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateProfileActivityTest {
    private final Device device = new Device();

    /** A user who signed in with Google before, with no phone yet, completes the profile at start. */
    @Test
    public void profileWithoutAPhoneIsCompletedAndTheNewPhoneVerified() {
        // With the argument order used in VerifyActivityTest, the four nulls leave first name,
        // last name, dial code and number empty; the test expects launch to open
        // UpdateProfileActivity for such a user.
        Accounts.User user = StubServer.get().module(Accounts.class)
                .addUser("tara@travelportal.example", "irrelevant1", null, null, null, null);
        SignedIn.as(user);
        // Each test sets its user with SignedIn.as before launching, so the launch sees that
        // session.
        Activity profile = device.follow(device.launch(), 1);
        assertTrue(profile instanceof UpdateProfileActivity);
        ((EditText) profile.findViewById(R.id.user_first_name)).setText("Tara");
        ((EditText) profile.findViewById(R.id.user_last_name)).setText("Sen");
        ((EditText) profile.findViewById(R.id.ed_phone_number)).setText("9000000001");
        profile.findViewById(R.id.btn_login_continue).performClick();
        Device.settle();

        Activity verify = device.follow(profile, 1);
        assertTrue(verify instanceof VerifyActivity);
        // The second step after the verify screen is the SMS permission request, which must be
        // passed before the code arrives.
        device.follow(verify, 1); // the SMS permission request
        device.receiveSms();
        // Nothing is typed into the code field: the received SMS is expected to fill it, as
        // VerifyActivityTest also asserts.
        verify.findViewById(R.id.btn_submit).performClick();
        Device.settle();

        assertEquals(MyAccountsPreferenceActivity.class, device.activityClass(device.nextStartedIntent()));
        assertTrue(IxiAuth.getInstance().isProfileComplete());
        // The stub account itself is updated: the two names entered are joined with one space into
        // "Tara Sen".
        assertEquals("Tara Sen", user.name());
        assertEquals("9000000001", user.mobile);
        assertTrue(user.mobileVerified);
    }

    /** A stored dial code keeps its own country, so completing the profile keeps the number's prefix. */
    @Test
    public void storedDialCodeKeepsItsCountry() {
        // Only a dial code and number are set, both names stay empty, so launch still reaches the
        // profile screen.
        Accounts.User user = StubServer.get().module(Accounts.class)
                .addUser("eleni@travelportal.example", "irrelevant1", null, null, "+357", "99123456");
        SignedIn.as(user);
        Activity profile = device.follow(device.launch(), 1);
        // The field must keep "+357", not a default country's prefix.
        assertEquals("+357", ((EditText) profile.findViewById(R.id.ed_prefix)).getText().toString());
    }

    /** From the profile screen: Change password, old and new entered, Submit. */
    @Test
    public void changePassword() {
        SignedIn.as(SignedIn.demoUser());
        Activity myProfile = device.start(new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class));
        myProfile.findViewById(R.id.tv_change_password).performClick();
        Activity change = device.follow(myProfile, 1);
        assertTrue(change instanceof ChangePasswordActivity);
        ((EditText) change.findViewById(R.id.pwd_old).findViewById(R.id.ed_password)).setText("wrong-old-1");
        ((EditText) change.findViewById(R.id.pwd_new).findViewById(R.id.ed_password)).setText("brand-new-1");
        change.findViewById(R.id.tv_submit).performClick();
        Device.settle();
        // A wrong old password shows the error and keeps the screen open for another try.
        assertTrue(Device.sees("Your old password is incorrect"));
        assertFalse(change.isFinishing());

        ((EditText) change.findViewById(R.id.pwd_old).findViewById(R.id.ed_password)).setText("demo1234");
        change.findViewById(R.id.tv_submit).performClick();
        Device.settle();
        assertTrue(Device.sees("Password changed successfully"));
        assertTrue(change.isFinishing());
        // Checks the password stored on the stub server, not only the success message.
        assertTrue(SignedIn.demoUser().checkPassword("brand-new-1"));
    }
}
