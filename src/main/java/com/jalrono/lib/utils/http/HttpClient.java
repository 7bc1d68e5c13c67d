/*
 * Builds one shared OkHttp client and sends HTTP requests through it, turning each response into
 * the type the caller asks for. init must run first to create the instance that getInstance
 * returns. The constructor fixes the device and app identifiers and sets up 30-second timeouts, a
 * 12 MB disk cache and a cookie store that accepts every cookie. Requests start from
 * newRequestBuilder, go through the retry loop, and end in callChecked, which checks the status
 * and converts the body.
 */
package com.jalrono.lib.utils.http;

import android.content.Context;
import android.util.Log;

import com.jalrono.lib.utils.AppInfo;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.UuidGenerator;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

	public static final class MediaTypes {

		public static final MediaType JSON = MediaType
				.parse("application/json; charset=utf-8");

		public static final MediaType PLAIN_TEXT = MediaType
				.parse("text/plain; charset=utf-8");
	}

	public static final String TAG = "a";

	private static HttpClient instance;

	private OkHttpClient client;

	private Context context;

	private String source;

	private int appVersion;

	private String deviceId;

	private String authToken;

	private String apiKey;

	private String uuid;

	private Pattern urlPattern;

	/**
	 * Any constructor failure is swallowed, so instance keeps its previous value, which is null if
	 * init never succeeded.
	 */
	public static void init(Context context, String source, String apiKey,
			String authToken) {
		try {
			instance = new HttpClient(context, source, apiKey, authToken);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private HttpClient(Context context, String source, String apiKey,
			String authToken) {
		this.context = context;
		this.apiKey = apiKey;
		this.deviceId = AppUtils.getAndroidId(context);
		this.authToken = authToken;
		appVersion = AppInfo.getVersionCode(context);
		uuid = new UuidGenerator(context).getUuid().toString();

		urlPattern = Pattern
				.compile("^https://[^/?#@\\\\]*\\.travelportal\\.example(?:[:/?#].*)?$");

		// This must come after context is assigned, since resolveSource reads the package name
		// from it. A null source leaves the field null, so no source headers are sent.
		if (source != null)
			setSource(source);

		OkHttpClient client = new OkHttpClient();

		client.setConnectTimeout(30, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS);
		client.setWriteTimeout(30, TimeUnit.SECONDS);

		// Set 12 MB Cache Storage
		Cache cache;
		File cacheDir = context.getCacheDir();
		// If the cache cannot be created, the client runs with a null cache and nothing is cached
		// on disk.
		try {
			cache = new Cache(cacheDir, 12 * 1024 * 1024);
		} catch (Exception ioe) {
			cache = null;
			ioe.printStackTrace();
		}
		client.setCache(cache);

		// Accept all cookies.
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		client.setCookieHandler(cookieManager);
		
		this.client = client;
	}

	public static HttpClient getInstance() {
		// This only logs, so callers get null until init has succeeded.
		if (instance == null)
			Log.e(TAG, "HttpClient has not been initialized!");

		return instance;
	}

	public <T> T post(Class<T> clazz, String url, MediaType mediaType,
			String content, int... retries) throws IOException {
		return postChecked(clazz, url, mediaType, content, true, retries);
	}

	public <T> T postChecked(Class<T> clazz, String url, MediaType mediaType,
			String content, boolean checkIfReqSuccess, int... retries)
			throws IOException {
		Request.Builder requestBuilder = newRequestBuilder(url);
		requestBuilder.post(RequestBody.create(mediaType, content));
		return callChecked(clazz, requestBuilder.build(), checkIfReqSuccess,
				retries);
	}

	public <T> T get(Class<T> clazz, String url, int... retries)
			throws IOException {
		return getChecked(clazz, url, true, retries);
	}

	public <T> T getChecked(Class<T> clazz, String url,
			boolean checkIfRequestIsSuccessful, int... retries)
			throws IOException {
		return callChecked(clazz, newRequestBuilder(url).build(),
				checkIfRequestIsSuccessful, retries);
	}

	public <T> T call(Class<T> clazz, Request request, int... retries)
			throws IOException {
		return callChecked(clazz, request, true, retries);
	}

	/**
	 * Each cast matches its branch's class check. With checkIfReqSuccess false, a failed response
	 * is still converted. For InputStream and Response the body stays open and the caller must
	 * close it, while String and the JSON types read the whole body. Malformed JSON yields null
	 * rather than an exception.
	 */
	@SuppressWarnings("unchecked")
	public <T> T callChecked(Class<T> clazz, Request request,
			boolean checkIfReqSuccess, int... retries) throws IOException {
		Response response = executeWithRetries(request, retries);

		if (checkIfReqSuccess && !response.isSuccessful()) {
			AppUtils.closeResponse(response);
			throw new IOException("Status Code: " + response.code());
		}

		if (InputStream.class.equals(clazz)) {
			return (T) response.body().byteStream();
		} else if (Response.class.equals(clazz)) {
			return (T) response;
		} else if (String.class.equals(clazz)) {
			return (T) response.body().string();
		} else if (JSONObject.class.equals(clazz)) {
			String jsonString = response.body().string();
			try {
				return (T) new JSONObject(jsonString);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				return null;
			}
		} else if (JSONArray.class.equals(clazz)) {
			String jsonString = response.body().string();
			try {
				return (T) new JSONArray(jsonString);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				return null;
			}
		} else {
			// The response is closed before throwing, because no caller receives it to close it.
			AppUtils.closeResponse(response);
			throw new RuntimeException("Unsupported Return Type: "
					+ clazz.getCanonicalName());
		}
	}

	public Request.Builder newRequestBuilder(String url) {
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);

		// Add app specific headers only for the app's own hosts
		if (urlPattern.matcher(url).matches()) {
			if (StringUtils.isNotEmpty(source)) {
				requestBuilder.addHeader("ixiSrc", source);
				requestBuilder.addHeader("clientId", source);
			}

			if (StringUtils.isNotEmpty(authToken)) {
				requestBuilder.addHeader("Authorization", "Bearer " + authToken);
			}

			if (StringUtils.isNotEmpty(apiKey)) {
				requestBuilder.addHeader("apiKey", apiKey);
			}

			requestBuilder.addHeader("appVersion", Integer.toString(appVersion));
			requestBuilder.addHeader("deviceId", deviceId);
			requestBuilder.addHeader("uuid", uuid);
		}

		return requestBuilder;
	}

	public Response executeWithTimeout(Request request, long timeoutInMilli,
			int... retries) throws IOException {
		// A copy of the shared client carries these timeouts, so other requests keep their own.
		OkHttpClient timeoutClient = client.clone();
		// Each setting limits one phase on its own, not the whole call. With 5000, a connect, each
		// read and each write may each take up to 5 s.
		timeoutClient.setConnectTimeout(timeoutInMilli, TimeUnit.MILLISECONDS);
		timeoutClient.setReadTimeout(timeoutInMilli, TimeUnit.MILLISECONDS);
		timeoutClient.setWriteTimeout(timeoutInMilli, TimeUnit.MILLISECONDS);

		return executeWithRetries(timeoutClient, request, retries);
	}

	public Response executeWithRetries(Request request, int... retries)
			throws IOException {
		return executeWithRetries(client, request, retries);
	}

	private Response executeWithRetries(OkHttpClient client, Request request,
			int... retries) throws IOException {
		// retries[0] counts extra attempts, because the loop allows numTries + 1 calls. With no
		// argument up to 2 calls are made, and a negative value makes none and ends in the
		// IOException below.
		int numTries = 1;
		if (retries.length > 0)
			numTries = retries[0];

		int i = 0;
		Response response = null;
		// Only a thrown exception leads to another attempt; an HTTP error response ends the loop
		// at once.
		for (; i <= numTries && response == null; i++) {
			try {
				response = client.newCall(request).execute();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		if (response != null && response.isSuccessful()) {
			return response;
		}

		String errorMsg = request.method() + " " + request.urlString() + " ";

		if (response != null)
			errorMsg += "failed with code: " + response.code() + ". ";
		else
			errorMsg += "failed. ";

		// i equals the number of calls made, for example 3 when retries is 2 and every call threw.
		errorMsg += "Attempts: " + i;

		Log.e(TAG, errorMsg);
		// A non-successful response is logged but still returned, leaving the status check to the
		// caller, as callChecked does.
		if (response == null)
			throw new IOException(errorMsg);

		return response;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setSource(String source) {
		this.source = resolveSource(context, source);
	}

	/**
	 * The package name picks the code, and only the literal source MICROMAX changes it, for three
	 * packages. Any other value, null included, takes the default branch, and unknown packages get
	 * the same code as com.jalrono.
	 */
	private static String resolveSource(Context context, String source) {
		String packageName = context.getPackageName();

		if ("com.jalrono".equals(packageName)) {
			if ("MICROMAX".equals(source)) {
				return "mmxmaad";
			} else {
				return "iximaad";
			}
		} else if ("com.jalrono.train.ixitrain".equals(packageName)) {
			if ("MICROMAX".equals(source)) {
				return "mmxmatr";
			} else {
				return "iximatr";
			}
		} else if ("com.jalrono.cabs".equals(packageName)) {
			if ("MICROMAX".equals(source)) {
				return "mmxmacb";
			} else {
				return "iximacb";
			}
		} else if ("com.jalrono.mypnr".equals(packageName)) {
			return "iximapr";
		} else if ("com.jalrono.bus".equals(packageName)) {
			return "iximabs";
		} else {
			return "iximaad";
		}
	}

	/**
	 * Returns the resolved code, not the value passed to setSource.
	 */
	public String getSource() {
		return source;
	}
}
