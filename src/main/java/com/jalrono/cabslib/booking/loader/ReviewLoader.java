/*
 * Submits a provider review in the background. submitReview form-encodes the provider and product
 * ids, the four quality ratings and the comment text, POSTs them to the review URL with retries,
 * and reports success when the JSON reply contains data.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.models.CabReview;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import org.json.JSONObject;

/*
Loader to submit review and rating of a provider
 */
public class ReviewLoader extends AsyncTaskLoader<Boolean> {

    public static final String TAG = "b";

    private CabReview review;

    public ReviewLoader(Context context, CabReview review) {
        super(context);
        this.review = review;
    }

    @Override
    public Boolean loadInBackground() {
        return submitReview();
    }

    /**
     * Returns Boolean.TRUE only when the reply has a data key. A reply without data, a failed
     * request or any exception gives null, never false, so callers should treat null as failure.
     * review must be non-null.
     */
    public Boolean submitReview() {

        String url = UrlBuilder.reviewUrl();
        try {
            FormEncodingBuilder feb = new FormEncodingBuilder();
            feb.add("providerId", String.valueOf(review.getProviderId()));
            feb.add("productId", String.valueOf(review.getProductId()));
            feb.add("carQuality", String.valueOf(review.getCar()));
            feb.add("driverQuality", String.valueOf(review.getDriver()));
            feb.add("punctualityQuality", String.valueOf(review.getPunctuality()));
            feb.add("cleanlinessQuality", String.valueOf(review.getCleanliness()));
            // A null or empty comment is sent as an empty review field, so the form always carries
            // that key.
            feb.add("review", StringUtils.isNotEmpty(review.getReviewComments()) ? review.getReviewComments() : "");
            RequestBody requestBody = feb.build();
            Request request = HttpClient.getInstance().newRequestBuilder(url).post(requestBody).build();
            // JSON parse failures land in the general Exception handler below and also end in
            // null.
            String body = HttpClient.getInstance().executeWithRetries(request).body().string();
            if(body != null){
                JSONObject json = new JSONObject(body);
                if(json.has("data")){
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
