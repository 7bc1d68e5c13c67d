/*
 * Binds CabService the way another app would, takes the CabSearchBinder it returns and searches
 * near fixed coordinates, appending every callback delivery to a list. searchNearCubbonPark is
 * shared by both tests: it binds, waits for the connection, starts the search and advances time
 * until the first delivery. The first test checks four things: exactly one delivery, arrival times
 * never decreasing, no result repeated, and providers 202, 203, 208 and 210 all present. The
 * second test marks every stub provider offline and checks that extra time still brings no second
 * delivery.
 */
package com.jalrono.cabs.mmxservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import phone.Device;
import stubserver.SearchEndpoints;
import stubserver.StubServer;

/** A partner app binds CabService and searches the cabs near a point through CabSearchBinder. */
@RunWith(RobolectricTestRunner.class)
public class CabServiceTest {
    private final Device device = new Device();

    @Test
    public void aPartnerAppBindsTheServiceAndGetsTheCabsNearAPointOnceSortedByArrival() {
        List<List<CabResult>> deliveries = searchNearCubbonPark();

        assertEquals(1, deliveries.size());
        List<CabResult> cabs = deliveries.get(0);
        Set<Long> providers = new HashSet<>();
        // Index 0 has no predecessor, so the order check starts comparing at the second result.
        for (int i = 0; i < cabs.size(); i++) {
            providers.add(cabs.get(i).getCabProvider().getCabProviderId());
            assertTrue(i == 0 || cabs.get(i - 1).getDuration() <= cabs.get(i).getDuration());
            // Counts by CabResult equality; a result delivered twice in the list would count 2.
            assertEquals(1, java.util.Collections.frequency(cabs, cabs.get(i)));
        }
        // The provider set is the failure message, so a missing id shows which ones did arrive.
        assertTrue(providers.toString(), providers.containsAll(java.util.Arrays.asList(202L, 203L, 208L, 210L)));
    }

    @Test
    public void withEveryProviderOfflineTheCabsAreDeliveredOnce() throws Exception {
        // The stub provider list is changed before the search starts, so the search sees them
        // offline.
        for (JSONObject provider : StubServer.get().module(SearchEndpoints.class).providers) {
            provider.put("online", false);
        }
        List<List<CabResult>> deliveries = searchNearCubbonPark();
        // Five more 3-second rounds, 15 seconds in all, give a late second delivery time to arrive
        // before the count is checked.
        for (int i = 0; i < 5; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            Device.settle();
        }
        assertEquals(1, deliveries.size());
    }

    private List<List<CabResult>> searchNearCubbonPark() {
        Application partner = RuntimeEnvironment.getApplication();
        // A one-element array lets the anonymous connection store the binder while the variable
        // stays effectively final.
        CabSearchBinder[] binder = new CabSearchBinder[1];
        partner.bindService(new Intent().setComponent(new ComponentName("com.jalrono.cabs", "com.jalrono.cabs.mmxservices.CabService")),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = (CabSearchBinder) service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        // The connection callback only runs once the looper is settled; without this the binder
        // would still be null.
        Device.settle();
        assertNotNull(binder[0]);

        List<List<CabResult>> deliveries = new java.util.ArrayList<>();
        binder[0].search(CabSearchRequest.build(12.9763, 77.5929, "Cubbon Park, Bengaluru", ProductType.INTRACITY),
                deliveries::add);
        // At most 20 rounds of 3 seconds, 60 seconds of looper time, stopping at the first
        // delivery; callers check the count themselves.
        for (int i = 0; i < 20 && deliveries.isEmpty(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            Device.settle();
        }
        return deliveries;
    }
}
