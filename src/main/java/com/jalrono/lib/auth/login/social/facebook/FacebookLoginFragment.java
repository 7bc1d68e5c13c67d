/*
 * Drives Facebook sign-in from a fragment. It gets a Facebook access token, reusing a current one
 * or showing the login dialog, then fetches the user's Graph profile. It hands the token and
 * profile id to a LoginRequestLoader and acts on the server's AuthResult. Dialog results arrive
 * through onActivityResult, which must forward them to callbackManager. On success it saves and
 * tracks the login, broadcasts inside its own package and picks a listener callback; on failure it
 * shows a generic error and logs out of Facebook.
 */
package com.jalrono.lib.auth.login.social.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.LoginTracker;
import com.jalrono.lib.auth.common.UserInfo;
import com.jalrono.lib.auth.listener.AuthListenerAdapter;
import com.jalrono.lib.auth.login.loader.LoginRequestLoader;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.components.helper.ProgressDialogHelper;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookLoginFragment extends Fragment {

    public final static String TAG = "a";

    public static final String CLASS_NAME = FacebookLoginFragment.class.getCanonicalName();

    private CallbackManager callbackManager;

    /**
     * Kept from the latest profile fetch and handed to the tracker after a successful server
     * login.
     */
    private GraphResponse lastGraphResponse;

    /**
     * Optional. When it is null, the login is still saved and broadcast, but no outcome callback
     * is made.
     */
    private AuthListenerAdapter loginListener;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        // Applies only to the two host packages named here: native login when either Facebook app
        // is installed, otherwise an in-app web view. Other hosts keep the SDK's default behavior.
        if (getActivity().getPackageName().equals("com.jalrono.train.ixitrain") || getActivity().getPackageName().equals("com.jalrono.cabs")) {
            if (AppInfo.isPackageInstalled(getActivity(), "com.facebook.lite")
                    || AppInfo.isPackageInstalled(getActivity(), "com.facebook.katana")) {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_ONLY);
            } else {
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
            }
        }
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        // A saved state means the fragment was recreated, so login is not started again.
        // onSaveInstanceState always writes a key, so the bundle is non-null after any save.
        if (savedInstanceState == null) {
            startLogin();
        }
    }

    /**
     * With no network, only a toast is shown. A current access token skips the dialog and goes
     * straight to the profile fetch.
     */
    public void startLogin () {
        if (!NetworkUtils.isConnected(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
        }else if (AccessToken.getCurrentAccessToken() != null) {
            fetchProfile(AccessToken.getCurrentAccessToken());
        }
        else {
            LoginManager.getInstance().logInWithReadPermissions(FacebookLoginFragment.this, Arrays.asList("public_profile", "email", "user_friends"));
        }
    }

    private void fetchProfile (final AccessToken accessToken) {
        // The progress dialog is dismissed on every later path: the guard and missing-id cases
        // below, cancel or error, or deliverLoginResult.
        ProgressDialogHelper.show(getActivity());
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // The callback can arrive after the fragment has left its activity; in that case
                // it only dismisses the dialog and stops.
                if (getActivity() == null || !isAdded() || isRemoving() || isDetached()) {
                    ProgressDialogHelper.dismiss(getActivity());
                    return;
                }
                lastGraphResponse = response;
                Bundle bundle = new Bundle();
                if (JsonUtils.hasValue(object, "id")) {
                    bundle.putSerializable("KEY_LOGIN_REQUEST", LoginRequest.createSocialRequest(accessToken.getToken(), JsonUtils.getString(object, "id"), IxiAuth.GrantType.FACEBOOK));
                    // restartLoader drops any earlier loader with id 1 and builds a new one
                    // through onCreateLoader. forceLoad is needed because these loaders do not
                    // start loading on their own.
                    getLoaderManager()
                            .restartLoader(1, bundle, loaderCallbacks)
                            .forceLoad();
                } else {
                    ProgressDialogHelper.dismiss(getActivity());
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
                    // Logging out clears the cached token, so the next startLogin shows the dialog
                    // instead of reusing that token.
                    LoginManager.getInstance().logOut();
                }
            }
        });
        Bundle parameters = new Bundle();
        // Limits the Graph /me reply to these fields; only id is read here.
        parameters.putSerializable("fields", "id,first_name,last_name,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);
        }

        @Override
        public void onCancel() {
            ProgressDialogHelper.dismiss(getActivity());
        }

        @Override
        public void onError(FacebookException e) {
            ProgressDialogHelper.dismiss(getActivity());
        }

        public void handleLoginResult (LoginResult loginResult) {
            fetchProfile(loginResult.getAccessToken());
        }
    };

    private LoaderManager.LoaderCallbacks<AuthResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>() {

        // Set each time onCreateLoader runs, so it matches the request being loaded.
        // deliverLoginResult reads its grant type for tracking.
        private LoginRequest loginRequest;

        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            loginRequest = (LoginRequest) args.getSerializable("KEY_LOGIN_REQUEST");
            return new LoginRequestLoader(getActivity(), loginRequest);
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            deliverLoginResult(loader, data);
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {
        }

        public void deliverLoginResult (Loader<AuthResult> loader, AuthResult authResult) {
            // Dismissed before the attachment check, so the dialog does not outlive a detached
            // fragment.
            ProgressDialogHelper.dismiss(getActivity());
            if (getActivity() == null || !isAdded() || isRemoving() || isDetached()) {
                return;
            }

            LoginTracker.trackLoginResult(getActivity(), authResult, loginRequest.getGrantType());

            // Null covers an IOException and an empty reply from the loader; both are handled like
            // an AuthError.
            if (authResult == null || authResult instanceof AuthError) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
                LoginManager.getInstance().logOut();
                return;
            }

            if (authResult instanceof LoginSuccess) {

                JalronoTracker.getInstance().setUserSocialFacebookProfile(lastGraphResponse);

                // Saved before the checks below, which read IxiAuth state.
                IxiAuth.getInstance().saveLoginResult((LoginSuccess) authResult);
                LoginTracker.trackUserLogin((LoginSuccess) authResult);

                Intent intent = new Intent("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
                intent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(intent);

                UserInfo userInfo = ((LoginSuccess) authResult).getInfo();

                if (loginListener != null) {
                    String packageName = getActivity().getApplicationContext().getPackageName();
                    // A non-empty saved token, plus either a verified phone or a host other than
                    // the package named here, gives onLoginSuccess. Otherwise an OTP result with
                    // phone and prefix gives onSignUpSuccess, and anything else gives
                    // onLoginFailure. For example, in the named package with an unverified phone,
                    // isOtp true and phone and prefix set, the result goes to onSignUpSuccess.
                    if (StringUtils.isNotEmpty(IxiAuth.getInstance().getToken()) && (IxiAuth.getInstance().isPhoneVerified() || !"com.jalrono.cabs".equals(packageName))) {
                        SuperToast.create(getActivity(), String.format(getResources().getString(R.string.login_success_toast), IxiAuth.getInstance().getEmail()), 3500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                        loginListener.onLoginSuccess((LoginSuccess) authResult);
                    } else if (((LoginSuccess) authResult).isOtp() &&
                            StringUtils.isNotEmpty(userInfo.getPhone()) && StringUtils.isNotEmpty(userInfo.getPrefix())) {
                        loginListener.onSignUpSuccess((LoginSuccess) authResult);
                    }else {
                        loginListener.onLoginFailure((LoginSuccess) authResult);
                    }

                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the SDK never calls facebookCallback after the login dialog
        // closes.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_LOGIN_STARTED", true);
    }

    public void setLoginListener (AuthListenerAdapter loginListener) {
        this.loginListener = loginListener;
    }
}
