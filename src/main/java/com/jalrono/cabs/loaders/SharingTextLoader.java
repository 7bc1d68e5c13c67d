/*
 * Fetches the invite-and-earn sharing texts and puts them into a map under the same key names the
 * response uses, wrapped in a SharingTextResponse. Six known keys are copied, each only if
 * present, so the map holds between zero and six entries and any other response fields are
 * ignored. A network or JSON error, or an empty body, gives null.
 */
package com.jalrono.cabs.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.SharingTextResponse;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SharingTextLoader extends AsyncTaskLoader<SharingTextResponse> {

    public SharingTextLoader(Context context) {
        super(context);
    }

    @Override
    public SharingTextResponse loadInBackground() {
        return loadSharingText();
    }
    
    public SharingTextResponse loadSharingText() {
        String url = UrlBuilder.inviteAndEarnSharingUrl();
        try {
            String respStr = HttpClient.getInstance().get(String.class, url);
            if (StringUtils.isNotEmpty(respStr)) {
                JSONObject res = new JSONObject(respStr);
                // A body that parses but contains none of the six keys still returns a response,
                // with an empty map.
                SharingTextResponse response = new SharingTextResponse();
                HashMap<String,String> sharingTextMap = new HashMap<String,String>();
                
                // Each key is copied only when hasValue finds it, so a missing channel text is
                // absent from the map and readers must handle a lookup that finds nothing.
                if(JsonUtils.hasValue(res,"referral_text_email")) {
                    sharingTextMap.put("referral_text_email",JsonUtils.getString(res,"referral_text_email"));
                }
                if(JsonUtils.hasValue(res,"referral_subject")) {
                    sharingTextMap.put("referral_subject",JsonUtils.getString(res,"referral_subject"));
                }
                if(JsonUtils.hasValue(res,"referral_text_twitter")) {
                    sharingTextMap.put("referral_text_twitter",JsonUtils.getString(res,"referral_text_twitter"));
                }
                if(JsonUtils.hasValue(res,"referral_text_whatsapp")) {
                    sharingTextMap.put("referral_text_whatsapp",JsonUtils.getString(res,"referral_text_whatsapp"));
                }
                if(JsonUtils.hasValue(res,"referral_text_msg")) {
                    sharingTextMap.put("referral_text_msg",JsonUtils.getString(res,"referral_text_msg"));
                }
                if(JsonUtils.hasValue(res,"referral_text_fb")) {
                    sharingTextMap.put("referral_text_fb",JsonUtils.getString(res,"referral_text_fb"));
                }
                
                response.setSharingTextMap(sharingTextMap);
                return response;
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
