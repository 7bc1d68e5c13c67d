/*
 * Opens the system share chooser for a piece of text and pins entries for a few known apps, in a
 * fixed order, as initial intents. share builds a generic plain-text ACTION_SEND intent and asks
 * the PackageManager for every activity that accepts plain-text sends. For recognised packages it
 * builds an explicit intent per activity through buildIntent, using the app-specific text when
 * given and chooserText otherwise.
 */
package com.jalrono.lib.components.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import com.jalrono.lib.components.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public final class ShareHelper {

    private PackageManager packageManager;

    private Resources resources;

    private Context context;

    public ShareHelper(Resources resources, PackageManager packageManager, Context context) {
        this.packageManager = packageManager;
        this.resources = resources;
        this.context = context;
    }

    public void share(CharSequence shareText, String smsText, String whatsAppText, String facebookText, String twitterText, String chooserText) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // smsText travels as EXTRA_SUBJECT in every intent built here, while the body text varies
        // per app.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, smsText);
        shareIntent.setType("text/plain");

        // sendIntent carries no extras and is only used to query which activities accept
        // plain-text sends.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // The chooser title comes from the string resource; the chooserText argument only serves
        // as the fallback body text for pinned apps.
        Intent chooserIntent = Intent.createChooser(shareIntent, resources.getString(R.string.share_chooser_text));

        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(sendIntent, 0);
        // Keyed by display position in the chooser
        TreeMap<Integer, LabeledIntent> intentListMap = new TreeMap<>();
        // TreeMap keys fix the pinned order: 1 WhatsApp, 2 Messenger, 3 Messaging, 4 Facebook, 5
        // Tweet, 6 Direct Message. A later activity with the same label replaces the earlier one
        // under its key.
        for (int i = 0; i < resInfoList.size(); i++) {
            ResolveInfo resolveInfo = resInfoList.get(i);
            String packageName = resolveInfo.activityInfo.packageName;
            // Packages are matched by substring, so any name containing these fragments takes a
            // branch, and the first fragment matched in this order wins.
            if (packageName.contains("android.gm")) {
                // A Gmail match adds no pinned entry; instead the generic intent itself is
                // restricted to that package.
                shareIntent.setPackage(packageName);
            } else if (packageName.contains("twitter")) {
                Intent twitterIntent = new Intent();
                if (twitterText != null) {
                    twitterIntent = buildIntent(packageName, resolveInfo.activityInfo.name, twitterText, smsText);
                } else {
                    twitterIntent = buildIntent(packageName, resolveInfo.activityInfo.name, chooserText, smsText);
                }

                // Only activities whose label equals one of these exact strings are pinned, so a
                // matching package's activity with any other label gets no entry.
                if (resolveInfo.loadLabel(packageManager).equals("Tweet")) {
                    intentListMap.put(5, new LabeledIntent(twitterIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                } else if (resolveInfo.loadLabel(packageManager).equals("Direct Message")) {
                    intentListMap.put(6, new LabeledIntent(twitterIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }
            } else if (packageName.contains("facebook")) {
                Intent facebookIntent = new Intent();
                if (facebookText != null) {
                    facebookIntent = buildIntent(packageName, resolveInfo.activityInfo.name, facebookText, smsText);
                } else {
                    facebookIntent = buildIntent(packageName, resolveInfo.activityInfo.name, chooserText, smsText);
                }

                if (resolveInfo.loadLabel(packageManager).equals("Messenger")) {
                    intentListMap.put(2, new LabeledIntent(facebookIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                } else if (resolveInfo.loadLabel(packageManager).equals("Facebook")) {
                    intentListMap.put(4, new LabeledIntent(facebookIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }
            } else if (packageName.contains("whatsapp")) {
                Intent whatsAppIntent = new Intent();
                if (whatsAppText != null) {
                    whatsAppIntent = buildIntent(packageName, resolveInfo.activityInfo.name, whatsAppText, smsText);
                } else {
                    whatsAppIntent = buildIntent(packageName, resolveInfo.activityInfo.name, chooserText, smsText);
                }

                if (resolveInfo.loadLabel(packageManager).equals("WhatsApp")) {
                    intentListMap.put(1, new LabeledIntent(whatsAppIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }
            } else if (packageName.contains("mms")) {
                // Messaging has no app-specific text parameter, so it always uses chooserText.
                Intent msgIntent = buildIntent(packageName, resolveInfo.activityInfo.name, chooserText, smsText);

                if (resolveInfo.loadLabel(packageManager).equals("Messaging")) {
                    intentListMap.put(3, new LabeledIntent(msgIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }
            }
        }

        List<LabeledIntent> intentList = new ArrayList<>(intentListMap.values());
        // The TreeMap's ascending key order carries into the array, so with WhatsApp and Facebook
        // both found, WhatsApp (key 1) comes before Facebook (key 4).
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
        context.startActivity(chooserIntent);
    }

    private Intent buildIntent(String packageName, String name, String chooserText, String smsText) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, name));
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, chooserText);
        intent.putExtra(Intent.EXTRA_SUBJECT, smsText);
        intent.setType("text/plain");
        return intent;
    }
}
