/*
 * Exercises the invite-and-earn flows: the share chooser built from a referral link, the offline
 * behaviour of both invite buttons, the wallet balance and terms, and credit redemption after a
 * ride. The stubbed referral and tracking libraries keep their credits, link parameters, recorded
 * actions and events in static state. setUp clears the recorded actions and events and tearDown
 * resets the credits and link parameters, so each test starts from the same values. Screens are
 * reached from the home drawer through one shared helper.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.TextView;

import com.clevertap.android.sdk.CleverTapAPI;
import com.jalrono.cabs.helper.InviteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.branch.referral.Branch;
import phone.Device;
import phone.SignedIn;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {
    private final Device device = new Device();

    @Before
    public void signedIn() {
        SignedIn.as(SignedIn.demoUser());
        // These recorded lists are static and outlive a test, so without clearing them a later
        // check could match actions recorded by an earlier test.
        Branch.ACTIONS.clear();
        CleverTapAPI.EVENTS.clear();
    }

    @After
    public void noCredits() {
        // Credits and link parameters set by one test would otherwise carry over into the next
        // launch.
        Branch.setCredits(0);
        Branch.setLinkParams(null);
    }

    /**
     * Launches the app, follows it to home, clicks the given drawer row and returns the activity
     * that click opens; it depends on setUp having signed the user in.
     */
    private Activity fromTheDrawer(int item) {
        Activity home = device.follow(device.launch(), 1);
        home.findViewById(item).performClick();
        return device.follow(home, 1);
    }

    @Test
    public void inviteOffersTheShareChooserWithTheReferralText() {
        // WhatsApp is installed on the phone.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
        whatsApp.activityInfo.applicationInfo = new ApplicationInfo();
        whatsApp.activityInfo.applicationInfo.packageName = "com.whatsapp";
        whatsApp.nonLocalizedLabel = "WhatsApp";
        // Registering one target for a plain-text send lets the app find exactly one installed
        // share app, which the chooser is expected to pin as its only initial intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsApp);

        Activity invite = fromTheDrawer(R.id.ll_invite_and_earn);
        assertTrue(invite instanceof InviteFriendsActivity);
        invite.findViewById(R.id.btn_invite).performClick();
        Device.settle();

        // The invite click must first fetch the referral link from the stub server, because the
        // chooser text carries that link.
        assertNotNull(StubServer.get().lastCall("/action/content"));
        Intent chooser = device.nextStartedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rides on me", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("https://link.example/u1001?feature=invite_and_earn"));
        assertTrue(text, text.contains("link_type=link_inviteAndEarn"));
        // The one pinned intent matches the single registered target; its text is a separate
        // message from the generic send text checked above.
        Parcelable[] pinned = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, pinned.length);
        String whatsAppText = ((LabeledIntent) pinned[0]).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(whatsAppText, whatsAppText.startsWith("Join me on the cabs app and get credits on your first ride: https://link.example/u1001"));
    }

    @Test
    public void offlineTheInviteAndTheWalletsReferLeaveNoSpinnerAndShareNothing() {
        tapOfflineAndSeeNothingShared(R.id.ll_invite_and_earn, R.id.btn_invite);
        // Connectivity is restored between the two screens so the wallet can load from the drawer
        // before going offline again.
        device.setOnline(true);
        tapOfflineAndSeeNothingShared(R.id.ll_wallet, R.id.btn_refer_now);
    }

    /**
     * Opens the screen while online and goes offline just before the tap, so only the button's own
     * request fails. Afterwards the progress dialog must not be showing, and every intent started
     * since is drained and checked, so a chooser anywhere in the queue fails the test.
     */
    private void tapOfflineAndSeeNothingShared(int drawerItem, int button) {
        Activity screen = fromTheDrawer(drawerItem);
        device.setOnline(false);
        screen.findViewById(button).performClick();
        Device.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (Intent started = device.nextStartedIntent(); started != null; started = device.nextStartedIntent()) {
            assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
        }
    }

    @Test
    public void walletShowsTheCreditsAndTheInviteAndEarnTerms() {
        // Credits set before the wallet opens are the value its balance view must show, with the
        // currency prefix.
        Branch.setCredits(150);
        Activity wallet = fromTheDrawer(R.id.ll_wallet);
        assertEquals("\u20B9150", ((TextView) wallet.findViewById(R.id.tv_current_balance_val)).getText().toString());
        wallet.findViewById(R.id.tv_terms_and_condition).performClick();
        Activity terms = device.follow(wallet, 1);
        assertTrue(terms instanceof TermsAndConditionsActivity);
        String text = ((TextView) terms.findViewById(R.id.tv_terms_and_conditions)).getText().toString();
        assertTrue(text, text.startsWith("1. Credits are given when the invited friend completes a first ride"));
    }

    @Test
    public void creditsAreRedeemedWhenARideOfTheMinimumAmountCompletes() throws Exception {
        // These link parameters mark the launch as coming from an invite by referrer u2002, which
        // the later mail action is expected to name.
        Branch.setLinkParams(new org.json.JSONObject().put("link_type", "link_inviteAndEarn").put("id", "u2002"));
        device.launch();
        Branch.setCredits(100);
        final List<String> outcome = new ArrayList<>();
        InviteHelper.RedemptionCallback callback = new InviteHelper.RedemptionCallback() {
            @Override
            public void onSuccess() {
                outcome.add("success");
            }

            @Override
            public void onFailure() {
                outcome.add("failure");
            }
        };

        // Both calls redeem 50 points for provider 202. The 124.0 fare is expected to fail and
        // leave all 100 credits. The 180.0 fare is expected to succeed and leave 100 − 50 = 50. So
        // the minimum fare the helper enforces lies above 124 and at most 180.
        InviteHelper.getInstance().redeemForRide("B100", "202", 50, 124.0, callback);
        Device.settle();
        assertEquals("failure", outcome.get(0));
        assertEquals(100, InviteHelper.getInstance().getCredits());

        InviteHelper.getInstance().redeemForRide("B101", "202", 50, 180.0, callback);
        Device.settle();
        assertEquals("success", outcome.get(1));
        assertEquals(50, InviteHelper.getInstance().getCredits());
        // Each action is flattened to its name followed by its serialized JSON state, so the
        // transfer check compares the exact state text, with points as a string.
        List<String> actions = new ArrayList<>();
        for (Branch.Action action : Branch.ACTIONS) {
            // A null state adds nothing, so the completion action matches by its name alone.
            actions.add(action.name + (action.state == null ? "" : action.state.toString()));
        }
        assertTrue(actions.toString(), actions.contains("ride_completion"));
        assertTrue(actions.toString(), actions.contains("transfer_credit{\"bookingId\":\"B101\",\"providerId\":\"202\",\"points\":\"50\"}"));
        boolean mailed = false;
        // The mail action is matched only on its referrer and booking fields, so other fields in
        // its state don't affect the check.
        for (Branch.Action action : Branch.ACTIONS) {
            mailed |= action.name.equals("trigger_mail") && action.state.getString("referrerId").equals("u2002")
                    && action.state.getString("bookingId").equals("B101");
        }
        assertTrue(actions.toString(), mailed);
        List<Object> inviteEvents = new ArrayList<>();
        for (CleverTapAPI.Event event : CleverTapAPI.EVENTS) {
            if (event.name.equals("Invite and Earn")) {
                inviteEvents.add(event.properties.get("Event"));
            }
        }
        assertTrue(inviteEvents.toString(), inviteEvents.contains("wallet redeemed"));
        // Two redemptions should give exactly two callbacks; a third entry would mean a callback
        // fired twice.
        assertFalse(outcome.size() > 2);
    }
}
