/*
 * Stand-in backend: one request as the server received it.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one received HTTP request: the body is decoded as UTF-8 and the query parsed when built,
 * while form fields are parsed once, on first use, and only for a form-urlencoded Content-Type.
 * param() tries the query, then the form, then a top-level field of a body starting with "{";
 * header() ignores case; bearer() treats an empty or "null" token as absent.
 */
public final class Call {
    public final String method;
    public final String host;
    public final String path;
    public final String rawQuery;
    public final String body;
    private final Map<String, List<String>> headers;
    private final Map<String, String> query;
    private Map<String, String> form;

    Call(String method, String host, String path, String rawQuery, Map<String, List<String>> headers, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.rawQuery = rawQuery;
        this.headers = headers;
        this.body = new String(body, StandardCharsets.UTF_8);
        this.query = parse(rawQuery);
    }

    /** A header, its name in any case; null when absent. */
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public String bearer() {
        String auth = header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = auth.substring(7).trim();
        return token.isEmpty() || token.equals("null") ? null : token;
    }

    public String query(String name) {
        return query.get(name);
    }

    /** A field of a form-encoded body. */
    public String form(String name) {
        if (form == null) {
            String type = header("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parse(body) : Collections.emptyMap();
        }
        return form.get(name);
    }

    /** A query parameter, else a form field, else a top-level field of a JSON body. */
    public String param(String name) {
        String value = query(name);
        if (value == null) {
            value = form(name);
        }
        if (value == null && body.trim().startsWith("{")) {
            JSONObject json = json();
            if (json.has(name) && !json.isNull(name)) {
                value = String.valueOf(json.opt(name));
            }
        }
        return value;
    }

    public JSONObject json() {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + body, e);
        }
    }

    public JSONArray jsonArray() {
        try {
            return new JSONArray(body);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array: " + body, e);
        }
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                out.put(key, value);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return method + " " + host + path + (rawQuery == null ? "" : "?" + rawQuery);
    }
}
