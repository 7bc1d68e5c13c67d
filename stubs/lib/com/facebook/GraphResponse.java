package com.facebook;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse.
 */
public final class GraphResponse {
    /**
     * Unlike the SDK's GraphResponse, which also offers the request's error, raw response and
     * connection, this stub keeps only the JSON object.
     */
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
