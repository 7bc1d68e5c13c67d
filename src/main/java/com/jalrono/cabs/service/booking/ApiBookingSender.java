/*
 * Books and cancels cabs through HTTP calls. Each call runs on an AsyncTask, so the network work
 * happens off the main thread and the result comes back to it through onPostExecute. Results go
 * through the same SmsBookingListener interface the SMS path uses, so one callback object can
 * serve both senders. The listener field is the only shared state; it may be null, and every
 * callback checks it first. Each public method fires its "sent" callback right after starting the
 * task, before any server result.
 */
package com.jalrono.cabs.service.booking;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrono.cabslib.booking.loader.BookingFetchLoader;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.common.location.Airport;
import com.jalrono.cabslib.common.location.LatLng;
import com.jalrono.cabslib.common.location.Location;
import com.jalrono.cabslib.common.location.RailwayStation;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiBookingSender {

    public static final String TAG = "b";

    /**
     * Set through setListener and read when each task finishes. Setting null silences the results
     * of tasks that are already running.
     */
    private SmsBookingSender.SmsBookingListener listener;
    private Context context;

    public ApiBookingSender(Context context) {
        this.context = context;
    }

    /**
     * Call the API directly for booking cab.
     */
    public void sendBooking(BookCabRequest request) {

        // Each call creates and executes a new task, so overlapping bookings run independently and
        // report to whatever listener is set when they finish.
        new AsyncTask<BookCabRequest, Void, Booking>() {

            @Override
            protected Booking doInBackground(BookCabRequest... params) {
                return fetchBooking(params);
            }

            @Override
            protected void onPostExecute(Booking booking) {
                handleBookingResult(booking);
            }

            protected Booking fetchBooking(BookCabRequest... params) {
                BookCabRequest request = params[0];
                Booking booking = null;

                // The request body depends on the runtime type of the pickup location. Airports
                // and railway stations send their code with type "A" or "T", and coordinates send
                // latitude and longitude. A null or any other type leaves the body as an empty
                // JSON object.
                Location location = request.getPickUpLocation();

                try {
                    JSONObject jsonBody = new JSONObject();
                    if (location instanceof Airport) {
                        jsonBody.put("stationCode", ((Airport) location).getCode());
                        jsonBody.put("stationType", "A");
                    } else if (location instanceof RailwayStation) {
                        jsonBody.put("stationCode", ((RailwayStation) location).getCode());
                        jsonBody.put("stationType", "T");
                    } else if (location instanceof LatLng) {
                        jsonBody.put("pickUpLatitude", ((LatLng) location).getLatitude());
                        jsonBody.put("pickUpLongitude", ((LatLng) location).getLongitude());
                    }

                    Request.Builder builder = HttpClient.getInstance().newRequestBuilder(UrlBuilder.oneTapBookUrl());
                    builder.post(RequestBody.create(HttpClient.MediaTypes.JSON, jsonBody.toString()));

                    // Five minute timeout for the booking call
                    Request req = builder.build();
                    // The timeout is 5 × 60 × 1000 = 300000 milliseconds.
                    Response response = HttpClient.getInstance().executeWithTimeout(req, 5 * 60 * 1000L, 0);
                    if (response.isSuccessful()) {
                        // The booking is marked INTRACITY before parsing. The parser's return
                        // value replaces it, so the caller gets whatever object the parser hands
                        // back.
                        booking = new Booking();
                        booking.setProductType(ProductType.INTRACITY);
                        booking = BookingFetchLoader.parseIntercityResponse(response.body().string(), booking);
                    } else {
                        // The body of a failed response is closed without reading so the
                        // connection is released. The booking stays null and is reported as a
                        // failure.
                        response.body().close();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return booking;
            }

            // Runs on the main thread. A null booking, one with the error flag, or one that is not
            // confirmed ends in onBookingFailed; only a confirmed, error-free booking reaches
            // onBookingParsed.
            protected void handleBookingResult(Booking booking) {
                // AsyncTask's own onPostExecute does nothing, so this call has no effect on the
                // outcome.
                super.onPostExecute(booking);
                if (booking == null || booking.getError()) {
                    if (listener != null) {
                        listener.onBookingFailed();
                    }
                    return;
                }

                if (booking.getBookingConfirmed()) {
                    if (listener != null) {
                        listener.onBookingParsed(booking);
                    }
                } else {
                    if (listener != null) {
                        listener.onBookingFailed();
                    }
                }
            }
        }.execute(request);

        // Fires as soon as the task is queued, not after the server answers. When sendBooking runs
        // on the main thread, this precedes the parsed or failed callback, which is posted to that
        // same thread.
        if (listener != null) {
            listener.onBookingSent();
        }
    }

    /**
     * Cancel the booking by sending the API request.
     */
    public void cancelBooking(Booking booking) {
        // The booking id is read before the task starts, so booking must not be null.
        new AsyncTask<String, Void, CancelCabResponse>() {

            @Override
            protected CancelCabResponse doInBackground(String... params) {
                return requestCancel(params);
            }

            @Override
            protected void onPostExecute(CancelCabResponse response) {
                handleCancelResult(response);
            }

            protected CancelCabResponse requestCancel(String... params) {
                String bookingId = params[0];
                JSONObject jsonObject = new JSONObject();
                CancelCabResponse cancelResponse = null;
                try {
                    jsonObject.put("bookingId", bookingId);

                    // The JSON response is turned back into text because the parser takes a
                    // string. Only a CancelCabResponse is kept; any other AuthResult leaves the
                    // result null.
                    JSONObject jsonResponse = HttpClient.getInstance().post(JSONObject.class,
                            UrlBuilder.oneTapCancelUrl(),
                            HttpClient.MediaTypes.JSON,
                            jsonObject.toString(),
                            new int[0]);

                    AuthResult response = new CabJsonParser().parseCancelResponse(jsonResponse.toString());
                    if (response instanceof CancelCabResponse) {
                        cancelResponse = (CancelCabResponse) response;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return cancelResponse;
            }

            // Maps results to callbacks the same way the SMS reply receiver does. A null or error
            // response calls onCancelConfirmed. A status of BOOKING_ALREADY_CANCELLED or
            // CANCELLED, in any letter case, calls onCancelFailed, which is where
            // CabBookingService records the cancellation. Any other status, or an empty one, calls
            // nothing.
            protected void handleCancelResult(CancelCabResponse response) {
                super.onPostExecute(response);
                if (response == null || response.getError()) {
                    if (listener != null) {
                        listener.onCancelConfirmed();
                    }
                    return;
                }

                if (StringUtils.isNotEmpty(response.getStatus())) {
                    if (response.getStatus().equalsIgnoreCase("BOOKING_ALREADY_CANCELLED")
                            || response.getStatus().equalsIgnoreCase("CANCELLED")) {
                        if (listener != null) {
                            listener.onCancelFailed();
                        }
                    }
                }

            }
        }.execute(booking.getBookingId());

        // Like onBookingSent above, this fires right after the task is queued.
        if (listener != null) {
            listener.onCancelSent();
        }
    }

    public void setListener(SmsBookingSender.SmsBookingListener listener) {
        this.listener = listener;
    }
}
