/*
 * Stand-in backend: the endpoints of the app's start-up chain — the remote constants, install
 * attribution, the legacy cookie migration and the session refresh.
 */
package stubserver;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StartEndpoints implements Module {
    /** The remote constants file the app fetches; a run or test may change it. */
    public JSONObject remoteConstants;
    /** Install attribution known to the server, by "<deviceId>/<package>". */
    public final Map<String, String> attributions = new LinkedHashMap<>();
    /** When set, the attribution lookup answers 500, as a failing server would. */
    public boolean attributionDown;

    public StartEndpoints() {
        try {
            remoteConstants = new JSONObject(StubServer.data("remote_constants.json"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException("stubs/data/remote_constants.json", e);
        }
        // A run or test class may start the phone as a partner's install (-Dphone.attribution=MICROMAX).
        if (System.getProperty("phone.attribution") != null) {
            attributions.put(System.getProperty("phone.androidId", "5e1f0c9d2b7a4e36") + "/com.jalrono.cabs",
                    System.getProperty("phone.attribution"));
        }
    }

    @Override
    public void register(StubServer server) {
        Accounts accounts = server.module(Accounts.class);

        server.on("GET", "/static/appupdater/*", call -> Reply.json(remoteConstants));

        server.on("GET", "/rest/api/v_1/devices/*", call -> {
            if (attributionDown) {
                return Reply.text(500, "attribution service unavailable");
            }
            String key = call.path.substring("/rest/api/v_1/devices/".length());
            String attribution;
            synchronized (attributions) {
                attribution = attributions.get(key);
            }
            return attribution == null ? Reply.text(404, "no attribution for " + key)
                    : Reply.json(Reply.obj("attribution", attribution));
        });

        server.on("POST", "/rest/api/v_1/devices", call -> {
            String device = call.param("deviceId");
            String attribution = call.param("attribution");
            String pkg = call.param("packageName");
            if (device == null || attribution == null || pkg == null) {
                return Reply.text(400, "deviceId, attribution and packageName are required");
            }
            synchronized (attributions) {
                attributions.put(device + "/" + pkg, attribution);
            }
            return Reply.json(Reply.obj("status", "success"));
        });

        // A login kept from the old cookie-based site: the cookie names the user.
        server.on("POST", "/api/v2/oauth/migrate", call -> {
            String cookie = cookie(call, "fbLogin");
            Accounts.User user = cookie == null ? null : accounts.byLegacyCookie(cookie);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "No login to migrate");
            }
            return Reply.data(accounts.loginSuccess(user, accounts.signIn(user)));
        });

        server.on("POST", "/api/v2/oauth/userinfo", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            return Reply.data(accounts.loginSuccess(user, call.bearer()));
        });
    }

    /** A cookie sent in the Cookie header, or as a header/field of its own. */
    static String cookie(Call call, String name) {
        String header = call.header("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        String value = call.header(name);
        return value != null ? value : call.param(name);
    }
}
