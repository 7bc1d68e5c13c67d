/*
 * Exercises DatabaseHelper's ORMLite DAOs against a Robolectric database with a plain Application.
 * One test writes two access tokens, reads one back by provider_id, then updates its synched flag.
 * The other saves a multiway intercity search, reloads the newest saved search, saves it again
 * under a later date, and checks that both rows keep the product type and all cities.
 */
package com.jalrono.cabslib.login.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.models.SavedCabSearchRequest;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseHelperTest {

    @Test
    public void providerTokenIsStoredAndReadBackByProviderId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The helper comes from getInstance with the application context, and each test takes its
        // DAO from it.
        Dao<AccessToken, Integer> dao = DatabaseHelper.getInstance(context).getAccessTokenDao();

        dao.create(new AccessToken.AccessTokenBuilder(208, "uber-token").refreshToken("uber-refresh")
                .tokenType("Bearer").scope("request").expireTime(3600L).build());
        // A second token under another provider id gives the provider_id filter something to
        // exclude, so the query must return one row, not two.
        dao.create(new AccessToken.AccessTokenBuilder(202, "ola-token").build());

        List<AccessToken> tokens = dao.queryBuilder().where().eq("provider_id", 208).query();
        assertEquals(1, tokens.size());
        AccessToken token = tokens.get(0);
        assertEquals("uber-token", token.getAccessTokenValue());
        assertEquals("uber-refresh", token.getRefreshToken());
        assertEquals(3600L, token.getExpireTime());

        token.setSynched(true);
        // createOrUpdate writes the changed flag back for the row that was read, so the next query
        // by provider_id finds it set.
        dao.createOrUpdate(token);
        assertTrue(dao.queryBuilder().where().eq("provider_id", 208).queryForFirst().isSynched());
    }

    @Test
    public void savedSearchKeepsItsCitiesWhenSavedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saved searches are keyed by a Date, so each save needs its own search date: 1000 ms here
        // and 5000 ms below.
        Dao<SavedCabSearchRequest, Date> dao = DatabaseHelper.getInstance(context).getSavedSearchRequestDao();

        IntercityCabSearchRequest request = new IntercityCabSearchRequest();
        request.setProductType(ProductType.MULTIWAY_INTERCITY);
        request.setDepartureDate(new Date(2000L));
        request.setOriginCity(city(1L, "Pune"));
        request.setDestinationCity(city(3L, "Goa"));
        request.setViaCities(new ArrayList<CityEntity>(Arrays.asList(city(7L, "Lonavala"))));
        dao.create(SavedCabSearchRequest.build(request, new Date(1000L)));

        // The restored search is saved again as the newest one, as the search form does.
        SavedCabSearchRequest restored = dao.queryBuilder().orderBy("search_date", false).queryForFirst();
        // Building from the restored row under 5000 ms adds a second row, so every city of the
        // first row, including the via list, must survive the copy.
        dao.create(SavedCabSearchRequest.build(restored, new Date(5000L)));

        // Both the original and the copy are checked. CityEntity is compared with equals, so Goa
        // and Lonavala must match on the fields that city() sets.
        for (SavedCabSearchRequest saved : dao.queryForAll()) {
            assertEquals(ProductType.MULTIWAY_INTERCITY, saved.getProductTypeEnum());
            assertEquals("Pune", saved.getOriginCity().getCity());
            assertEquals(city(3L, "Goa"), saved.getDestinationCity());
            assertEquals(Arrays.asList(city(7L, "Lonavala")), saved.getViaCities());
        }
        assertEquals(2, dao.queryForAll().size());
    }

    /**
     * Builds a city with only its xid and name set, the two fields the assertions depend on.
     */
    private static CityEntity city(long xid, String name) {
        CityEntity city = new CityEntity();
        city.setXid(xid);
        city.setCity(name);
        return city;
    }
}
