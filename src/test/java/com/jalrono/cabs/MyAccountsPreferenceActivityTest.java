/*
 * Covers the screen that links ride-provider accounts: connecting and disconnecting providers,
 * opening a provider's sign-in from a deep link, refusing a toggle while offline, and the sign-up
 * details sent to a provider's authorize page. Tests open the screen from the home drawer and find
 * switches by visible title or by preference key. Sign-in completes when the device loads the
 * sign-in web view against the stub server. Where it matters, connection state is checked three
 * ways: the switch, the stored access token, and the stub server's record of the user's provider
 * accounts.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.activities.ProviderAuthenticationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.Call;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyAccountsPreferenceActivityTest {
    private final Device device = new Device();

    @Test
    public void signedInUserConnectsOlaAndUberThenDisconnectsUber() throws Exception {
        Accounts.User user = SignedIn.demoUser();
        SignedIn.as(user);
        PreferenceActivity accounts = openFromDrawer();

        // A new launch offers to connect Ola for the reward; connecting it gives the reward.
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btn_connect_account).performClick();
        signIn(accounts);
        AlertDialog reward = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reward.isShowing());
        // The neutral button dismisses the reward dialog so the next tap reaches the list.
        reward.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        tap(accounts, "Uber account");
        signIn(accounts);

        assertTrue(connected(accounts, "ola_account_pref"));
        assertTrue(connected(accounts, "uber_account_pref"));
        AuthManager tokens = AuthManager.getInstance(accounts);
        // Ids 202 and 208 key the two providers; each token stored on the phone must equal the one
        // the stub server holds for the user.
        assertEquals(tokens.getAccessToken(202).getAccessTokenValue(), user.providerAccounts.get(202).getString("token"));
        assertEquals(tokens.getAccessToken(208).getAccessTokenValue(), user.providerAccounts.get(208).getString("token"));

        // Tapping a connected switch asks for confirmation, and its positive button disconnects.
        tap(accounts, "Uber account");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertFalse(connected(accounts, "uber_account_pref"));
        // Disconnecting one provider clears its local token and its server record, while the other
        // provider's record stays.
        assertNull(tokens.getAccessToken(208));
        assertNull(user.providerAccounts.get(208));
        assertNotNull(user.providerAccounts.get(202));
    }

    @Test
    public void linkWithAProviderIdOpensThatProvidersSignIn() {
        SignedIn.as(SignedIn.demoUser());
        // The deep link's providerId value, 208, must reach the sign-in activity as an int extra;
        // the default of 0 in the read below makes a missing extra fail.
        Activity accounts = device.follow(device.open("jalrono-cabs://www.jalrono.com/cabs/account/login?providerId=208"), 1);
        assertTrue(accounts instanceof MyAccountsPreferenceActivity);
        Intent signIn = device.nextStartedIntent();
        assertEquals(ProviderAuthenticationActivity.class, device.activityClass(signIn));
        assertEquals(208, signIn.getIntExtra("KEY_PROVIDER_ID", 0));
    }

    @Test
    public void offlineToggleShowsTheNoInternetMessage() {
        SignedIn.as(SignedIn.demoUser());
        PreferenceActivity accounts = openFromDrawer();
        // Going offline only after the screen has loaded isolates the toggle's own connectivity
        // check.
        device.setOnline(false);
        tap(accounts, "OLA account");
        assertEquals(accounts.getString(R.string.no_internet_connectivity), ShadowToast.getTextOfLatestToast());
        // The switch must stay off, so the toast replaces the connect attempt rather than
        // accompanying it.
        assertFalse(connected(accounts, "ola_account_pref"));
    }

    /** Uber's sign-in page gets the user's sign-up details, readable, even for a name in Devanagari. */
    @Test
    public void uberSignInCarriesTheUsersSignUpDetails() throws Exception {
        Accounts.User user = StubServer.get().module(Accounts.class)
                .addUser("rider@travelportal.example", "secret12", "प्रिया", "Rao", "+91", "9000000002");
        user.mobileVerified = true;
        SignedIn.as(user);
        PreferenceActivity accounts = openFromDrawer();
        tap(accounts, "Uber account");
        signIn(accounts);
        Call page = StubServer.get().lastCall("/oauth/v2/authorize");
        assertEquals("प्रिया", page.query("first_name"));
        // signup_params is Base64 of UTF-8 JSON; decoding it as UTF-8 checks that the non-Latin
        // first name survives both as a plain query value and inside the encoded block.
        JSONObject signUp = new JSONObject(new String(Base64.getDecoder().decode(page.query("signup_params")), StandardCharsets.UTF_8));
        assertEquals("प्रिया", signUp.getString("first_name"));
        assertEquals("rider@travelportal.example", signUp.getString("email"));
        assertTrue(connected(accounts, "uber_account_pref"));
    }

    private PreferenceActivity openFromDrawer() {
        Activity home = device.follow(device.launch(), 1);
        home.findViewById(R.id.ll_my_accounts).performClick();
        // Settling before following lets the click's navigation, and any dialog the screen opens
        // on arrival, finish first.
        Device.settle();
        Activity accounts = device.follow(home, 1);
        assertTrue(accounts instanceof MyAccountsPreferenceActivity);
        return (PreferenceActivity) accounts;
    }

    /** The provider's sign-in page the app opened: the phone's browser loads it, the page hands back a token. */
    private void signIn(PreferenceActivity accounts) {
        // The sign-in activity followed here is the one opened by the preceding tap or dialog
        // click on the accounts screen.
        Activity signIn = device.follow(accounts, 1);
        assertTrue(signIn instanceof ProviderAuthenticationActivity);
        device.browse(signIn, com.jalrono.cabslib.R.id.webView);
        // The sign-in activity finishing shows that the page handed back a token and control went
        // back to the accounts screen.
        assertTrue(signIn.isFinishing());
    }

    private static boolean connected(PreferenceActivity accounts, String key) {
        // The cast assumes the key names a switch preference; an unknown key throws instead of
        // returning false.
        return ((SwitchPreference) accounts.findPreference(key)).isChecked();
    }

    /** Taps the row of the switch with this title, as the user does. */
    private static void tap(PreferenceActivity accounts, String title) {
        // Clicking through the list view's item click runs the same path as a real tap on the row.
        ListView list = accounts.getListView();
        ListAdapter adapter = list.getAdapter();
        // The first row whose title matches is clicked and settled; String.valueOf turns a null
        // title into a string that never equals a real title.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) adapter.getItem(i)).getTitle()))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Device.settle();
                return;
            }
        }
        // Reached when no row matches or the list is empty, naming the missing title.
        throw new AssertionError("no switch " + title);
    }
}
