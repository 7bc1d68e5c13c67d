/*
 * Stand-in backend: the app's user accounts and sessions. Users come from stubs/data/users.json
 * (passwords kept as salted SHA-256 hashes) and from sign-ups; each sign-in issues a random access
 * token that later calls carry as "Authorization: Bearer <token>".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Accounts implements Module {
    /** Error code for a missing, unknown or revoked session, as the app's auth code handles it. */
    public static final int INVALID_SESSION = 40103;
    public static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 3600;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static final class User {
        public String uid;
        public String email;
        String salt;
        String passwordHash;
        public String firstName;
        public String lastName;
        public String prefix;
        public String countryCode;
        public String mobile;
        public boolean mobileVerified;
        public boolean emailVerified;
        public String legacyCookie;
        /** Saved places ("home", "work"), as the app's profile JSON carries them. */
        public final JSONObject places = new JSONObject();
        /** Provider accounts linked on the server, by provider id. */
        public final Map<Integer, JSONObject> providerAccounts = new LinkedHashMap<>();

        public void setPassword(String password) {
            salt = randomHex(6);
            passwordHash = hash(salt, password);
        }

        public boolean checkPassword(String password) {
            return password != null && passwordHash != null && passwordHash.equals(hash(salt, password));
        }

        public String name() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();

    public Accounts() {
        try {
            JSONArray seed = new JSONArray(StubServer.data("users.json"));
            for (int i = 0; i < seed.length(); i++) {
                JSONObject u = seed.getJSONObject(i);
                User user = new User();
                user.uid = u.getString("uid");
                user.email = u.optString("email", null);
                user.salt = u.optString("salt", null);
                user.passwordHash = u.optString("passwordHash", null);
                user.firstName = u.optString("firstName", null);
                user.lastName = u.optString("lastName", null);
                user.prefix = u.optString("prefix", null);
                user.countryCode = u.optString("countryCode", null);
                user.mobile = u.optString("mobile", null);
                user.mobileVerified = u.optBoolean("mobileVerified");
                user.emailVerified = u.optBoolean("emailVerified");
                user.legacyCookie = u.optString("legacyCookie", null);
                users.add(user);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/users.json", e);
        }
    }

    @Override
    public void register(StubServer server) {
        // Sign-in endpoints are registered by their own module (AuthEndpoints).
    }

    public synchronized User addUser(String email, String password, String firstName, String lastName, String prefix, String mobile) {
        User user = new User();
        user.uid = "u" + (1001 + users.size() + RANDOM.nextInt(1000) * 1000);
        user.email = email;
        user.setPassword(password);
        user.firstName = firstName;
        user.lastName = lastName;
        user.prefix = prefix;
        user.mobile = mobile;
        users.add(user);
        return user;
    }

    public synchronized User byEmail(String email) {
        for (User user : users) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User byMobile(String mobile) {
        for (User user : users) {
            if (user.mobile != null && user.mobile.equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    public synchronized User byUid(String uid) {
        for (User user : users) {
            if (user.uid.equals(uid)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose linked account with the provider holds this token ("token" of providerAccounts). */
    public synchronized User byProviderToken(int providerId, String token) {
        for (User user : users) {
            JSONObject account = user.providerAccounts.get(providerId);
            if (token != null && account != null && token.equals(account.optString("token"))) {
                return user;
            }
        }
        return null;
    }

    public synchronized User byLegacyCookie(String cookie) {
        for (User user : users) {
            if (user.legacyCookie != null && user.legacyCookie.equals(cookie)) {
                return user;
            }
        }
        return null;
    }

    /** A new session for the user; its token is what the app sends back as Bearer. */
    public synchronized String signIn(User user) {
        String token = randomHex(24);
        sessions.put(token, user.uid);
        return token;
    }

    public synchronized void signOut(String token) {
        sessions.remove(token);
    }

    /** The user whose session token the call carries, or null. */
    public synchronized User user(Call call) {
        String token = call.bearer();
        String uid = token == null ? null : sessions.get(token);
        return uid == null ? null : byUid(uid);
    }

    /** The reply the app's AuthResponseParser reads as a LoginSuccess for this user and token. */
    public JSONObject loginSuccess(User user, String token) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("fn", user.firstName);
        info.put("ln", user.lastName);
        info.put("name", user.name());
        info.put("email", user.email);
        info.put("mobile", user.mobile);
        info.put("prefix", user.prefix);
        info.put("countryCode", user.countryCode);
        info.put("isPhNoVerified", user.mobileVerified);
        info.put("emailVerified", user.emailVerified);
        JSONObject accounts = new JSONObject();
        for (Map.Entry<Integer, JSONObject> account : user.providerAccounts.entrySet()) {
            accounts.put(String.valueOf(account.getKey()), account.getValue());
        }
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        data.put("expires_in", TOKEN_LIFETIME_SECONDS);
        data.put("token_type", "bearer");
        data.put("uid", user.uid);
        data.put("otp", !user.mobileVerified);
        data.put("accounts", accounts);
        data.put("info", info);
        // AuthResponseParser reads the saved places beside info, not in it.
        data.put("places", user.places);
        return data;
    }

    static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }
}
