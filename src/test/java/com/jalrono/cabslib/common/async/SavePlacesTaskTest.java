/*
 * Checks that deleting the home place through SavePlacesTask, given a null place and only the HOME
 * type, still sends a DELETE to the stub server's home-place endpoint and removes HOME from the
 * signed-in account.
 */
package com.jalrono.cabslib.common.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalrono.cabslib.search.models.PlacesEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.Reply;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SavePlacesTaskTest {
    @Test
    public void removingAHomeThatIsNoLongerStoredStillRemovesItFromTheAccount() throws Exception {
        Accounts.User user = SignedIn.demoUser();
        SignedIn.as(user);
        // The home is put only into the stub server's copy of the account, which is why the task
        // below gets null rather than a place.
        user.places.put("HOME", Reply.obj("id", "forum", "address", "Forum Mall", "lat", 12.9346, "lon", 77.6113));

        new SavePlacesTask(SavePlacesTask.ACTION.DELETE, null, PlacesEntity.Type.HOME).execute();
        Device.settle();

        assertEquals("DELETE", StubServer.get().lastCall("/api/v3/users/places/home").method);
        assertFalse(user.places.has("HOME"));
    }
}
