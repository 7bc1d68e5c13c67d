/*
 * Lets the user confirm a one-time password for the VerifyCode passed to newInstance, and that
 * code's mode decides which controls appear and which request is sent. A code that is typed in or
 * filled from an SMS goes through submitOtp and validateInput to a VerifyOtpLoader.
 * handleVerifyResult then saves a LoginSuccess, broadcasts the login and reports to the
 * VerifyListener. In the mobile modes, a dialled missed call arms a call-state listener, and when
 * the call ends a 90-second timer polls a status loader until a LoginSuccess arrives or time runs
 * out. One progressDialog field is shared by all three loader flows, and onDestroy stops the
 * timer, the call listener and the SMS receiver.
 */
package com.jalrono.lib.auth.verify;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.LoginTracker;
import com.jalrono.lib.auth.common.views.PasswordEditText;
import com.jalrono.lib.auth.receiver.OtpReceiver;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.auth.verify.loaders.ResendOtpLoader;
import com.jalrono.lib.auth.verify.loaders.SendOtpLoader;
import com.jalrono.lib.auth.verify.loaders.VerifyOtpLoader;
import com.jalrono.lib.auth.verify.model.VerificationFlag;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;
import com.jalrono.lib.components.view.AutoValidatingTextInputLayout;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.StringUtils;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Fragment which lets the user enter the OTP that was sent to them and verifies it.
 */
public class VerifyCodeFragment extends Fragment {

    public static final String TAG = "c";

    public static final String CLASS_NAME = VerifyCodeFragment.class.getCanonicalName();

    /**
     * Loader ids keep the three flows apart: verification uses 1, the status poll 2 and the resend
     * 3, so restarting one never replaces another's loader.
     */
    private final int STATUS_LOADER_ID = 2;

    private final int RESEND_LOADER_ID = 3;

    private Button mSubmitButton;

    private EditText otpEditText;

    private TextView otpTitleView;

    private TextView resendOtpView;

    private TextView editNumberView;

    private TextView missedCallView;

    private TextView callDescriptionView;

    private TextView verifyingMobileView;

    private LinearLayout missedCallContainer;

    private AutoValidatingTextInputLayout otpInputLayout;

    /**
     * Stays null until both SMS permissions are granted, and each registration replaces the
     * previous receiver.
     */
    private OtpReceiver otpReceiver;

    /**
     * Kept so the same instance can be passed back with LISTEN_NONE to stop call-state updates.
     */
    private PhoneStateListener callStateListener;

    private VerifyCode verifyCode;

    private PasswordEditText passwordView;

    /**
     * Shared by the resend, verify and missed-call flows; each handler that closes it also nulls
     * it, so later isShowing checks are skipped.
     */
    private ProgressDialog progressDialog;

    private VerifyListener listener;

    /**
     * Set when the dialer opens for the missed call and cleared by the timer's first tick, so only
     * the first return to idle after dialling starts verification.
     */
    private boolean awaitingMissedCall;

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    /**
     * The VerifyCode stored under this key is read back in onCreate, and bindViews and
     * setupListeners dereference it, so the fragment needs these arguments before its view is
     * built.
     */
    public static VerifyCodeFragment newInstance(VerifyCode verifyCode) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_VERIFY_CODE", verifyCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            verifyCode = (VerifyCode) getArguments().getSerializable(
                    "KEY_VERIFY_CODE");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.auth_fragment_verify_code, container, false);
        // bindViews also runs setupListeners, so every listener is wired as soon as the view
        // exists.
        bindViews(view);

        return view;
    }

    private void bindViews(View view) {

        mSubmitButton = (Button) view.findViewById(R.id.btn_submit);
        otpEditText = (EditText) view.findViewById(R.id.ed_otp_code);
        otpTitleView = (TextView) view.findViewById(R.id.tv_otp_title);
        resendOtpView = (TextView) view.findViewById(R.id.tv_resend_otp);
        editNumberView = (TextView) view.findViewById(R.id.tv_edit_number);
        missedCallView = (TextView) view.findViewById(R.id.tv_call);
        verifyingMobileView = (TextView) view.findViewById(R.id.tv_verifying_mobile);
        otpTitleView = (TextView) view.findViewById(R.id.tv_otp_title);
        missedCallContainer = (LinearLayout) view.findViewById(R.id.ll_missed_call_container);
        callDescriptionView = (TextView) view.findViewById(R.id.tv_call_description);
        passwordView = (PasswordEditText) view.findViewById(R.id.password_view);
        otpInputLayout = (AutoValidatingTextInputLayout) view.findViewById(R.id.text_input_otp);

        // Example: in FORGOT_PASSWORD_EMAIL mode the title ends with the recipient, while every
        // other mode appends " by SMS".
        String otpTitle = "Your One Time Password (OTP) has been sent to " + verifyCode.getRecipient();
        if (VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL != verifyCode.getMode()) {
            otpTitle += " by SMS";
        }
        otpTitleView.setText(otpTitle);

        setupListeners();
    }

    private void setupListeners() {
        // The two forgot-password modes ask for a new password instead of offering the missed
        // call, and validateInput checks the password only in these modes.
        if (VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL == verifyCode.getMode()
                || VerifyRequest.Mode.FORGOT_PASSWORD_MOBILE == verifyCode.getMode()) {
            passwordView.setVisibility(View.VISIBLE);
            missedCallContainer.setVisibility(View.GONE);
        } else {
            passwordView.setVisibility(View.GONE);
            missedCallContainer.setVisibility(View.VISIBLE);
        }

        // Editing the number is offered only during mobile sign-up, and only when a phone is
        // known.
        if (VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP != verifyCode.getMode() || verifyCode.getPhone() == null) {
            editNumberView.setVisibility(View.GONE);
        } else {
            editNumberView.setVisibility(View.VISIBLE);
        }

        // Resending needs a phone, because the resend loader is built from verifyCode.getPhone().
        if (verifyCode.getPhone() == null) {
            resendOtpView.setVisibility(View.GONE);
        } else {
            resendOtpView.setVisibility(View.VISIBLE);
        }

        // SMS auto-fill and call watching apply only to these three mobile modes. The receiver is
        // registered only after Dexter reports both permissions granted, but the call-state
        // listener starts regardless.
        if (verifyCode.getMode() == VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP
                || verifyCode.getMode() == VerifyRequest.Mode.UPDATE_MOBILE
                || verifyCode.getMode() == VerifyRequest.Mode.UPDATE_MOBILE_SIGN_UP) {
            com.karumi.dexter.Dexter.withActivity(getActivity()).withPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
                    .withListener(permissionListener)
                    .withErrorListener(new com.karumi.dexter.listener.PermissionRequestErrorListener() {
                        @Override
                        public void onError(DexterError dexterError) {
                            // A failed permission request is only logged to Crashlytics, and
                            // manual entry still works.
                            Crashlytics.logException(new Throwable(dexterError.toString()));
                        }
                    })
                    .check();
            listenForCallState();
        }

        otpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard submits just like the button; other actions return false so
                // their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    submitOtp();
                    return true;
                }
                return false;
            }
        });

        AppUtils.hideKeyboard(getActivity());

        resendOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked before restarting because onCreateLoader shows a progress dialog
                // straight away.
                if (!NetworkUtils.isConnected(getActivity())) {
                    AppUtils.showNoInternetToast(getActivity());
                    return;
                }
                // restartLoader drops any earlier resend loader with this id, and forceLoad starts
                // the new request at once.
                getLoaderManager().restartLoader(RESEND_LOADER_ID, null, resendLoaderCallbacks)
                        .forceLoad();
            }
        });

        editNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditNumber();
                }
            }
        });
        missedCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialMissedCall();
            }
        });

        // Recolours the button only when the host app's package name equals this one; other hosts
        // keep the layout's colours.
        if (getActivity() != null && "com.jalrono.cabs".equals(getActivity().getPackageName())) {
            mSubmitButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
            mSubmitButton
                    .setTextColor(ContextCompat.getColor(getActivity(), R.color.cab_yellow));
        }

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOtp();
            }
        });
    }

    private void dialMissedCall() {
        // Fallback used when remote config has no missedCallNumber value.
        String missedCallNumber = "+915550100123";
        missedCallNumber = RemoteConstants.getString("missedCallNumber", missedCallNumber);
        try {
            // Percent-encodes the number for the tel: URI, so "+" becomes "%2B" and a space "%20". UTF-8 is always
            // available, so the catch leaves the number unencoded only in theory.
            missedCallNumber = URLEncoder.encode(missedCallNumber, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + missedCallNumber)));
        // Set after the dialer opens, so the call-state listener treats the next idle state as the
        // end of this call.
        awaitingMissedCall = true;
    }

    private PermissionListener permissionListener = new PermissionListener();

    private final class PermissionListener implements com.karumi.dexter.listener.multi.MultiplePermissionsListener {

        @Override
        public void onPermissionsChecked(com.karumi.dexter.MultiplePermissionsReport dexterPermissionsReport) {
            // With only partial grants auto-fill stays off, and the user can still type the code.
            if (dexterPermissionsReport.areAllPermissionsGranted()) {
                registerOtpReceiver();
            }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<com.karumi.dexter.listener.PermissionRequest> permission, PermissionToken token) {
            // Goes straight on to the system prompt without showing any explanation first.
            token.continuePermissionRequest();
        }

    }

    private void registerOtpReceiver() {
        // Unregistering the earlier receiver first stops a repeated permission check from leaving
        // two receivers that both write to the field; the catch covers a receiver that is no
        // longer registered.
        if (otpReceiver != null) {
            try {
                getActivity().unregisterReceiver(otpReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        otpReceiver = new OtpReceiver();
        otpReceiver.setListener(new OtpReceiver.OtpCodeListener() {
            @Override
            public boolean matches(String otp, String originatingAddress) {
                // Only fills the OTP field, and the user still has to submit it with the button or
                // Done.
                otpEditText.setText(otp);
                return false;
            }
        });

        // Registered on the activity at runtime, so it stays active until onDestroy unregisters
        // it.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        getActivity().registerReceiver(otpReceiver, filter);
    }

    private void listenForCallState() {
        TelephonyManager telephonyManager = (TelephonyManager) getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Detaching the earlier listener stops repeated setup from leaving two listeners that
        // would each restart the timer.
        if (callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int callState, String incomingNumber) {
                super.onCallStateChanged(callState, incomingNumber);
                if (awaitingMissedCall && getActivity() != null) {
                    // Example: the user dials the missed call, hangs up and the state returns to
                    // IDLE. The timer is cancelled and started again so the 90-second countdown
                    // begins fresh, and a cancelable dialog shows meanwhile.
                    if (callState == TelephonyManager.CALL_STATE_IDLE) {
                        timer.cancel();
                        progressDialog = ProgressDialog
                                .show(getActivity(), null, "Verifying Mobile", false, true);
                        timer.start();
                    }
                }
            }
        };
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void submitOtp() {

        AppUtils.hideKeyboard(getActivity());

        // The network check comes before validation, so an offline user gets the no-internet toast
        // even when the field is empty.
        if (!NetworkUtils.isConnected(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        if (validateInput()) {
            Bundle bundle = new Bundle();
            // Update modes also send the phone being verified, and other modes send only the code,
            // email, password and mode. The password field's text goes out in every mode, even
            // when the field is hidden.
            if (verifyCode.getMode() == VerifyRequest.Mode.UPDATE_MOBILE
                    || verifyCode.getMode() == VerifyRequest.Mode.UPDATE_MOBILE_SIGN_UP) {
                bundle.putSerializable("KEY_VERIFY_REQUEST", VerifyRequest
                        .createWithPhone(otpEditText.getText().toString().trim(), verifyCode.getEmail(),
                                passwordView.getText(), verifyCode.getMode(), verifyCode.getPhone()));
            }
            else {
                bundle.putSerializable("KEY_VERIFY_REQUEST", VerifyRequest
                        .create(otpEditText.getText().toString().trim(), verifyCode.getEmail(),
                                passwordView.getText(), verifyCode.getMode()));
            }

            // Id 1 belongs to verification; restarting it discards any earlier verification
            // loader, so only the latest request reports back.
            getLoaderManager().restartLoader(1, bundle,
                    verifyLoaderCallbacks).forceLoad();
        }
    }

    /**
     * Marks the first problem on its input layout and returns false; a blank OTP is reported
     * before the password is checked.
     */
    public boolean validateInput() {
        String otpText = otpEditText.getText().toString().trim();

        if (StringUtils.isBlank(otpText)) {
            otpInputLayout.setError("Please enter a valid otp");
            return false;
        }
        else if (VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL == verifyCode.getMode()
                || VerifyRequest.Mode.FORGOT_PASSWORD_MOBILE == verifyCode.getMode()) {
            String passwordText = passwordView.getEditText().getText().toString();
            // Rejects passwords shorter than 8 characters, e.g. the 7-character "abc1234"; this
            // runs only in the forgot-password modes.
            if (StringUtils.isBlank(passwordText) || passwordText.length() < 8) {
                passwordView.getInputLayout().setError("Please enter a valid password");
                return false;
            }
        }

        return true;
    }

    private LoaderManager.LoaderCallbacks<AuthResult> resendLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<AuthResult>() {
        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            // The dialog appears as the loader is created, and handleResendResult is where it is
            // closed.
            progressDialog = ProgressDialog.show(getActivity(), null, "Resending OTP", false, true);
            // return a new Loader instance that is responsible for performing the query
            return new SendOtpLoader(getActivity(), verifyCode.getPhone());
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult result) {
            handleResendResult(loader, result);
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {
        }

        public void handleResendResult(Loader<AuthResult> loader, AuthResult result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An AuthError shows its server message, a VerificationFlag means the code was sent,
            // and any other result just closes the dialog.
            if (result instanceof AuthError) {
                SuperToast
                        .create(getActivity(), ((AuthError) result).getMessage(), 3500,
                                com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                        SuperToast.Animations.FLYIN)).show();
            }
            if (result instanceof VerificationFlag) {
                SuperToast.create(getActivity(), "OTP sent successfully", 3500,
                        com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN))
                        .show();
            }
        }
    };

    /**
     * Runs for 90 seconds in 1-second ticks after the missed call ends, polling the status loader;
     * a LoginSuccess from that poll or onDestroy cancels it.
     */
    private CountDownTimer timer = new CountDownTimer(90000, 1000) {
        public void onTick(long l) {
            // Clearing the flag on the first tick means later idle call states no longer restart
            // the countdown.
            awaitingMissedCall = false;
            // Example: 80,000 ms left gives 80 seconds, a multiple of 10, so a poll starts; 79,400
            // ms gives 79, so none does.
            long seconds = (l / 1000);
            verifyingMobileView.setVisibility(View.VISIBLE);
            verifyingMobileView.setText(getResources().getString(R.string.verifying_phone) + " in "
                    + String.format("%02d", seconds) + " seconds");
            // poll the verification status every 10 seconds
            if (seconds % 10 == 0) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_PHONE_NUMBER", verifyCode.getPhone());
                bundle.putString("KEY_EMAIL", verifyCode.getEmail());
                getLoaderManager().restartLoader(STATUS_LOADER_ID, bundle, statusLoaderCallbacks)
                        .forceLoad();
            }
        }

        // Reached only when no poll returned a LoginSuccess in time; it brings back the resend
        // option so the user can fall back to an SMS code.
        public void onFinish() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            verifyingMobileView.setVisibility(View.GONE);
            resendOtpView.setVisibility(View.VISIBLE);
            SuperToast.create(getActivity(), "Verification failed. Please try again",
                    3500,
                    com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN))
                    .show();
        }
    };

    LoaderManager.LoaderCallbacks<AuthResult> verifyLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<AuthResult>() {
        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            // The dialog appears as the loader is created, and handleVerifyResult is where it is
            // closed.
            progressDialog = ProgressDialog.show(getActivity(), null, "Loading...", false, true);
            // return a new Loader instance that is responsible for performing the query
            return new VerifyOtpLoader(getActivity(),
                    (VerifyRequest) args.getSerializable("KEY_VERIFY_REQUEST"));
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult result) {
            handleVerifyResult(loader, result);
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {
        }

        public void handleVerifyResult(Loader<AuthResult> loader, AuthResult result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A null result only closes the dialog, with no toast and no callback.
            if (result == null) {
                return;
            }

            if (result instanceof AuthError) {
                AuthError error = (AuthError) result;
                // These two error codes show the server's own message, and every other error gets
                // a generic failure toast.
                if (error.getErrorCode() == 1071 || error.getErrorCode() == 1072) {
                    SuperToast
                            .create(getActivity(), error.getMessage(), 3500,
                                    com.github.johnpersano.supertoasts.util.Style.getStyle(2,
                                            SuperToast.Animations.FLYIN)).show();
                }
                else {
                    SuperToast.create(getActivity(), "Verification failed. Please try again",
                            3500,
                            com.github.johnpersano.supertoasts.util.Style
                                    .getStyle(2, SuperToast.Animations.FLYIN)).show();
                }
            }
            else if (result instanceof LoginSuccess) {
                // The login is saved and tracked before any broadcast or callback goes out.
                IxiAuth.getInstance().saveLoginResult((LoginSuccess) result);
                LoginTracker.trackUserLogin((LoginSuccess) result);

                Intent intent = new Intent("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
                // setPackage limits the broadcast to receivers inside the host app.
                intent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(intent);

                if (listener != null) {
                    // Sign-up modes report onVerified even on a LoginSuccess, and other modes pass
                    // the result to onLoginSuccess. With no listener set, the login is still saved
                    // and broadcast.
                    if (VerifyRequest.Mode.UPDATE_MOBILE_SIGN_UP == verifyCode.getMode()
                            || VerifyRequest.Mode.VERIFY_MOBILE_SIGN_UP == verifyCode.getMode()) {
                        listener.onVerified();
                    }
                    else {
                        listener.onLoginSuccess((LoginSuccess) result);
                    }
                }
            }

            // A VerificationFlag means the code was accepted without producing a login.
            if (result instanceof VerificationFlag) {
                if (listener != null) {
                    listener.onVerified();
                }
            }
        }
    };

    LoaderManager.LoaderCallbacks<AuthResult> statusLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<AuthResult>() {
        // Built from the phone and email that the timer tick put into the bundle.
        @Override
        public Loader<AuthResult> onCreateLoader(int loaderId, Bundle args) {
            // return a new Loader instance that is responsible for performing the query
            return new ResendOtpLoader(getActivity(),
                    (UserPhone) args.getSerializable("KEY_PHONE_NUMBER"),
                    args.getString("KEY_EMAIL"));
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult result) {
            handleStatusResult(loader, result);
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {
        }

        public void handleStatusResult(Loader<AuthResult> loader, AuthResult result) {
            if (result == null) {
                return;
            }
            // Any result other than LoginSuccess is ignored, and the timer polls again ten seconds
            // later.
            if (result instanceof LoginSuccess) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                IxiAuth.getInstance().saveLoginResult((LoginSuccess) result);
                // Cancelling stops further polls and keeps onFinish from showing the failure
                // toast.
                timer.cancel();
                listener.onVerified();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelled first because the timer's ticks touch views and the loader manager.
        timer.cancel();
        if (callStateListener != null) {
            ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }
        // The catch also covers the case where no receiver was ever registered, such as denied SMS
        // permission or a mode that is not a mobile one.
        try {
            getActivity().unregisterReceiver(otpReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host to move on after verification or login, or to return to number
     * entry.
     */
    public interface VerifyListener {

        void onVerified();

        void onLoginSuccess(LoginSuccess successResult);

        void onEditNumber();

    }
}
