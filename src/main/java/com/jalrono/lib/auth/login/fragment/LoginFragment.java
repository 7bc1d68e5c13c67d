/*
 * An email-and-password sign-in form that can also start the forgot-password request. Each click
 * validates the fields and restarts one of two loaders. Each loader shows a progress dialog in
 * onCreateLoader and hides it when its result is handled. Failures become toasts. A login success
 * is saved, tracked and broadcast within the app. Both flows report to the LoginListener set by
 * setLoginDialog, which may be null. The two loaders share the progressDialog field, which holds
 * the most recent dialog shown.
 */
package com.jalrono.lib.auth.login.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUtils;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.LoginTracker;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.common.views.PasswordEditText;
import com.jalrono.lib.auth.login.loader.LoginRequestLoader;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.auth.verify.loaders.ForgotPasswordLoader;
import com.jalrono.lib.auth.verify.model.ForgotPasswordResponse;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

public class LoginFragment extends Fragment {

    public static final String TAG = "a";

    private EditText emailField;
    private PasswordEditText passwordField;
    /**
     * Prefilled email from the KEY_EMAIL argument; null when the fragment is created with
     * newInstance.
     */
    private String email;

    private AutoValidatingTextInputLayout emailLayout;
    private TextView signInView;
    private TextView forgotPasswordView;

    public static final String CLASS_NAME = LoginFragment.class.getCanonicalName();
    private ProgressDialog progressDialog;

    /**
     * Receives the outcome of both flows; every call to it is guarded by a null check, so the form
     * also runs without a listener.
     */
    private LoginListener loginDialog;

    public interface LoginListener{

        void onLoginSuccess(LoginSuccess loginSuccess);

        void onForgotPasswordSuccess(ForgotPasswordResponse forgotPasswordResponse, String email);

        void onProfileIncomplete(LoginSuccess loginResponse);

        void onPhoneMissing(LoginSuccess loginResponse);
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * The email goes in the arguments, so it survives recreation and is read back in onCreate.
     */
    public static LoginFragment newInstanceWithEmail(String email) {
        LoginFragment loginFragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_EMAIL", email);
        loginFragment.setArguments(bundle);
        return loginFragment;

    }

    public void setLoginDialog(LoginListener loginDialog) {
        this.loginDialog = loginDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString("KEY_EMAIL");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.auth_fragment_login, container, false);

        bindViews(view);

        return view;
    }

    private void bindViews(View view) {

        emailField = (EditText) view.findViewById(R.id.ed_email);
        signInView = (TextView) view.findViewById(R.id.tv_sign_in);
        passwordField = (PasswordEditText) view.findViewById(R.id.ed_pwd);
        passwordField.getPasswordLimitTextview().setVisibility(View.GONE);
        forgotPasswordView = (TextView) view.findViewById(R.id.tv_forgot_password);
        emailLayout = (AutoValidatingTextInputLayout) view.findViewById(R.id.input_layout_email);

        // With a prefilled email, focus moves straight to the password field.
        if (StringUtils.isNotEmpty(email)) {
            emailField.setText(email);
            passwordField.getEditText().requestFocus();
        }

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forgot password checks only the email, with no network check. The trimmed email
                // goes to loader 2 through its arguments.
                if (StringUtils.isNotEmpty(emailField.getText().toString().trim()) && AuthUtils.isValidEmail(emailField.getText().toString().trim())) {
                    Bundle args = new Bundle();
                    args.putString("KEY_EMAIL", emailField.getText().toString().trim());
                    getLoaderManager().restartLoader(2, args, forgotPasswordLoaderCallbacks).forceLoad();
                } else {
                    emailLayout.setError("Please enter a valid email");
                }

            }
        });

        signInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the network check, so a field error shows even when
                // offline.
                if (validateInputs()) {

                    if (!NetworkUtils.isConnected(getActivity())) {
                        AppUtils.showNoInternetToast(getActivity());
                        return;
                    }

                    Bundle args = new Bundle();
                    // The password comes from PasswordEditText.getText, which trims it, so " ab "
                    // is sent as "ab".
                    args.putSerializable("KEY_LOGIN_REQUEST", LoginRequest
                            .createPasswordRequest(emailField.getText().toString().trim(), passwordField.getText(), IxiAuth.GrantType.EMAILPSSWD));
                    // restartLoader drops any earlier load with id 1, so a second tap replaces the
                    // first request.
                    getLoaderManager().restartLoader(1, args, loginLoaderCallbacks).forceLoad();
                    if (loginDialog != null) {
                    }
                }
            }
        });

    }


    /**
     * Checks the email first and stops at the first failure, so each tap shows at most one field
     * error. The password only has to be non-empty after trimming.
     */
    private boolean validateInputs() {

        if (!AuthUtils.isValidEmail(emailField.getText().toString().trim())) {
            emailLayout.setError("Please enter a valid email");
            return false;
        }

        if (StringUtils.isEmpty(passwordField.getText())) {
            passwordField.getInputLayout().setError("Please enter a valid password");
            return false;
        }
        return true;
    }


    private LoaderManager.LoaderCallbacks<AuthResult> loginLoaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>() {

        // Kept from onCreateLoader so handleResult can pass its grant type to tracking.
        private LoginRequest loginRequest;

        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            // This overload makes the dialog not cancelable, so it stays until handleResult
            // dismisses it.
            progressDialog = ProgressDialog.show(getActivity(), null, "Signing in", true);
            loginRequest = (LoginRequest) args.getSerializable("KEY_LOGIN_REQUEST");
            return new LoginRequestLoader(getActivity(), loginRequest);
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            handleResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {

        }

        public void handleResult(Loader<AuthResult> loader,
                                 AuthResult authResult) {

            // Results that arrive after the fragment left its activity are dropped once the
            // dialog is dismissed.
            dismissProgress();
            if ((getActivity() == null) || !isAdded() || isRemoving() || isDetached()) {
                return;
            }
            // Tracking receives every result, null included, before the null check.
            LoginTracker.trackLoginResult(getActivity(), authResult, loginRequest.getGrantType());
            if (authResult == null) {

                SuperToast.create(getActivity(),getActivity().getResources().getString(R.string.generic_error_message),
                        3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                SuperToast.Animations.FLYIN)).show();

                return;
            }

            if (authResult instanceof AuthError) {

                // Code 1002 shows its own message; other codes show the generic one.
                if (((AuthError) authResult).getErrorCode() == 1002) {
                    SuperToast.create(getActivity(),"Please enter a valid email and password combination",
                            3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                    SuperToast.Animations.FLYIN)).show();
                } else {
                    SuperToast.create(getActivity(),getActivity().getResources().getString(R.string.generic_error_message),
                            3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                    SuperToast.Animations.FLYIN)).show();
                }

                if (loginDialog != null) {
                }
                return;
            }

            if (authResult instanceof LoginSuccess) {
                // Saved before the broadcast goes out; LoginDialog turns that broadcast into its
                // completion callback.
                IxiAuth.getInstance().saveLoginResult(((LoginSuccess) authResult));
                final LoginSuccess loginResponse = ((LoginSuccess) authResult);

                LoginTracker.trackUserLogin(loginResponse);

                Intent intent = new Intent("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
                // setPackage limits delivery to receivers in this app's own package, such as the
                // one LoginDialog registers.
                intent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(intent);

                final UserInfo info = loginResponse.getInfo();

                if (loginDialog != null) {
                    // With a token and a verified phone the login is complete. Otherwise, an OTP
                    // response with phone and prefix means the profile is incomplete, and no phone
                    // means it is missing. A phone without OTP or prefix is handled as missing too.
                    if (StringUtils.isNotEmpty(IxiAuth.getInstance().getToken()) && IxiAuth.getInstance().isPhoneVerified()) {
                        loginDialog.onLoginSuccess(loginResponse);
                    } else {
                        // info is read only when isOtp() is true, because the && stops at the
                        // first false operand.
                        if (loginResponse.isOtp() && StringUtils.isNotEmpty(info.getPhone()) && StringUtils.isNotEmpty(info.getPrefix())) {
                            loginDialog.onProfileIncomplete(loginResponse);
                        } else
                            loginDialog.onPhoneMissing(loginResponse);

                    }
                }

                return;
            }
            return;
        }

    };

    private LoaderManager.LoaderCallbacks<AuthResult> forgotPasswordLoaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>() {

        // The email from the request arguments, kept so the success callback can pass it on.
        private String email;

        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            // Unlike the sign-in dialog, this one can be cancelled with back, which hides it while
            // the load keeps running.
            progressDialog = ProgressDialog.show(getActivity(), null, "Loading...", false, true);
            email = args.getString("KEY_EMAIL", null);
            return new ForgotPasswordLoader(getActivity(), args.getString("KEY_EMAIL", null));
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            handleResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {

        }

        public void handleResult(Loader<AuthResult> loader,
                                 AuthResult authResult) {

            dismissProgress();
            if ((getActivity() == null) || !isAdded() || isRemoving() || isDetached()) {
                return;
            }

            // A null result shows the generic error toast.
            if (authResult == null) {

                SuperToast.create(getActivity(),getActivity().getResources().getString(R.string.generic_error_message),
                        3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                SuperToast.Animations.FLYIN)).show();

                return;
            }

            if (authResult instanceof AuthError) {

                final AuthError error = ((AuthError) authResult);

                // Code 40005 shows the server's message; other codes show the generic one.
                if (error.getErrorCode() == 40005) {
                    SuperToast.create(getActivity(), error.getMessage(),
                            3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                    SuperToast.Animations.FLYIN)).show();
                } else {
                    SuperToast.create(getActivity(),getActivity().getResources().getString(R.string.generic_error_message),
                            3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                    SuperToast.Animations.FLYIN)).show();
                }

                return;
            }

            // A ForgotPasswordResponse goes to the listener with the stored email. Any other
            // non-error type is ignored.
            if (authResult instanceof ForgotPasswordResponse) {

                final ForgotPasswordResponse forgotPasswordResponse = (ForgotPasswordResponse) authResult;

                if (loginDialog != null) {
                    loginDialog.onForgotPasswordSuccess(forgotPasswordResponse, email);
                }

                return;
            }
            return;
        }

    };

    /**
     * Closes whichever dialog the shared field last held, and does nothing if it is null or
     * already hidden. Both loaders call this before their attached check.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


}
