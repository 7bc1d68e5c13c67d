/*
 * Downloads the list of cities for a product type on a loader background thread and turns it into
 * CityEntity objects. The URL comes from UrlBuilder. The body must be a JSON array whose elements
 * are parsed one by one by CabJsonParser.
 */
package com.jalrono.cabs.intercity.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CityLoader extends AsyncTaskLoader<List<CityEntity>> {

    ProductType productType;

    @Override
    public List<CityEntity> loadInBackground() {
        return loadCities();
    }

    public CityLoader(Context context, ProductType productType) {
        super(context);
        this.productType = productType;
    }

    /**
     * Runs synchronously on the calling thread; loadInBackground is what moves it off the main
     * thread.
     */
    public List<CityEntity> loadCities() {
        String url = UrlBuilder.cabOriginUrl(productType.getProductType());
        String jsonStr = null;
        try {
            jsonStr = HttpClient.getInstance().get(String.class, url);
            if (StringUtils.isNotEmpty(jsonStr)) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                List<CityEntity> cities = new ArrayList<>();
                CabJsonParser cabJsonParser = new CabJsonParser();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonCity = (JSONObject) jsonArray.get(i);
                    CityEntity cityEntity = cabJsonParser.parseCity(jsonCity);
                    // Entries the parser rejects with null are skipped, so the result can be
                    // shorter than the array.
                    if (cityEntity != null) {
                        cities.add(cityEntity);
                    }
                }
                return cities;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null means the body was empty or an IO or JSON error occurred. An empty list means a
        // valid array with no usable cities.
        return null;

    }


}
