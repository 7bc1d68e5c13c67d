/*
 * Checks that launching the app syncs a provider access token kept on the phone but not yet on the
 * server. A token issued by the stub server's sign-in pages for provider 202 ends up in the user's
 * server-side provider accounts and is marked synced on the phone. A code the server refuses, for
 * provider 208, stays unsynced. Either way the launch still reaches the home screen.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.ProviderSignInPages;
import stubserver.StubServer;

/** A provider token kept from an earlier run but not yet on the server, synced by the splash. */
@RunWith(RobolectricTestRunner.class)
public class SyncAccountServiceTest {
    private final Device device = new Device();

    @Test
    public void startSyncsAnUnsyncedTokenAndMarksItSynced() throws Exception {
        Accounts.User user = SignedIn.demoUser();
        SignedIn.as(user);
        // The token must be one the stub server issued, so that it accepts it for provider 202.
        String token = StubServer.get().module(ProviderSignInPages.class).issue(202);
        AuthManager tokens = AuthManager.getInstance(RuntimeEnvironment.getApplication());
        // The token is saved before the launch, which is where the sync is expected to happen.
        tokens.saveAccessToken(new AccessToken.AccessTokenBuilder(202, token).build());

        device.launch();
        assertEquals(CabActivity.class, device.activityClass(device.nextStartedIntent()));
        assertEquals(token, user.providerAccounts.get(202).getString("token"));
        assertTrue(tokens.getAccessToken(202).isSynched());
    }

    @Test
    public void tokenTheServerRefusesStaysUnsyncedAndTheStartGoesOn() {
        Accounts.User user = SignedIn.demoUser();
        SignedIn.as(user);
        AuthManager tokens = AuthManager.getInstance(RuntimeEnvironment.getApplication());
        // This code was never issued by the server, so it is refused.
        tokens.saveAccessToken(new AccessToken.AccessTokenBuilder(208, "revoked-code").build());

        device.launch();
        assertEquals(CabActivity.class, device.activityClass(device.nextStartedIntent()));
        // Nothing is stored on the server for 208, and the phone's token is not marked synced.
        assertNull(user.providerAccounts.get(208));
        assertFalse(tokens.getAccessToken(208).isSynched());
    }
}
