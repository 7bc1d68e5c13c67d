package io.keen.client.android;

import android.content.Context;

import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.http.HttpHandler;
import io.keen.client.java.http.Request;
import io.keen.client.java.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Keen's Android client builder. It builds the real Java KeenClient, whose requests
 * go to an in-memory handler instead of the network: each request is kept in REQUESTS as
 * "METHOD url body" and answered with success.
 */
public class AndroidKeenClientBuilder extends JavaKeenClientBuilder {
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    public AndroidKeenClientBuilder(Context context) {
        withHttpHandler(new HttpHandler() {
            @Override
            public Response execute(Request request) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (request.body != null) {
                    request.body.writeTo(body);
                }
                REQUESTS.add(request.method + " " + request.url + " " + body.toString("UTF-8"));
                return new Response(201, "{\"created\": true}");
            }
        });
    }
}
