/*
 * Stand-in backend: the app's sign-in, sign-up and account endpoints (/api/v2/oauth/*,
 * /api/v3/users/*) and the push-id sync. Passwords are checked against Accounts' salted hashes,
 * every call that needs a user is checked against its Bearer session, and each one-time code goes
 * out as an SMS to the user's phone (the phone stand-in delivers it to the app) or, for an
 * account without a phone, as a mail. Social tokens of the sign-in stand-ins name their user:
 * "facebook:<email>", "google:<email>", "truecaller:<phone>:<email>~<signature>", and the partner
 * SSO app's code "micromax:<email>:<prefix>:<number>:<first>:<last>". Settings (SMS text, code
 * length and life, missed-call number, dial codes) come from stubs/data/auth.json.
 */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AuthEndpoints implements Module {
    /** Error codes as the app's auth screens handle them. */
    public static final int WRONG_CREDENTIALS = 1002;
    public static final int INVALID_SOCIAL_TOKEN = 1003;
    public static final int INVALID_REQUEST = 1010;
    public static final int EMAIL_REGISTERED = 1011;
    public static final int MOBILE_REGISTERED = 1012;
    public static final int WRONG_OLD_PASSWORD = 1021;
    public static final int WRONG_OTP = 1071;
    public static final int OTP_EXPIRED = 1072;
    public static final int NO_MISSED_CALL = 1073;
    public static final int UNKNOWN_EMAIL = 40005;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A text message the server sent. */
    public static final class Sms {
        public final String from;
        public final String to;
        public final String text;

        Sms(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    private static final class Otp {
        final String code;
        final long expiresAt;

        Otp(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private final JSONObject settings;
    private final Map<String, Otp> otps = new LinkedHashMap<>();
    private final List<Sms> outbox = new ArrayList<>();
    /** Mails sent (to, text), for accounts without a phone. */
    public final List<String[]> mails = new ArrayList<>();
    private final Set<String> missedCalls = new HashSet<>();
    /** Partner identities (MMX, Truecaller) waiting for a sign-up, by the key handed to the app. */
    private final Map<String, JSONObject> pendingSignUps = new LinkedHashMap<>();
    /** Push ids synced, by "user:<uid>" or "device:<deviceId>". */
    public final Map<String, String> pushIds = new LinkedHashMap<>();

    public AuthEndpoints() {
        try {
            settings = new JSONObject(StubServer.data("auth.json"));
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/auth.json", e);
        }
    }

    /** The SMS sent to a number (all, for null) and not yet taken; the phone takes them to deliver. */
    public synchronized List<Sms> takeSms(String to) {
        List<Sms> out = new ArrayList<>();
        for (Iterator<Sms> it = outbox.iterator(); it.hasNext(); ) {
            Sms sms = it.next();
            if (to == null || sms.to.equals(to)) {
                out.add(sms);
                it.remove();
            }
        }
        return out;
    }

    /** The phone network: a call from a number reached another; calls to the missed-call line count. */
    public synchronized void callReceived(String from, String to) {
        if (settings.optString("missedCallNumber").equals(to)) {
            missedCalls.add(from);
        }
    }

    @Override
    public void register(StubServer server) {
        Accounts accounts = server.module(Accounts.class);

        server.on("POST", "/api/v2/oauth/login", call -> login(accounts, call));

        server.on("PUT", "/api/v2/oauth/signup", call -> {
            String email = call.param("email");
            String password = call.param("password");
            String firstName = call.param("firstName");
            String prefix = call.param("prefix");
            String phNo = call.param("phNo");
            if (isEmpty(email) || isEmpty(firstName) || isEmpty(password)) {
                return Reply.error(INVALID_REQUEST, "First name, email and password are required");
            }
            if (password.length() < 8) {
                return Reply.error(INVALID_REQUEST, "Password length should be minimum 8 characters");
            }
            if (accounts.byEmail(email) != null) {
                return Reply.error(EMAIL_REGISTERED, "This email is already registered");
            }
            if (!isEmpty(phNo) && accounts.byMobile(phNo) != null) {
                return Reply.error(MOBILE_REGISTERED, "This mobile number is already registered");
            }
            String key = call.param("key");
            if (!isEmpty(key)) {
                synchronized (this) {
                    if (pendingSignUps.remove(key) == null) {
                        return Reply.error(INVALID_REQUEST, "This sign-up link has expired");
                    }
                }
            }
            Accounts.User user = accounts.addUser(email, password, firstName, call.param("lastName"),
                    isEmpty(phNo) ? null : prefix, isEmpty(phNo) ? null : phNo);
            user.countryCode = isEmpty(phNo) ? null : call.param("countryCode");
            return Reply.data(accounts.loginSuccess(user, accounts.signIn(user)));
        });

        server.on("POST", "/api/v3/users/sendotp", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            String prefix = call.param("prefix");
            String phNo = call.param("phNo");
            if (isEmpty(phNo) || !signed(call, prefix, phNo)) {
                return Reply.error(INVALID_REQUEST, "Invalid request");
            }
            if (!phNo.equals(user.mobile) || !prefix.equals(user.prefix)) {
                return Reply.error(INVALID_REQUEST, "This number is not on your account");
            }
            sendSms(prefix + phNo, String.format(settings.optString("otpSms"), newOtp("mobile:" + prefix + phNo)));
            return Reply.data(Reply.obj("sent", true));
        });

        server.on("POST", "/api/v3/users/signup/verifyotp", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            return verifyMobile(accounts, user, call, user.prefix, user.mobile, call.param("otp"));
        });

        server.on("POST", "/api/v3/users/verifyotp", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            String prefix = call.param("prefix");
            String phNo = call.param("phNo");
            if (!String.valueOf(phNo).equals(user.mobile) || !String.valueOf(prefix).equals(user.prefix)) {
                return Reply.error(INVALID_REQUEST, "This number is not on your account");
            }
            return verifyMobile(accounts, user, call, prefix, phNo, call.param("otp"));
        });

        server.on("POST", "/api/v3/users/verify/call", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            String number = call.param("prefix") + call.param("phNo");
            synchronized (this) {
                if (!number.equals(user.prefix + user.mobile) || !missedCalls.remove(number)) {
                    return Reply.error(NO_MISSED_CALL, "No missed call received yet");
                }
            }
            user.mobileVerified = true;
            return Reply.data(accounts.loginSuccess(user, call.bearer()));
        });

        server.on("POST", "/api/v3/users/forgot/password", call -> {
            String email = call.param("email");
            if (isEmpty(email) || !signed(call, email)) {
                return Reply.error(INVALID_REQUEST, "Invalid request");
            }
            Accounts.User user = accounts.byEmail(email);
            if (user == null) {
                return Reply.error(UNKNOWN_EMAIL, "No account exists with this email");
            }
            String code = newOtp("reset:" + user.email.toLowerCase());
            if (!isEmpty(user.mobile)) {
                sendSms(user.prefix + user.mobile, String.format(settings.optString("otpSms"), code));
                return Reply.data(Reply.obj("attr", user.prefix + " " + user.mobile, "channel", "SMS"));
            }
            synchronized (this) {
                mails.add(new String[]{user.email, String.format(settings.optString("resetMail"), code)});
            }
            return Reply.data(Reply.obj("attr", user.email, "channel", "EMAIL"));
        });

        server.on("POST", "/api/v2/oauth/forgot/password", call -> {
            String[] parts = decode(call.param("token")).split("~", 3);
            if (parts.length < 3) {
                return Reply.error(INVALID_REQUEST, "Invalid request");
            }
            Accounts.User user = accounts.byEmail(parts[0]);
            if (user == null) {
                return Reply.error(UNKNOWN_EMAIL, "No account exists with this email");
            }
            Reply wrong = checkOtp("reset:" + user.email.toLowerCase(), parts[1]);
            if (wrong != null) {
                return wrong;
            }
            if (parts[2].length() < 8) {
                return Reply.error(INVALID_REQUEST, "Password length should be minimum 8 characters");
            }
            user.setPassword(parts[2]);
            return Reply.data(accounts.loginSuccess(user, accounts.signIn(user)));
        });

        server.on("PUT", "/api/v2/oauth/reset/password", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            if (!user.checkPassword(call.param("old_pass"))) {
                return Reply.error(WRONG_OLD_PASSWORD, "Your old password is incorrect");
            }
            String newPassword = call.param("new_pass");
            if (newPassword == null || newPassword.length() < 8) {
                return Reply.error(INVALID_REQUEST, "Password length should be minimum 8 characters");
            }
            user.setPassword(newPassword);
            return Reply.data(Reply.obj("status", "success"));
        });

        server.on("POST", "/api/v2/oauth/user", call -> {
            Accounts.User user = accounts.user(call);
            if (user == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            String firstName = call.param("firstName");
            String prefix = call.param("prefix");
            String phNo = call.param("phNo");
            if (isEmpty(firstName) || isEmpty(phNo) || isEmpty(prefix)) {
                return Reply.error(INVALID_REQUEST, "Name and mobile number are required");
            }
            Accounts.User owner = accounts.byMobile(phNo);
            if (owner != null && owner != user) {
                return Reply.error(MOBILE_REGISTERED, "This mobile number is already registered");
            }
            String email = call.param("email");
            if (!isEmpty(email) && !email.equalsIgnoreCase(user.email)) {
                if (accounts.byEmail(email) != null) {
                    return Reply.error(EMAIL_REGISTERED, "This email is already registered");
                }
                user.email = email;
            }
            user.firstName = firstName;
            if (!isEmpty(call.param("lastName"))) {
                user.lastName = call.param("lastName");
            }
            if (!phNo.equals(user.mobile) || !prefix.equals(user.prefix)) {
                user.mobile = phNo;
                user.prefix = prefix;
                user.countryCode = settings.optJSONObject("dialCodes").optString(prefix, null);
                user.mobileVerified = false;
            }
            return Reply.data(accounts.loginSuccess(user, call.bearer()));
        });

        server.on("POST", "/api/v2/oauth/logout", call -> {
            if (accounts.user(call) == null) {
                return Reply.error(Accounts.INVALID_SESSION, "Session expired, please login again");
            }
            accounts.signOut(call.bearer());
            return Reply.data(Reply.obj("status", "success"));
        });

        server.on("POST", "/api/v2/users/sync/notification/tokens", call -> {
            String id = null;
            for (int i = 0; i < call.json().getJSONArray("serviceIdentifiers").length(); i++) {
                JSONObject service = call.json().getJSONArray("serviceIdentifiers").getJSONObject(i);
                if ("CLEVERTAP".equals(service.optString("client"))) {
                    id = service.optString("fieldValue", null);
                }
            }
            if (isEmpty(id)) {
                return Reply.text(400, "no CLEVERTAP identifier");
            }
            Accounts.User user = accounts.user(call);
            synchronized (this) {
                pushIds.put(user != null ? "user:" + user.uid : "device:" + call.header("deviceId"), id);
            }
            return Reply.data(Reply.obj("status", "success"));
        });
    }

    private Reply login(Accounts accounts, Call call) throws JSONException {
        String grant = String.valueOf(call.param("grant_type"));
        String token = call.param("token");
        if (isEmpty(token)) {
            return Reply.error(INVALID_REQUEST, "Missing token");
        }
        Accounts.User user;
        switch (grant) {
            case "pw": {
                String[] parts = decode(token).split("~", 2);
                user = parts.length == 2 ? accounts.byEmail(parts[0]) : null;
                if (user == null || !user.checkPassword(parts[1])) {
                    return Reply.error(WRONG_CREDENTIALS, "Invalid email or password");
                }
                break;
            }
            case "fb":
            case "go": {
                String scheme = grant.equals("fb") ? "facebook:" : "google:";
                if (!token.startsWith(scheme) || token.length() == scheme.length()) {
                    return Reply.error(INVALID_SOCIAL_TOKEN, "Could not verify your account, please try again");
                }
                String email = token.substring(scheme.length());
                user = accounts.byEmail(email);
                if (user == null) {
                    // A first social sign-in opens the account; the profile (name, phone) follows.
                    user = accounts.addUser(email, Accounts.randomHex(12), null, null, null, null);
                }
                break;
            }
            case "tc": {
                String[] parts = token.split("~", 2)[0].split(":", 3);
                if (parts.length < 3 || !parts[0].equals("truecaller")) {
                    return Reply.error(INVALID_SOCIAL_TOKEN, "Could not verify your Truecaller profile");
                }
                String[] phone = splitPhone(parts[1]);
                user = accounts.byEmail(parts[2]);
                if (user == null && phone != null) {
                    Accounts.User byPhone = accounts.byMobile(phone[1]);
                    user = byPhone != null && phone[0].equals(byPhone.prefix) ? byPhone : null;
                }
                if (user == null) {
                    return Reply.data(newcomer(phone, null, null, parts[2]));
                }
                break;
            }
            case "mmx": {
                String[] parts = token.split(":", 6);
                if (parts.length < 6 || !parts[0].equals("micromax")) {
                    return Reply.error(INVALID_SOCIAL_TOKEN, "Could not verify your partner account");
                }
                user = accounts.byEmail(parts[1]);
                if (user == null) {
                    return Reply.data(newcomer(new String[]{parts[2], parts[3]}, parts[4], parts[5], parts[1]));
                }
                break;
            }
            default:
                return Reply.error(INVALID_REQUEST, "Unsupported grant type " + grant);
        }
        return Reply.data(accounts.loginSuccess(user, accounts.signIn(user)));
    }

    /** A partner's user with no account yet: the details the sign-up form starts from, and its key. */
    private synchronized JSONObject newcomer(String[] phone, String firstName, String lastName, String email) throws JSONException {
        String key = Accounts.randomHex(16);
        JSONObject data = Reply.obj("fn", firstName, "ln", lastName, "token", key);
        if (phone != null) {
            data.put("contactNumber", Reply.obj("prefix", phone[0], "number", phone[1]));
            data.put("ad", Reply.obj("countryCode", settings.optJSONObject("dialCodes").optString(phone[0], null)));
        }
        pendingSignUps.put(key, Reply.obj("email", email));
        return data;
    }

    /** "+919876543210" as {"+91", "9876543210"} by the known dial codes, or null. */
    private String[] splitPhone(String number) {
        JSONObject codes = settings.optJSONObject("dialCodes");
        for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
            String code = it.next();
            if (number.startsWith(code)) {
                return new String[]{code, number.substring(code.length())};
            }
        }
        return null;
    }

    private Reply verifyMobile(Accounts accounts, Accounts.User user, Call call, String prefix, String phNo, String otp)
            throws JSONException {
        Reply wrong = checkOtp("mobile:" + prefix + phNo, otp);
        if (wrong != null) {
            return wrong;
        }
        user.mobileVerified = true;
        return Reply.data(accounts.loginSuccess(user, call.bearer()));
    }

    /** Null when the code is the one last sent for the purpose and still valid; else the error. */
    private synchronized Reply checkOtp(String purpose, String code) {
        Otp otp = otps.get(purpose);
        if (otp == null || System.currentTimeMillis() > otp.expiresAt) {
            otps.remove(purpose);
            return Reply.error(OTP_EXPIRED, "Your OTP has expired, please request a new one");
        }
        if (!otp.code.equals(code)) {
            return Reply.error(WRONG_OTP, "The OTP you entered is incorrect");
        }
        otps.remove(purpose);
        return null;
    }

    private synchronized String newOtp(String purpose) {
        int digits = settings.optInt("otpDigits", 4);
        StringBuilder code = new StringBuilder();
        code.append(1 + RANDOM.nextInt(9));
        while (code.length() < digits) {
            code.append(RANDOM.nextInt(10));
        }
        otps.put(purpose, new Otp(code.toString(), System.currentTimeMillis() + settings.optLong("otpValidSeconds", 600) * 1000));
        return code.toString();
    }

    private synchronized void sendSms(String to, String text) {
        outbox.add(new Sms(settings.optString("smsSender"), to, text));
    }

    /** An SMS another service of the server sends to a phone from its own sender id. */
    public synchronized void sendSms(String from, String to, String text) {
        outbox.add(new Sms(from, to, text));
    }

    /**
     * Whether the call's signed token is the given values followed by the request's source,
     * device id and time, as the deviceId/deviceTime headers carry them.
     */
    private static boolean signed(Call call, String... values) {
        String[] parts = decode(call.param("token")).split("~", -1);
        if (parts.length != values.length + 3) {
            return false;
        }
        for (int i = 0; i < values.length; i++) {
            if (!parts[i].equals(values[i])) {
                return false;
            }
        }
        String source = call.header("ixiSrc");
        boolean sourceMatches = source == null ? parts[values.length].isEmpty() || parts[values.length].equals("null")
                : parts[values.length].equals(source);
        return sourceMatches && parts[values.length + 1].equals(call.header("deviceId"))
                && parts[values.length + 2].equals(call.header("deviceTime"));
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(String.valueOf(base64)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
