/*
 * Central analytics hub for the app. init builds one instance from an Application and a map of
 * service keys, and the service registry decides which SDKs get set up. Events, profile updates
 * and conversions then go to Google Analytics, Facebook, CleverTap, Keen, Branch, AdWords or
 * Answers, each behind a registry check. At the same time it resolves an install attribution
 * target from default SharedPreferences, from the device endpoint, or from the version-name suffix
 * when the server answers 404. That target sets the HttpClient source, the per-app attribution id,
 * OEM Keen events and a POST to the server that repeats on later runs until it succeeds.
 */
package com.jalrono.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.util.Log;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException;
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.FacebookSdk;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.jalrono.analytics.entity.Attributes;
import com.jalrono.analytics.service.ServiceRegistry;
import com.jalrono.analytics.tracker.AppseeTracker;
import com.jalrono.analytics.tracker.FirebaseTracker;
import com.jalrono.analytics.tracker.GoogleAnalyticsTracker;
import com.jalrono.analytics.tracker.KochavaTracker;
import com.jalrono.analytics.api.DeviceUrls;
import com.jalrono.analytics.api.callback.Callback;
import com.jalrono.analytics.api.callback.Result;
import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.UriUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.branch.referral.Branch;
import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;
import io.keen.client.java.exceptions.KeenException;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracker for analytics services
 * <ul>
 * <li>Google Analytics</li>
 * <li>Facebook</li>
 * </ul>
 */
@Keep
public class JalronoTracker {

    public static final String TAG = JalronoTracker.class.getSimpleName();
    /**
     * Replaced on every init call. getInstance throws until the first call.
     */
    private static JalronoTracker instance;
    private Application application;

    private CleverTapAPI cleverTapApi;
    private GoogleAnalyticsTracker googleAnalyticsModule;
    private FirebaseTracker firebaseAnalyticsModule;
    private AppseeTracker appseeModule;
    /**
     * The only final module: it is assigned once in the constructor and never swapped.
     */
    private final KochavaTracker kochavaModule;

    /**
     * Backs both service checks and holds the raw key map, which the Facebook loggers read later.
     */
    private ServiceRegistry serviceHelper;

    /**
     * Stays null until the background advertising-id lookup from the constructor finishes, and
     * stays null if that lookup fails.
     */
    private String advertisingId;

    /**
     * Each constant pairs a tracked service with the fully qualified name of a class from that
     * service's library. Constants also act as keys of the service-key map given to init.
     */
    public enum Service {
        GA("com.google.android.gms.analytics.GoogleAnalytics"),
        FB("com.facebook.appevents.AppEventsLogger"),
        CLEVERTAP("com.clevertap.android.sdk.CleverTapAPI"),
        KEEN("io.keen.client.java.KeenClient"),
        BRANCH("io.branch.referral.Branch"),
        ADWORDS("com.google.ads.conversiontracking.AdWordsConversionReporter"),
        APPSEE("com.appsee.Appsee"),
        KOCHAVA("com.kochava.base.Tracker"),
        FIREBASE("com.google.firebase.analytics.FirebaseAnalytics");

        private String canonicalClassName;

        Service(String canonicalClassName) {
            this.canonicalClassName = canonicalClassName;
        }

        public String getCanonicalClassName() {
            return canonicalClassName;
        }
    }

    /**
     * Preferences
     */
    private SharedPreferences prefs;
    /**
     * Holds the resolved target's API constant. Once present, requestInstallAttribution answers
     * from it without a network call.
     */
    private static final String KEY_INSTALL_ATTRIBUTION = "KEY_ORIGINAL_INSTALL_VERSION";
    /**
     * Absent means no POST was ever attempted. false means the last POST failed, so
     * setupInstallAttribution sends again. true means the server accepted it.
     */
    private static final String KEY_INSTALL_ATTRIBUTION_SENT_TO_SERVER = KEY_INSTALL_ATTRIBUTION + "_SENT_TO_SERVER";
    /**
     * Written only by saveInstallAttributionChannel. setupInstallAttribution reads it with the
     * default "orgnc".
     */
    private static final String KEY_INSTALL_ATTRIBUTION_CHANNEL = "KEY_INSTALL_ATTRIBUTION_CHANNEL";

    /**
     * Null until setupInstallAttribution runs. It is not reset between calls, so a later call that
     * matches nothing keeps the earlier target.
     */
    private AttributionTarget attributionTarget;
    private String attributionChannel;
    private String attributionId;

    /**
     * Broadcast, limited to this app's own package, each time a target has been resolved.
     */
    private static final String ACTION_INSTALL_ATTRIBUTION_SETUP = "com.jalrono.analytics.ACTION_INSTALL_ATTRIBUTION_SETUP";

    /**
     * Only one pending listener is held. A second registration before attribution resolves
     * replaces the first, and the field is not cleared after it fires.
     */
    private Callback<Result<AttributionTarget>> attributionTargetCallback;

    /**
     * Filled by setupMarketingAttribution. Its referrer feeds getRedirectionIxiSrc.
     */
    private Attributes utm;

    public static JalronoTracker init(Application application, Map<Service, String> serviceKeys) {
        instance = new JalronoTracker(application, serviceKeys);
        return instance;
    }

    public static JalronoTracker getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new RuntimeException("JalronoTracker has not been initialized!");
        }
    }

    /**
     * Order matters here. Preferences and the registry must exist before any
     * isServiceInitializable check and before initInstallAttribution, which reads prefs. When a
     * cached attribution exists, setup finishes synchronously inside this constructor, before init
     * assigns the instance.
     */
    private JalronoTracker(Application application, Map<Service, String> serviceKeys) {
        this.application = application;
        this.utm = new Attributes();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(application);

        this.serviceHelper = ServiceRegistry.init(application, serviceKeys);

        if (isServiceInitializable(Service.FB)) {
            FacebookSdk.sdkInitialize(application);
            AppEventsLogger.activateApp(application);
        }
        // These three modules are created whatever the registry says. Map.get returns null for a
        // service with no key, and that null is passed on.
        googleAnalyticsModule = new GoogleAnalyticsTracker(application, serviceKeys.get(Service.GA));
        appseeModule = new AppseeTracker(application, serviceKeys.get(Service.APPSEE));
        kochavaModule = new KochavaTracker(application, serviceKeys.get(Service.KOCHAVA));

        firebaseAnalyticsModule = new FirebaseTracker(application);

        if (isServiceInitializable(Service.CLEVERTAP)) {
            try {
                // The lifecycle callback is registered before getInstance. If any exception is
                // caught, cleverTapApi stays null, and getCleverTapId then returns null through
                // its catch block.
                ActivityLifecycleCallback.register((Application) application.getApplicationContext());
                cleverTapApi = CleverTapAPI.getInstance(application);
                cleverTapApi.enablePersonalization();
            } catch (CleverTapMetaDataNotFoundException e) {
                Log.e(TAG, "Wizrocket META_DATA not configured in android manifest file. Initialize it to use WizRocket");
            } catch (CleverTapPermissionsNotSatisfied e) {
                Log.e(TAG, "The Permisiion set of the application, does not contains the permissions required for WizRocket.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Keen initial context initialization
        if (isServiceInitializable(Service.KEEN)) {
            try {
                AndroidKeenClientBuilder builder = new AndroidKeenClientBuilder(application);
                KeenClient client = builder.build();
                KeenClient.initialize(client);

                KeenProject keenProject = new KeenProject("YOUR_KEEN_PROJECT_ID", "YOUR_KEEN_WRITE_KEY",
                        "YOUR_KEEN_READ_KEY");
                client.setDefaultProject(keenProject);

                Map<String, Object> globalProperties = new HashMap<String, Object>();
                globalProperties.put("app", application.getPackageName());
                // Device and version strings read, for example, "Samsung SM-G960F" and "9 [28]",
                // built from Build fields.
                globalProperties.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                globalProperties.put("androidVersion", android.os.Build.VERSION.RELEASE + " [" + android.os.Build.VERSION.SDK_INT + "]");
                globalProperties.put("appVersion", AppInfo.getVersionName(application));
                globalProperties.put("appVersionCode", AppInfo.getVersionCode(application));

                client.setGlobalProperties(globalProperties);

                KeenClient.initialize(client);
            } catch (KeenException e) {
                e.printStackTrace();
            }
        }

        if (isServiceInitializable(Service.BRANCH)) {
            Branch.c(application);
        }
        // The advertising-id call blocks, so it runs off the main thread. onPostExecute stores the
        // result on the main thread, and any failure leaves the id null.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String aid = null;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
                    aid = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return aid;
            }

            @Override
            protected void onPostExecute(String adId) {
                storeId(adId);
            }

            protected void storeId(String adId) {
                advertisingId = adId;
            }
        }.execute();

        initInstallAttribution();
    }

    /**
     * Sets up install attribution
     */
    public void initInstallAttribution() {
        // With a cached value the callback runs at once on the calling thread. Otherwise it runs
        // on the main thread after the fetch. An error reaches only a listener already registered
        // through requestAttributionTarget.
        requestInstallAttribution(application, new Callback<Result<String>>() {
            @Override
            public void onResult(Result<String> result) {
                if (result.hasError()) {
                    if (attributionTargetCallback != null) {
                        attributionTargetCallback.onResult(new Result<AttributionTarget>(result.getError()));
                    }
                } else {
                    setupInstallAttribution(result.getValue());
                }
            }
        });
    }

    /**
     * A null attribution means the server had no record (404), so the target comes from the
     * version-name suffix and wasInFrame marks it as a first-time detection. For example,
     * "5.1.0.mmx" upper-cases to end with ".MMX" and gives MICROMAX. A non-null value is matched
     * against names case-insensitively. A value that matches no branch, such as a stored "UCWEB"
     * or "JALRONO", becomes JALRONO if the field is still null.
     */
    private synchronized void setupInstallAttribution(String attribution) {
        boolean wasInFrame = false;

        if (attribution == null) {
            if (AppInfo.getVersionName(application).toUpperCase().endsWith(".MMX")) {
                attributionTarget = AttributionTarget.MICROMAX;
            } else if (AppInfo.getVersionName(application).toUpperCase().endsWith(".GIONEE")) {
                attributionTarget = AttributionTarget.GIONEE;
            } else if (AppInfo.getVersionName(application).toUpperCase().endsWith(".LAVA")) {
                attributionTarget = AttributionTarget.LAVA;
            } else if (AppInfo.getVersionName(application).toUpperCase().endsWith(".INDUS")) {
                attributionTarget = AttributionTarget.INDUS;
            }
            wasInFrame = true;
        } else if (attribution.equalsIgnoreCase("MICROMAX") || attribution.toUpperCase().endsWith(".MMX")) {
            attributionTarget = AttributionTarget.MICROMAX;
        } else if (attribution.equalsIgnoreCase("GIONEE")) {
            attributionTarget = AttributionTarget.GIONEE;
        } else if (attribution.equalsIgnoreCase("LAVA")) {
            attributionTarget = AttributionTarget.LAVA;
        } else if (attribution.equalsIgnoreCase("INDUS")) {
            attributionTarget = AttributionTarget.INDUS;
        }

        if (attributionTarget == null) {
            attributionTarget = AttributionTarget.JALRONO;
        }

        // setPackage limits delivery to receivers in this app.
        Intent i = new Intent(ACTION_INSTALL_ATTRIBUTION_SETUP);
        i.setPackage(application.getPackageName());
        application.sendBroadcast(i);

        // Store in local prefs
        prefs.edit().putString(KEY_INSTALL_ATTRIBUTION, attributionTarget.getApiConstant()).commit();

        // The attribution id depends on both the package and the target. MICROMAX gets the second
        // id of the App constant, and every other target gets the first. A package not listed in
        // App leaves attributionId null.
        App app = App.fromContext(application);
        attributionId = app != null ? app.getAttributionId(attributionTarget) : null;
        // A saved channel overrides any value set earlier with setAttributionChannel alone.
        attributionChannel = prefs.getString(KEY_INSTALL_ATTRIBUTION_CHANNEL, "orgnc");

        if (HttpClient.getInstance() != null) {
            HttpClient.getInstance().setSource(attributionTarget.getApiConstant());
        }

        if (attributionTargetCallback != null) {
            attributionTargetCallback.onResult(new Result<AttributionTarget>(attributionTarget));
        }

        // sendPending is true only when an earlier POST was tried and failed. A first detection,
        // or a pending retry, triggers the send below.
        boolean sendPending = prefs.contains(KEY_INSTALL_ATTRIBUTION_SENT_TO_SERVER)
                && !prefs.getBoolean(KEY_INSTALL_ATTRIBUTION_SENT_TO_SERVER, false);
        boolean sendAttribution = wasInFrame || sendPending;

        // The default attribution target is not sent to the server
        if (AttributionTarget.JALRONO != attributionTarget && sendAttribution) {
            // On the thread pool, the request POSTs the device id, target constant, package and
            // version name. The boolean result is written back as the sent flag on the main
            // thread, so a failure on this run leads to another attempt on the next.
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.addHeader("app", application.getPackageName());
                    requestBuilder.addHeader("appVersionName", AppInfo.getVersionName(application));
                    requestBuilder.url(DeviceUrls.getDevicesUrl(application));

                    FormEncodingBuilder requestBody = new FormEncodingBuilder();
                    requestBody.add("deviceId", AppUtils.getAndroidId(application));
                    requestBody.add("attribution", params[0]);
                    requestBody.add("packageName", application.getPackageName());
                    requestBody.add("version", AppInfo.getVersionName(application));

                    requestBuilder.post(requestBody.build());
                    try {
                        Response response = new OkHttpClient().newCall(requestBuilder.build()).execute();
                        AppUtils.closeResponse(response);
                        return response.isSuccessful();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    storeSentFlag(result);
                }

                protected void storeSentFlag(Boolean result) {
                    prefs.edit().putBoolean(KEY_INSTALL_ATTRIBUTION_SENT_TO_SERVER, result).commit();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attributionTarget.getApiConstant());
        }

        // Only a first-time detection pushes the target to the CleverTap profile and fires the
        // Keen "installation" OEM events. Later calls with a cached value skip this.
        if (wasInFrame) {
            Map<String, Object> metaData = new HashMap<>();
            metaData.put("attribution_target", attributionTarget.name());

            // The cast holds because metaData was created as a HashMap two lines above.
            updateUserProfileProperties((HashMap<String, Object>) metaData);
            // The map is fresh because sendKeenOemEvent adds keys to the map it receives.
            sendKeenOemEvent("installation", new HashMap<String, Object>());
        }
    }

    /**
     * Setups the user profile properties
     */
    public void setupUserProfileProperties() {
        try {
            if (AppInfo.isTrackingDisabled(application)) {
                return;
            }

            if (isServiceUsable(Service.CLEVERTAP)) {
                long lastTime = prefs.getLong("lastTimeProfileUpdate", 0);
                if (System.currentTimeMillis() - lastTime > 604800000 /*1week*/) {
                    JSONArray packages = RemoteConstants.getJSONArray("monitorPackages", new JSONArray());
                    ArrayList<String> installedPackages = new ArrayList<String>();
                    for (int i = 0; i < packages.length(); i++) {
                        String packageName = packages.getString(i);
                        if (AppInfo.isPackageInstalled(application, packages.getString(i))) {
                            installedPackages.add(packageName);
                        }
                    }

                    cleverTapApi.profile.setMultiValuesForKey("InstalledPackages", installedPackages);
                    prefs.edit().putLong("lastTimeProfileUpdate", System.currentTimeMillis()).apply();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AttributionTarget getAttributionTarget() {
        return attributionTarget;
    }

    /**
     * The first six characters of the UTM referrer are joined to the attribution id. For example,
     * id "BDA" with referrer "newsletter" gives "BDA-newsle". With no referrer it uses the
     * channel, such as "BDA-orgnc". Before setup the id is null, and concatenation writes it as
     * "null".
     */
    public String getRedirectionIxiSrc() {
        if (utm.getReferrer() != null) {
            String source = utm.getReferrer().length() > 6 ? utm.getReferrer().substring(0, 6) : utm.getReferrer();
            return attributionId + "-" + source.trim();
        }
        return attributionId + "-" + attributionChannel;
    }

    /**
     * Outcomes: a cached value gives a synchronous success. A 2xx reply with an "attribution"
     * field gives that string. A 404 gives a success holding null. A 2xx reply without the field,
     * any other status, or an exception gives an error result.
     */
    private void requestInstallAttribution(final Context context, final Callback<Result<String>> callback) {
        String attribution = prefs.getString(KEY_INSTALL_ATTRIBUTION, null);
        if (attribution != null) {
            callback.onResult(new Result<String>(attribution));
        } else {
            new AsyncTask<Void, Void, Result<String>>() {
                @Override
                protected Result<String> doInBackground(Void... params) {
                    try {
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.addHeader("app", context.getPackageName());
                        requestBuilder.addHeader("appVersionName", AppInfo.getVersionName(context));
                        requestBuilder.url(DeviceUrls.getDeviceUrl(context));

                        Response response = new OkHttpClient().newCall(requestBuilder.build()).execute();
                        if (response.isSuccessful()) {
                            JSONObject object = new JSONObject(response.body().string());
                            if (JsonUtils.hasValue(object, "attribution")) {
                                return new Result<String>(JsonUtils.getString(object, "attribution"));
                            }
                        } else if (response.code() == 404) {
                            AppUtils.closeResponse(response);
                            return new Result<String>((String) null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                    }
                    return new Result<>(new Exception("Could not fetch install attribution"));
                }

                @Override
                protected void onPostExecute(Result<String> result) {
                    deliver(result);
                }

                protected void deliver(Result<String> result) {
                    callback.onResult(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Get Attribution Id
     */
    private enum App {
        BRAND("BDA", "MXBD"),
        TRAIN("TRA", "MXTR"),
        CAB("CAB", "MXCB"),
        BUS("BSA", "MXBS"),
        PNR("PNR", "MXPN");

        private String jalronoAttributionId;
        private String mmxAttributionId;

        App(String jalronoAttributionId, String mmxAttributionId) {
            this.jalronoAttributionId = jalronoAttributionId;
            this.mmxAttributionId = mmxAttributionId;
        }

        public String getAttributionId(AttributionTarget src) {
            switch (src) {
                case MICROMAX:
                    return mmxAttributionId;
                case JALRONO:
                    return jalronoAttributionId;
                default:
                    return jalronoAttributionId;
            }
        }

        public static App fromContext(Context context) {
            String packageName = context.getPackageName();
            if ("com.jalrono".equals(packageName)) {
                return BRAND;
            } else if ("com.jalrono.train.ixitrain".equals(packageName)) {
                return TRAIN;
            } else if ("com.jalrono.cabs".equals(packageName)) {
                return CAB;
            } else if ("com.jalrono.bus".equals(packageName)) {
                return BUS;
            } else if ("com.jalrono.mypnr".equals(packageName)) {
                return PNR;
            } else {
                return null;
            }
        }
    }

    /**
     * If the target is already known, the answer comes back at once. Otherwise the callback is
     * parked until setup or an error delivers it.
     */
    public void requestAttributionTarget(Callback<Result<AttributionTarget>> callback) {
        if (attributionTarget != null) {
            callback.onResult(new Result<AttributionTarget>(attributionTarget));
        } else {
            this.attributionTargetCallback = callback;
        }
    }

    /**
     * Empty or null input is ignored. Longer values are cut to six characters, so "facebook"
     * becomes "facebo". Only the in-memory value changes.
     */
    public void setAttributionChannel(String channel) {
        if (StringUtils.isEmpty(channel)) {
            return;
        }

        if (channel.length() > 6) {
            channel = channel.substring(0, 6);
        }
        this.attributionChannel = channel;
    }

    /**
     * Every call overwrites all five fields, so a parameter missing from this Uri clears any
     * earlier value. Values are trimmed and empty ones become null. utm_term is kept untrimmed.
     */
    public void setupMarketingAttribution(Uri data) {
        String value = UriUtils.getQueryParameterIgnoreCase(data, "utm_source");
        utm.setReferrer(StringUtils.isNotEmpty(value) ? value.trim() : null);

        value = UriUtils.getQueryParameterIgnoreCase(data, "utm_campaign");
        utm.setCampaign(StringUtils.isNotEmpty(value) ? value.trim() : null);

        value = UriUtils.getQueryParameterIgnoreCase(data, "utm_medium");
        utm.setMedium(StringUtils.isNotEmpty(value) ? value.trim() : null);

        value = UriUtils.getQueryParameterIgnoreCase(data, "utm_content");
        utm.setContent(StringUtils.isNotEmpty(value) ? value.trim() : null);

        value = UriUtils.getQueryParameterIgnoreCase(data, "utm_term");
        utm.setTerm(StringUtils.isNotEmpty(value) ? value : null);
    }

    public enum AttributionTarget {
        JALRONO("JALRONO"),
        MICROMAX("MICROMAX"),
        UCWEB("UCWEB"),
        GIONEE("GIONEE"),
        LAVA("LAVA"),
        INDUS("INDUS");

        private String apiConstant;

        AttributionTarget(String apiConstant) {
            this.apiConstant = apiConstant;
        }

        /**
         * Matching ignores case, and an unknown or null constant returns null.
         */
        public static AttributionTarget parse(String apiConstant) {
            for (AttributionTarget target : AttributionTarget.values()) {
                if (target.getApiConstant().equalsIgnoreCase(apiConstant)) {
                    return target;
                }
            }
            return null;
        }

        public String getApiConstant() {
            return apiConstant;
        }
    }

    /**
     * Applies the same empty check and six-character cut, persists the result so later attribution
     * setup picks it up, then updates the in-memory channel.
     */
    public void saveInstallAttributionChannel(String channel) {
        if (StringUtils.isEmpty(channel)) {
            return;
        }

        if (channel.length() > 6) {
            channel = channel.substring(0, 6);
        }

        prefs.edit().putString(KEY_INSTALL_ATTRIBUTION_CHANNEL, channel).commit();
        setAttributionChannel(channel);
    }

    /**
     * Trackings
     */
    public void trackDeeplink(Activity activity, Uri data) {
        // The AdWords referrer is registered first. Google Analytics then gets a screen view named
        // by the activity's canonical class name together with the Uri.
        if (isServiceUsable(Service.ADWORDS)) {
            AdWordsConversionReporter.registerReferrer(activity, data);
        }

        if (isServiceUsable(Service.GA)) {
            googleAnalyticsModule.sendScreenView(activity.getClass().getCanonicalName(), data);
        }
    }

    public void mainActivityOpen(Activity activity) {
        sendKeenOemEvent("app_launch", new HashMap<String, Object>());
    }

    /**
     * The "App ID" source is whatever setupInstallAttribution last passed to HttpClient, normally
     * the target's API constant.
     */
    public void sendCleverTapEvent(String eventName, HashMap<String, Object> params) {
        if (isServiceUsable(Service.CLEVERTAP)) {
            // A null map is replaced. Otherwise the caller's map gains "App ID", for example
            // "JALRONO (4.2.1)".
            if (params == null) {
                params = new HashMap<>();
            }
            params.put("App ID", HttpClient.getInstance().getSource() + " (" + AppInfo.getVersionName(application) + ")");
            cleverTapApi.event.push(eventName, params);
        }
    }

    /**
     * When params is non-null, "AppID" is added to the caller's map before it is turned into JSON,
     * and the two-argument Branch call is used. Failures go only to Crashlytics.
     */
    public void sendBranchEvent(String eventName, HashMap<String, Object> params) {
        try {
            if (isServiceUsable(Service.BRANCH)) {
                JSONObject paramsJson = null;

                if (params != null) {
                    params.put("AppID", HttpClient.getInstance().getSource() + " (" + AppInfo.getVersionName(application) + ")");
                    paramsJson = new JSONObject(params);
                }

                if (paramsJson == null) {
                    Branch.getInstance().b(eventName);
                } else {
                    Branch.getInstance().a(eventName, paramsJson);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void updateUserProfileProperties(HashMap<String, Object> params) {
        if (isServiceUsable(Service.CLEVERTAP)) {
            cleverTapApi.profile.push(params);
        }
    }

    public Object getUserProfileProperty(String name) {
        return (isServiceUsable(Service.CLEVERTAP))
                ? cleverTapApi.profile.getProperty(name)
                : null;
    }

    public void sendAdWordsConversionEvent(String eventKey, int eventValue, boolean repeatable) {
        if (isServiceUsable(Service.ADWORDS)) {
            String conversionId = "YOUR_ADWORDS_CONVERSION_ID";
            AdWordsConversionReporter.reportWithConversionId(application, conversionId, eventKey,
                    String.valueOf(eventValue), repeatable);
        }
    }

    /**
     * Each value is turned into a string by concatenation, so null becomes "null". A null or empty
     * map logs the bare event.
     */
    public void sendFabricEvent(String eventName, Map<String, Object> params) {
        try {
            CustomEvent event = new CustomEvent(eventName);
            if (params != null && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    event.putCustomAttribute(key, "" + params.get(key));
                }
            }
            Answers.getInstance().logCustom(event);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * params must be non-null and mutable whenever the target is not the default, because deviceId
     * and oem are added to it. For example, "app_launch" under LAVA sends "oem_app_launch". Under
     * MICROMAX, "mmx_app_launch" is sent first, before oem is added.
     */
    public void sendKeenOemEvent(String eventName, Map<String, Object> params) {
        // Attribution may not be resolved yet on the first launch
        if (attributionTarget != null && AttributionTarget.JALRONO != attributionTarget) {
            params.put("deviceId", AppUtils.getAndroidId(application));
            if (AttributionTarget.MICROMAX == attributionTarget) {
                sendKeenEvent("mmx_" + eventName, params);
            }
            params.put("oem", attributionTarget.name());
            sendKeenEvent("oem_" + eventName, params);
        }
    }

    public void sendKeenEvent(String eventName, Map<String, Object> params) {
        if (isServiceUsable(Service.KEEN)) {
            try {
                KeenClient.client().addEvent(eventName, params);
            } catch (KeenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This overload also honours the app's tracking-disabled flag, checked only after Keen is
     * found usable.
     */
    public void sendKeenEvent(String eventName, Map<String, Object> params, Map<String, Object> options) {
        if (isServiceUsable(Service.KEEN)) {
            try {
                if (AppInfo.isTrackingDisabled(application)) {
                    return;
                }
                KeenClient.client().addEvent(eventName, params, options);
            } catch (KeenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the event for google analytics backward compatibility
     */
    @Deprecated
    public void sendEvent(Context context, String category, String event) {
        sendEvent(context, category, event, null, null);
    }

    /**
     * Sends the event for google analytics backward compatibility
     */
    @Deprecated
    public void sendEvent(Context context, String category, String event, String action, String label) {
        if (isServiceUsable(Service.GA)) {
            // Passes category, event and label to the Google Analytics module.
            googleAnalyticsModule.sendEvent(category, event, label);
        }
    }

    /**
     * Marks if a service is available in the apk
     *
     * @return true - valid key and service is available, false - do not service
     */
    public boolean isServiceUsable(Service service) {
        // Used for each call-time gate and delegates to the registry's isAvailable.
        return serviceHelper.isAvailable(service);
    }

    /**
     * Marks if a service is available in the apk
     *
     * @return true - valid key and service is available, false - do not service
     */
    private boolean isServiceInitializable(Service service) {
        // Used only for constructor-time SDK setup and delegates to the registry's isUsable.
        return serviceHelper.isUsable(service);
    }

    /**
     * Facebook
     */
    public void setUserSocialFacebookProfile(GraphResponse response) {
        // A null response is ignored. The response's JSON object goes to CleverTap's Facebook
        // profile push.
        if (isServiceUsable(Service.CLEVERTAP) && response != null) {
            JSONObject jsonObject = response.getJSONObject();
            cleverTapApi.profile.pushFacebookUser(jsonObject);
        }
    }

    public void sendFacebookEvent(Context context, String eventName) {
        this.sendFacebookEvent(context, eventName, null);
    }

    public void sendFacebookEvent(Context context, String eventName, HashMap<String, Object> eventAttributes) {
        if (isServiceUsable(Service.FB)) {
            try {
                // A new logger is built on each call with the FB key from the registry map. Any
                // exception is printed and the event is dropped.
                AppEventsLogger facebookLogger = AppEventsLogger.newLogger(context, serviceHelper.getServiceKeys().get(Service.FB));

                if (eventAttributes == null) {
                    facebookLogger.logEvent(eventName);
                } else {
                    facebookLogger.logEvent(eventName, convertToFacebookBundle(eventAttributes));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only Integer, String and Date values are copied. Dates become "yyyy-MM-dd" strings in the
     * English locale, and any other type, null included, is left out of the bundle.
     */
    private Bundle convertToFacebookBundle(HashMap<String, Object> eventAttributes) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : eventAttributes.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) entry.getValue());
            }
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) entry.getValue());
            }
            if (value instanceof Date) {
                String dateFormat = "yyyy-MM-dd";
                SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                bundle.putString(entry.getKey(), format.format((Date) value));
            }
        }
        return bundle;
    }

    public void sendFacebookPurchaseEvent(Context context, BigDecimal amount, Currency currency) {
        this.sendFacebookPurchaseEvent(context, amount, currency, null);
    }

    public void sendFacebookPurchaseEvent(Context context, BigDecimal amount, Currency currency, HashMap<String, Object> eventAttributes) {
        if (isServiceUsable(Service.FB)) {

            try {
                // Uses the same logger setup as sendFacebookEvent. Attributes, when given, go
                // through the same bundle conversion.
                AppEventsLogger facebookLogger = AppEventsLogger.newLogger(context, serviceHelper.getServiceKeys().get(Service.FB));

                if (eventAttributes == null) {
                    facebookLogger.logPurchase(amount, currency);
                } else {
                    facebookLogger.logPurchase(amount, currency, convertToFacebookBundle(eventAttributes));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Getters
     */

    public Attributes getUtm() {
        return utm;
    }

    /**
     * Any failure returns null, including a missing CleverTap instance, because the
     * NullPointerException is caught.
     */
    public String getCleverTapId() {
        String cleverTapId = null;
        try {
            cleverTapId = cleverTapApi.getCleverTapID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cleverTapId;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public GoogleAnalyticsTracker getGoogleAnalyticsModule() {
        return googleAnalyticsModule;
    }

    public FirebaseTracker getFirebaseAnalyticsModule() {
        return firebaseAnalyticsModule;
    }

    public AppseeTracker getAppseeModule() {
        return appseeModule;
    }

    public KochavaTracker getKochavaModule() {
        return kochavaModule;
    }
}
