/*
 * Loads the login providers and returns one of two AuthResult subtypes: an AuthError when the
 * response has an errors object, or an EnabledProviderResponse with one CabProvider for each entry
 * of the data array. Callers must check which subtype they got. Null means a network failure, an
 * empty body, unparseable JSON or an empty data array. Unlike the other loaders, this one extends
 * the framework AsyncTaskLoader, not the support-library class.
 */
package com.jalrono.cabs.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.EnabledProviderResponse;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnabledProvidersLoader extends AsyncTaskLoader<AuthResult>{

	public static final String TAG = "c";

	public EnabledProvidersLoader(Context context) {
		super(context);
	}
	
	@Override
	public AuthResult loadInBackground() {
		return loadEnabledProviders();
	}
	
	public AuthResult loadEnabledProviders() {
		String url = UrlBuilder.loginProvidersUrl();
		try {
			String respStr = HttpClient.getInstance().get(String.class, url);
			if (StringUtils.isNotEmpty(respStr)) {
				return parseProviders(respStr);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private AuthResult parseProviders(String resp) {
		try {
			JSONObject resObj = new JSONObject(resp);
			
			if (JsonUtils.hasValue(resObj, "errors")) {
				JSONObject errObj = resObj.getJSONObject("errors");
				// Both code and message are required. If either is missing, getInt or getString
				// throws JSONException and the method returns null instead of an error.
				return new AuthError(errObj.getInt("code"), errObj.getString("message"));
			}
			
			// The same text is parsed again into a second object that holds the same content as
			// resObj.
			JSONObject rootObj = new JSONObject(resp);
			// A missing or non-array data field throws JSONException here, so the method returns
			// null.
			JSONArray provinderArr = rootObj.getJSONArray("data");

			if (provinderArr != null && provinderArr.length() > 0) {
				EnabledProviderResponse providerResponse = new EnabledProviderResponse();
				List<CabProvider> cabProviders = new ArrayList<CabProvider>();
				for (int i = 0; i < provinderArr.length(); i++) {
					// Each field is set only when hasValue finds it, so a missing field stays
					// unset on that provider, but every array entry still adds a provider to the
					// list.
					CabProvider cabProvider = new CabProvider();
					JSONObject providerObj = provinderArr.getJSONObject(i);
					if (JsonUtils.hasValue(providerObj, "_id")) {
						cabProvider.setCabProviderId(JsonUtils.getInt(providerObj, "_id").intValue());
					}
					if (JsonUtils.hasValue(providerObj, "name")) {
						cabProvider.setCabProviderName(JsonUtils.getString(providerObj, "name"));
					}
					if (JsonUtils.hasValue(providerObj, "authURL")) {
						cabProvider.setAuthUrl(JsonUtils.getString(providerObj, "authURL"));
					}
					if (JsonUtils.hasValue(providerObj, "signupURL")) {
						cabProvider.setSignupURL(JsonUtils.getString(providerObj, "signupURL"));
					}
					cabProviders.add(cabProvider);
				}
				providerResponse.setEnabledProviders(cabProviders);
				return providerResponse;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	

}
