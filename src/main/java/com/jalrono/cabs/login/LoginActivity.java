/*
 * Hosts the library login fragment and turns each login outcome into the next screen. Every
 * outcome that carries a LoginSuccess first stores its accounts' access tokens and any saved
 * places through CabUtils, then branches. Full success goes to the cab home or the accounts
 * screen, an incomplete profile goes to code verification, and a missing phone goes to profile
 * entry. Forgot-password replies open VerifyActivity with a reset code instead. Only the
 * full-success path closes this screen.
 */
package com.jalrono.cabs.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.fragment.LoginFragment;
import com.jalrono.lib.auth.verify.model.ForgotPasswordResponse;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.StringUtils;

public class LoginActivity extends BaseAppCompatActivity
        implements
        LoginFragment.LoginListener {

    public static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cab_login);
        getSupportActionBar().setTitle("Sign In");


        // After recreation the fragment manager brings back the tagged fragment, so it is only
        // rebound to this instance and no second copy is added.
        LoginFragment restoredFragment = (LoginFragment) getSupportFragmentManager()
                .findFragmentByTag(LoginFragment.CLASS_NAME);
        if (restoredFragment != null) {
            restoredFragment.setLoginDialog(this);
            return;
        }
        LoginFragment loginFragment = LoginFragment.newInstance();
        // A non-empty KEY_EMAIL extra, as sent when sign-up asks for login, gives a fragment
        // prefilled with that address.
        if (StringUtils.isNotEmpty(getIntent().getStringExtra("KEY_EMAIL"))) {
            loginFragment = LoginFragment.newInstanceWithEmail(getIntent().getStringExtra("KEY_EMAIL"));
        }
        loginFragment.setLoginDialog(this);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.fl_login_container, loginFragment,
                LoginFragment.CLASS_NAME).commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoginSuccess(LoginSuccess loginSuccess) {
        // When the reply has no user info, null is passed for the places.
        CabUtils.storeAccessTokens(this, loginSuccess.getAccounts(),
                loginSuccess.getInfo()!=null?loginSuccess.getInfo().getPlaces():null);

        // When isOlaConnected() is false, the accounts screen opens with a skip choice instead of
        // the home screen.
        if (!AuthManager.getInstance(this).isOlaConnected()) {
            Intent myAccountsPrefActIntent = new Intent(this, MyAccountsPreferenceActivity.class);
            myAccountsPrefActIntent.putExtra("KEY_SHOW_SKIP_OPTION", true);
            startActivity(myAccountsPrefActIntent);
            finish();
            return;
        }


        Intent intent = new Intent(this, CabActivity.class);
        // These flags start CabActivity in a fresh task and clear the old one, so Back cannot
        // return to the login flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onForgotPasswordSuccess(final ForgotPasswordResponse forgotPasswordResponse, String identityString) {
        Intent verifyCodeIntent = new Intent(this, VerifyActivity.class);
        if ("SMS".equalsIgnoreCase(forgotPasswordResponse.getChannel())) {
            verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
                    VerifyCode.create(
                            forgotPasswordResponse.getAttribute(),
                            identityString,
                            VerifyRequest.Mode.FORGOT_PASSWORD_MOBILE));
        } else if ("EMAIL".equalsIgnoreCase(forgotPasswordResponse.getChannel())) {
            verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
                    VerifyCode.create(
                            forgotPasswordResponse.getAttribute(),
                            identityString,
                            VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL));
        }
        // The ACTION_SIGN_UP action makes VerifyActivity, after a later login success, continue to
        // the profile or home screen.
        verifyCodeIntent.setAction("ACTION_SIGN_UP");
        startActivity(verifyCodeIntent);
    }

    @Override
    public void onProfileIncomplete(LoginSuccess loginSuccess) {
        CabUtils.storeAccessTokens(this, loginSuccess.getAccounts(), loginSuccess.getInfo() != null ?
                loginSuccess.getInfo().getPlaces() : null);
        UserInfo info = loginSuccess.getInfo();
        Intent verifyCodeIntent = new Intent(this, VerifyActivity.class);
        verifyCodeIntent.setAction("ACTION_SIGN_UP");
        // The phone and email come from the reply's user info, with IxiAuth's stored user phone as
        // the last value.
        verifyCodeIntent.putExtra("KEY_VERIFY_CODE",
                VerifyCode.create(info.getPhone(),
                        info.getEmail(),
                        VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP, IxiAuth.getInstance().getUserPhone()));
        startActivity(verifyCodeIntent);
    }

    @Override
    public void onPhoneMissing(LoginSuccess loginSuccess) {
        CabUtils.storeAccessTokens(this, loginSuccess.getAccounts(),loginSuccess.getInfo() != null ?
                loginSuccess.getInfo().getPlaces() : null);
        // That screen titles itself Verify Profile for this action and later sends the entered
        // phone to VerifyActivity as a sign-up.
        Intent verifyMobileIntent = new Intent(this, UpdateProfileActivity.class);
        verifyMobileIntent.setAction("ACTION_PROFILE_SIGN_UP");
        startActivity(verifyMobileIntent);
    }
}
