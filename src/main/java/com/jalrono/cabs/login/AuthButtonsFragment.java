/*
 * Builds the sign-in choices and wires only the options whose grant type the shared IxiAuth
 * instance reports as enabled. The email/password taps go to the AuthListenerAdapter given through
 * setListener. The Facebook and Google rows start an IxiAuth login of that grant type from the
 * host activity and hand it the same listener. Until setListener runs, the email/password taps do
 * nothing.
 */
package com.jalrono.cabs.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.listener.AuthListenerAdapter;
import com.jalrono.lib.auth.login.social.model.LoginRequest;

public class AuthButtonsFragment extends Fragment {

    public final static String TAG = "a";
    public final static String CLASS_NAME = AuthButtonsFragment.class.getCanonicalName();

    private LinearLayout emailPasswordContainer;
    private TextView signInView, registerView;
    private AuthListenerAdapter listener;
    private RelativeLayout facebookView, googleView;
    private TextView orView;

    public AuthButtonsFragment() {
    }

    public static AuthButtonsFragment newInstance() {
        AuthButtonsFragment fragment = new AuthButtonsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null root, the layout's root layout parameters are not resolved against the
        // container and nothing is attached here; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_authentication_buttons, null);

        emailPasswordContainer = (LinearLayout) rootView
                .findViewById(R.id.ll_em_pwd_container);
        orView = (TextView) rootView.findViewById(R.id.tv_or);

        // Only the email/password block and the divider are made visible in code; the Facebook and
        // Google rows below are only wired for taps, so their visibility comes from the layout.
        if (IxiAuth.getInstance().getGrantTypes().contains(IxiAuth.GrantType.EMAILPSSWD)) {
            emailPasswordContainer.setVisibility(View.VISIBLE);
            orView.setVisibility(View.VISIBLE);
            signInView = (TextView) rootView
                    .findViewById(R.id.tv_sign_in);
            registerView = (TextView) rootView
                    .findViewById(R.id.tv_register);
            signInView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is null until setListener runs, so a tap before then is
                    // ignored.
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            });

            registerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }

        if (IxiAuth.getInstance().getGrantTypes().contains(IxiAuth.GrantType.FACEBOOK)) {
            facebookView = (RelativeLayout) rootView
                    .findViewById(R.id.rl_facebook);
            facebookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host must be an AppCompatActivity or the cast throws; the listener is
                    // passed as it stands, even if it is still null.
                    IxiAuth.getInstance().login((AppCompatActivity)getActivity(),
                            LoginRequest.createGrantOnlyRequest(IxiAuth.GrantType.FACEBOOK),
                            listener);
                }
            });
        }

        if (IxiAuth.getInstance().getGrantTypes().contains(IxiAuth.GrantType.GOOGLE)) {
            googleView = (RelativeLayout) rootView
                    .findViewById(R.id.rl_google);
            googleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IxiAuth.getInstance().login((AppCompatActivity) getActivity(),
                            LoginRequest.createGrantOnlyRequest(IxiAuth.GrantType.GOOGLE),
                            listener);
                }
            });
        }
        return rootView;
    }

    /**
     * Kept only in a field and not in the arguments, so a host must set it again whenever it
     * creates or restores the fragment.
     */
    public void setListener(AuthListenerAdapter listener) {
        this.listener = listener;
    }
}
