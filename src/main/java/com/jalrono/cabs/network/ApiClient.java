/*
 * Holds one process-wide OkHttp client with 30-second connect, read and write timeouts, a 20 MiB
 * response cache in the app's cache directory and an in-memory cookie manager that accepts all
 * cookies. init builds this single instance and keeps the client key, secret, session token and
 * screen density next to it. It must run before the instance is used, and calling it again
 * replaces the earlier instance. The app code is worked out once, at construction, from the
 * package name and brand.
 */
package com.jalrono.cabs.network;

import android.content.Context;

import com.jalrono.lib.utils.AppInfo;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    public static final String TAG = "a";

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set only by init and stays null until the first successful call.
     */
    private static ApiClient instance;

    private OkHttpClient httpClient;

    private String appCode;
    private String clientKey;
    private String clientSecret;
    private String sessionToken;
    private int screenDensity;
    
    private Context context;

    private ApiClient(Context context, String appBrand, String clientKey, String clientSecret, String sessionToken) {
    	this.context=context;
        httpClient = new OkHttpClient();
        
        httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        httpClient.setReadTimeout(30, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(30, TimeUnit.SECONDS);
        
        appCode = resolveAppCode(context, appBrand); 
        this.clientKey = clientKey;
        this.clientSecret = clientSecret;
        this.sessionToken = sessionToken;
        screenDensity = AppInfo.getScreenDensity(context);
        
        File httpCacheDirectory = context.getCacheDir();
        int cacheSize = 20 * 1024 * 1024; // 20 MiB
        // If the cache cannot be created, cache stays null and is still passed to setCache, so the
        // client runs without a response cache.
        Cache cache = null;
        try {
            cache = new Cache(httpCacheDirectory, cacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        httpClient.setCache(cache);
        
        CookieManager cookieManager = new CookieManager();
        // ACCEPT_ALL stores cookies from every host, so cookies set by one response are sent again
        // on later requests to the matching host.
        cookieManager.setCookiePolicy( CookiePolicy.ACCEPT_ALL );
        httpClient.setCookieHandler( cookieManager );
    }

    public static void init(Context context, String appBrand, String clientKey, String clientSecret, String sessionToken) {
        try {
            // Any exception from the constructor is swallowed and instance is left as it was: null
            // after a failed first call, or the earlier client otherwise.
            instance = new ApiClient(context, appBrand, clientKey, clientSecret, sessionToken);
        } catch (Exception ignored) { }
    }
    
    /**
     * Picks a code from the package name first and then the brand. The brand matters only for the
     * first three packages. An unknown package gets the same code as the first package with a
     * non-special brand, so the cabs package with the special brand gives mmxmacb, and an unlisted
     * package gives iximaad.
     */
    private String resolveAppCode(Context context, String appBrand) {
        String pkgName = context.getPackageName();
        if ("com.jalrono".equals(pkgName)) {
            if ("MICROMAX".equals(appBrand)) {
                return "mmxmaad";
            } else {
                return "iximaad";
            }
        } else if ("com.jalrono.train.ixitrain".equals(pkgName)){
            if ("MICROMAX".equals(appBrand)) {
                return "mmxmatr";
            } else {
                return "iximatr";
            }
        } else if ("com.jalrono.cabs".equals(pkgName)){
            if ("MICROMAX".equals(appBrand)) {
                return "mmxmacb";
            } else {
                return "iximacb";
            }
        } else if ("com.jalrono.mypnr".equals(pkgName)){
            return "iximapr";
        } else if ("com.jalrono.bus".equals(pkgName)){
            return "iximabs";
        }
        return "iximaad";
    }
}
