package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's GraphRequest, for the "me" request only. It answers, on the
 * main thread after the current message, with the signed-in user (FacebookSdk.setSignInUser) as
 * JSON: id, first_name, last_name, name, email, cut down to the "fields" parameter when one is
 * set.
 */
public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("id", FacebookSdk.userId);
            me.put("first_name", FacebookSdk.userFirstName);
            me.put("last_name", FacebookSdk.userLastName);
            me.put("name", FacebookSdk.userFirstName + " " + FacebookSdk.userLastName);
            me.put("email", FacebookSdk.userEmail);
            Object fields = parameters.get("fields");
            if (fields != null) {
                List<String> wanted = Arrays.asList(fields.toString().split(","));
                for (Iterator<String> keys = me.keys(); keys.hasNext(); ) {
                    if (!wanted.contains(keys.next())) {
                        keys.remove();
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
