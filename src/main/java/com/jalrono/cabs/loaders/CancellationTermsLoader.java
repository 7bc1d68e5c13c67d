/*
 * Downloads the intercity cancellation terms and returns them as a list of strings, one for each
 * element of the response's cancellationTerms array, in array order.
 */
package com.jalrono.cabs.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CancellationTermsLoader extends AsyncTaskLoader<List<String>> {

    public CancellationTermsLoader(Context context) {
        super(context);
    }

    @Override
    public List<String> loadInBackground() {
        return loadCancellationTerms();
    }

    public List<String> loadCancellationTerms() {
        String url = UrlBuilder.intercityCancellationUrl();
        List<String> cancellationTerms = new ArrayList<String>();
        try {
            String respStr = HttpClient.getInstance().get(String.class, url);
            // Only a null body is rejected here; an empty string reaches the JSONObject
            // constructor, which throws JSONException, and the method then returns null.
            if (respStr != null) {
                JSONObject res = new JSONObject(respStr);
                if (JsonUtils.hasValue(res, "cancellationTerms")) {
                    JSONArray cancellationTermsArr = JsonUtils.getJSONArray(res, "cancellationTerms");
                    for (int i = 0; i < cancellationTermsArr.length(); i++) {
                        cancellationTerms.add(cancellationTermsArr.getString(i));
                    }
                    // A present but empty array returns an empty list. That is different from the
                    // null returned when the key is missing or when any request or parse step
                    // fails.
                    return cancellationTerms;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
