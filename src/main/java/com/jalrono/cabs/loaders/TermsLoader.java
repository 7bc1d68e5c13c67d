/*
 * Loads the invite-and-earn terms and conditions as one string taken from the response's tnc
 * field. An empty body, a missing tnc field, or a network or JSON error all give null, so callers
 * cannot tell these cases apart.
 */
package com.jalrono.cabs.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TermsLoader extends AsyncTaskLoader<String> {

    public TermsLoader(Context context) {
        super(context);
    }

    @Override
    public String loadInBackground() {
        return loadTerms();
    }
    
    public String loadTerms() {
        String url = UrlBuilder.inviteAndEarnTncUrl();
        try {
            String respStr = HttpClient.getInstance().get(String.class, url);
            if (StringUtils.isNotEmpty(respStr)) {
                JSONObject res = new JSONObject(respStr);
                // Only tnc is read; every other field in the response is ignored.
                if(JsonUtils.hasValue(res,"tnc")) {
                    return JsonUtils.getString(res,"tnc");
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
