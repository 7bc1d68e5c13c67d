/*
 * Sends a new drop address for an existing booking to the server in the background and maps the
 * reply to an AuthResult. updateDropAddress builds a JSON body from the booking's provider and
 * booking ids, the provider's stored access token and the chosen place, POSTs it, and passes a
 * non-empty reply to parseResponse. An errors object in the reply becomes an AuthError with its
 * code and message. Otherwise a data object becomes a BookingCancelInfo holding its status and
 * message. Any other reply, and any IO or JSON failure, gives null.
 */
package com.jalrono.cabslib.common.async;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.BookingCancelInfo;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DropAddressUpdateLoader extends AsyncTaskLoader<AuthResult> {

    public static final String TAG = "d";

    /**
     * Kept so updateDropAddress can reach the stored tokens through AuthManager.getInstance.
     */
    private Context context;

    private Booking booking;
    private PlacesEntity dropPlace;

    public DropAddressUpdateLoader(Context c, Booking booking, PlacesEntity dropPlace) {
        super(c);
        this.context = c;
        this.booking = booking;
        this.dropPlace = dropPlace;
    }

    @Override
    public AuthResult loadInBackground() {
        return updateDropAddress();
    }

    private AuthResult parseResponse(String response) {

        try {
            JSONObject responseObject = new JSONObject(response);
            // errors is checked before data, so a reply that holds both is treated as an error. A
            // missing code or message inside errors throws JSONException and the result is null.
            if (JsonUtils.hasValue(responseObject, "errors")) {
                JSONObject errorJsonObject = responseObject.getJSONObject("errors");
                AuthError authError =
                        new AuthError(errorJsonObject.getInt("code"),
                                errorJsonObject.getString("message"));
                return authError;
            } else if (JsonUtils.hasValue(responseObject, "data")) {
                JSONObject dataJsonObject = responseObject.getJSONObject("data");

                BookingCancelInfo cancelInfo = new BookingCancelInfo();
                // The reply's status is kept as the reason and its message as the remarks.
                cancelInfo.setReason(JsonUtils.getString(dataJsonObject, "status"));
                cancelInfo.setRemarks(JsonUtils.getString(dataJsonObject, "message"));

                return cancelInfo;
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return null;
    }

    public AuthResult updateDropAddress() {
        String url = UrlBuilder.addressUrl();

        JSONObject jsonObject = new JSONObject();
        try {
            AccessToken accessToken = AuthManager.getInstance(context).getAccessToken(booking.getProviderId());
            jsonObject.put("providerId", booking.getProviderId());
            jsonObject.put("bookingId", booking.getBookingId());
            // With no stored token the value is null, and org.json's put removes the key for a
            // null value, so the body is then sent with no accessToken field.
            jsonObject.put("accessToken", accessToken != null ? accessToken.getAccessTokenValue() : null);
            jsonObject.put("dropAddress", dropPlace.getAddress());
            jsonObject.put("dropLatitude", dropPlace.getLatitude());
            jsonObject.put("dropLongitude", dropPlace.getLongitude());

            // Only a non-empty reply is parsed; an empty one falls through to the null return.
            String response = HttpClient.getInstance().post(String.class, url, HttpClient.MediaTypes.JSON, jsonObject.toString());

            if (StringUtils.isNotEmpty(response)) {
                return parseResponse(response);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        return null;
    }
}
