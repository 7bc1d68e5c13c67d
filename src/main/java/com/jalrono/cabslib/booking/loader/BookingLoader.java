/*
 * Loads the current status of one booking using the same three-way routing as BookingFetchLoader.
 * App bookings ask their provider for fetchBookingStatus, INTRACITY bookings go through
 * BookingFetchLoader.fetchIntercityBooking, and the rest are fetched by id and parsed with
 * BookingFetchLoader.parseFetchResponse. Only the app branch differs from BookingFetchLoader,
 * which calls fetchBooking on the provider instead.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabProviderFactory;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

/*
Loader to fetch status of a booked cab
 */
public class BookingLoader extends AsyncTaskLoader<Booking> {

    public static final String TAG = "h";

    private Booking booking;
    private Context context;

    public BookingLoader(Context context, Booking booking) {
        super(context);
        this.context = context;
        this.booking = booking;
    }

    @Override
    public Booking loadInBackground() {
        return fetchBooking();
    }

    /**
     * Returns null for a missing booking, a provider id the factory rejects with
     * IllegalArgumentException, an I/O failure, an empty body, or a reply without data.
     */
    public Booking fetchBooking() {

        if (booking == null) {
            return null;
        }

        if (booking.getApp()) {
            try {
                return CabProviderFactory.getProvider(booking.getProviderId()).fetchBookingStatus(booking);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            if (booking.getProductType() == ProductType.INTRACITY) {
                return BookingFetchLoader.fetchIntercityBooking(context, booking);
            }

            String url = UrlBuilder.userBookingByIdUrl(booking.getBookingId());
            try {
                String body = HttpClient.getInstance().get(String.class, url, 1);
                if (StringUtils.isNotEmpty(body)) {
                    return BookingFetchLoader.parseFetchResponse(body);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
