/*
 * Stand-in backend: the app shell's content — the CMS texts its screens load (FAQ, cancellation
 * terms, invite-and-earn terms and sharing texts; stubs/data/cms_content.json) and the lookup of a
 * station or airport by its code that incoming links use (stubs/data/named_entities.json).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShellEndpoints implements Module {
    /** CMS content by "<page>/<identifier>/<token>"; a run or test may change it. */
    public JSONObject content;
    /** Stations and airports: code, type, name, r (region), la, ln. */
    public JSONArray namedEntities;

    public ShellEndpoints() {
        try {
            content = new JSONObject(StubServer.data("cms_content.json"));
            namedEntities = new JSONArray(StubServer.data("named_entities.json"));
        } catch (JSONException e) {
            throw new IllegalStateException("stubs/data/cms_content.json or named_entities.json", e);
        }
    }

    @Override
    public void register(StubServer server) {
        server.on("GET", "/action/content", call -> {
            if (!"cmsContent".equals(call.query("searchFor"))) {
                return Reply.text(404, "unknown content search " + call.query("searchFor"));
            }
            String key = call.query("page") + "/" + call.query("identifier") + "/" + call.query("token");
            Object item = content.opt(key);
            return item == null || key.startsWith("_") ? Reply.text(404, "no content " + key) : Reply.json(item);
        });

        // /api/v2/namedentity/code/<code>?type=<station|airport>&keys=<fields>: the entity's fields
        // named in keys (all when none), under "data".
        server.on("GET", "/api/v2/namedentity/code/*", call -> {
            String code = call.path.substring("/api/v2/namedentity/code/".length());
            String type = call.query("type");
            JSONObject entity = find(code, type == null || type.isEmpty() || "null".equals(type) ? null : type);
            if (entity == null) {
                return Reply.error(404, "No entity with code " + code + (type == null ? "" : " of type " + type));
            }
            String keys = call.query("keys");
            if (keys == null || keys.isEmpty()) {
                return Reply.data(entity);
            }
            JSONObject data = new JSONObject();
            for (String key : keys.split(",")) {
                if (entity.has(key.trim())) {
                    data.put(key.trim(), entity.get(key.trim()));
                }
            }
            return Reply.data(data);
        });
    }

    private JSONObject find(String code, String type) {
        for (int i = 0; i < namedEntities.length(); i++) {
            JSONObject entity = namedEntities.optJSONObject(i);
            if (entity != null && entity.optString("code").equalsIgnoreCase(code)
                    && (type == null || entity.optString("type").equalsIgnoreCase(type))) {
                return entity;
            }
        }
        return null;
    }
}
