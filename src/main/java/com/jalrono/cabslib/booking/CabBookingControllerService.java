/*
 * Runs cab booking and cancellation as Android background work. Bound clients get the service
 * through ServiceBinder, register listeners, and call startBooking or startCancel, which send BOOK
 * or CANCEL intents back to onStartCommand. Each intent starts an AsyncTask: BookTask books
 * through a provider object or a JSON post to the booking URL, and it hands a Booking that still
 * needs confirmation to PollTask, which queries its status again every five seconds. A CANCEL
 * intent first stops a pending or running poll and then runs CancelTask. The tasks share the
 * listener fields and report on the main thread; unbinding clears those fields, so each callback
 * is null-checked.
 */
package com.jalrono.cabslib.booking;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CabBookingStatus;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.booking.ui.CabCancelHelper;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabslib.common.helpers.CabUtils;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.CabProviderFactory;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.UuidGenerator;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for handling Cab booking and cancellation.
 */
public class CabBookingControllerService extends Service {

    public static final String LOG_TAG = "CabBookingControllerService";

    /**
     * Set by a bound client and set to null in onUnbind; every task callback checks it before use,
     * so a task finishing after unbind reports nothing.
     */
    private BookingListener bookingListener;
    private CancelListener cancelListener;

    /**
     * Kept so that a CANCEL intent can stop a poll still in progress; it is assigned only in
     * handleBookResult, and only when a listener is set.
     */
    private PollTask pollTask;
    /**
     * Each BOOK intent replaces this with a new task; earlier tasks keep running.
     */
    private BookTask bookTask;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder's getService returns this same service
        // instance.
        return new ServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The null check covers a null intent, which Android can pass to onStartCommand; actions
        // other than BOOK and CANCEL are ignored.
        if (intent != null) {
            if ("BOOK".equalsIgnoreCase(intent.getAction())) {
                // The request travels as a Serializable extra, so BookCabRequest must be
                // Serializable for the cast to succeed.
                BookCabRequest bookRequest = (BookCabRequest) intent.getSerializableExtra("BOOK_REQUEST");
                bookTask = new BookTask(bookRequest);
                bookTask.execute();
            } else if ("CANCEL".equalsIgnoreCase(intent.getAction())) {
                // cancel(true) interrupts the polling thread; PollTask's loop checks isCancelled,
                // and AsyncTask skips onPostExecute for a cancelled task, so no poll result is
                // reported after a cancel.
                if (pollTask != null && (pollTask.getStatus() == AsyncTask.Status.PENDING || pollTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    pollTask.cancel(true);
                }
                CancelCabRequest cancelRequest = (CancelCabRequest) intent.getSerializableExtra("CANCEL_REQUEST");
                new CancelTask(cancelRequest).execute();
            }
        }

        // START_NOT_STICKY stops Android from restarting the service with a null intent after its
        // process is killed.
        return Service.START_NOT_STICKY;
    }

    public void setBookingListener(BookingListener listener) {
        bookingListener = listener;
    }

    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Routing through startService instead of starting the task directly puts the service in the
     * started state, so its lifetime no longer depends on clients staying bound while the work
     * runs.
     */
    public void startBooking(BookCabRequest bookRequest) {
        Intent intent = new Intent(this, CabBookingControllerService.class);
        intent.setAction("BOOK");
        intent.putExtra("BOOK_REQUEST", bookRequest);
        startService(intent);
    }

    public void startCancel(CancelCabRequest cancelRequest) {
        Intent intent = new Intent(this, CabBookingControllerService.class);
        intent.setAction("CANCEL");
        intent.putExtra("CANCEL_REQUEST", cancelRequest);
        startService(intent);
    }

    /**
     * Posts the provider's booking result to the backend booking URL and returns the same Booking
     * object when any response body arrives. It returns null on a JSONException or IOException.
     * The pickup and drop locations must each hold at least two elements, index 0 and 1, or an
     * uncaught ArrayIndexOutOfBoundsException is thrown.
     */
    private Booking reportBooking(Booking booking) {
        String url = UrlBuilder.bookingUrl();
        String response = null;

        try {
            JSONObject json = new JSONObject();

            json.put("bookingId", booking.getBookingId());
            json.put("providerId", booking.getProviderId());
            json.put("email", booking.getEmail());
            json.put("mobile", booking.getMobile());
            // Optional string fields are added only when non-empty, so they are absent from the
            // JSON rather than sent as empty strings.
            if (StringUtils.isNotEmpty(booking.getCallId())) {
                json.put("callId", booking.getCallId());
            }
            if (StringUtils.isNotEmpty(booking.getMessage())) {
                json.put("message", booking.getMessage());
            }
            json.put("error", booking.getError());
            json.put("bookingConfirmed", booking.getBookingConfirmed());
            if (StringUtils.isNotEmpty(booking.getDriverName())) {
                json.put("driverName", booking.getDriverName());
            }
            if (StringUtils.isNotEmpty(booking.getCabNumber())) {
                json.put("cabNumber", booking.getCabNumber());
            }
            if (StringUtils.isNotEmpty(booking.getDriverNumber())) {
                json.put("driverNumber", booking.getDriverNumber());
            }
            if (StringUtils.isNotEmpty(booking.getCarType())) {
                json.put("cabType", booking.getCarType());
            }
            JSONArray pickupLocationJson = new JSONArray();
            pickupLocationJson.put(booking.getPickUpLocation()[0]);
            pickupLocationJson.put(booking.getPickUpLocation()[1]);
            json.put("bookingDate", booking.getBookingDate());
            json.put("pickupAddress", booking.getPickupAddress());
            json.put("pickupLocation", pickupLocationJson);
            json.put("dropAddress", booking.getDropAddress());
            JSONArray dropLocationJson = new JSONArray();
            dropLocationJson.put(booking.getDropLocation()[0]);
            dropLocationJson.put(booking.getDropLocation()[1]);
            json.put("dropLocation", dropLocationJson);
            if (booking.getBookingStatus() != null) {
                // Locale.ROOT keeps the lowercased status the same on every device locale.
                json.put("status", booking.getBookingStatus().getStatusValue().toLowerCase(Locale.ROOT));
            }
            json.put("app", true);
            json.put("productSubType", ProductType.INTRACITY.getProductType());

            response = HttpClient.getInstance().post(String.class, url, HttpClient.MediaTypes.JSON, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (response != null) {
            return booking;
        }

        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing both listeners stops running tasks from calling into a client that has unbound;
        // the tasks themselves keep running.
        bookingListener = null;
        cancelListener = null;

        return super.onUnbind(intent);
    }

    /**
     * Returns the parsed, updated booking when the server answers with data, and null when it
     * answers with errors or with neither key. It returns the booking passed in, unchanged, when
     * the body is empty or an IOException occurs, so a poll loop keeps waiting on the old state
     * instead of ending.
     */
    private Booking fetchBookingStatus(Booking booking, String accessToken) {
        String url = UrlBuilder.bookingStatusUrl();

        JSONObject request = new JSONObject();
        try {
            request.put("bookingId", booking.getBookingId());
            request.put("providerId", booking.getProviderId());
            request.put("accessToken", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String response = HttpClient.getInstance().post(String.class, url, HttpClient.MediaTypes.JSON, request.toString());
            if (StringUtils.isNotEmpty(response)) {
                return parseBookingResponse(response, booking);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return booking;
    }

    /**
     * An errors key takes precedence over data, and the result is null for errors, for a reply
     * without data, or for unparsable content. The existing booking is passed to
     * CabJsonParser.parseBooking so the parsed fields can be applied to it.
     */
    public static Booking parseBookingResponse(String content, Booking booking) {
        Booking updatedBooking = null;

        try {
            JSONObject response = new JSONObject(content);
            if (JsonUtils.hasValue(response, "errors")) {
                return null;
            }

            if (JsonUtils.hasValue(response, "data")) {
                JSONObject data = response.getJSONObject("data");
                CabJsonParser parser = new CabJsonParser();
                updatedBooking = parser.parseBooking(data, booking);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return updatedBooking;
    }

    /**
     * Turns a booking reply into one of three results: a CabBookingStatus built from errors.code
     * and errors.message, a Booking parsed from data with no base booking, or null. It returns
     * null for empty content, for a reply with neither key, or for a JSON failure, which includes
     * a missing code or message inside errors.
     */
    public static AuthResult parseResponse(String content) {
        AuthResult result = null;

        if (StringUtils.isNotEmpty(content)) {
            try {
                JSONObject response = new JSONObject(content);
                if (JsonUtils.hasValue(response, "errors")) {
                    JSONObject error = response.getJSONObject("errors");
                    result = new CabBookingStatus(error.getInt("code"), error.getString("message"));
                } else if (JsonUtils.hasValue(response, "data")) {
                    JSONObject data = response.getJSONObject("data");
                    CabJsonParser parser = new CabJsonParser();
                    result = parser.parseBooking(data, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns null for empty content, for an errors reply, or for a reply with neither errors nor
     * data. If providerId, error or message is missing, the JSONException is caught after the
     * object was created, so the caller receives a partly filled CancelCabResponse rather than
     * null.
     */
    public CancelCabResponse parseCancelResponse(String content) {
        CancelCabResponse cancelResponse = null;

        if (StringUtils.isNotEmpty(content)) {
            try {
                JSONObject response = new JSONObject(content);
                if (JsonUtils.hasValue(response, "errors")) {
                    return null;
                } else if (JsonUtils.hasValue(response, "data")) {
                    JSONObject data = response.getJSONObject("data");
                    cancelResponse = new CancelCabResponse();
                    cancelResponse.setProviderId(data.getInt("providerId"));
                    cancelResponse.setError(data.getBoolean("error"));
                    cancelResponse.setMessage(data.getString("message"));
                    if (data.has("status")) {
                        cancelResponse.setStatus(data.getString("status"));
                    }
                    // refundAmount is read through JsonUtils.getDouble and unboxed, and it is set
                    // only when JsonUtils.hasValue reports a value.
                    if (JsonUtils.hasValue(data, "refundAmount")) {
                        cancelResponse.setRefundAmount(JsonUtils.getDouble(data, "refundAmount").doubleValue());
                    }

                    // This is reached only for a data reply whose required fields parsed; an
                    // errors reply returns earlier without calling saveActiveBooking.
                    CabCancelHelper.saveActiveBooking(this, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cancelResponse;
    }

    /**
     * Every call is made from AsyncTask main-thread callbacks. onBookingError receives null when a
     * failure has no server error details, and onBookingProgress is called once when polling
     * starts.
     */
    public interface BookingListener {
        public void onBookingStarted();

        public void onBookingPending(Booking booking);

        public void onBookingRejected(Booking booking);

        public void onBookingConfirmed(Booking booking);

        public void onStatusUpdate(StatusUpdate update);

        public void onBookingError(CabBookingStatus error);

        public void onBookingProgress(Booking booking, String progress);
    }

    /**
     * onCancelFailed receives null when there is no AuthError to pass on; onCancelSucceeded is
     * also called for a CancelCabResponse whose error flag is set.
     */
    public interface CancelListener {
        public void onCancelStarted();

        public void onCancelSucceeded(CancelCabResponse response);

        public void onCancelFailed(AuthError error);
    }

    /**
     * Carries the poll's display text and a progress value; in this class the progress runs from 0
     * to 100.
     */
    public final static class StatusUpdate {
        private String message;
        private int progress;

        public StatusUpdate(String message, int progress) {
            this.message = message;
            this.progress = progress;
        }

        public String getMessage() {
            return message;
        }

        public int getProgress() {
            return progress;
        }
    }

    /**
     * Books on a background thread and returns an AuthResult: a Booking on success, a
     * CabBookingStatus for a server error reply, or null for any other failure. handleBookResult
     * then routes that result on the main thread.
     */
    private final class BookTask extends AsyncTask<String, Object, AuthResult> {
        private BookCabRequest bookRequest;

        public BookTask(BookCabRequest request) {
            bookRequest = request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (bookingListener != null) {
                bookingListener.onBookingStarted();
            }
        }

        @Override
        protected AuthResult doInBackground(String... params) {
            return bookInBackground(params);
        }

        protected AuthResult bookInBackground(String... params) {
            // App bookings are made by the provider object and then reported to the backend. Other
            // bookings are posted straight to the booking URL, with device details added.
            if (bookRequest.isApp()) {
                Booking booking = null;
                try {
                    // The provider id is cast to int for the factory lookup. An
                    // IllegalArgumentException from the lookup or from book is caught, and the
                    // method falls through to return null.
                    booking = CabProviderFactory.getProvider((int) bookRequest.getProviderId()).book(bookRequest, CabBookingControllerService.this);
                    // Only PROCESSING, BOOKED and CALL_DRIVER count as successful provider
                    // bookings; any other status, or no booking at all, ends the task with null
                    // before anything is reported.
                    if (booking == null ||
                            (Booking.BookingStatus.PROCESSING != booking.getBookingStatus() &&
                                    Booking.BookingStatus.BOOKED != booking.getBookingStatus() &&
                                    Booking.BookingStatus.CALL_DRIVER != booking.getBookingStatus())
                            ) {
                        return null;
                    } else {
                        // The result is null if reporting fails, so a booking the provider
                        // accepted is still handled as an error when the backend post does not
                        // succeed.
                        return reportBooking(booking);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    String response = null;

                    String url = UrlBuilder.bookUrl();
                    JSONObject request = bookRequest.toJson();

                    if (CabBookingControllerService.this != null) {
                        UuidGenerator uuidGenerator = new UuidGenerator(CabBookingControllerService.this);

                        JSONObject deviceInfo = new JSONObject();
                        deviceInfo.put("deviceId", CabUtils.getAndroidId(CabBookingControllerService.this));
                        deviceInfo.put("macId", CabUtils.getMacAddress(CabBookingControllerService.this));
                        deviceInfo.put("gaId", JalronoTracker.getInstance().getAdvertisingId());
                        deviceInfo.put("modelName", CabUtils.getDeviceModel());
                        deviceInfo.put("isRooted", CabUtils.isRooted());
                        deviceInfo.put("installId", uuidGenerator.getUuid().toString());

                        request.put("deviceInfo", deviceInfo);
                    }

                    Request.Builder httpRequestBuilder = HttpClient.getInstance().newRequestBuilder(url);
                    httpRequestBuilder.post(RequestBody.create(HttpClient.MediaTypes.JSON, request.toString()));
                    Response httpResponse;

                    // This provider gets a longer timeout
                    if (2355L == bookRequest.getProviderId()) {
                        httpResponse = HttpClient.getInstance().executeWithTimeout(httpRequestBuilder.build(), 120000L, 0);
                    } else {
                        httpResponse = HttpClient.getInstance().executeWithRetries(httpRequestBuilder.build());
                    }

                    // Bodies of 4xx replies are read and parsed like successes, so error JSON can
                    // become a CabBookingStatus. For 5xx replies the body is only closed, which
                    // releases the connection, and response stays null, so the method returns
                    // null.
                    if (httpResponse.code() < 500) {
                        response = httpResponse.body().string();
                    } else {
                        httpResponse.body().close();
                    }

                    if (StringUtils.isNotEmpty(response)) {
                        AuthResult result = parseResponse(response);
                        // A CabBookingStatus result skips this block and is returned as is. A
                        // Booking first gets the request's fields through applyRequest and is kept
                        // only if its error flag is false and it has a non-empty bookingId.
                        if (result != null && result instanceof Booking) {
                            Booking booking = Booking.applyRequest((Booking) result, bookRequest);
                            if (!booking.getError() && StringUtils.isNotEmpty(booking.getBookingId())) {//success
                                result = booking;
                            } else {//success with errors or no bookingId
                                result = null;
                            }
                        }

                        return result;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            super.onPostExecute(result);

            handleBookResult(result);
        }

        protected void handleBookResult(AuthResult result) {
            if (result == null) {
                CabAnalytics.trackBookingFailure(bookRequest.getProviderName(), null);
                if (bookingListener != null) {
                    bookingListener.onBookingError(null);
                }
            } else if (result instanceof CabBookingStatus) {
                CabAnalytics.trackBookingFailure(bookRequest.getProviderName(), (CabBookingStatus) result);
                if (bookingListener != null) {
                    bookingListener.onBookingError((CabBookingStatus) result);
                }
            } else if (result instanceof Booking) {
                Booking booking = (Booking) result;

                if (booking.getWait()) {//polling is required for booking status
                    if (bookingListener != null) {
                        pollTask = new PollTask(booking, bookRequest);
                        pollTask.execute();
                    }
                } else if (bookingListener != null && booking.isOngoing() || booking.getBookingStatus() == Booking.BookingStatus.PROCESSING || booking.getBookingStatus() == Booking.BookingStatus.PAYMENT_PENDING) {
                    // The booking id is saved as active before the listener is told.
                    CabCancelHelper.saveActiveBooking(CabBookingControllerService.this, booking.getBookingId());

                    if (bookingListener != null) {
                        bookingListener.onBookingConfirmed(booking);
                    }

                    // A confirmed but not yet ongoing booking, for example one that is PROCESSING,
                    // is not tracked as booked here.
                    if (booking.isOngoing()) {
                        CabAnalytics.trackCabBook(CabBookingControllerService.this, bookRequest.getPickUpAddress(), bookRequest.getDropAddress(), booking.getProviderName(), bookRequest.getProductType());
                    }
                } else if (bookingListener != null && Booking.BookingStatus.SURGE_PRICING == booking.getBookingStatus()) {
                    bookingListener.onBookingPending(booking);
                }
            }
        }
    }

    /**
     * Repeats status queries in the background until the booking is confirmed, an error reply ends
     * polling, the attempt limit is reached, or the task is cancelled. Each round publishes a
     * StatusUpdate to the listener.
     */
    private final class PollTask extends AsyncTask<Object, StatusUpdate, Booking> {
        private Booking pollingBooking;
        private BookCabRequest bookRequest;

        public PollTask(Booking booking, BookCabRequest request) {
            pollingBooking = booking;
            bookRequest = request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (bookingListener != null) {
                bookingListener.onBookingProgress(pollingBooking, "Waiting for response");
            }
        }

        @Override
        protected Booking doInBackground(Object... values) {
            return pollBookingStatus(values);
        }

        protected Booking pollBookingStatus(Object... values) {
            // PollTask is created only for bookings whose wait flag is true, so the null return
            // below applies only if that flag has been cleared beforehand.
            if (pollingBooking.getWait()) {
                publishProgress(new StatusUpdate("Waiting for response", 0));

                int loopCount = 0;
                int timeout = 15;    // at most 15 polls, 5 seconds apart
                // With the limit of 15, polling lasts at most about 15 × 5 = 75 seconds plus
                // request time, because the sleep also follows the last poll.
                while (loopCount < timeout && pollingBooking.getWait() && !isCancelled()) {
                    pollingBooking = fetchBookingStatus(pollingBooking, bookRequest.getAccessToken());
                    // An error answer ends the poll; handlePollResult reports it.
                    if (pollingBooking == null) {
                        return null;
                    }

                    loopCount++;

                    // Both conditions must hold: a confirmed booking that is still waiting keeps
                    // polling.
                    if (pollingBooking.getBookingConfirmed() && !pollingBooking.getWait()) {
                        return pollingBooking;
                    }

                    // Integer division rounds down: after the first poll 1 × 100 / 15 = 6, after
                    // the 8th 800 / 15 = 53, and after the 15th exactly 100.
                    int progress = (loopCount * 100) / timeout;
                    publishProgress(new StatusUpdate(pollingBooking.getDisplayText(), progress));
                    try {
                        Thread.sleep(5 * 1000);//wait for 5 seconds
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Reached when the limit runs out or the loop exits; the booking may still be
                // waiting, and handlePollResult then treats it as an error unless it is ongoing or
                // REJECTED.
                return pollingBooking;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Booking booking) {
            super.onPostExecute(booking);

            handlePollResult(booking);
        }

        @Override
        protected void onProgressUpdate(StatusUpdate... values) {
            super.onProgressUpdate(values);

            onStatusUpdate(values);
        }

        /**
         * publishProgress is always called with a single update in this class, so only values[0]
         * is forwarded.
         */
        protected void onStatusUpdate(StatusUpdate... values) {
            if (bookingListener != null) {
                bookingListener.onStatusUpdate(values[0]);
            }
        }

        /**
         * A null result, from an error reply or from a booking that was not waiting, and any
         * outcome other than ongoing or REJECTED, are both reported as onBookingError(null). Only
         * ongoing bookings are tracked as booked.
         */
        protected void handlePollResult(Booking booking) {
            if (bookingListener != null) {
                if (booking == null) {
                    bookingListener.onBookingError(null);
                } else if (booking.isOngoing()) {
                    bookingListener.onBookingConfirmed(booking);

                    CabAnalytics.trackCabBook(CabBookingControllerService.this, bookRequest.getPickUpAddress(), bookRequest.getDropAddress(), booking.getProviderName(), bookRequest.getProductType());
                } else if (Booking.BookingStatus.REJECTED == booking.getBookingStatus()) {
                    bookingListener.onBookingRejected(booking);
                } else {
                    bookingListener.onBookingError(null);
                }
            }
        }
    }

    /**
     * Cancels on a background thread and returns a CancelCabResponse, an AuthError, or null.
     * handleCancelResult turns these into listener calls on the main thread.
     */
    private final class CancelTask extends AsyncTask<String, Object, AuthResult> {
        private CancelCabRequest cancelRequest;

        public CancelTask(CancelCabRequest request) {
            cancelRequest = request;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (cancelListener != null) {
                cancelListener.onCancelStarted();
            }
        }

        @Override
        protected AuthResult doInBackground(String... values) {
            return cancelBooking(values);
        }

        protected AuthResult cancelBooking(String... params) {
            // App bookings are cancelled through the provider object, and then the backend is told
            // with a form post of status "cancelled". The provider's response is returned only if
            // the backend replies with a non-empty data field.
            if (cancelRequest.getApp()) {
                CancelCabResponse response = CabProviderFactory.getProvider(cancelRequest.getProviderId()).cancel(cancelRequest, CabBookingControllerService.this);
                if (response == null || response.getError()) {
                    return null;
                } else {
                    RequestBody body = new FormEncodingBuilder()
                            .add("status", "cancelled")
                            .add("providerId", String.valueOf(response.getProviderId()))
                            .add("bookingId", cancelRequest.getBookingId())
                            .build();
                    String url = UrlBuilder.statusUrl();

                    Request httpRequest = HttpClient.getInstance().newRequestBuilder(url).post(body).build();

                    String updateResponse = null;

                    try {
                        // The HTTP status code is not checked here; success depends only on the
                        // body holding a non-empty data field. An IOException or JSONException
                        // falls through to return null.
                        updateResponse = HttpClient.getInstance().executeWithRetries(httpRequest).body().string();
                        if (StringUtils.isNotEmpty(updateResponse)) {
                            JSONObject resposneJson = new JSONObject(updateResponse);
                            if (resposneJson.has("data") && StringUtils.isNotEmpty(resposneJson.getString("data"))) {
                                return response;
                            }
                            return null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }

            String url = UrlBuilder.cancelUrl();

            // The token is looked up per provider; without a stored token, or with an empty token
            // value, an empty string is sent.
            AccessToken accessToken = AuthManager.getInstance(CabBookingControllerService.this).getAccessToken(cancelRequest.getProviderId());

            try {
                JSONObject request = new JSONObject();

                request.put("providerId", cancelRequest.getProviderId());
                request.put("bookingId", cancelRequest.getBookingId());
                request.put("accessToken", accessToken != null && StringUtils.isNotEmpty(accessToken.getAccessTokenValue()) ? accessToken.getAccessTokenValue() : "");
                if (StringUtils.isNotEmpty(cancelRequest.getCancellationReason())) {
                    request.put("reason", cancelRequest.getCancellationReason());
                }

                String response = null;

                response = HttpClient.getInstance().post(String.class, url, HttpClient.MediaTypes.JSON, request.toString());

                if (StringUtils.isNotEmpty(response)) {
                    // CabJsonParser is used only to detect an error result; anything else is
                    // parsed again by this service's parseCancelResponse, which also clears the
                    // active booking on a data reply.
                    AuthResult result = new CabJsonParser().parseCancelResponse(response);
                    return result instanceof AuthError ? result : parseCancelResponse(response);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(AuthResult result) {
            super.onPostExecute(result);

            handleCancelResult(result);
        }

        /**
         * A CancelCabResponse always reaches onCancelSucceeded, even when its error flag is set.
         * Analytics records the cancel only when there is no error, or when the status equals
         * BOOKING_ALREADY_CANCELLED or CANCELLED, ignoring case.
         */
        protected void handleCancelResult(AuthResult result) {
            if (result == null) {
                if (cancelListener != null) {
                    cancelListener.onCancelFailed(null);
                }
            } else if (result instanceof AuthError) {
                if (cancelListener != null) {
                    cancelListener.onCancelFailed((AuthError) result);
                }
            } else if (result instanceof CancelCabResponse) {
                CancelCabResponse cancelResponse = (CancelCabResponse) result;
                if (!cancelResponse.getError() || (StringUtils.isNotEmpty(cancelResponse.getStatus()) && (cancelResponse.getStatus().equalsIgnoreCase("BOOKING_ALREADY_CANCELLED") || cancelResponse.getStatus().equalsIgnoreCase("CANCELLED")))) {
                    CabAnalytics.trackCabCancel(cancelRequest.getBookingId(), cancelRequest.getProviderName(), cancelRequest.getProductType());
                }
                if (cancelListener != null) {
                    cancelListener.onCancelSucceeded(cancelResponse);
                }
            }
        }
    }

    /**
     * Lets a bound client reach the service object to set listeners and call startBooking or
     * startCancel.
     */
    public final class ServiceBinder extends Binder {

        public CabBookingControllerService getService() {
            // Return this service instance so bound clients can call its public methods
            return CabBookingControllerService.this;
        }
    }
}
