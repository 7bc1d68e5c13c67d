/*
 * Starts a Truecaller login as soon as a fresh fragment is created and reports the outcome to a
 * listener. startTrueCallerLogin launches TrueCallerAuthenticationActivity with request code 100.
 * A returned profile becomes a LoginRequest run by a LoginRequestLoader, and the loader callbacks
 * save a successful login, broadcast it and call the listener. A cancelled screen and a null
 * loader result both end in onMmxSuccess(null).
 */
package com.jalrono.lib.auth.login.social.truecaller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.LoginTracker;
import com.jalrono.lib.auth.listener.AuthListenerAdapter;
import com.jalrono.lib.auth.login.loader.LoginRequestLoader;
import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.truecaller.android.sdk.TrueProfile;

public class TrueCallerFragment extends Fragment {

	public static final String CLASS_NAME = TrueCallerFragment.class.getCanonicalName();
	public static final String TAG = TrueCallerFragment.class.getCanonicalName();
	private ProgressDialog progressDialog;

	private AuthListenerAdapter listener;

	public static TrueCallerFragment newInstance() {
		TrueCallerFragment fragment = new TrueCallerFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh onCreate starts a new attempt, so adding the fragment is what triggers login.
		if (savedInstanceState == null) {
			startTrueCallerLogin();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a restored fragment gets a state and does not start a second attempt.
		outState.putBoolean("KEY_LOGIN_STARTED", true);
	}

	public void setListener(AuthListenerAdapter loginListener) {
		listener = loginListener;
	}

	public void startTrueCallerLogin() {

		// Checked before launching, so offline the activity never opens and the listener hears
		// nothing.
		if (!NetworkUtils.isConnected(getActivity())) {
			AppUtils.showNoInternetToast(getActivity());
			return;
		}
		final Intent intent = new Intent(getActivity(), TrueCallerAuthenticationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 100);
	}

	private void loginWithProfile(final TrueProfile trueProfile) {
		if(trueProfile != null) {
			// Example: payload "P" and signature "S" become the single token "P~S".
			final LoginRequest loginRequest =
					LoginRequest.createSocialRequest(trueProfile.payload + "~" + trueProfile.signature, null, IxiAuth.GrantType.TRUECALLER);
			final Bundle arguments = new Bundle();
			arguments.putSerializable("KEY_LOGIN_REQUEST", loginRequest);
			// Loader id 1 replaces any earlier Truecaller loader, and forceLoad starts it right
			// away.
			getLoaderManager().restartLoader(1, arguments, loaderCallbacks).forceLoad();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// A profile is used only when a listener is set, so a fragment without one never
				// logs in even after the user shares a profile.
				if (data.hasExtra("KEY_TRUE_CALLER_PROFILE") && listener != null) {
					final TrueProfile trueProfile = data.getParcelableExtra("KEY_TRUE_CALLER_PROFILE");
					if(trueProfile != null) {
						loginWithProfile(trueProfile);
					}
				}
			} else if(listener != null){
				// Any result other than RESULT_OK is reported as onMmxSuccess(null), the same call
				// a null loader result makes.
				listener.onMmxSuccess(null);
			}
		}
	}

	private LoaderManager.LoaderCallbacks<AuthResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>() {

		private LoginRequest loginRequext;

		@Override
		public Loader<AuthResult> onCreateLoader(int loaderId, Bundle data) {

			String className = CLASS_NAME;

			// The dialog is a fragment field, and onLoadFinished dismisses it only if it is still
			// showing, since the user can cancel it.
			progressDialog = ProgressDialog.show(getActivity(), null, "Loading...", false, true);

			loginRequext = (LoginRequest)data.getSerializable("KEY_LOGIN_REQUEST");

			return new LoginRequestLoader(getActivity(), loginRequext);
		}

		@Override
		public void onLoadFinished(Loader<AuthResult> loader, final AuthResult data) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			LoginTracker.trackLoginResult(getActivity(), data, loginRequext.getGrantType());
			handleLoadResult(loader, data);
		}

		public void handleLoadResult(Loader<AuthResult> loader, final AuthResult data) {

			if (data == null) {
				if (listener != null) {
					listener.onMmxSuccess(null);
				}
				return;
			} else if (data instanceof AuthError) {
				// An AuthError only shows this toast; the listener is not called, so the caller
				// receives no outcome for it.
				SuperToast.create(getActivity(),
						"Truecaller login doesn't seem to work. Please try logging in with the other options.",
						3500, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();

			} else if(data instanceof LoginSuccess) {
				// Saved before the toast so the toast can show the email that IxiAuth now holds.
				IxiAuth.getInstance().saveLoginResult((LoginSuccess) data);
				LoginTracker.trackUserLogin((LoginSuccess) data);

				Intent intent = new Intent("com.jalrono.lib.auth.ACTION_USER_LOGGED_IN");
				intent.setPackage(getActivity().getPackageName());
				getActivity().sendBroadcast(intent);

				SuperToast.create(getActivity(),
						String.format(getResources().getString(R.string.login_success_toast),
								IxiAuth.getInstance().getEmail()), 3500,
								Style.getStyle(2, SuperToast.Animations.FLYIN)).show();

				// Here any LoginSuccess counts as a login, with no token or phone-verification
				// check before onLoginSuccess.
				if (listener != null) {
					listener.onLoginSuccess((LoginSuccess) data);
				}
			}
			else if(data instanceof MmxResponse)
			{
				if (listener != null) {
					// An MmxResponse from the loader is passed to the listener as it is.
					listener.onMmxSuccess((MmxResponse) data);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AuthResult> loader) {

		}
	};
}
