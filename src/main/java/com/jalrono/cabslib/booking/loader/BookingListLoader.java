/*
 * Loads one page of bookings in the background. fetchBookings builds the listing URL from the page
 * number and page size, appends a past filter when asked, sends a GET and passes the body to
 * parseBookingList. parseBookingList turns each element of the data array into a Booking through
 * CabJsonParser.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Loader to fetch data of a booked cabs
 */
public class BookingListLoader extends AsyncTaskLoader<List<Booking>> {

    public static String TAG = "d";

    private int page;
    private int pageSize;
    private boolean past;

    /**
     * past asks for the bookings that are over only; otherwise all come, newest first.
     */
    public BookingListLoader(Context context, int page, int pageSize, boolean past) {
        super(context);
        this.page = page;
        this.pageSize = pageSize;
        this.past = past;
    }

    @Override
    public List<Booking> loadInBackground() {
        return fetchBookings();
    }

    public List<Booking> fetchBookings() {
        // &past=true is appended only when past is set; otherwise the URL from userBookingsUrl is
        // used unchanged.
        String bookingListingUrl = UrlBuilder.userBookingsUrl(page, pageSize) + (past ? "&past=true" : "");
        try {
            String body = HttpClient.getInstance().get(String.class, bookingListingUrl);
            if(body != null){
                return parseBookingList(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null: a missing data key or malformed JSON gives an empty list, and a
     * JSONException partway through keeps the bookings already added. Elements for which the
     * parser returns null are skipped.
     */
    public static List<Booking> parseBookingList(String string) {

        List<Booking> bookings = new ArrayList<Booking>();
        try {
            JSONObject json = new JSONObject(string);
            if (JsonUtils.hasValue(json, "data")) {
                JSONArray bookingInfos = JsonUtils.getJSONArray(json, "data");
                for (int i = 0; i < bookingInfos.length(); i++) {
                    JSONObject bookingJson = bookingInfos.getJSONObject(i);
                    Booking bookingInfo = new CabJsonParser().parseBooking(bookingJson, null);
                    if (bookingInfo != null) {
                        bookings.add(bookingInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookings;
    }

}
