/*
 * Runs a Google sign-in and turns its result into an app login. onCreate builds a GoogleApiClient
 * that asks for the email and a server auth code, and a fresh fragment connects. onConnected opens
 * the account picker, and onActivityResult wraps the returned auth code in a LoginRequest for a
 * LoginRequestLoader. The loader callbacks show a progress dialog while the loader runs, then save
 * and broadcast a successful login and pick which listener method to call. A listener must be set
 * through setListener before the result arrives, or no outcome reaches a caller.
 */
package com.jalrono.lib.auth.login.social.google;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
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
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

/**
 * Connects to Google Sign-In when first created, opens the account picker once connected, and
 * trades the returned server auth code for an app login through a loader.
 */
public class GoogleSignInFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public static final String CLASS_NAME = GoogleSignInFragment.class.getCanonicalName();
	public static final String TAG = GoogleSignInFragment.class.getCanonicalName();

	/**
	 * Stays null when onCreate returns early, which is why onDestroy checks it before
	 * disconnecting.
	 */
	private GoogleApiClient googleApiClient;
	
	private AuthListenerAdapter listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// An unattached fragment, or one whose activity is finishing, builds no client and so
		// never starts sign-in.
		if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		
		// The server auth code asked for here is what later becomes the login token; passing false
		// means a new refresh-token code is not forced on every sign-in.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		.requestEmail().requestServerAuthCode("GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com", false).build();

		googleApiClient = new GoogleApiClient.Builder(getActivity())
		.addOnConnectionFailedListener(this)
		.addConnectionCallbacks(this)
		.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
		.build();
		// Connecting is asynchronous, and sign-in starts from onConnected, not here. A restored
		// fragment does not connect, so it does not start a second attempt.
		if (savedInstanceState == null) {
			googleApiClient.connect();
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a restored fragment gets a state and does not start a second attempt.
		outState.putBoolean("KEY_LOGIN_STARTED", true);
	}
	
	/**
	 * This method is called to initiate the login call
	 */
	public void startGoogleSignIn() {

		// Offline, the picker is never opened and the fragment does not retry by itself; the user
		// only sees a toast.
		if (!NetworkUtils.isConnected(getActivity())) {
			AppUtils.showNoInternetToast(getActivity());
			return;
		}

		Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		// onActivityResult matches on 1021, and the same number is reused as the loader id.
		startActivityForResult(intent, 1021);
	}
	
	
	@Override
	public void onConnected(Bundle arg0) {
		startGoogleSignIn();
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A non-empty message from Play services is shown as is; otherwise only the
		// update-required code gets a message, and every other failure shows nothing.
		if(StringUtils.isNotEmpty(result.getErrorMessage())) {
			Toast.makeText(getActivity(), result.getErrorMessage(), Toast.LENGTH_SHORT).show();
		} else if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == result.getErrorCode()){
			Toast.makeText(getActivity(), getString(R.string.error_google_play_services_not_installed_enabled),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, another request code, a failed result or a null account all end with
		// no message and no listener call.
		if (requestCode == 1021 && resultCode == Activity.RESULT_OK) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if (result.isSuccess()) {
				GoogleSignInAccount acct = result.getSignInAccount();
				if(acct != null) {

					Bundle arguments = new Bundle();
					// The server auth code becomes the request token with no social id;
					// onCreateLoader reads the request back under the same key.
					arguments.putSerializable("KEY_LOGIN_REQUEST", LoginRequest.createSocialRequest(acct.getServerAuthCode(), null, IxiAuth.GrantType.GOOGLE));
					// restartLoader replaces any earlier loader with this id, so a repeated
					// sign-in sends the newest request, and forceLoad starts it at once.
					getLoaderManager().restartLoader(1021, arguments, loaderCallbacks).forceLoad();
				}
			}
		}
	}

	public void setListener(AuthListenerAdapter loginListener) {
		listener = loginListener;
	}

	private LoaderManager.LoaderCallbacks<AuthResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>() {

		private ProgressDialog progressDialog;

		private LoginRequest loginRequext;

		@Override
		public Loader<AuthResult> onCreateLoader(int loaderId, Bundle data) {
			// The dialog is cancelable, so the user may close it early; onLoadFinished then finds
			// it not showing and leaves it alone.
			progressDialog = ProgressDialog.show(getActivity(), null, "Loading...", false, true);

			loginRequext = (LoginRequest)data.getSerializable("KEY_LOGIN_REQUEST");

			return new LoginRequestLoader(getActivity(), loginRequext);
		}

		@Override
		public void onLoadFinished(Loader<AuthResult> loader, final AuthResult data) {

			// A result that arrives after the fragment has left its activity is dropped once the
			// dialog is dismissed: not tracked, not shown, not reported.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (getActivity() == null || !isAdded() || isRemoving() || isDetached()) {
				return;
			}

			LoginTracker.trackLoginResult(getActivity(), data, loginRequext.getGrantType());
			handleLoadResult(loader, data);
		}

		public void handleLoadResult(Loader<AuthResult> loader, final AuthResult data) {

			// A null result is handled like an AuthError: a generic toast, with nothing saved or
			// broadcast.
			if (data == null || data instanceof AuthError) {
				SuperToast.create(getActivity(),
						getActivity().getResources().getString(R.string.generic_error_message),
						3500, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();

				if (listener != null) {
					AuthListenerAdapter failureListener = listener;
				}
				return;

			} else if(data instanceof LoginSuccess) {
				LoginSuccess loginResponse = (LoginSuccess) data;
				// Saved first because the checks below read the token, phone state and email back
				// from IxiAuth, not from the response.
				IxiAuth.getInstance().saveLoginResult(loginResponse);
				LoginTracker.trackUserLogin(loginResponse);

				Intent intent = new Intent("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
				intent.setPackage(getActivity().getPackageName());
				getActivity().sendBroadcast(intent);

				final UserInfo userInfo = loginResponse.getInfo();

				if (listener != null) {
					String currentPackageName = getActivity().getApplicationContext().getPackageName();
					// A stored token is enough for success, except in com.jalrono.cabs, where the
					// phone must also be verified.
					if (StringUtils.isNotEmpty(IxiAuth.getInstance().getToken())
							&& (IxiAuth.getInstance().isPhoneVerified() || !"com.jalrono.cabs".equals(currentPackageName))) {

						SuperToast.create(
								getActivity(),
								String.format(getResources().getString(R.string.login_success_toast),
										IxiAuth.getInstance().getEmail()), 3500,
										Style.getStyle(2, SuperToast.Animations.FLYIN)).show();


						listener.onLoginSuccess(loginResponse);
					}
					else if (loginResponse.isOtp()
							&& StringUtils.isNotEmpty(userInfo.getPhone())
							&& StringUtils.isNotEmpty(userInfo.getPrefix())) {
						// Example: in com.jalrono.cabs with an unverified phone, an OTP response
						// carrying both a phone and a prefix lands here; if either is empty it
						// goes to onLoginFailure.
						listener.onSignUpSuccess(loginResponse);
					} 
					else {
						// A success response that meets neither rule, such as one with no stored
						// token and no OTP phone, is reported as a failure.
						listener.onLoginFailure(loginResponse);
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AuthResult> loader) {
		}
	};

	@Override
	public void onDestroy() {
		
		if(googleApiClient != null) {
			googleApiClient.disconnect();
		}
		
		super.onDestroy();
	}
	
}
