/*
 * Fetches one booking by its id on the loader's background thread: loadInBackground calls
 * loadBooking, which makes a GET request to the booking URL, and parseBooking then turns the
 * response's data object into a Booking. A network or JSON failure, an empty body or a missing
 * data field gives null instead of an exception, so callers must check for null.
 */
package com.jalrono.cabs.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class BookingLoader extends AsyncTaskLoader<Booking> {

    private String bookingId;

    public BookingLoader(Context context, String bookingId) {
        super(context);
        this.bookingId = bookingId;
    }

    @Override
    public Booking loadInBackground() {
        return loadBooking();
    }

    public Booking loadBooking() {
        String url = UrlBuilder.userBookingByIdUrl(bookingId);
        try {
            String respStr = HttpClient.getInstance().get(String.class, url);
            // A null or empty body skips parsing and falls through to the final null.
            if (StringUtils.isNotEmpty(respStr)) {
                return parseBooking(respStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private Booking parseBooking(String resp) {
        try {
            JSONObject bookingObj = new JSONObject(resp);
            if (JsonUtils.hasValue(bookingObj, "data")) {
                // Only the nested data object goes to the shared parser; its second argument is
                // always null here.
                return (new CabJsonParser()).parseBooking(bookingObj.getJSONObject("data"), null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
