/*
 * Initialises process-wide services at application start: crash reporting, the saved environment,
 * notification channels, push, analytics trackers, auth grant types, HTTP and API clients,
 * typefaces, remote constants and remote config. Order matters, because the HTTP and API clients
 * read the attribution target and token that initTrackers and initAuth set up. The application
 * context is kept in a static field for code that has no Context. A provider-connection analytics
 * event is recorded once, guarded by a preference flag.
 */
package com.jalrono.cabs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.network.ApiClient;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.helper.InviteHelper;
import com.jalrono.cabs.helper.SplashComponentSwitcher;
import com.jalrono.cabs.widget.CabWidgetProvider;
import com.jalrono.cabslib.CabsContextHolder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.components.remoteconfig.RemoteConfigManager;
import com.jalrono.lib.components.helper.ActivityLifecycleHandler;
import com.jalrono.lib.components.helper.PushHelper;
import com.jalrono.lib.components.helper.NotificationChannelHelper;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.http.HttpClient;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CabApplication extends MultiDexApplication {

    /**
     * Assigned near the start of onCreate, and null before the application is created.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so that the lifecycle callbacks see every activity, including the first
        // one.
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
        appContext = this;

        // Crash reporting is disabled for debug builds.
        Fabric.with(this, new Crashlytics.Builder()
                .disabled(AppInfo.isDebugBuild(this)).build());
        // Runs before NetworkUtils.getBaseUrl is read and before the HTTP and API clients are set
        // up below.
        com.jalrono.lib.components.environment.EnvironmentSwitcher.restoreLastEnvironment(this);

        createNotificationChannels();

        PushHelper.initialize(this);

        initTrackers();
        initAuth();
        // Runs after initTrackers and initAuth, because it reads from JalronoTracker and IxiAuth. A
        // missing attribution target is passed on as null.
        JalronoTracker.AttributionTarget attributionTarget = JalronoTracker.getInstance().getAttributionTarget();
        HttpClient.init(appContext, attributionTarget == null? null : attributionTarget.name(),
            "YOUR_CLIENT_SECRET", IxiAuth.getInstance().getToken());
        PushHelper.initialize(this);
        CurrencyUtils.init(this);

        AppTypefaces.init(appContext);
        // The update config URL is built from the current base URL, and the bundled raw constants
        // resource is passed with it.
        RemoteConstants.init(appContext, R.raw.constants, NetworkUtils.getBaseUrl() + "/static/appupdater/com.jalrono.cabs.json");
        ApiClient.init(appContext, attributionTarget!=null ? attributionTarget.name() : null, IxiAuth.getInstance().getFbLoginParam(),
                "YOUR_CLIENT_SECRET", IxiAuth.getInstance().getToken());
        CabWidgetProvider.refreshLocationIfWidgetsExist(this);

        logCleverTapLogin();

        // Treated as true when the remote value is absent. commit writes synchronously, so the
        // new-launch flag is stored before the next step runs.
        if (RemoteConstants.getBoolean("incentivizationEnabled", Boolean.TRUE)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("KEY_NEW_LAUNCH", true).commit();
        }

        InviteHelper.init(getApplicationContext());

        new SplashComponentSwitcher(this).applyAttributionSetting();

        // The second argument is 3600 * 1000 = 3,600,000 milliseconds, which is one hour.
        RemoteConfigManager.init(this, 3600 * 1000L);
    }

    private void initTrackers() {
        // Maps each tracker service to its ID string and passes the whole map to
        // JalronoTracker.init.
        Map<JalronoTracker.Service, String> trackers = new HashMap<>();
        trackers.put(JalronoTracker.Service.GA, "YOUR_GA_TRACKING_ID");
        trackers.put(JalronoTracker.Service.FB, "YOUR_FACEBOOK_APP_ID");
        trackers.put(JalronoTracker.Service.CLEVERTAP, "");
        trackers.put(JalronoTracker.Service.KEEN, "");
        trackers.put(JalronoTracker.Service.BRANCH, "");
        JalronoTracker.init(this, trackers);
    }

    private void initAuth() {
        // These four grant types are the sign-in methods IxiAuth is initialised with, and
        // CabsContextHolder is set up in the same step.
        List<IxiAuth.GrantType> grantTypesList = new ArrayList<>();
        grantTypesList.add(IxiAuth.GrantType.FACEBOOK);
        grantTypesList.add(IxiAuth.GrantType.GOOGLE);
        grantTypesList.add(IxiAuth.GrantType.EMAILPSSWD);
        grantTypesList.add(IxiAuth.GrantType.TRUECALLER);
        IxiAuth.init(this, grantTypesList);

        CabsContextHolder.init(this);
    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26 (O); on older versions nothing is created
        // and NotificationChannelHelper is not initialised.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Map<String, NotificationChannel> channelMap = new HashMap<>();
            // Default Notification Channel
            NotificationChannel defChannel = new NotificationChannel("TRANSACTIONAL",
                    getString(R.string.cab_default_notification_channel_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            defChannel.setDescription(getString(R.string.cab_default_notification_channel_description));
            defChannel.setShowBadge(true);
            // The map keys match the channel IDs, so each channel is stored under the ID it was
            // created with.
            channelMap.put("TRANSACTIONAL", defChannel);

            // Promotional Notification Channel
            NotificationChannel promotionalChannel = new NotificationChannel("PROMOTIONAL",
                    getString(R.string.cab_promotional_notification_channel_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            promotionalChannel.setDescription(getString(R.string.cab_promotional_notification_channel_description));
            promotionalChannel.setShowBadge(true);
            channelMap.put("PROMOTIONAL", promotionalChannel);


            NotificationChannelHelper.init(this, channelMap);
        }
    }

    /**
     * The preference flag makes sure the provider 202 event is tracked only once until the app's
     * preferences are cleared. The flag is written after tracking, so an exception leaves it unset
     * and the event is tried again on the next launch. Exceptions are caught and printed so that
     * this step cannot stop start-up.
     */
    private void logCleverTapLogin() {
        try {
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_ACCOUNT_LOGGED_CLEVERTAP", false)) {
                CabAnalytics.trackProviderConnected(202, AuthManager.getInstance(this).hasValidToken(202));

                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("KEY_ACCOUNT_LOGGED_CLEVERTAP", true).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

}
