/*
 * Hosts the onboarding fragment and turns each sign-in or sign-up outcome it reports into the next
 * screen. onCreate builds the list of slide images and reuses a fragment already attached under
 * CLASS_NAME, or creates a new one. It then gives the fragment two listeners: onBoardingListener
 * for the regular login and sign-up flow, and an adapter for the second login path. Successful
 * logins from either listener end in onAuthComplete, which stores account tokens and chooses
 * between the accounts screen and the cab screen.
 */
package com.jalrono.cabs;

import android.content.Intent;
import android.os.Bundle;

import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.login.LoginActivity;
import com.jalrono.cabs.login.OnboardingFragment;
import com.jalrono.cabs.login.SignUpActivity;
import com.jalrono.cabs.login.UpdateProfileActivity;
import com.jalrono.cabs.login.VerifyActivity;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.listener.AuthListenerAdapter;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;

import java.util.ArrayList;

public class OnBoardingActivity extends BaseAppCompatActivity {

    public static final String TAG = "OnBoardingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There are three slides by default and four when intercity is enabled, with the intercity
        // slide second.
        ArrayList<Integer> drawables = new ArrayList<>();

        drawables.add(R.drawable.ic_onboarding_1);

        if (CabUtils.isIntercityEnabled()) {
            drawables.add(R.drawable.ic_onboarding_2);
        }

        drawables.add(R.drawable.ic_onboarding_3);
        drawables.add(R.drawable.ic_onboarding_4);

        OnboardingFragment existing = (OnboardingFragment) getSupportFragmentManager()
                .findFragmentByTag(OnboardingFragment.CLASS_NAME);
        OnboardingFragment onboardingFragment = existing != null
                ? existing : OnboardingFragment.newInstance(drawables);

        // Listeners are set on every onCreate, even when the fragment is reused after recreation,
        // so it reports to this activity instance.
        onboardingFragment.setLoginCallback(onBoardingListener);

        onboardingFragment.setTrueCallerCallback(new AuthListenerAdapter() {

            @Override
            public void onLoginSuccess(LoginSuccess result) {
                super.onLoginSuccess(result);
                onAuthComplete(result);
            }

            /***
             * Opens sign-up prefilled with the received MMX response.
             */
            @Override
            public void onMmxSuccess(MmxResponse mmxResponse) {
                super.onMmxSuccess(mmxResponse);
                // A null response is ignored and the user stays on the slides.
                if (mmxResponse != null) {
                    Intent intent = new Intent(OnBoardingActivity.this, SignUpActivity.class);
                    intent.setAction("ACTION_UPDATE");
                    intent.putExtra("KEY_MMX_RESPONSE", mmxResponse);
                    startActivity(intent);
                }
            }
        });

        // Only a newly created fragment is added, because a reused one is already in the
        // container.
        if (existing == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, onboardingFragment, OnboardingFragment.CLASS_NAME)
                    .commitAllowingStateLoss();
        }
    }

    /***
     * Routes the user to the next screen for each authentication outcome.
     */
    AuthListenerAdapter onBoardingListener = new AuthListenerAdapter() {

        @Override
        public void onLoginSuccess(LoginSuccess result) {
            onAuthComplete(result);
        }

        @Override
        public void onSignUpSuccess(LoginSuccess result) {
            // After sign-up the phone must be verified. The VerifyCode carries the phone, the
            // email and a UserPhone built from prefix, country code and number, and this screen
            // then finishes.
            UserInfo userInfo = result.getInfo();
            VerifyCode verifyCode = VerifyCode.create(userInfo.getPhone(),
                    userInfo.getEmail(), VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP,
                    new UserPhone(userInfo.getPrefix(), userInfo.getCountryCode(), userInfo.getPhone()));

            Intent intent = new Intent(OnBoardingActivity.this, VerifyActivity.class);
            intent.setAction("ACTION_SIGN_UP");
            intent.putExtra("KEY_VERIFY_CODE", verifyCode);
            startActivity(intent);
            finish();
        }

        @Override
        public void onLoginFailure(LoginSuccess result) {
            // A login failure sends the user to complete a profile as a sign-up.
            Intent intent = new Intent(OnBoardingActivity.this, UpdateProfileActivity.class);
            intent.setAction("ACTION_PROFILE_SIGN_UP");
            startActivity(intent);
            finish();
        }

        @Override
        public void onStart() {
            // onStart and onComplete open login and sign-up without finishing, so back returns to
            // the slides.
            startActivity(new Intent(OnBoardingActivity.this, LoginActivity.class));
        }

        @Override
        public void onComplete() {
            Intent intent = new Intent(OnBoardingActivity.this, SignUpActivity.class);
            intent.setAction("ACTION_SIGN_UP");
            startActivity(intent);
        }
    };

    private void onAuthComplete(LoginSuccess loginSuccess) {
        // Tokens are stored only for a non-empty account list. Places are passed when the result
        // has user info, otherwise null.
        if (loginSuccess.getAccounts() != null && loginSuccess.getAccounts().size() > 0) {
            CabUtils.storeAccessTokens(this, loginSuccess.getAccounts(),
                    loginSuccess.getInfo() != null ? loginSuccess.getInfo().getPlaces() : null);
        }

        // When AuthManager reports no connection, the accounts screen opens with a skip option;
        // otherwise the cab screen opens directly. Either way onboarding finishes.
        if(!AuthManager.getInstance(this).isOlaConnected()) {
            Intent accountsIntent = new Intent(this, MyAccountsPreferenceActivity.class);
            accountsIntent.putExtra("KEY_SHOW_SKIP_OPTION", true);
            startActivity(accountsIntent);
        } else {
            startActivity(new Intent(this, CabActivity.class));
        }

        finish();
    }
}
