/*
 * Lists the user's cab provider accounts as switch preferences and handles connecting or
 * disconnecting them. On create, a loader fetches the enabled providers behind a progress dialog.
 * It adds one switch per provider id, or only the 202 switch if the result is not an
 * EnabledProviderResponse. It may then show a one-time connect prompt and act on a providerId
 * query parameter in the launching intent. Switching on starts an authentication activity with
 * request code 100, and switching off asks to confirm logout. Each switch's checked state is set
 * from AuthManager's token check in updatePreferenceState. Back, toolbar navigation and skip all
 * go to CabActivity and finish.
 */
package com.jalrono.cabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabs.loaders.EnabledProvidersLoader;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.activities.ProviderAuthenticationActivity;
import com.jalrono.cabslib.login.provider.tasks.RemoveAccountCredentialTask;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.EnabledProviderResponse;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.RemoteConstants;

import java.util.ArrayList;
import java.util.List;

public class MyAccountsPreferenceActivity extends PreferenceActivity {

	PreferenceScreen preferenceScreen;
	private Dialog loadingDialog;
	private TextView skipText;
	/**
	 * Read from the launching intent. It controls both whether the skip text is visible and
	 * whether skipIfAuthenticated leaves the screen.
	 */
	private boolean showSkipOption;
	/**
	 * Static initialisation runs once per class load, so a changed remote value is not seen until
	 * the class is loaded again.
	 */
	private static final int incentiveAmount = RemoteConstants.getInteger("incentivizationAmount", 100);

	private TextView connectAccountText;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_accounts_preference);
		showSkipOption = getIntent().getBooleanExtra("KEY_SHOW_SKIP_OPTION", false);
		skipText = (TextView) findViewById(R.id.tv_skip);
		skipText.setTypeface(AppTypefaces.getRegularTypeface());
		if (showSkipOption)
			skipText.setVisibility(View.VISIBLE);
		else
			skipText.setVisibility(View.GONE);
		skipText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MyAccountsPreferenceActivity.this, CabActivity.class));
				finish();
			}
		});
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.my_accounts);
		connectAccountText = (TextView) findViewById(R.id.tv_connect_account);
		connectAccountText.setTypeface(AppTypefaces.getRegularTypeface());
		// The incentive text needs the remote flag, which defaults to false here, and the
		// KEY_VALID_USER preference. maybeShowConnectDialog reads the same flag with a default of
		// true.
		if (RemoteConstants.getBoolean("incentivizationEnabled", false) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_VALID_USER", false)) {
			connectAccountText.setText(String.format(getResources().getString(R.string.account_connection_text), incentiveAmount));
		} else {
			connectAccountText.setText(getResources().getString(R.string.connect_account));
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MyAccountsPreferenceActivity.this, CabActivity.class));
				finish();
			}
		});
		// Must come before getPreferenceScreen so that the screen exists when the switches are
		// added to it.
		addPreferencesFromResource(R.xml.accounts_preference);

		preferenceScreen = this.getPreferenceScreen();
		// The progress dialog is created inside onCreateLoader, so restarting loader 2 here is
		// what shows it.
		getLoaderManager().restartLoader(2, null, loaderCallbacks).forceLoad();


	}

	@Override
	protected void onDestroy() {
		// Covers the case where the activity is destroyed while the loading dialog is still up.
		DialogHelper.dismissSafely(loadingDialog);
		super.onDestroy();
	}


	/**
	 * Handles intent data such as ?providerId=208, which calls checkAndConnect(208). A missing or
	 * non-numeric value makes parseInt throw NumberFormatException, which is caught and only
	 * logged.
	 */
	private void handleProviderIntent() {
		if (getIntent() != null && getIntent().getData() != null) {
			String providerId = getIntent().getData().getQueryParameter("providerId");
			try {
				checkAndConnect(Integer.parseInt(providerId));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SwitchPreference pref = (SwitchPreference) preference;
			// A change to the value the switch already has needs no action and is accepted.
			if (pref.isChecked() == ((Boolean) newValue).booleanValue())
				return true;

			// provider ids: 202 is OLA, 208 is Uber
			final int providerId;
			String key = preference.getKey();
			if (getResources().getString(R.string.ola_account_pref).equalsIgnoreCase(key))
				providerId = 202;
			else if (getResources().getString(R.string.uber_account_pref).equalsIgnoreCase(key))
				providerId = 208;
			else
				providerId = 0;

			// isChecked still holds the old state, so a checked switch means the user is turning
			// it off.
			if (pref.isChecked()) {
				confirmLogout(providerId);
			} else {
				checkAndConnect(providerId);
			}
			// Rejecting the change keeps the switch as it was. It flips only when
			// updatePreferenceState runs after authentication or logout.
			return false;
		}
	};

	private LoaderManager.LoaderCallbacks<AuthResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<AuthResult>() {

		@Override
		public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
			// This dialog is dismissed in handleProvidersLoaded.
			loadingDialog = DialogHelper.showProgressDialog(MyAccountsPreferenceActivity.this, null, true);
			return new EnabledProvidersLoader(MyAccountsPreferenceActivity.this);
		}

		@Override
		public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
			handleProvidersLoaded(loader, data);
		}

		public void handleProvidersLoaded(Loader<AuthResult> loader, AuthResult data) {
			loadingDialog.dismiss();
			// Any result that is not an EnabledProviderResponse, including null, falls back to
			// showing only the 202 switch.
			if (data != null && data instanceof EnabledProviderResponse) {
				EnabledProviderResponse response = (EnabledProviderResponse) data;
				List<CabProvider> providers = response.getEnabledProviders();
				if (providers != null) {
					for (CabProvider provider : providers) {
						addAccountPreference((int) provider.getCabProviderId());
					}
				}
			} else {
				addOlaPreference();
			}

			// Runs after the switches exist, so the prompt and the intent handling see a populated
			// screen.
			maybeShowConnectDialog();
			handleProviderIntent();
		}

		@Override
		public void onLoaderReset(Loader<AuthResult> loader) {

		}
	};

	/**
	 * Asks before disconnecting. Yes deletes the stored token, refreshes the switch and runs
	 * RemoveAccountCredentialTask with the id as a string. No only refreshes the switch, which
	 * stays checked because the change listener rejected the toggle. An id other than 202 or 208
	 * leaves the provider name blank in the message.
	 */
	private void confirmLogout(final int providerId) {
		String providerText = "";

		if (providerId == 208) {
			providerText = "Uber";
		} else if (providerId == 202) {
			providerText = "OLA";
		}

		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.logout_confirm_title))
				.setMessage(String.format(getResources().getString(R.string.ola_logout_confirm_message), providerText))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AuthManager.getInstance(MyAccountsPreferenceActivity.this).deleteAccessToken(providerId);
						updatePreferenceState(providerId);
						new RemoveAccountCredentialTask().execute(providerId + "");
					}
				}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updatePreferenceState(providerId);
			}
		}).create().show();
	}

	/**
	 * With no network it only shows a toast. Otherwise it starts authentication only for 202 or
	 * 208 when that provider lacks a valid token; an already-connected provider or any other id
	 * does nothing.
	 */
	private void checkAndConnect(int providerId) {
		if (!NetworkUtils.isConnected(MyAccountsPreferenceActivity.this)) {
			AppUtils.showNoInternetToast(MyAccountsPreferenceActivity.this);
			return;
		}

		if (providerId == 208 && !AuthManager.getInstance(this).hasValidToken(208)) {
			startAuthentication(208);
			return;
		}

		if (providerId == 202 && !AuthManager.getInstance(this).hasValidToken(202)) {
			startAuthentication(202);
			return;
		}
	}

	private void skipIfAuthenticated() {
		// Only the 202 token is checked, and only screens opened with the skip option leave.
		if (AuthManager.getInstance(this).hasValidToken(202) && showSkipOption) {
			startActivity(new Intent(MyAccountsPreferenceActivity.this, CabActivity.class));
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so all menu selections count as handled; home does nothing
		// here.
		switch (item.getItemId()) {
			case android.R.id.home:
				break;
		}
		return true;
	}

	private void addOlaPreference() {
		addAccountPreference(202);
	}

	@SuppressWarnings("deprecation")
	private void updatePreferenceState(int providerId) {
		SwitchPreference pref = null;
		boolean isAuthenticated;
		isAuthenticated = AuthManager.getInstance(this).hasValidToken(providerId);
		CabAnalytics.trackProviderConnected(providerId, isAuthenticated);
		switch (providerId) {
			case 202:
				pref = (SwitchPreference) preferenceScreen.findPreference(getResources().getString(R.string.ola_account_pref));
				break;
			case 208:
				pref = (SwitchPreference) preferenceScreen.findPreference(getResources().getString(R.string.uber_account_pref));
				break;
		}
		if (pref != null) {
			pref.setChecked(isAuthenticated);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 matches startAuthentication. The order is: refresh the switch, sync the
		// provider, possibly finish via skipIfAuthenticated, then trigger incentivization.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			int providerId = data.getIntExtra("KEY_PROVIDER_ID", 0);
			updatePreferenceState(providerId);
			startSyncService(providerId);
			skipIfAuthenticated();
			InviteHelper.getInstance().triggerIncentivization(this, new InvalidSessionHandler());
		}
	}

	private void startSyncService(int providerId) {
		// The sync service receives a list containing just this provider.
		ArrayList<Integer> providers = new ArrayList<>(1);
		providers.add(providerId);
		Intent intent = new Intent(MyAccountsPreferenceActivity.this, SyncAccountService.class);
		intent.putIntegerArrayListExtra("KEY_PROVIDER_ID_LIST", providers);
		startService(intent);
	}

	private void startAuthentication(int providerId) {
		Intent intent = new Intent(MyAccountsPreferenceActivity.this, ProviderAuthenticationActivity.class);
		intent.putExtra("KEY_PROVIDER_ID", providerId);
		intent.putExtra("KEY_AUTH_URL", AuthManager.getInstance(this).getAuthUrl(providerId));
		startActivityForResult(intent, 100);

	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(MyAccountsPreferenceActivity.this, CabActivity.class));
		finish();
	}

	/**
	 * Shows the custom connect-and-earn prompt with the incentive amount. Connect dismisses the
	 * dialog whether or not authentication is started.
	 */
	private void showConnectDialog() {
		View dialogView = LayoutInflater.from(this).inflate(R.layout.account_link_dialog, null, false);
		TextView connectAccountText = (TextView) dialogView.findViewById(R.id.tv_connect_account);
		connectAccountText.setTypeface(AppTypefaces.getDefaultTypeface());
		connectAccountText.setText(String.format(getResources().getString(R.string.connect_account_and_earn_text), incentiveAmount));
		Button connectButton = (Button) dialogView.findViewById(R.id.btn_connect_account);
		TextView negativeButton = (TextView) dialogView.findViewById(R.id.tv_negative_button);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(dialogView);
		builder.setView(dialogView);
		final Dialog dialog = builder.create();
		dialog.show();

		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips authentication when the 202 token is already valid.
				if(!AuthManager.getInstance(MyAccountsPreferenceActivity.this).hasValidToken(202)) {
					startAuthentication(202);
				}
				dialog.dismiss();
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	private void maybeShowConnectDialog() {
		// Needs the remote flag (default true here), provider 202 not connected, and
		// KEY_NEW_LAUNCH set. Clearing the flag with commit after showing keeps later loads from
		// repeating the prompt until it is set true again.
		if (RemoteConstants.getBoolean("incentivizationEnabled", true) && !AuthManager.getInstance(MyAccountsPreferenceActivity.this).isOlaConnected() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_NEW_LAUNCH", false)) {
			showConnectDialog();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("KEY_NEW_LAUNCH", false).commit();
		}
	}

	@SuppressWarnings("deprecation")
	private void addAccountPreference(int providerId) {
		SwitchPreference switchPreference = new SwitchPreference(this);
		String key = null;
		String title = null;
		if (providerId == 208) {
			title = getResources().getString(R.string.uber_account);
			key = getResources().getString(R.string.uber_account_pref);
		} else if (providerId == 202) {
			title = getResources().getString(R.string.ola_account);
			key = getResources().getString(R.string.ola_account_pref);
		}

		switchPreference.setKey(key);
		switchPreference.setTitle(title);
		preferenceScreen.addPreference(switchPreference);
		switchPreference.setOnPreferenceChangeListener(preferenceChangeListener);
		updatePreferenceState(providerId);
	}

}
