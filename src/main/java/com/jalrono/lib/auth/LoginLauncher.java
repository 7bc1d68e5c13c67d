/*
 * Starts a login for one grant type and reports the outcome to an AuthListenerAdapter. Facebook,
 * Truecaller and Google each reuse a headless fragment found by tag, or add a new one, and hand it
 * the callback. Email and password go through a LoginRequestLoader under a progress dialog; its
 * result is tracked, errors become toasts, a success is saved into IxiAuth, and only then is one
 * of three callback methods chosen by token, phone verification and package name.
 */
package com.jalrono.lib.auth;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.LoginTracker;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.listener.AuthListenerAdapter;
import com.jalrono.lib.auth.login.loader.LoginRequestLoader;
import com.jalrono.lib.auth.login.social.facebook.FacebookLoginFragment;
import com.jalrono.lib.auth.login.social.google.GoogleSignInFragment;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.auth.login.social.truecaller.TrueCallerFragment;
import com.jalrono.lib.utils.StringUtils;

public class LoginLauncher
{
    public static final String TAG = LoginLauncher.class.getSimpleName();

    /**
     * Protected, so outside code gets an instance through IxiAuth, which creates one in its
     * constructor.
     */
    protected LoginLauncher()
    {
    }

    public void login(final AppCompatActivity activity, LoginRequest loginRequest, AuthListenerAdapter callback)
    {
        // Sent for every request before dispatch, with the grant code as the event label.
        JalronoTracker.getInstance().getGoogleAnalyticsModule()
                .sendEvent("Login", "Initiated",
                        loginRequest.getGrantType().getGrantValue());

        // Only four grant types have a branch; a MICROMAX request sends the event and nothing
        // more.
        if (IxiAuth.GrantType.FACEBOOK == loginRequest.getGrantType()) {
            showSocialLoginDialog(activity, callback);
        } else if (IxiAuth.GrantType.EMAILPSSWD == loginRequest.getGrantType()) {
            loginWithPassword(activity, loginRequest, callback);
        } else if (IxiAuth.GrantType.TRUECALLER == loginRequest.getGrantType()) {
            showTruecallerDialog(activity, callback);
        } else if (IxiAuth.GrantType.GOOGLE == loginRequest.getGrantType()) {
            showGoogleLoginDialog(activity, callback);
        }
    }


    private void showTruecallerDialog(AppCompatActivity activity, final AuthListenerAdapter callback)
    {
        TrueCallerFragment trueCallerFragment = (TrueCallerFragment) activity
                .getSupportFragmentManager().findFragmentByTag(TrueCallerFragment.CLASS_NAME);

        // An existing fragment gets the new callback in place of the old one and is told to start
        // again.
        if (trueCallerFragment != null) {
            trueCallerFragment.setListener(callback);
            trueCallerFragment.startTrueCallerLogin();
        } else {
            trueCallerFragment = TrueCallerFragment.newInstance();
            trueCallerFragment.setListener(callback);

            // Added with a tag and no container, so the fragment has no view and the next call
            // finds it by CLASS_NAME; commitAllowingStateLoss lets the add go through even after
            // the activity saved its state.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(trueCallerFragment,
                            TrueCallerFragment.CLASS_NAME)
                    .commitAllowingStateLoss();
        }
    }

    private void showSocialLoginDialog(AppCompatActivity activity, final AuthListenerAdapter callback) {
        FacebookLoginFragment socialLoginDialog = (FacebookLoginFragment) activity
                .getSupportFragmentManager().findFragmentByTag(
                FacebookLoginFragment.CLASS_NAME);
        // Same reuse-or-add pattern as the Truecaller path, keyed by the Facebook fragment's tag.
        if (socialLoginDialog != null) {
            socialLoginDialog.setLoginListener(callback);
            socialLoginDialog.startLogin();
        } else {
            socialLoginDialog = new FacebookLoginFragment();
            socialLoginDialog.setLoginListener(callback);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(socialLoginDialog,
                            FacebookLoginFragment.CLASS_NAME)
                    .commitAllowingStateLoss();
        }
    }

    private void showGoogleLoginDialog(AppCompatActivity activity, final AuthListenerAdapter callback)
    {
        GoogleSignInFragment googleSignInFragment = (GoogleSignInFragment) activity
                .getSupportFragmentManager().findFragmentByTag(GoogleSignInFragment.CLASS_NAME);
        // Same reuse-or-add pattern again, keyed by the Google fragment's tag.
        if (googleSignInFragment != null)
        {
            googleSignInFragment.setListener(callback);
            googleSignInFragment.startGoogleSignIn();

        }
        else
        {
            googleSignInFragment = new GoogleSignInFragment();
            googleSignInFragment.setListener(callback);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(googleSignInFragment,
                            GoogleSignInFragment.CLASS_NAME)
                    .commitAllowingStateLoss();

        }
    }

    private void loginWithPassword(final AppCompatActivity activity, final LoginRequest loginRequest, final AuthListenerAdapter callback)
    {

        LoaderManager.LoaderCallbacks<AuthResult> loaderManager = new LoaderManager.LoaderCallbacks<AuthResult>()
        {
            // Shared between onCreateLoader and deliverResult; set to null once dismissed so a
            // second delivery does not dismiss it again.
            private ProgressDialog progressDialog;

            @Override
            public void onLoadFinished(Loader<AuthResult> loader, AuthResult authResult)
            {
                deliverResult(loader, authResult);
            }

            @Override
            public Loader<AuthResult> onCreateLoader(int id, Bundle args)
            {
                // Not indeterminate and cancelable: backing out closes the dialog, but the loader
                // keeps running and its result is still delivered.
                progressDialog = ProgressDialog.show(activity, null, activity.getResources().getString(R.string.login_progress), false, true);
                return new LoginRequestLoader(activity, loginRequest);
            }


            @Override
            public void onLoaderReset(Loader loader)
            {

            }

            public void deliverResult(Loader<AuthResult> loader, AuthResult authResult)
            {
                // For a finishing activity the result is dropped after the dialog is dismissed,
                // and no callback runs.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (activity.isFinishing())
                {
                    return;
                }

                // Tracked for every result, null, error or success, before any branch below.
                LoginTracker.trackLoginResult(activity,authResult, loginRequest.getGrantType());

                // A null result shows the generic error toast and calls no callback.
                if (authResult == null) {
                    SuperToast.create(activity, activity.getResources().getString(R.string.generic_error_message), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    return;
                }

                if (authResult instanceof AuthError) {
                    // Error code 1002 shows its own message; other codes show the generic one.
                    // Every error returns without calling the callback.
                    if (((AuthError) authResult).getErrorCode() == 1002) {
                        SuperToast.create(activity, activity.getString(R.string.err_valid_combination), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    } else {
                        SuperToast.create(activity, activity.getResources().getString(R.string.generic_error_message), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    }
                    return;
                }

                // A result that is neither an error nor a success returns here without a callback.
                if (authResult instanceof LoginSuccess) {
                    IxiAuth.getInstance().saveLoginResult((LoginSuccess) authResult);
                    LoginTracker.trackUserLogin((LoginSuccess) authResult);
                } else {
                    return;
                }

                LoginSuccess loginSuccess = (LoginSuccess) authResult;
                UserInfo mUserInfo = loginSuccess.getInfo();

                // With a null callback the login is still saved and tracked, but nobody is
                // notified.
                if (callback != null) {
                    // In the com.jalrono.cabs package, success also requires a verified phone. Other
                    // apps need only a stored token.
                    String backendID = activity.getApplicationContext().getPackageName();
                    if (StringUtils.isNotEmpty(IxiAuth.getInstance().getToken()) &&
                            (IxiAuth.getInstance().isPhoneVerified() ||
                                    !"com.jalrono.cabs".equals(backendID))) {
                        // The email in the toast is read from IxiAuth, which saveLoginResult has
                        // just updated.
                        SuperToast.create(activity, String.format(
                                activity.getResources().getString(
                                        R.string.login_success_toast),
                                IxiAuth.getInstance().getEmail())
                                , 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();

                        callback.onLoginSuccess(loginSuccess);

                    } else {
                        // OTP flag with phone and prefix present: treated as a new signup
                        // whose phone is not verified yet.
                        if (loginSuccess.isOtp() && StringUtils.isNotEmpty(mUserInfo.getPhone())
                                && StringUtils.isNotEmpty(mUserInfo.getPrefix()))
                        {
                            callback.onSignUpSuccess(loginSuccess);
                        }
                        else
                        {
                            // saveLoginResult has already run, so the token and profile stay
                            // stored even on this failure path.
                            callback.onLoginFailure(loginSuccess);
                        }
                    }
                }
            }
        };
        // restartLoader with id 1 calls onCreateLoader anew, so each login builds a fresh loader
        // for this request and a new progress dialog; forceLoad makes it begin loading at once.
        activity.getSupportLoaderManager().restartLoader(1, null, loaderManager).forceLoad();
    }

}
