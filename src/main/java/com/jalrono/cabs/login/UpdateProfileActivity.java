/*
 * Hosts the library profile-update fragment. When the update includes a phone, it hands that phone
 * to VerifyActivity in a mode chosen by this activity's action. A profile update without a phone
 * simply closes the screen.
 */
package com.jalrono.cabs.login;

import android.content.Intent;
import android.os.Bundle;

import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.auth.verify.UpdateProfileFragment;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;

public class UpdateProfileActivity extends BaseAppCompatActivity
        implements
        UpdateProfileFragment.OnProfileUpdateListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cab_login);

        // Exact, case-sensitive match here, unlike the case-insensitive checks below.
        if ("ACTION_PROFILE_SIGN_UP".equals(getIntent().getAction()))
            getSupportActionBar().setTitle("Verify Profile");
        else
            getSupportActionBar().setTitle("Update Profile");

        // Added only on first creation; after recreation the restored fragment is reused.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fl_login_container, UpdateProfileFragment
                    .newInstance(), UpdateProfileFragment.CLASS_NAME).commitAllowingStateLoss();
    }
    @Override
    public void onProfileUpdated(UserInfo info) {
        finish();
    }

    @Override
    public void onProfileUpdatedWithPhone(UserInfo info, UserPhone userPhone) {
        Intent verifyCodeIntent = new Intent(this, VerifyActivity.class);

        // ACTION_UPDATE_PROFILE leads to UPDATE_MOBILE with ACTION_UPDATE, so VerifyActivity just
        // closes after verifying.
        if (getIntent().getAction().equalsIgnoreCase("ACTION_UPDATE_PROFILE")) {
            verifyCodeIntent.setAction("ACTION_UPDATE");
            VerifyCode code = VerifyCode.create(userPhone.getPhoneNumber(),
                    IxiAuth.getInstance().getEmail(),
                    VerifyRequest.Mode.UPDATE_MOBILE,
                    userPhone);
            verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
                    code);
        } else if (getIntent().getAction().equalsIgnoreCase("ACTION_PROFILE_SIGN_UP")) {
            // ACTION_SIGN_UP and the sign-up mode make VerifyActivity go on to the home screen
            // once the phone is verified.
            verifyCodeIntent.setAction("ACTION_SIGN_UP");
            verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
                    VerifyCode.create(userPhone.getPhoneNumber(),
                            IxiAuth.getInstance().getEmail(),
                            VerifyRequest.Mode.UPDATE_MOBILE_SIGN_UP,
                            userPhone));
        }
        startActivity(verifyCodeIntent);
        // Closing keeps this form off the back stack behind the code entry.
        finish();
    }
}
