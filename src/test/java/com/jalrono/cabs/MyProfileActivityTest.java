/*
 * Tests the profile screen reached from the user's card in the home drawer. It checks the details
 * and saved places the screen shows, the edit and sign-out menu actions, keeping a typed first
 * name across a pause, and phone verification for an unverified number. Session changes go through
 * the sign-in helper and become visible when the screen is paused and resumed, the same calls as
 * when a user returns to it. The verification and logout endpoints are checked through the stub
 * server's recorded calls.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrono.cabs.login.UpdateProfileActivity;
import com.jalrono.cabs.login.VerifyActivity;
import com.jalrono.cabslib.common.helpers.SavedPlacesManager;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.verify.model.VerifyCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.Reply;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {
    private final Device device = new Device();

    /** The launcher, home, then the user's card in the drawer: the profile screen. */
    private Activity openProfile() {
        device.launch();
        // The launcher's first started intent decides the route: if it is home it is used, and any
        // other screen is skipped by starting home directly.
        Intent next = device.nextStartedIntent();
        // A user who has to complete the profile first comes back home from it.
        Activity home = device.start(device.activityClass(next) == CabActivity.class ? next
                : new Intent(RuntimeEnvironment.getApplication(), CabActivity.class));
        // The user's card in the drawer opens the profile, which is the activity returned.
        home.findViewById(R.id.rl_user_details).performClick();
        return device.follow(home, 1);
    }

    /** The user leaves the screen for another and comes back to it. */
    private static void leaveAndComeBack(Activity activity) {
        // Pausing and then resuming through instrumentation runs the activity's onPause and
        // onResume, so any refresh on resume runs without starting another activity.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
    }

    private static String text(Activity activity, int id) {
        // The cast to TextView also covers editable fields, since EditText extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndHomeAndWorkAndTakesTheEditedName() throws Exception {
        Accounts.User user = SignedIn.demoUser();
        SignedIn.as(user);
        // The places a sign-in stores from the user's profile.
        SavedPlacesManager.saveFromJson(RuntimeEnvironment.getApplication(), new JSONObject()
                .put("HOME", Reply.obj("address", "12 Lodhi Road, New Delhi", "lat", 28.59, "lon", 77.22))
                .put("WORK", Reply.obj("address", "Cyber City, Gurugram", "lat", 28.49, "lon", 77.09)));
        // The home and work addresses stored just above are the values the place rows must show.
        Activity profile = openProfile();
        assertTrue(profile instanceof MyProfileActivity);
        assertEquals("Asha", text(profile, R.id.user_first_name));
        assertEquals("Rao", text(profile, R.id.user_last_name));
        assertEquals("demo@travelportal.example", text(profile, R.id.tv_email));
        assertEquals("+91", text(profile, R.id.prefixText));
        assertEquals("12 Lodhi Road, New Delhi", text(profile, R.id.tv_home));
        assertEquals("Cyber City, Gurugram", text(profile, R.id.tv_work));
        // The verify prompt is expected hidden for the demo user, unlike the unverified user in a
        // later test.
        assertEquals(View.GONE, profile.findViewById(R.id.tv_verify_mobile).getVisibility());

        shadowOf(profile).clickMenuItem(R.id.action_edit_account);
        Intent edit = device.nextStartedIntent();
        assertEquals(UpdateProfileActivity.class, device.activityClass(edit));
        // Only the started intent is checked and the edit screen is never run, so the next step
        // changes the session directly.
        assertEquals("ACTION_UPDATE_PROFILE", edit.getAction());

        // The edit screen saves the new name to the session; back on the profile, it shows.
        user.firstName = "Asha Devi";
        // The session is replaced with the renamed user before the resume, so the refresh has a
        // new name to show.
        SignedIn.as(user);
        leaveAndComeBack(profile);
        assertEquals("Asha Devi", text(profile, R.id.user_first_name));
    }

    @Test
    public void firstNameTypedStaysWhenTheSessionHasOnlyAFullName() {
        // The user is created with an empty first name, so a refresh on resume must not overwrite
        // the typed text with that empty value.
        Accounts.User user = StubServer.get().module(Accounts.class)
                .addUser("mono@travelportal.example", "secret12", "", "Iyer", "+91", "9000000002");
        user.mobileVerified = true;
        SignedIn.as(user);
        Activity profile = openProfile();
        EditText firstName = (EditText) profile.findViewById(R.id.user_first_name);
        firstName.setText("Mohan");
        // Pause and resume are where a refresh from the session would replace what was typed.
        leaveAndComeBack(profile);
        assertEquals("Mohan", firstName.getText().toString());
    }

    @Test
    public void unverifiedPhoneGoesToVerificationWithTheUsersNumber() {
        Accounts.User user = StubServer.get().module(Accounts.class)
                .addUser("new@travelportal.example", "secret12", "New", "User", "+91", "9000000001");
        SignedIn.as(user);
        // The sign-in helper's OTP endpoint: sends an OTP to the number asked for.
        StubServer.get().on("POST", "/api/v3/users/sendotp", call -> Reply.data(Reply.obj("phNo", call.form("phNo"))));
        Activity profile = openProfile();
        profile.findViewById(R.id.tv_verify_mobile).performClick();
        Device.settle();
        // The stub handler echoes the posted number back; the number sent is the local part, with
        // the country prefix stored separately.
        assertEquals("9000000001", StubServer.get().lastCall("/api/v3/users/sendotp").form("phNo"));
        Intent verify = device.nextStartedIntent();
        assertEquals(VerifyActivity.class, device.activityClass(verify));
        assertEquals("ACTION_UPDATE", verify.getAction());
        // The cast fails the test if the verify code extra has some other type.
        assertNotNull((VerifyCode) verify.getSerializableExtra("KEY_VERIFY_CODE"));
    }

    @Test
    public void signOutEndsTheSessionAndOpensOnboarding() {
        SignedIn.as(SignedIn.demoUser());
        Activity profile = openProfile();
        shadowOf(profile).clickMenuItem(R.id.action_sign_out);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // Confirming sign-out is expected to clear local authentication and call the logout
        // endpoint, then start onboarding.
        assertFalse(IxiAuth.getInstance().isAuthenticated());
        assertNotNull(StubServer.get().lastCall("/api/v2/oauth/logout"));
        assertEquals(OnBoardingActivity.class, device.activityClass(device.nextStartedIntent()));
    }
}
