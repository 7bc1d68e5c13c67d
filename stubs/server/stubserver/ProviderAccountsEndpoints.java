/*
 * Stand-in backend: the signed-in user's linked cab-provider accounts (Ola, Uber). It lists the
 * providers the backend enables (stubs/data/provider_accounts.json), stores the provider token the
 * app posts for the user (checking the request id the app computes over the posted values and
 * that the provider's sign-in service issued the token), removes stored credentials, and refreshes
 * a stored token with its refresh token. Linked accounts live on the user
 * (Accounts.User.providerAccounts), which the sign-in answer reports as "accounts".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class ProviderAccountsEndpoints implements Module {
    private final JSONArray providers;
    private final JSONArray signInPages;

    public ProviderAccountsEndpoints() {
        try {
            JSONObject data = new JSONObject(StubServer.data("provider_accounts.json"));
            providers = data.getJSONArray("providers");
            signInPages = data.getJSONArray("signInPages");
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/provider_accounts.json", e);
        }
    }

    @Override
    public void register(StubServer server) {
        Accounts accounts = server.module(Accounts.class);
        ProviderSignInPages signIn = server.module(ProviderSignInPages.class);

        server.on("GET", "/api/v2/cabs/login/providers", call -> {
            JSONArray enabled = new JSONArray();
            for (int i = 0; i < providers.length(); i++) {
                JSONObject p = providers.getJSONObject(i);
                if (p.optBoolean("enabled")) {
                    enabled.put(Reply.obj("_id", p.getInt("_id"), "name", p.optString("name"),
                            "authURL", p.optString("authURL"), "signupURL", p.optString("signupURL")));
                }
            }
            return Reply.data(enabled);
        });

        server.on("POST", "/api/v2/cabs/credentials", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            JSONObject body = call.json();
            if (!requestId(body).equals(call.header("rqId"))) {
                return Reply.error(400, "Request could not be verified");
            }
            int providerId = body.optInt("pId");
            if (!enabled(providerId)) {
                return Reply.error(400, "Provider " + providerId + " is not supported");
            }
            String token = body.optString("token", null);
            Integer issuer = signIn.providerOf(token);
            if (issuer == null || issuer != providerId) {
                return Reply.error(400, "The provider did not issue this token");
            }
            JSONObject account = Reply.obj("token", token, "rfToken", body.opt("rfToken"),
                    "tokenType", body.opt("tokenType"), "scope", body.opt("scope"), "expiryTime", body.opt("expiryTime"));
            synchronized (user.providerAccounts) {
                user.providerAccounts.put(providerId, account);
            }
            return Reply.data(Reply.obj("status", "success"));
        });

        server.on("DELETE", "/api/v2/cabs/credentials", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            String ids = call.query("providers");
            if (ids == null || ids.isEmpty()) {
                return Reply.error(400, "providers is required");
            }
            synchronized (user.providerAccounts) {
                for (String id : ids.split(",")) {
                    user.providerAccounts.remove(Integer.valueOf(id.trim()));
                }
            }
            return Reply.data(Reply.obj("status", "success"));
        });

        server.on("POST", "/api/v2/cabs/token", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            int providerId = Integer.parseInt(call.param("pId"));
            String refreshToken = call.param("rfToken");
            synchronized (user.providerAccounts) {
                JSONObject account = user.providerAccounts.get(providerId);
                if (account == null || refreshToken == null || !refreshToken.equals(account.optString("rfToken", null))) {
                    return Reply.error(400, "No account with this refresh token");
                }
                account.put("token", signIn.issue(providerId));
                account.put("rfToken", Accounts.randomHex(20));
                account.put("expiryTime", System.currentTimeMillis() + lifetimeSeconds(providerId) * 1000);
                return Reply.data(Reply.obj("token", account.get("token"), "rfToken", account.get("rfToken"),
                        "tokenType", account.opt("tokenType"), "scope", account.opt("scope"),
                        "expiryTime", account.get("expiryTime")));
            }
        });
    }

    /**
     * The request id the app sends with a credentials post: Base64 of the posted values that are
     * present, in this order, each followed by "~", then the request time.
     */
    static String requestId(JSONObject body) {
        StringBuilder id = new StringBuilder();
        for (String key : new String[]{"email", "uId", "mobile", "rfCode", "name", "pId", "token", "rfToken",
                "tokenType", "scope", "expiryTime"}) {
            if (body.has(key) && !body.isNull(key)) {
                id.append(body.opt(key)).append('~');
            }
        }
        id.append(body.optString("requestTime"));
        return Base64.getEncoder().encodeToString(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean enabled(int providerId) {
        for (int i = 0; i < providers.length(); i++) {
            JSONObject p = providers.optJSONObject(i);
            if (p.optInt("_id") == providerId && p.optBoolean("enabled")) {
                return true;
            }
        }
        return false;
    }

    private long lifetimeSeconds(int providerId) {
        for (int i = 0; i < signInPages.length(); i++) {
            if (signInPages.optJSONObject(i).optInt("providerId") == providerId) {
                return signInPages.optJSONObject(i).optLong("tokenLifetimeSeconds");
            }
        }
        return 0;
    }
}
