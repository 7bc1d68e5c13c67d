/*
 * Hosts the library sign-up fragment, optionally seeded from a serialized MmxResponse or a
 * parcelable TrueProfile passed in the starting intent. On success it sends the user to the cab
 * home or to VerifyActivity, depending on whether the phone is verified, and carries over this
 * activity's ACTION_SIGN_UP or ACTION_UPDATE action before closing. A login request opens
 * LoginActivity with the email and keeps this screen.
 */
package com.jalrono.cabs.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.auth.signup.SignUpFragment;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.truecaller.android.sdk.TrueProfile;

public class SignUpActivity extends BaseAppCompatActivity {

    public static final String TAG = "SignUpActivity";
    private MmxResponse mmxResponse;
    private TrueProfile trueProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);
        getSupportActionBar().setTitle(getResources().getString(R.string.register));

        mmxResponse = (MmxResponse)getIntent().getSerializableExtra("KEY_MMX_RESPONSE");
        trueProfile = getIntent().getParcelableExtra("KEY_TRUE_CALLER_RESPONSE");

        SignUpFragment signUpFragment = SignUpFragment.newInstance();
        // A restored fragment wins over the extras, and the MmxResponse wins over the TrueProfile
        // when both are present; with neither, the plain instance is used.
        SignUpFragment restoredFragment = (SignUpFragment) getSupportFragmentManager()
                .findFragmentByTag(SignUpFragment.classTag);
        if (restoredFragment != null) {
            signUpFragment = restoredFragment;
        } else if (mmxResponse != null) {
            signUpFragment = SignUpFragment.newInstance(mmxResponse);
        } else if (trueProfile != null) {
            signUpFragment = SignUpFragment.newInstance(trueProfile);
        }

        // The listener is set on every path, the restored fragment included, so its callbacks
        // always reach this activity instance.
        signUpFragment.setListener(new SignUpFragment.SignUpListener() {
            @Override
            public void onSignUpSuccess(UserInfo userInfo) {
                if (userInfo.isPhoneVerified()) {
                    // A verified phone leads to the home screen only when the action is
                    // ACTION_SIGN_UP; for any other action the screen just closes.
                    if ("ACTION_SIGN_UP".equalsIgnoreCase(getIntent().getAction())) {
                        startActivity(new Intent(SignUpActivity.this, CabActivity.class));
                    }
                } else {
                    Intent verifyCodeIntent = new Intent(SignUpActivity.this, VerifyActivity.class);
                    // Any action other than these two leaves the verify intent without an action.
                    if ("ACTION_SIGN_UP".equalsIgnoreCase(getIntent().getAction())) {
                        verifyCodeIntent.setAction("ACTION_SIGN_UP");
                    } else if ("ACTION_UPDATE".equalsIgnoreCase(getIntent().getAction())){
                        verifyCodeIntent.setAction("ACTION_UPDATE");
                    }
                    verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
                            VerifyCode.create(userInfo.getPhone(),
                                    userInfo.getEmail(),
                                    VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP, IxiAuth.getInstance().getUserPhone()));
                    startActivity(verifyCodeIntent);
                }
                // Reached on every branch, so sign-up never stays under the next screen.
                finish();
            }

            @Override
            public void onLoginRequested(String email) {
                Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                loginIntent.putExtra("KEY_EMAIL", email);
                // This screen is not closed, so Back from login returns to sign-up.
                startActivity(loginIntent);
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        if (restoredFragment == null) {
            fm.beginTransaction().add(R.id.fl_sign_up_container, signUpFragment,
                    SignUpFragment.classTag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen.
        finish();
        return true;
    }
}
