/*
 * Refreshes the details of one existing booking, choosing among three sources. Bookings flagged as
 * app bookings are handed to the provider object from CabProviderFactory. INTRACITY bookings are
 * POSTed as JSON to the status URL and parsed together with the existing booking. All others are
 * fetched by id with a GET. The static helpers parseFetchResponse and fetchIntercityBooking use no
 * instance state, and ActiveBookingLoader and BookingLoader reuse them.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.CabProviderFactory;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/*
Loader to fetch data of a booked cab
 */
public class BookingFetchLoader extends AsyncTaskLoader<Booking> {

    public static final String TAG = "c";

    private Booking booking;
    private Context context;

    public BookingFetchLoader(Context context, Booking booking) {
        super(context);
        this.context = context;
        this.booking = booking;
    }

    @Override
    public Booking loadInBackground() {
        return fetchBooking();
    }

    /**
     * Returns null when no booking was given, when the factory rejects the provider id with
     * IllegalArgumentException, when the request fails or returns an empty body, or when parsing
     * finds no data.
     */
    public Booking fetchBooking() {
        // Check if booking exists
        if (booking == null) {
            return null;
        }

        // Fetch booking from direct provider API
        if (booking.getApp()) {
            try {
                return CabProviderFactory.getProvider(booking.getProviderId()).fetchBooking(booking);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            if (booking.getProductType() == ProductType.INTRACITY) {
                return fetchIntercityBooking(context, booking);
            }

            String url = UrlBuilder.userBookingByIdUrl(booking.getBookingId());
            try {
                String body = HttpClient.getInstance().get(String.class, url, 1);
                if (StringUtils.isNotEmpty(body)) {
                    return parseFetchResponse(body);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Parses a reply of the form {"data": {...}} into a Booking, passing null to parseBooking
     * where parseIntercityResponse passes the existing booking. Malformed JSON or a missing data
     * key yields null.
     */
    public static Booking parseFetchResponse(String body) {

        try {
            JSONObject json = new JSONObject(body);
            if (JsonUtils.hasValue(json, "data")) {
                return new CabJsonParser().parseBooking(json.getJSONObject("data"), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * bookingId and providerId are always put into the body, while accessToken, callId and mobile
     * are added only when non-empty, so a booking with no stored token is still sent without one.
     * A JSONException while building is logged and the POST still goes out with the fields added
     * before it.
     */
    public static Booking fetchIntercityBooking(Context context, Booking booking) {
        String url = UrlBuilder.statusUrl();
        JSONObject json = new JSONObject();

        try {
            // The token is looked up per provider id, so each provider keeps its own login.
            AccessToken accessToken = AuthManager.getInstance(context).getAccessToken(booking.getProviderId());
            if (accessToken != null && StringUtils.isNotEmpty(accessToken.getAccessTokenValue())) {
                json.put("accessToken", accessToken.getAccessTokenValue());
            }
            json.put("bookingId", booking.getBookingId());
            json.put("providerId", booking.getProviderId());
            if (StringUtils.isNotEmpty(booking.getCallId())) {
                json.put("callId", booking.getCallId());
            }
            if (StringUtils.isNotEmpty(booking.getMobile())) {
                json.put("mobile", booking.getMobile());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String body = HttpClient.getInstance().post(String.class, url, HttpClient.MediaTypes.JSON, json.toString(), 1);
            if (StringUtils.isNotEmpty(body)) {
                return parseIntercityResponse(body, booking);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * errors is checked before data, so a reply carrying both keys counts as a failure and yields
     * null. On success the existing booking is passed to parseBooking together with the data
     * object.
     */
    public static Booking parseIntercityResponse(String response, Booking booking) {

        try {
            JSONObject json = new JSONObject(response);
            if (JsonUtils.hasValue(json, "errors")) {
                return null;
            } else if (JsonUtils.hasValue(json, "data")) {
                JSONObject bookingObj = json.getJSONObject("data");
                return new CabJsonParser().parseBooking(bookingObj, booking);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
