/*
 * Runs an SSO sign-in with an external app in two stages. requestUserInfo broadcasts a request
 * naming a reply action, and AuthTokenReceiver turns the reply into a start command for this
 * service. onStartCommand then launches FetchUserTask to post the received code to the login URL.
 * deliverResult saves a full login and reports it, reports partial user details as an MmxResponse,
 * or reports null on failure. The listener is the only state shared between stages, so a caller
 * must bind and call getService().setListener before results arrive, or the callbacks are skipped.
 */
package com.jalrono.lib.auth.login.mmx;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResponseParser;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.auth.common.AuthUrls;
import com.jalrono.lib.auth.common.LoginSuccess;
import com.jalrono.lib.auth.login.social.model.LoginRequest;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SSO login flow in two steps:
 * 1. Request an auth token from the SSO app by broadcast.
 * 2. Exchange the received token at the login endpoint.
 */
public class MmxAuthService extends Service {

    public static final String TAG = "MmxAuthService";

    @Override
    public void onCreate () {
        super.onCreate();
    }

    /**
     * The SSO app replies with a broadcast to the action named in APP_INCOMING_BROADCAST_RECEIVER,
     * and that reply must reach AuthTokenReceiver for the flow to continue.
     */
    public void requestUserInfo () {
        Intent intent = new Intent();
        intent.setAction("com.micromax.sso.intent.getUserInfo");
        intent.putExtra("CLIENT_ID", "YOUR_SSO_CLIENT_ID");
        intent.putExtra("ACCOUNT", "micromax");
        intent.putExtra("APP_INCOMING_BROADCAST_RECEIVER", "com.jalrono.cabs.RECEIVE_MMX_AUTH_TOKEN");
        sendBroadcast(intent);
    }


    /**
     * Turns the SSO reply into a service start command. A missing STATUS or CODE, or any status
     * other than success, becomes AUTH_ERROR. On success, CODE is wrapped in a social LoginRequest
     * with this SSO's grant type.
     */
    public static class AuthTokenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getExtras().getString("STATUS",null);
            String token = intent.getExtras().getString("CODE");
            if(StringUtils.isEmpty(status) || StringUtils.isEmpty(token)) {
                Intent serviceIntent = new Intent(context, MmxAuthService.class);
                serviceIntent.setAction("AUTH_ERROR");
                context.startService(serviceIntent);
            }
            else {
                if(status.equals("success")){
                    Intent serviceIntent = new Intent(context, MmxAuthService.class);
                    serviceIntent.setAction("AUTH_TOKEN_RECEIVED");
                    // The LoginRequest travels as a serializable extra under KEY_LOGIN_REQUEST,
                    // the key onStartCommand reads back.
                    serviceIntent.putExtra("KEY_LOGIN_REQUEST", LoginRequest.createSocialRequest(token, null, IxiAuth.GrantType.MICROMAX));
                    context.startService(serviceIntent);
                }
                else {
                    Intent serviceIntent = new Intent(context, MmxAuthService.class);
                    serviceIntent.setAction("AUTH_ERROR");
                    context.startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AUTH_ERROR reports null to onMmxAuth, the same signal deliverResult sends for a failed
        // fetch. Any action other than the two handled here does nothing.
        if("AUTH_TOKEN_RECEIVED".equals(intent.getAction())) {
            LoginRequest request = (LoginRequest) intent.getSerializableExtra("KEY_LOGIN_REQUEST");
            new FetchUserTask(request).execute();
        }
        else if("AUTH_ERROR".equals(intent.getAction())){
            if(listener != null)
                listener.onMmxAuth(null);
        }
        // With START_NOT_STICKY, a killed process does not get the service recreated to redeliver
        // this command.
        return START_NOT_STICKY;
    }

    /**
     * A non-static inner task: it reads the service's listener when the result is delivered, not
     * when the task starts.
     */
    private final class FetchUserTask extends AsyncTask<Void, Void, AuthResult> {

        private LoginRequest request;

        FetchUserTask(LoginRequest request) {
            this.request = request;
        }

        @Override
        protected AuthResult doInBackground(Void... voids) {

            String url = AuthUrls.loginUrl();

            String token = request.getToken();

            RequestBody body = new FormEncodingBuilder()
                    .add("token", token)
                    .add("grant_type", request.getGrantType().getGrantValue())
                    .build();
            Request.Builder requestBuilder = HttpClient.getInstance().newRequestBuilder(url);
            requestBuilder.post(body);
            // From here on, request names the HTTP request, hiding the LoginRequest field of the
            // same name.
            Request request = requestBuilder.build();
            Response response;
            try {
                response = HttpClient.getInstance().executeWithRetries(request, new int[]{0});
                String responseStr = response.body().string();

                if (StringUtils.isNotEmpty(responseStr)) {

                    AuthResult authResult = AuthResponseParser.parseAuthResponse(responseStr);
                    // Only a LoginSuccess with a non-empty access token and a user email counts as
                    // a full login. For example, a LoginSuccess whose info has an empty email
                    // falls to the raw JSON branch below.
                    if (authResult instanceof LoginSuccess
                            && StringUtils.isNotEmpty(((LoginSuccess) authResult).getAccessToken())
                            && ((LoginSuccess) authResult).getInfo() != null
                            && StringUtils.isNotEmpty(((LoginSuccess) authResult).getInfo().getEmail())) {
                        return authResult;
                    }else {
                        // Not a complete login: read the user's details from the raw response
                        try {
                            UserPhone userPhone;
                            JSONObject jsonObject = new JSONObject(responseStr);
                            // The fallback needs data.contactNumber; without it the method ends
                            // with null. First name, last name and token come from the fn, ln and
                            // token keys of data.
                            if(JsonUtils.hasValue(jsonObject, "data")) {
                                JSONObject data = JsonUtils.getJSONObject(jsonObject, "data");
                                if (JsonUtils.hasValue(data, "contactNumber")) {
                                    JSONObject contactNumber = JsonUtils.getJSONObject(data, "contactNumber");
                                    JSONObject countryDetails = JsonUtils.getJSONObject(data, "ad");

                                    // userPhone stays null unless contactNumber.number and
                                    // data.ad.countryCode are both present.
                                    if (!JsonUtils.hasValue(contactNumber, "number") ||
                                            !JsonUtils.hasValue(countryDetails, "countryCode") ||
                                            !JsonUtils.hasValue(contactNumber, "number")) {
                                        userPhone = null;
                                    }else {
                                        userPhone = new UserPhone(JsonUtils.getString(contactNumber, "prefix"),
                                                JsonUtils.getString(countryDetails, "countryCode"),
                                                JsonUtils.getString(contactNumber, "number"));
                                    }

                                    return new MmxResponse(JsonUtils.getString(data, "fn"),
                                            JsonUtils.getString(data, "ln"),
                                            JsonUtils.getString(data, "token"),
                                            userPhone);
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on IOException, on JSONException, on an empty body, or on a reply that is
            // neither a full login nor holds contact details.
            return null;
        }

        @Override
        protected void onPostExecute(AuthResult authResult) {
            // onPostExecute runs on the main thread, so saveLoginResult and the listener callbacks
            // happen there.
            deliverResult(authResult);
        }

        protected void deliverResult(AuthResult authResult) {

            // Null is reported as onMmxAuth(null), the same way as AUTH_ERROR.
            if(authResult == null) {
                if(listener != null)
                    listener.onMmxAuth(null);
                return;
            }
            else if(authResult instanceof AuthError) {
                return;
            }


            if(authResult instanceof LoginSuccess) {
                LoginSuccess loginSuccess = (LoginSuccess) authResult;
                // The login is saved before the listener is notified, so it is stored even when no
                // listener is set.
                IxiAuth.getInstance().saveLoginResult(loginSuccess);
                if (listener != null) {
                    listener.onAuthSuccess(loginSuccess);
                }
            }else if(authResult instanceof MmxResponse) {
                if (listener != null) {
                    listener.onMmxAuth((MmxResponse) authResult);
                }
            }
        }
    }

    public final class LocalBinder extends Binder {

        public MmxAuthService getService(){
            return MmxAuthService.this;
        }
    }

    /**
     * Set through the bound service. Every callback checks it for null and is skipped while it is
     * unset.
     */
    private AuthCallback listener;

    public void setListener (AuthCallback listener) {
        this.listener = listener;
    }

    /**
     * onMmxAuth receives either partial user details or null for any failure, so implementations
     * must handle null.
     */
    public interface AuthCallback {
        void onAuthSuccess(LoginSuccess loginSuccess);
        void onMmxAuth(MmxResponse mmxAuth);
    }
}
