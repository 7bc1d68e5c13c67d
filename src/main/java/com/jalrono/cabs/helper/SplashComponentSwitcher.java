/*
 * Keeps one of two splash activity components enabled, chosen by the tracker's attribution target.
 * Both component names are built once in the constructor. applyAttributionSetting first reads both
 * enabled states and returns early when they already fit the target. Only otherwise does it write
 * both states, enabling one and disabling the other.
 */
package com.jalrono.cabs.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.jalrono.analytics.JalronoTracker;

public class SplashComponentSwitcher {

    public static final String TAG = "e";

    private Context context;

    private ComponentName defaultSplashComponent;

    private ComponentName micromaxSplashComponent;

    /**
     * Both names resolve inside this app's own package.
     */
    public SplashComponentSwitcher(Context context) {
        this.context = context;

        defaultSplashComponent = new ComponentName(context.getPackageName(),
                "com.jalrono.cabs.DefaultSplashScreenActivity");
        micromaxSplashComponent = new ComponentName(context.getPackageName(),
                "com.jalrono.cabs.MicromaxSplashScreenActivity");
    }

    public void applyAttributionSetting() {
        try {
            JalronoTracker.AttributionTarget attributionTarget = JalronoTracker.getInstance()
                    .getAttributionTarget();

            // A component still in its default manifest state counts as not applied, so the first
            // run always writes both states.
            if (isAttributionSettingApplied(attributionTarget)) {
                return;
            }

            new StringBuilder().append("AttributionTarget: ")
                    .append(JalronoTracker.getInstance().getAttributionTarget());

            // For the alternate target the default splash is disabled and the other enabled; every
            // other target gets the reverse.
            if (JalronoTracker.AttributionTarget.MICROMAX == attributionTarget) {
                context.getPackageManager().setComponentEnabledSetting(
                        defaultSplashComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                context.getPackageManager().setComponentEnabledSetting(
                        micromaxSplashComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            } else {
                context.getPackageManager().setComponentEnabledSetting(
                        defaultSplashComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                context.getPackageManager().setComponentEnabledSetting(
                        micromaxSplashComponent,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        0);
            }
        } catch (Exception e) {
            // Any failure is only printed, so the states may be left unchanged or with just the
            // first write done.
            e.printStackTrace();
        }
    }

    /**
     * True only when both components are already in the exact states the target needs; any mix,
     * including the default state, gives false.
     */
    private boolean isAttributionSettingApplied(JalronoTracker.AttributionTarget attributionTarget) {
        int defaultComponentState = context.getPackageManager()
                .getComponentEnabledSetting(defaultSplashComponent);
        int micromaxComponentState = context.getPackageManager()
                .getComponentEnabledSetting(micromaxSplashComponent);

        if (JalronoTracker.AttributionTarget.MICROMAX == attributionTarget) {
            return (defaultComponentState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && micromaxComponentState == PackageManager
                    .COMPONENT_ENABLED_STATE_ENABLED);
        } else {
            return (defaultComponentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    && micromaxComponentState == PackageManager
                    .COMPONENT_ENABLED_STATE_DISABLED);
        }
    }
}
