package com.jalrono.cabslib.search;

import android.content.Context;

import com.jalrono.cabslib.CabsContextHolder;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CancelCabRequest;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.booking.models.Coupon;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.search.filter.CabFilterUtils;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.FareEstimate;
import com.jalrono.cabslib.search.models.Product;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-device clients of the providers the app talks to directly: those the search response
 * marks mobileScraping, whose results, fare estimates and bookings (BookCabRequest.isApp) come from
 * the provider's own API and not from our server. Ola is 202, Uber 208; any other id throws
 * IllegalArgumentException.
 * <p>
 * Every provider serves the same small REST shape under its own base URL ({@link #OLA_API_URL},
 * {@link #UBER_API_URL}). Each call carries the user's stored token for that provider, when one is
 * stored (AuthManager), as "Authorization: Bearer &lt;token&gt;". A non-2xx answer, a network error
 * or a body that doesn't parse gives null.
 * <pre>
 * GET  /products?lat=&lt;pick-up lat&gt;&amp;lng=&lt;pick-up lng&gt;
 *      -&gt; {"products":[{"id":"&lt;type id&gt;","name":"&lt;cab name&gt;","eta":&lt;minutes&gt;}]}
 *      The name picks the cab's filter from the provider's product filters of the search response.
 * GET  /estimates?start_lat=&amp;start_lng=&amp;end_lat=&amp;end_lng=
 *      -&gt; {"estimates":[{"displayName","currency","minMaxRange","amountMin","amountMax","fareId",
 *      "distance":&lt;trip miles&gt;,"duration":&lt;trip seconds&gt;}]}
 *      (the keys of CabJsonParser.parseFareEstimate, plus the trip's distance and duration)
 * POST /bookings                     body: BookCabRequest.toJson()
 *      -&gt; the booking: keys of CabJsonParser.parseBooking ("bookingId","status","driverName",
 *      "driverNumber","cabNumber","eta",...)
 * GET  /bookings/&lt;bookingId&gt;         -&gt; the booking, as above
 * GET  /bookings/&lt;bookingId&gt;/status  -&gt; the booking's current state, as above
 * POST /bookings/&lt;bookingId&gt;/cancel  body: {"reason"}
 *      -&gt; {"data":{"providerId","error","message","status"}} (CabJsonParser.parseCancelResponse)
 * POST /coupons                      body: BookCabRequest.toJson() plus "couponCode"
 *      -&gt; {"valid":&lt;bool&gt;,"amount":"&lt;discount&gt;","description":"&lt;message&gt;"}
 * </pre>
 */
public final class CabProviderFactory {

    public static final String OLA_API_URL = "https://devapi.olacabs.com/v1";
    public static final String UBER_API_URL = "https://api.uber.com/v1";

    private CabProviderFactory() {
    }

    public static ProviderClient getProvider(int providerId) {
        if (202 == providerId) {
            return new ProviderClient(providerId, OLA_API_URL);
        } else if (208 == providerId) {
            return new ProviderClient(providerId, UBER_API_URL);
        }
        throw new IllegalArgumentException("No client for provider " + providerId);
    }

    /**
     * One provider's API. Blocking; run it off the main thread.
     */
    public static final class ProviderClient {

        private final int providerId;
        private final String baseUrl;

        private ProviderClient(int providerId, String baseUrl) {
            this.providerId = providerId;
            this.baseUrl = baseUrl;
        }

        /**
         * The cabs near the request's pick-up point, as results of the given provider.
         */
        public List<CabResult> search(CabSearchRequest request, CabProvider provider) {
            try {
                JSONObject json = new JSONObject(get("/products?lat=" + request.getLatitude()
                        + "&lng=" + request.getLongitude()));
                Product product = provider.getProductMap() != null
                        ? provider.getProductMap().get(request.getProductTypeEnum().getProductType()) : null;
                JSONArray products = json.getJSONArray("products");
                List<CabResult> results = new ArrayList<>(products.length());
                for (int i = 0; i < products.length(); i++) {
                    JSONObject cab = products.getJSONObject(i);
                    CabResult result = new CabResult();
                    result.setCabProvider(provider);
                    result.setProductTypeEnum(request.getProductTypeEnum());
                    result.setTypeId(cab.getString("id"));
                    result.setDisplayName(cab.getString("name"));
                    result.setDuration(cab.getInt("eta"));
                    if (product != null && product.getCabTypeMap() != null) {
                        result.setCabFilter(product.getCabTypeMap().get(result.getDisplayName()));
                    }
                    if (result.getCabFilter() == null) {
                        result.setCabFilter(CabFilterUtils.createSedanFilter());
                    }
                    result.populateRates();
                    results.add(result);
                }
                return results;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Estimates for the request's trip, keyed by lower-cased display name. Distance and
         * duration stay in the provider's units: miles and seconds.
         */
        public Map<String, FareEstimate> fetchFareEstimates(CabSearchRequest request) {
            try {
                JSONObject json = new JSONObject(get("/estimates?start_lat=" + request.getLatitude()
                        + "&start_lng=" + request.getLongitude()
                        + "&end_lat=" + request.getDestinationLatitude()
                        + "&end_lng=" + request.getDestinationLongitude()));
                JSONArray estimates = json.getJSONArray("estimates");
                Map<String, FareEstimate> fareEstimates = new HashMap<>();
                for (int i = 0; i < estimates.length(); i++) {
                    JSONObject estimateJson = estimates.getJSONObject(i);
                    FareEstimate estimate = CabJsonParser.parseFareEstimate(estimateJson);
                    estimate.setDistance(estimateJson.getDouble("distance"));
                    estimate.setDuration(estimateJson.getInt("duration"));
                    fareEstimates.put(estimateJson.getString("displayName").toLowerCase(), estimate);
                }
                return fareEstimates;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The booking the provider made, filled from the request and then from the answer.
         */
        public Booking book(BookCabRequest request, Context context) {
            try {
                Booking booking = Booking.applyRequest(new Booking(), request);
                booking.setProviderId(providerId);
                booking.setApp(true);
                String body = execute(context, newRequest("/bookings")
                        .post(RequestBody.create(HttpClient.MediaTypes.JSON, request.toJson().toString())));
                return new CabJsonParser().parseBooking(new JSONObject(body), booking);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public CancelCabResponse cancel(CancelCabRequest request, Context context) {
            try {
                JSONObject json = new JSONObject();
                json.put("reason", request.getCancellationReason());
                String body = execute(context, newRequest("/bookings/" + request.getBookingId() + "/cancel")
                        .post(RequestBody.create(HttpClient.MediaTypes.JSON, json.toString())));
                AuthResult result = new CabJsonParser().parseCancelResponse(body);
                if (result instanceof CancelCabResponse) {
                    return (CancelCabResponse) result;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Updates the given booking in place from the provider's record of it.
         */
        public Booking fetchBooking(Booking booking) {
            try {
                return new CabJsonParser().parseBooking(new JSONObject(get("/bookings/" + booking.getBookingId())), booking);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Updates the given booking in place with its current state.
         */
        public Booking fetchBookingStatus(Booking booking) {
            try {
                return new CabJsonParser().parseBooking(new JSONObject(get("/bookings/" + booking.getBookingId() + "/status")), booking);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public Coupon applyCoupon(BookCabRequest request, String couponCode) {
            try {
                JSONObject json = request.toJson();
                json.put("couponCode", couponCode);
                JSONObject answer = new JSONObject(execute(CabsContextHolder.getInstance().getContext(), newRequest("/coupons")
                        .post(RequestBody.create(HttpClient.MediaTypes.JSON, json.toString()))));
                Coupon coupon = new Coupon();
                coupon.setCouponCode(couponCode);
                coupon.setValid(answer.getBoolean("valid"));
                coupon.setCouponAmount(JsonUtils.getString(answer, "amount"));
                coupon.setDescMessage(JsonUtils.getString(answer, "description"));
                return coupon;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        private Request.Builder newRequest(String path) {
            return HttpClient.getInstance().newRequestBuilder(baseUrl + path);
        }

        private String get(String path) throws IOException {
            return execute(CabsContextHolder.getInstance().getContext(), newRequest(path));
        }

        private String execute(Context context, Request.Builder builder) throws IOException {
            AccessToken token = AuthManager.getInstance(context).getAccessToken(providerId);
            if (token != null && StringUtils.isNotEmpty(token.getAccessTokenValue())) {
                builder.addHeader("Authorization", "Bearer " + token.getAccessTokenValue());
            }
            return HttpClient.getInstance().call(String.class, builder.build(), 1);
        }
    }
}
