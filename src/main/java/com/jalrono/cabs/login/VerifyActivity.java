/*
 * Runs the code-entry step for password reset, sign-up and phone update, all described by the
 * VerifyCode read from the starting intent. On first creation with a phone set, it sends a
 * one-time code through a loader and reports the result as a toast. The fragment then calls back
 * when the code is verified, when a login succeeds or when the user wants to change the number.
 * The next screen depends on the code's mode and on this activity's action, and reaching the cab
 * home first checks isOlaConnected().
 */
package com.jalrono.cabs.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.cabs.CabActivity;
import com.jalrono.cabs.MyAccountsPreferenceActivity;
import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.verify.VerifyCodeFragment;
import com.jalrono.lib.auth.verify.loaders.SendOtpLoader;
import com.jalrono.lib.auth.verify.model.VerificationFlag;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;

public class VerifyActivity extends BaseAppCompatActivity
        implements
        VerifyCodeFragment.VerifyListener {

    public static final String TAG = "VerifyActivity";
    private ProgressDialog progressDialog;
    /**
     * One loader id is enough because this activity runs a single send request.
     */
    private final int loaderId = 1;
    private VerifyCode verifyCode;

    private LoaderManager.LoaderCallbacks<AuthResult> loaderCallbacks = new LoaderManager
            .LoaderCallbacks<AuthResult>() {

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            handleResult(loader, data);
        }

        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            // The phone is read when the loader is created, so verifyCode must be set in onCreate
            // before initLoader.
            return new SendOtpLoader(VerifyActivity.this, verifyCode.getPhone());
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {
        }

        public void handleResult(Loader<AuthResult> loader, AuthResult result) {
            // Any showing progress dialog is dismissed and dropped before the toast, whether the
            // send failed or worked.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // An AuthError shows its message and a VerificationFlag a success note, each for 3500
            // ms; any other result shows nothing.
            if (result instanceof AuthError) {
                SuperToast.create(VerifyActivity.this,
                        ((AuthError)result).getMessage(),
                        3500,
                        com.github.johnpersano.supertoasts.util.Style.getStyle(
                                2,
                                SuperToast.Animations.FLYIN)).show();
            }
            if (result instanceof VerificationFlag) {
                SuperToast.create(VerifyActivity.this,
                        "OTP sent successfully",
                        3500,
                        com.github.johnpersano.supertoasts.util.Style.getStyle(
                                2,
                                SuperToast.Animations.FLYIN)).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_code);
        verifyCode = (VerifyCode)getIntent().getSerializableExtra("KEY_VERIFY_CODE");

        // Only the two forgot-password modes get the reset title; every other mode is treated as
        // phone verification.
        if (VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL == verifyCode.getMode()
                || VerifyRequest.Mode.FORGOT_PASSWORD_MOBILE == verifyCode.getMode()) {
            getSupportActionBar().setTitle("Forgot Password");
        } else {
            getSupportActionBar().setTitle("Verify Mobile");
        }

        VerifyCodeFragment restored = (VerifyCodeFragment) getSupportFragmentManager()
                .findFragmentByTag(VerifyCodeFragment.CLASS_NAME);
        // A restored fragment is rebound to this instance instead of adding a second copy.
        if (restored != null) {
            restored.setListener(this);
        } else {
            addVerifyFragment();
        }
        // A code for a phone is sent when the screen opens; the reset codes were sent already.
        if (savedInstanceState == null && verifyCode.getPhone() != null) {
            // forceLoad starts the send now; the savedInstanceState check keeps recreation from
            // sending the code again.
            getSupportLoaderManager().initLoader(loaderId, null, loaderCallbacks).forceLoad();
        }
    }

    private void addVerifyFragment() {
        VerifyCodeFragment fragment = VerifyCodeFragment
                .newInstance(verifyCode);
        fragment.setListener(this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_container, fragment, VerifyCodeFragment.CLASS_NAME).commitAllowingStateLoss();
    }

    private void openProfileSignUp() {
        Intent updateProfileIntent = new Intent(this, UpdateProfileActivity.class);
        updateProfileIntent.setAction("ACTION_PROFILE_SIGN_UP");
        startActivity(updateProfileIntent);
    }

    @Override
    public void onVerified() {
        // Only the sign-up modes move on to the home screen; reset and update modes just close.
        if (VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP == verifyCode.getMode()
                || VerifyRequest.Mode.UPDATE_MOBILE_SIGN_UP == verifyCode.getMode()) {
            openCabsHome();
        }
        finish();
    }

    @Override
    public void onLoginSuccess(LoginSuccess loginSuccess) {
        CabUtils.storeAccessTokens(this, loginSuccess.getAccounts(),
                loginSuccess.getInfo()!=null?loginSuccess.getInfo().getPlaces():null);

        // Outside ACTION_SIGN_UP, a login success only closes this screen.
        if ("ACTION_SIGN_UP".equalsIgnoreCase(getIntent().getAction())) {
            if (!IxiAuth.getInstance().isProfileComplete()){
                openProfileSignUp();
                // Returning skips finish, so this screen stays under the profile form.
                return;
            }
            openCabsHome();
        }
        finish();
    }

    @Override
    public void onEditNumber() {
        // The number is entered again on the sign-up profile form, whatever this screen's action.
        openProfileSignUp();
        finish();
    }

    private void openCabsHome() {

        // This method never finishes; each caller closes the activity afterwards.
        if (!AuthManager.getInstance(this).isOlaConnected()) {
            Intent myAccountsPrefActIntent = new Intent(this, MyAccountsPreferenceActivity.class);
            myAccountsPrefActIntent.putExtra("KEY_SHOW_SKIP_OPTION", true);
            startActivity(myAccountsPrefActIntent);
            return;
        }

        Intent intent = new Intent(this, CabActivity.class);
        // Adding the flags to a fresh intent works like setting them: CabActivity opens in a new
        // task and the old task is cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);


    }
}
