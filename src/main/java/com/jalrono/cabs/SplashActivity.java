/*
 * Picks the first screen after launch through a chain of asynchronous steps, where each callback
 * starts the next. Attribution arrives first and sets the splash image. A deep-link lookup then
 * either starts a referral check or goes straight to the login check. The login check loads a
 * guest token when a login cookie exists, and any unsynced provider tokens go to
 * SyncAccountService, whose done broadcast resumes the chain. The last step refreshes an
 * authenticated session, routes to profile sign-up, onboarding or cab home, and finishes this
 * activity.
 */
package com.jalrono.cabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.analytics.tracker.AttributionRetry;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabs.helper.SplashComponentSwitcher;
import com.jalrono.cabs.login.LoginHelper;
import com.jalrono.cabs.login.UpdateProfileActivity;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.common.LoginTracker;
import com.jalrono.lib.auth.login.LoginSyncHelper;
import com.jalrono.lib.auth.login.loader.GuestTokenLoader;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseAppCompatActivity {

    public static final String TAG = "SplashActivity";

    /**
     * Passed to SyncAccountService as the origin; the service compares it case-insensitively
     * before sending the done broadcast this activity listens for.
     */
    public static final String CLASS_CANONICAL_NAME = SplashActivity.class.getCanonicalName();

    /**
     * Kept so onDestroy can cancel a referral fetch that is still running.
     */
    private ReferralConfigTask referralTask;

    /**
     * Drives the guest-token load that checkLoginState starts with loader id 1.
     */
    private LoaderManager.LoaderCallbacks<AuthResult> loginLoaderCallbacks = new LoaderManager
            .LoaderCallbacks<AuthResult>
            () {
        @Override
        public Loader<AuthResult> onCreateLoader(int id, Bundle args) {
            return new GuestTokenLoader(SplashActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<AuthResult> loader, AuthResult data) {
            // A null result ends the chain here, so no sync and no routing follow from this load.
            if (data == null) {
                return;
            }
            // Only a success is saved and tracked; any other non-null result still moves on to the
            // account sync below.
            if (data instanceof LoginSuccess) {
                LoginSuccess loginSuccess = (LoginSuccess) data;
                IxiAuth.getInstance().saveLoginResult(loginSuccess);
                LoginTracker.trackUserLogin(loginSuccess);

                // The old cookie preference is dropped only once the saved result leaves the user
                // authenticated, so a failed save keeps the cookie for the next launch.
                if (IxiAuth.getInstance().isAuthenticated()) {
                    PreferenceManager.getDefaultSharedPreferences(SplashActivity.this)
                            .edit().remove("COOKIE_LOGIN").commit(); // REMOVE THE OLD COOKIE
                }
            }
            // Runs for every non-null result, whether or not login succeeded.
            syncPendingAccounts();
        }

        @Override
        public void onLoaderReset(Loader<AuthResult> loader) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Registered before any step can start the sync service, so the done broadcast cannot
        // arrive before a receiver exists; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncDoneReceiver,
                new IntentFilter("KEY_ACTION_SYNC_ACCOUNT_DONE"));

        TextView versionField = (TextView) findViewById(R.id.versionField);
        versionField.setTypeface(AppTypefaces.getRegularTypeface());
        versionField.setText(AppInfo.getVersionName(this));
        // The rest of the startup chain runs only from this callback, so nothing routes until
        // attribution reports a target.
        new AttributionRetry(this).requestAttribution(new AttributionRetry.AttributionListener() {
            @Override
            public void onTarget(JalronoTracker.AttributionTarget attributionTarget) {
                SplashComponentSwitcher componentSwitcher =
                        new SplashComponentSwitcher(SplashActivity.this);
                componentSwitcher.applyAttributionSetting();
                updateSplashImage();
            }
        });
    }

    private void updateSplashImage() {
        final ImageView splashImageView = (ImageView) findViewById(R.id.iv_splash_bg);
        // The partner attribution target gets its own splash image, and every other target gets
        // the default one.
        if (JalronoTracker.getInstance().getAttributionTarget() == JalronoTracker.AttributionTarget.MICROMAX) {
            splashImageView.setImageResource(R.drawable.ic_mmx_splash);
        } else {
            splashImageView.setImageResource(R.drawable.ic_splash_screen);
        }
        // Drivers, registered or not yet, are tagged in the analytics profile before routing
        // continues.
        if (CabUtils.isDriver(this) || CabUtils.isDriverRegistered(this)) {
            HashMap<String, Object> userProps = new HashMap<>();
            userProps.put("driver", true);
            JalronoTracker.getInstance().updateUserProfileProperties(userProps);
        }
        checkDeepLink();
    }

    private void checkDeepLink() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once, before the async lookup, so the callback sees the value as it was at launch.
        // It stays true until openOnBoarding writes false.
        final boolean firstTime = preferences.getBoolean("KEY_FIRST_TIME", true);
        InviteHelper inviteHelper = InviteHelper.getInstance();
        inviteHelper.generateReferralLink(new InviteHelper.ReferralListener() {
            @Override
            public void onLink(JSONObject params) {
                // The referral path is taken only on a first launch whose link data has a
                // link_type. Every other outcome, including onError, goes to the login check.
                if (JsonUtils.hasValue(params, "link_type") && firstTime) {
                    String refererType = JsonUtils.getString(params, "link_type");
                    // Only the invite-and-earn link type starts a referral check; the link
                    // parameters are saved as a string for later use.
                    if (refererType.equals("link_inviteAndEarn")) {
                        String referrerName = JsonUtils.getString(params, "name");
                        startReferralCheck(referrerName);
                        InviteHelper.saveBranchParams(SplashActivity.this, params.toString());
                    } else {
                        checkLoginState();
                    }
                } else {
                    checkLoginState();
                }
            }

            @Override
            public void onError() {
                checkLoginState();
            }
        });
    }

    /**
     * The login check is deferred until the task's onPostExecute or the referee screen's result
     * comes back.
     */
    private void startReferralCheck(String referrerName) {
        referralTask = new ReferralConfigTask();
        referralTask.execute(referrerName);
    }

    private void checkLoginState() {
        // A non-empty login cookie means a guest token must be loaded first. restartLoader plus
        // forceLoad makes the loader run again on every call, even if it already holds a result.
        if (StringUtils
                .isNotEmpty(IxiAuth.getInstance().getLoginCookie())) {
            getSupportLoaderManager().restartLoader(1,
                    null, loginLoaderCallbacks).forceLoad();
        } else {
            syncPendingAccounts();
        }
    }

    private void syncPendingAccounts() {
        ArrayList<Integer> pendingProviderIdsToSync = getUnsyncedProviderIds();
        // An empty list skips the service and routes at once. Otherwise routing waits for the
        // service's done broadcast.
        if (pendingProviderIdsToSync.size() > 0) {
            Intent intent = new Intent(this, SyncAccountService.class);
            intent.putIntegerArrayListExtra("KEY_PROVIDER_ID_LIST",
                    pendingProviderIdsToSync);
            intent.putExtra("KEY_ORIGIN_ACTIVITY", CLASS_CANONICAL_NAME);
            startService(intent);
        } else {
            refreshSessionAndRoute();
        }
    }

    /**
     * Resumes the chain once SyncAccountService finishes. The pause of 1 * 1000 ms runs on the
     * thread that delivers the broadcast.
     */
    private BroadcastReceiver syncDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            refreshSessionAndRoute();
        }
    };

    private void refreshSessionAndRoute() {
        // An unauthenticated user is routed directly, with no session refresh.
        if (!IxiAuth.getInstance().isAuthenticated()) {
            routeNextScreen();
            return;
        }
        // The window argument evaluates to 3,600,000, one hour in milliseconds. Both success and
        // error route onward, so a failed refresh never blocks startup.
        IxiAuth.getInstance().showOtpDialog(this, 1000 * 60 * 60, new LoginSyncHelper.SyncListener() {
            @Override
            public void onError() {
                routeNextScreen();
            }

            @Override
            public void onSuccess() {
                routeNextScreen();
            }
        });
    }

    /**
     * Returns the provider ids (only 202 and 208 are checked) whose stored token exists but is not
     * yet marked synced. With no tokens saved, the list is empty and syncPendingAccounts routes
     * directly.
     */
    private ArrayList<Integer> getUnsyncedProviderIds() {
        ArrayList<Integer> handlersToBeSynced = new ArrayList<>();
        AccessToken jalronoAccessToken = AuthManager.getInstance(this).getAccessToken(202);
        if (jalronoAccessToken != null && !jalronoAccessToken.isSynched()) {
            handlersToBeSynced.add(202);
        }
        AccessToken uberAccessToken = AuthManager.getInstance(this).getAccessToken(208);
        if (uberAccessToken != null && !uberAccessToken.isSynched()) {
            handlersToBeSynced.add(208);
        }
        return handlersToBeSynced;
    }

    /**
     * A user with neither partner SSO nor a full profile goes to profile sign-up if authenticated,
     * otherwise to onboarding. Everyone else goes to cab home.
     */
    private void routeNextScreen() {
        // Partner SSO or a complete profile sends the user to cab home. Otherwise authentication
        // decides between profile sign-up and onboarding.
        if (!LoginHelper.isMicromaxSsoAvailable(SplashActivity.this)
                && !IxiAuth.getInstance().isProfileComplete()) {
            if (IxiAuth.getInstance().isAuthenticated()) {
                // show profile sign up
                openProfileSignUp();
            } else {
                openOnBoarding();
            }
        } else {
            openCabHome();
        }
        // Every route ends here, so the splash is removed from the back stack after it starts the
        // next screen.
        finish();
    }

    private void openProfileSignUp() {
        Intent intent = new Intent(this, UpdateProfileActivity.class);
        intent.setAction("ACTION_PROFILE_SIGN_UP");

        // Builds the target's parent stack so that Back from profile sign-up goes to its declared
        // parent instead of leaving the app.
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        builder.addNextIntentWithParentStack(intent).startActivities();
    }

    private void openOnBoarding() {
        // Clearing the first-time flag here is what stops later launches from taking the referral
        // path in checkDeepLink.
        PreferenceManager.getDefaultSharedPreferences(SplashActivity.this)
                .edit()
                .putBoolean("KEY_FIRST_TIME", false)
                .commit();
        startActivity(new Intent(getBaseContext(), OnBoardingActivity.class));
    }

    private void openCabHome() {
        startActivity(new Intent(getBaseContext(), CabActivity.class));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncDoneReceiver);
        // Cancelling with interruption keeps a late onPostExecute from starting screens after this
        // activity is gone.
        if (referralTask != null) {
            referralTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the referee welcome screen started by ReferralConfigTask. Only an OK
        // result resumes the login check.
        if (resultCode == RESULT_OK && requestCode == 100) {
            checkLoginState();
        }
    }

    /**
     * Runs the remote-config fetch off the main thread, then decides on the main thread whether to
     * show the referee welcome screen.
     */
    private final class ReferralConfigTask extends AsyncTask<String, Void, JSONObject> {
        private String referrerName;

        @Override
        protected JSONObject doInBackground(String... params) {
            return fetchRemoteConfig(params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            handleRemoteConfig(jsonObject);
        }

        protected JSONObject fetchRemoteConfig(String... params) {
            // Stored in the field so onPostExecute can pass the name to the welcome screen.
            referrerName = params[0];
            HttpClient httpClient;
            JSONObject res;
            try {
                httpClient = HttpClient.getInstance();
                // Any exception during the fetch becomes a null result, so handleRemoteConfig
                // falls back to the cached flag.
                res = httpClient.get(JSONObject.class, RemoteConstants.getRemoteUrl(), 3);
            } catch (Exception e) {
                res = null;
            }
            return res;
        }

        protected void handleRemoteConfig(JSONObject response) {
            // Starts from the cached invite-and-earn flag, which defaults to false.
            boolean isAndEEnabled = RemoteConstants
                    .getBoolean("inviteAndEarnEnableV3", Boolean.FALSE);
            if (response != null) {
                try {
                    // The fetched flag replaces the cached one only when its version is newer. For
                    // example, fetched version 5 over cached 4 uses the fetched flag, while equal
                    // versions keep the cached flag.
                    if (((Integer) response.get("_remoteConstantVersion"))
                            .intValue() > RemoteConstants.getVersion().intValue()) {
                        isAndEEnabled = JsonUtils.getBooleanOrDefault(response,
                                "inviteAndEarnEnableV3", false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // When enabled, routing waits for the welcome screen's result through
            // onActivityResult; otherwise the login check runs now.
            if (isAndEEnabled) {
                Intent intent = new Intent(SplashActivity.this, RefereeWelcomeActivity.class);
                intent.putExtra("KEY_REFERRER_NAME", referrerName);
                startActivityForResult(intent, 100);
            } else {
                checkLoginState();
            }
        }
    }
}
