/*
 * Stand-in for the phone maker's SSO app (package com.micromaxinfo.sso), another program on the
 * phone. Installed with the account signed in on it, it answers the app's
 * "com.micromax.sso.intent.getUserInfo" broadcast: it sends the action named by the request's
 * APP_INCOMING_BROADCAST_RECEIVER extra, with STATUS "success" and CODE, an auth code for the
 * account ("micromax:<email>:<prefix>:<number>:<first>:<last>", which the stand-in backend reads).
 * With no account signed in it answers STATUS "failure".
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

public final class PartnerSsoApp {
    public static final String PACKAGE = "com.micromaxinfo.sso";

    private String account;

    private PartnerSsoApp() {
    }

    /** Installs the SSO app with this account signed in (null: none). */
    public static PartnerSsoApp install(String email, String prefix, String number, String firstName, String lastName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        final PartnerSsoApp sso = new PartnerSsoApp();
        sso.account = email == null ? null
                : "micromax:" + email + ":" + prefix + ":" + number + ":" + firstName + ":" + lastName;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent request) {
                String replyAction = request.getStringExtra("APP_INCOMING_BROADCAST_RECEIVER");
                if (replyAction == null || !"micromax".equals(request.getStringExtra("ACCOUNT"))) {
                    return;
                }
                Intent reply = new Intent(replyAction);
                reply.putExtra("STATUS", sso.account != null ? "success" : "failure");
                reply.putExtra("CODE", sso.account);
                System.out.println("[phone] partner SSO app answers " + replyAction);
                context.sendBroadcast(reply);
            }
        }, new IntentFilter("com.micromax.sso.intent.getUserInfo"), Context.RECEIVER_EXPORTED);
        return sso;
    }
}
