/*
 * A form for changing the signed-in user's password, with a link that instead requests a
 * forgot-password response for the stored email. Submitting first checks the fields locally, then
 * packs both passwords into a Bundle and restarts loader 1. The forgot link restarts loader 2 with
 * the email from IxiAuth. The two callback objects share one progressDialog field, shown in
 * onCreateLoader and dismissed in onLoadFinished. Errors reach the user as toasts, while the
 * OnPasswordChangeListener hears about a successful change and about a forgot-password response.
 */
package com.jalrono.lib.auth.verify;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.views.PasswordEditText;
import com.jalrono.lib.auth.listener.AuthListener;
import com.jalrono.lib.auth.verify.loaders.ChangePasswordLoader;
import com.jalrono.lib.auth.verify.loaders.ForgotPasswordLoader;
import com.jalrono.lib.auth.verify.model.ForgotPasswordResponse;
import com.jalrono.lib.auth.verify.model.VerificationFlag;
import com.jalrono.lib.utils.StringUtils;

public class ChangePasswordFragment extends Fragment
{

    public static final String TAG = "a";
    public static final String CLASS_NAME = ChangePasswordFragment.class.getCanonicalName();

    private PasswordEditText oldPasswordEditText;
    private PasswordEditText newPasswordEditText;
    private TextView forgotPasswordView;
    private TextView submitView;
    /**
     * Resolved in onCreate unless setListener ran earlier. It may stay null, and every call
     * through it is guarded.
     */
    private OnPasswordChangeListener listener;
    /**
     * Shared by both loader callbacks and set back to null once dismissed.
     */
    private ProgressDialog progressDialog;

    /**
     * Change password callback
     */
    private LoaderManager.LoaderCallbacks<AuthResult> changePasswordCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>()
    {
        @Override
        public Loader<AuthResult> onCreateLoader(int i, Bundle bundle)
        {
            // The dialog is not cancelable, so it stays until onLoadFinished dismisses it. The
            // passwords come from the keys written by submitChangePassword.
            progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false, false);
            return new ChangePasswordLoader(getActivity(), bundle.getString("KEY_OLD_PASSWORD"), bundle.getString("KEY_NEW_PASSWORD"));
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult result)
        {
            // Results can arrive after the fragment has left its activity. The dialog is dismissed
            // first, and returning then avoids touching a missing activity.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (getActivity() == null || !isAdded() || isDetached() || isRemoving())
            {
                return;
            }

            // Error code 1021 shows the server's message; a null result and every other error show
            // the generic message.
            if (result == null || result instanceof AuthError)
            {
                if (result instanceof AuthError)
                {
                    AuthError authError = (AuthError) result;
                    if (authError.getErrorCode() == 1021)
                    {
                        SuperToast.create(getActivity(), authError.getMessage(), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    }
                    else
                    {
                        SuperToast.create(getActivity(), getActivity().getResources().getString(R.string.generic_error_message), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    }
                }
                else
                {
                    SuperToast.create(getActivity(), getActivity().getResources().getString(R.string.generic_error_message), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                }
                if (listener != null)
                {
                    OnPasswordChangeListener currentListener = listener;
                }
            }

            // Only a VerificationFlag counts as success. Null and AuthError results reach this
            // check after their toasts and fail it, and any other result type gets no feedback.
            if (result instanceof VerificationFlag)
            {
                SuperToast.create(getActivity(), "Password changed successfully", 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                if (listener != null)
                {
                    listener.onPasswordChanged();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader)
        {
        }
    };

    private LoaderManager.LoaderCallbacks<AuthResult> forgotPasswordCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>()
    {
        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args)
        {
            // Indeterminate, and not cancelable because no cancelable argument is passed.
            progressDialog = ProgressDialog.show(getActivity(), null, "Loading...", true);
            // Kept in this callback object so that onLoadFinished can give the listener the same
            // email the request used. A later request overwrites it.
            email = args.getString("KEY_EMAIL", null);
            return new ForgotPasswordLoader(getActivity(), args.getString("KEY_EMAIL", null));
        }

        private String email;

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult result)
        {
            // The dialog is dismissed only while the fragment is added. Null and error results then
            // show the generic error message while the fragment is added.
            if (isAdded() && progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result == null || result instanceof AuthError)
            {
                if (isAdded() && getActivity() != null)
                {
                    SuperToast.create(getActivity(), getActivity().getResources().getString(R.string.generic_error_message), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                }
                return;
            }

            // A result of any other type is dropped without feedback.
            if (result instanceof ForgotPasswordResponse)
            {
                if (listener != null)
                {
                    listener.onForgotPasswordFound((ForgotPasswordResponse) result, email);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader)
        {
        }
    };

    /**
     * Created without arguments; all input comes from the views and from IxiAuth.
     */
    public static ChangePasswordFragment newInstance()
    {
        return new ChangePasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A listener passed to setListener before onCreate wins. Otherwise the target fragment,
        // then the parent fragment, then the activity is tried, and the first that implements the
        // interface is used.
        if (listener == null)
        {
            if (getTargetFragment() instanceof OnPasswordChangeListener)
            {
                listener = (OnPasswordChangeListener) getTargetFragment();
            }
            else if (getParentFragment() instanceof OnPasswordChangeListener)
            {
                listener = (OnPasswordChangeListener) getParentFragment();
            }
            else if (getActivity() instanceof OnPasswordChangeListener)
            {
                listener = (OnPasswordChangeListener) getActivity();
            }
        }
    }

    /**
     * Takes priority over the lookup only if called before onCreate. A later call replaces
     * whatever onCreate found.
     */
    public void setListener(OnPasswordChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.auth_fragment_change_password, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Both click handlers start network work only through the loader manager, so their results
     * arrive in the callback objects above.
     */
    private void bindViews(View view)
    {
        oldPasswordEditText = (PasswordEditText) view.findViewById(R.id.pwd_old);
        newPasswordEditText = (PasswordEditText) view.findViewById(R.id.pwd_new);
        forgotPasswordView = (TextView) view.findViewById(R.id.tv_forgot_password);
        submitView = (TextView) view.findViewById(R.id.tv_submit);

        submitView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (validateInputs())
                {
                    submitChangePassword();
                }
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle();
                bundle.putString("KEY_EMAIL", IxiAuth.getInstance().getEmail());
                // restartLoader drops any earlier loader with id 2 and builds a new one from this
                // bundle, and forceLoad starts it at once. Each tap therefore sends a fresh
                // request.
                getLoaderManager().restartLoader(2, bundle, forgotPasswordCallbacks).forceLoad();

            }
        });
    }

    /**
     * The checks stop at the first failing field, and only that field gets an error; errors set
     * earlier are not cleared here. The old password must be non-blank after trimming. The new one
     * is measured untrimmed, so "abc 1234" (8 characters) passes and "abc123" fails.
     */
    private boolean validateInputs()
    {
        if (StringUtils.isEmpty(oldPasswordEditText.getText().toString().trim()))
        {
            oldPasswordEditText.getInputLayout().setError("Please enter a valid password");
            return false;
        }

        String newPassword = newPasswordEditText.getEditText().getText().toString();
        if (StringUtils.isEmpty(newPassword) || newPassword.length() < 8)
        {
            newPasswordEditText.getInputLayout().setError("Please enter a valid password");
            return false;
        }

        return true;
    }

    private void submitChangePassword()
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_OLD_PASSWORD", oldPasswordEditText.getText());
        bundle.putSerializable("KEY_NEW_PASSWORD", newPasswordEditText.getText());
        // Id 1 belongs to the change-password callbacks, and restarting it discards an earlier run
        // with the same id.
        getLoaderManager().restartLoader(1, bundle, changePasswordCallbacks).forceLoad();
    }

    /**
     * Implemented by the host that reacts to the outcome. onPasswordChanged follows a
     * VerificationFlag result, and onForgotPasswordFound receives the response together with the
     * email that was sent.
     */
    public interface OnPasswordChangeListener
    {
        public void onPasswordChanged();

        public void onForgotPasswordFound(ForgotPasswordResponse forgotPasswordResponse, String email);
    }

}
