/*
 * Robolectric tests of analytics: each test drives the app through Device (a deep link, a launch
 * or an install-referrer broadcast) and then reads what each tracking library recorded in its
 * static lists. The redirection source is checked from three inputs. Each expected value is a
 * prefix plus the first six characters of one query value, so summer_sale gives summer and
 * newsletter gives newsle.
 */
package com.jalrono.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.clevertap.android.sdk.CleverTapAPI;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabslib.search.models.ProductType;

import io.branch.referral.Branch;
import io.keen.client.android.AndroidKeenClientBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import phone.Device;
import phone.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class JalronoTrackerTest {
    private final Device device = new Device();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void nothingTrackedYet() {
        // The recorders are static, so they outlive a test; clearing them here makes the size()-1
        // and get(0) reads below see only this test's entries.
        CleverTapAPI.EVENTS.clear();
        Answers.EVENTS.clear();
        AppEventsLogger.EVENTS.clear();
        Tracker.HITS.clear();
        AndroidKeenClientBuilder.REQUESTS.clear();
        Branch.ACTIONS.clear();
        com.google.android.gms.analytics.CampaignTrackingReceiver.REFERRERS.clear();
        com.clevertap.android.sdk.InstallReferrerBroadcastReceiver.REFERRERS.clear();
        io.branch.referral.InstallListener.REFERRERS.clear();
    }

    private static String keen() {
        // The requests as one string, so the contains checks and the failure message show the same
        // text.
        return String.valueOf(AndroidKeenClientBuilder.REQUESTS);
    }

    @Test
    public void aLinkASearchAndABookingReachEveryTracker() {
        // An install of the phone maker's build, which the server does not know yet.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName += ".mmx";
        SignedIn.as(SignedIn.demoUser());
        device.open("jalrono-cabs://www.jalrono.com/cabs/invite-friends?utm_campaign=summer_sale");

        // The last hit is the deep link's screen view, which also carries the campaign from the
        // link's query.
        Map<String, String> linkHit = Tracker.HITS.get(Tracker.HITS.size() - 1);
        assertEquals("com.jalrono.cabs.DeepLinkingActivity", linkHit.get("screenName"));
        assertEquals("summer_sale", linkHit.get("utm_campaign"));
        // With the .mmx version name the source gets the MXCB prefix; the other tests run without
        // that suffix and expect CAB.
        assertEquals("MXCB-summer", JalronoTracker.getInstance().getRedirectionIxiSrc());

        CabAnalytics.trackCabSearch("New Delhi Railway Station", 28.643, 77.2193, "Airport", ProductType.INTRACITY);
        CabAnalytics.trackCabBook(app, "New Delhi Railway Station", "Airport", "OLA", ProductType.INTRACITY);

        // Event names are collected so that a failure message lists every CleverTap event; the
        // properties are checked only on the search event.
        List<String> cleverTap = new ArrayList<>();
        for (CleverTapAPI.Event event : CleverTapAPI.EVENTS) {
            cleverTap.add(event.name);
            if (event.name.equals("Cab Search")) {
                assertEquals("Airport", event.properties.get("Destination"));
                assertTrue(String.valueOf(event.properties.get("App ID")).startsWith("mmxmacb ("));
            }
        }
        assertTrue(cleverTap.toString(), cleverTap.contains("Cab Search") && cleverTap.contains("Cab Book"));
        List<String> fabric = new ArrayList<>();
        for (CustomEvent event : Answers.EVENTS) {
            fabric.add(event.name);
        }
        // The same two actions go by different names per tracker: Answers records Cab Search and
        // cab_book, while Keen gets oem_cab_search and mmx_cab_book.
        assertTrue(fabric.toString(), fabric.contains("Cab Search") && fabric.contains("cab_book"));
        assertTrue(keen(), keen().contains("/events/oem_cab_search") && keen().contains("/events/mmx_cab_book"));
        assertEquals("cab_book", AppEventsLogger.EVENTS.get(AppEventsLogger.EVENTS.size() - 1).name);
        assertEquals("OLA", AppEventsLogger.EVENTS.get(AppEventsLogger.EVENTS.size() - 1).parameters.getString("Provider"));
        // Branch is checked on its latest action, which must be the booking, with the provider in
        // its state.
        Branch.Action booked = Branch.ACTIONS.get(Branch.ACTIONS.size() - 1);
        assertEquals("cab_book", booked.name);
        assertEquals("OLA", booked.state.optString("Provider"));
    }

    @Test
    public void aMarketingLinksSourceIsTheRedirectionSource() {
        device.launch();
        JalronoTracker.getInstance().setupMarketingAttribution(
                Uri.parse("https://www.jalrono.com/cabs?utm_source=newsletter&utm_campaign=summer_sale"));
        // Here the link has both a source and a campaign, and the expected value is cut from
        // utm_source.
        assertEquals("CAB-newsle", JalronoTracker.getInstance().getRedirectionIxiSrc());
    }

    @Test
    public void installReferrerSavesItsCampaignAndIsHandedToTheTrackers() {
        device.launch();
        String referrer = "utm_source=google&utm_medium=cpc&utm_campaign=diwali_offer";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        Device.settle();
        // The saved channel is diwali_offer cut to six characters, and the redirection source
        // checked next uses the same six characters.
        assertEquals("diwali", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("KEY_INSTALL_ATTRIBUTION_CHANNEL", null));
        assertEquals("CAB-diwali", JalronoTracker.getInstance().getRedirectionIxiSrc());
        // The same referrer string must reach each library's own receiver unchanged; get(0) works
        // only because the lists were emptied before the test.
        assertEquals(referrer, com.google.android.gms.analytics.CampaignTrackingReceiver.REFERRERS.get(0));
        assertEquals(referrer, com.clevertap.android.sdk.InstallReferrerBroadcastReceiver.REFERRERS.get(0));
        assertEquals(referrer, io.branch.referral.InstallListener.REFERRERS.get(0));
    }
}
