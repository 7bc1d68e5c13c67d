/*
 * Stand-in of the cab providers' OAuth sign-in services: Ola's and Uber's authorize and sign-up
 * pages, on the hosts the app's authorize URLs name. The rider counts as signed in with the
 * provider already, so a page answers at once with a redirect to the redirect_uri its URL
 * carries: response_type=token puts a new access token in the fragment (implicit grant),
 * response_type=code an authorization code in the query. The pages, the clients and their
 * registered redirect URIs come from stubs/data/provider_accounts.json; an unknown client or a
 * redirect URI not registered for it gets an error page and no redirect, as OAuth asks. The
 * tokens and codes handed out are kept, so the app's backend can check the ones it is given.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProviderSignInPages implements Module {
    private final JSONObject data;
    /** Each access token or code handed out, with the provider id it belongs to. */
    private final Map<String, Integer> issued = new LinkedHashMap<>();

    public ProviderSignInPages() {
        try {
            data = new JSONObject(StubServer.data("provider_accounts.json"));
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/provider_accounts.json", e);
        }
    }

    @Override
    public void register(StubServer server) {
        JSONArray pages = data.optJSONArray("signInPages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            int providerId = page.optInt("providerId");
            long lifetime = page.optLong("tokenLifetimeSeconds");
            JSONArray paths = page.optJSONArray("paths");
            for (int j = 0; j < paths.length(); j++) {
                server.on("GET", page.optString("host"), paths.optString(j), call -> authorize(providerId, lifetime, call));
            }
        }
    }

    /** The provider id a token or code was handed out for, or null if this service never issued it. */
    public synchronized Integer providerOf(String token) {
        return token == null ? null : issued.get(token);
    }

    /** A new access token of the provider, as its token service would give one. */
    public synchronized String issue(int providerId) {
        String token = Accounts.randomHex(20);
        issued.put(token, providerId);
        return token;
    }

    private Reply authorize(int providerId, long lifetime, Call call) {
        String clientId = call.query("client_id");
        String redirectUri = call.query("redirect_uri");
        JSONObject client = client(clientId);
        if (client == null || client.optInt("providerId") != providerId) {
            return Reply.text(400, "Unknown client_id: " + clientId);
        }
        if (redirectUri == null || !registered(client, redirectUri)) {
            return Reply.text(400, "redirect_uri " + redirectUri + " is not registered for " + clientId);
        }
        String state = call.query("state");
        String type = call.query("response_type");
        if ("token".equals(type)) {
            return Reply.redirect(redirectUri + "#" + params("access_token", issue(providerId), "token_type", "bearer",
                    "expires_in", String.valueOf(lifetime), "scope", call.query("scope"), "state", state));
        }
        String separator = redirectUri.contains("?") ? "&" : "?";
        if ("code".equals(type)) {
            return Reply.redirect(redirectUri + separator + params("code", issue(providerId), "state", state));
        }
        return Reply.redirect(redirectUri + separator + params("error", "unsupported_response_type", "state", state));
    }

    private JSONObject client(String clientId) {
        JSONArray clients = data.optJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.optJSONObject(i).optString("clientId").equals(clientId)) {
                return clients.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean registered(JSONObject client, String redirectUri) {
        JSONArray uris = client.optJSONArray("redirectUris");
        for (int i = 0; i < uris.length(); i++) {
            if (uris.optString(i).equals(redirectUri)) {
                return true;
            }
        }
        return false;
    }

    /** "k=v&k=v", each value URL-encoded; null values are left out. */
    private static String params(String... keysAndValues) {
        StringBuilder out = new StringBuilder();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] != null) {
                    out.append(out.length() > 0 ? "&" : "").append(keysAndValues[i]).append('=')
                            .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8").replace("+", "%20"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
