/*
 * A DialogFragment that hosts LoginFragment in a child container and closes when the login
 * broadcast arrives. onCreate registers a receiver with the activity and onDestroy unregisters it,
 * so the two calls must stay paired in those callbacks. The receiver turns the logged-in action
 * into a Handler message. The handler calls the DismissCallback once, clears it and dismisses the
 * dialog. Of the listener given to LoginFragment, only the forgot-password method acts, swapping
 * in VerifyCodeFragment; its other three methods are empty.
 */
package com.jalrono.lib.auth.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.fragment.LoginFragment;
import com.jalrono.lib.auth.verify.VerifyCodeFragment;
import com.jalrono.lib.auth.verify.model.ForgotPasswordResponse;
import com.jalrono.lib.auth.verify.model.VerifyCode;
import com.jalrono.lib.auth.verify.model.VerifyRequest;

/**
 * Bottom-anchored dialog that asks for a login: the KEY_TITLE message above the email and password
 * form (LoginFragment, whose sign-in broadcasts the login). It calls its callback once and closes
 * itself when a logged-in broadcast arrives.
 */
public class LoginDialog extends DialogFragment {

    public static final String TAG = "a";

    public static final String CANONICAL_NAME = LoginDialog.class.getCanonicalName();


    /**
     * Set by setCallbacks and cleared after it fires, on detach and on destroy, so onComplete runs
     * at most once for each setting.
     */
    protected DismissCallback callback;

    /**
     * The filter also carries the logged-out action, but only the logged-in action reaches the
     * handler; every other intent is ignored.
     */
    private BroadcastReceiver loggedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction().equals("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN")) {
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Built with the looper of the thread that constructs the dialog, so the callback and the
     * dismissal run on that thread rather than inside onReceive.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                if (callback != null) {
                    callback.onComplete();
                    callback = null;
                }
                // The callback runs whether or not the dialog is visible, but dismissal happens
                // only while it is visible. dismissAllowingStateLoss can close it even after the
                // activity has saved its state.
                if (isVisible()){
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
        filter.addAction("com.jalrono.lib.auth.ACTION_USER_LOGGED_OUT");
        // Registered on the activity, so onDestroy must unregister it while getActivity() still
        // returns that activity.
        getActivity().registerReceiver(loggedInReceiver, filter);
    }


    /**
     * The form's sign-in closes the dialog through the logged-in broadcast. After forgot password,
     * the code and the new password are entered in the dialog, and that sign-in closes it the same
     * way.
     */
    private final LoginFragment.LoginListener loginListener = new LoginFragment.LoginListener() {
        @Override
        public void onLoginSuccess(LoginSuccess loginSuccess) {
        }

        @Override
        public void onForgotPasswordSuccess(ForgotPasswordResponse forgotPasswordResponse, String email) {
            // SMS in any letter case picks FORGOT_PASSWORD_MOBILE, for example "sms". Any other
            // channel, null included, picks the email mode.
            VerifyRequest.Mode mode = "SMS".equalsIgnoreCase(forgotPasswordResponse.getChannel())
                    ? VerifyRequest.Mode.FORGOT_PASSWORD_MOBILE : VerifyRequest.Mode.FORGOT_PASSWORD_EMAIL;
            // The verify screen replaces the login form in the same container, with no back stack
            // entry, and commits allowing state loss.
            getChildFragmentManager().beginTransaction().replace(R.id.fl_login_dialog_container,
                    VerifyCodeFragment.newInstance(VerifyCode.create(forgotPasswordResponse.getAttribute(), email, mode)),
                    VerifyCodeFragment.CLASS_NAME).commitAllowingStateLoss();
        }

        @Override
        public void onProfileIncomplete(LoginSuccess loginResponse) {
        }

        @Override
        public void onPhoneMissing(LoginSuccess loginResponse) {
        }
    };

    public void setCallbacks(DismissCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title comes from the KEY_TITLE argument, so the dialog must be created with
        // arguments.
        View view = inflater.inflate(R.layout.auth_dialog_login, container, false);
        ((TextView) view.findViewById(R.id.tv_login_title)).setText(getArguments().getString("KEY_TITLE"));
        // When the child already exists, for example after the dialog is recreated, it is not
        // added again. Only the listener is set again, because the child keeps it in a plain field
        // that is not restored.
        if (getChildFragmentManager().findFragmentByTag(LoginFragment.CLASS_NAME) == null) {
            LoginFragment loginFragment = LoginFragment.newInstance();
            loginFragment.setLoginDialog(loginListener);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_login_dialog_container, loginFragment, LoginFragment.CLASS_NAME).commit();
        } else {
            ((LoginFragment) getChildFragmentManager().findFragmentByTag(LoginFragment.CLASS_NAME))
                    .setLoginDialog(loginListener);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            Window window = d.getWindow();
            if (window != null) {
                // Applied in onStart, once the dialog window exists: full width, wrapping height,
                // pinned to the bottom, with a transparent background so only the layout's own
                // background shows.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onDestroy() {
        IxiAuth.getInstance().isAuthenticated();
        callback = null;
        // This must match the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        getActivity().unregisterReceiver(loggedInReceiver);
        super.onDestroy();
    }

    /**
     * onComplete forwards to onDismiss by default, so a subclass that overrides only the
     * deprecated onDismiss is still called.
     */
    abstract public static class DismissCallback {
        public void onComplete() {
            onDismiss();
        }

        @Deprecated
        public void onDismiss() {
        }
    }

}
