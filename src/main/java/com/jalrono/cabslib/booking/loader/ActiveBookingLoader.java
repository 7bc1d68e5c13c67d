/*
 * Loads the active booking in the background: loadInBackground delegates to fetchActiveBooking,
 * which sends a GET to the active-booking URL and passes any non-empty body to
 * BookingFetchLoader.parseFetchResponse, so the result is a Booking used as the loader's
 * AuthResult.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;

public final class ActiveBookingLoader extends AsyncTaskLoader<AuthResult> {

    public ActiveBookingLoader(Context context) {
        super(context);
    }

    @Override
    public AuthResult loadInBackground() {
        return fetchActiveBooking();
    }

    public AuthResult fetchActiveBooking() {
        String url = UrlBuilder.activeBookingUrl();
        try {
            String body = HttpClient.getInstance().get(String.class, url, 1);
            if (StringUtils.isNotEmpty(body)) {
                return BookingFetchLoader.parseFetchResponse(body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null covers an empty body, an I/O failure, and a reply without a data key, since
        // parseFetchResponse also returns null then.
        return null;
    }

}
