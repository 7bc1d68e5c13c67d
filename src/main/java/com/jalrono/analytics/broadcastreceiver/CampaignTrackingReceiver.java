/*
 * Handles the install referrer broadcast. It first records an attribution channel from the
 * referrer, then hands the same intent to the install receiver of each analytics SDK that
 * JalronoTracker reports as usable. The forwards run in a fixed order: Google Analytics,
 * CleverTap, Branch, AdWords, Kochava. Each one is wrapped in its own try, so one SDK failing does
 * not stop the rest.
 */
package com.jalrono.analytics.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.clevertap.android.sdk.InstallReferrerBroadcastReceiver;
import com.google.ads.conversiontracking.InstallReceiver;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.lib.utils.StringUtils;
import com.kochava.base.ReferralReceiver;

import io.branch.referral.InstallListener;

/**
 * Define Broadcast receiver to fetch all referrer details. This will also call other broadcast receiver
 * Register this service in AMF
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    public static final String TAG = "CampaignTrackingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JalronoTracker tracker = JalronoTracker.getInstance();
            // Saving comes first and catches its own errors, so a bad referrer does not keep the
            // SDK receivers from running.
            saveCampaignChannel(intent);

            if (tracker.isServiceUsable(JalronoTracker.Service.GA)) {
                try {
                    new com.google.android.gms.analytics.CampaignTrackingReceiver().onReceive(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (tracker.isServiceUsable(JalronoTracker.Service.CLEVERTAP)) {
                try {
                    new InstallReferrerBroadcastReceiver().onReceive(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (tracker.isServiceUsable(JalronoTracker.Service.BRANCH)) {
                try {
                    new InstallListener().onReceive(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tracker.isServiceUsable(JalronoTracker.Service.ADWORDS)) {
                try {
                    new InstallReceiver().onReceive(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tracker.isServiceUsable(JalronoTracker.Service.KOCHAVA)) {
                try {
                    new ReferralReceiver().onReceive(context, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // The outer catch covers JalronoTracker.getInstance() failing, so such an exception is
            // printed instead of leaving onReceive.
            e.printStackTrace();
        }
    }

    /**
     * Parses the referrer and saves its campaign (or, failing that, source) as the install attribution channel.
     */

    private void saveCampaignChannel(Intent intent) {
        try {
            String referrerString = intent.getStringExtra("referrer");

            // The referrer extra is a raw query string such as
            // utm_campaign=spring&utm_source=mail. It is set as the encoded query of an empty Uri
            // so that Uri's parameter parsing, which decodes values, can be reused.
            Uri referrerUri = new Uri.Builder().encodedQuery(referrerString).build();

            // The lowercase key wins when present, otherwise the uppercase key is tried. For
            // example, UTM_CAMPAIGN=spring makes the lowercase lookup null, so spring is read via
            // UTM_CAMPAIGN.
            String utm_campaign_param = referrerUri.getQueryParameter("utm_campaign") != null ? "utm_campaign" : "UTM_CAMPAIGN";

            String utm_campaign = referrerUri.getQueryParameter(utm_campaign_param);

            // With no campaign, the source is used instead, with the same lowercase-then-uppercase
            // lookup.
            if (StringUtils.isEmpty(utm_campaign)) {
                String utm_source_param = referrerUri.getQueryParameter("utm_source") != null ? "utm_source" : "UTM_SOURCE";
                utm_campaign = referrerUri.getQueryParameter(utm_source_param);
            }

            if (StringUtils.isNotEmpty(utm_campaign)) {
                JalronoTracker.getInstance().saveInstallAttributionChannel(utm_campaign);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
