/*
 * Applies or removes a coupon for a cab booking in the background and returns the resulting
 * Coupon. applyOrRemoveCoupon hands app requests straight to the provider's applyCoupon. For other
 * requests it builds a JSON body from the BookCabRequest plus the coupon code, provider id and
 * optional booking id, and sends it to the coupon URL as POST or DELETE according to actionType.
 * parseCouponResponse maps a data object onto a Coupon, or builds an invalid Coupon from an errors
 * object.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Coupon;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabProviderFactory;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponLoader extends AsyncTaskLoader<Coupon> {

    public static final String TAG = "f";
    private int actionType;
    private String bookingId;

    private BookCabRequest request;
    private String couponCode;
    private int providerId;

    public CouponLoader(Context context, int providerId, BookCabRequest request,
                        String couponCode, String bookingId, int actionType) {
        super(context);
        this.providerId = providerId;
        this.request = request;
        this.bookingId = bookingId;
        this.couponCode = couponCode;
        this.actionType = actionType;
    }

    @Override
    public Coupon loadInBackground() {
        return applyOrRemoveCoupon();
    }

    public Coupon applyOrRemoveCoupon() {
        String couponUrl = UrlBuilder.couponUrl();
        Coupon coupon = null;
        try {

            JSONObject postJson = new JSONObject();
            // A null request is allowed: the body then carries only couponCode, providerId and,
            // when set, bookingId.
            if(request != null){
                // App requests return the provider's result directly, so actionType is not
                // consulted for them and nothing is sent to the coupon URL.
                if(request.isApp()){
                    return CabProviderFactory.getProvider(providerId).applyCoupon(request, couponCode);
                }else {
                    postJson = request.toJson();
                    // accessToken is sent as an empty string rather than left out when the request
                    // has none.
                    postJson.put("accessToken", request.getAccessToken() != null ? request.getAccessToken() : "");
                    postJson.put("displayName", request.getDisplayName());
                }
            }
            postJson.put("couponCode", couponCode);
            postJson.put("providerId", providerId);
            if(request != null){
                postJson.put("typeId", request.getTypeId());
            }
            // bookingId is included only when non-empty, so a coupon can be checked before any
            // booking exists.
            if(StringUtils.isNotEmpty(bookingId)){
                postJson.put("bookingId", bookingId);
            }

            Request.Builder builder = HttpClient.getInstance().newRequestBuilder(couponUrl);
            // action type 1 applies the coupon, any other value removes it
            if(actionType == 1){
                builder.post(RequestBody.create(HttpClient.MediaTypes.JSON, postJson.toString()));
            }else {
                builder.method("DELETE", RequestBody.create(HttpClient.MediaTypes.JSON, postJson.toString()));
            }
            // The raw Response is kept, rather than just its body, so the parser can check the
            // HTTP status for error replies.
            Response response = HttpClient.getInstance().executeWithRetries(builder.build());

            // A null response leaves coupon null, as do the JSON and I/O errors caught below.
            if (response != null) {
                coupon = parseCouponResponse(response);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return coupon;
    }

    /**
     * Returns null when the body has neither data nor errors. For data, the code that was sent is
     * copied in as couponCode, and fields absent from the reply keep the Coupon defaults. For
     * errors, the Coupon is marked invalid.
     */
    private Coupon parseCouponResponse(Response response) {
        JSONObject couponJson;
        Coupon coupon = null;
        try {
            // The OkHttp body can be read only once, so this method must be the only reader of the
            // response.
            couponJson = new JSONObject(response.body().string());

            if (JsonUtils.hasValue(couponJson, "data")) {
                JSONObject json = JsonUtils.getJSONObject(couponJson, "data");
                coupon = new Coupon();
                coupon.setCouponCode(couponCode);
                if (JsonUtils.hasValue(json, "valid")) {
                    coupon.setValid(JsonUtils.getBoolean(json, "valid"));
                }

                if (JsonUtils.hasValue(json, "amount")) {
                    coupon.setCouponAmount(JsonUtils.getString(json, "amount"));
                }

                if (JsonUtils.hasValue(json, "description")) {
                    coupon.setDescMessage(JsonUtils.getString(json, "description"));
                }

                if (JsonUtils.hasValue(json, "category")) {
                    coupon.setCategory(JsonUtils.getString(json, "category"));
                }

                if (JsonUtils.hasValue(json, "advanceAmount")) {
                    coupon.setAdvanceAmount(JsonUtils.getDouble(json, "advanceAmount"));
                }

                if (JsonUtils.hasValue(json, "estimatedFare")) {
                    coupon.setEstimatedFare(JsonUtils.getDouble(json, "estimatedFare"));
                }

            } else if (JsonUtils.hasValue(couponJson, "errors")) {
                JSONObject json = JsonUtils.getJSONObject(couponJson, "errors");
                coupon = new Coupon();
                coupon.setValid(false);
                // The error message is copied only for a successful HTTP status; on any other
                // status the invalid coupon carries no description.
                if (response.isSuccessful()) {
                    if (JsonUtils.hasValue(json, "message")) {
                        coupon.setDescMessage(JsonUtils.getString(json, "message"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return coupon;
    }

}
