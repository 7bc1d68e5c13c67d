package com.jalrono.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds the server environment the app talks to, and checks connectivity. Every environment is a
 * host under travelportal.example, the domain HttpClient sends the app's headers to.
 */
public final class NetworkUtils {

    public static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Server environments. Enums are Serializable, so one travels as an intent extra.
     */
    public enum Environment {
        PROD("www.travelportal.example"),
        NEO("neo.travelportal.example"),
        BUILD1("build1.travelportal.example"),
        BUILD2("build2.travelportal.example"),
        BUILD3("build3.travelportal.example"),
        BUILD4("build4.travelportal.example"),
        APP1("app1.travelportal.example"),
        APP2("app2.travelportal.example"),
        APP3("app3.travelportal.example"),
        APP4("app4.travelportal.example");

        private final String host;

        Environment(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }

        /**
         * Looks an environment up by its name, ignoring case. Null for a null or unknown name.
         */
        public static Environment fromName(String name) {
            for (Environment environment : values()) {
                if (environment.name().equalsIgnoreCase(name)) {
                    return environment;
                }
            }
            return null;
        }
    }

    private static final String IMAGE_HOST = "images.travelportal.example";

    private static Environment environment = Environment.PROD;

    private NetworkUtils() {
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(Environment environment) {
        NetworkUtils.environment = environment;
    }

    /**
     * Scheme and host of the current environment, without a trailing slash.
     */
    public static String getBaseUrl() {
        return "https://" + environment.getHost();
    }

    /**
     * Base of user pictures and other images, the same for every environment.
     */
    public static String getImageBaseUrl() {
        return "https://" + IMAGE_HOST;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
