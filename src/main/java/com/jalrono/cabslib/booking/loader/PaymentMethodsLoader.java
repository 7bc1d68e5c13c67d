/*
 * Fetches the payment methods a provider offers and returns an AuthResult that is either a
 * PaymentInfo or an AuthError. fetchPaymentMethods looks up the provider's access token and sends
 * it in a pAccessToken header on a GET to the provider's payment methods URL. It passes a
 * non-empty body to parsePaymentMethods. The parser turns an errors object into an AuthError with
 * its code and message, and otherwise builds a PaymentInfo from data.lastUsed and
 * data.paymentMethods.
 */
package com.jalrono.cabslib.booking.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.jalrono.cabslib.booking.models.PaymentInfo;
import com.jalrono.cabslib.booking.models.PaymentMethod;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodsLoader extends AsyncTaskLoader<AuthResult> {

    public static final String TAG = "g";
    private int providerId;

    public PaymentMethodsLoader(Context context, int providerId) {
        super(context);
        this.providerId = providerId;
    }

    @Override
    public AuthResult loadInBackground() {
        return fetchPaymentMethods();
    }

    public AuthResult fetchPaymentMethods() {

        String url = UrlBuilder.paymentMethodsUrl(providerId);
        try {
            JSONObject postContent = new JSONObject();
            AccessToken accessToken = AuthManager.getInstance(getContext()).getAccessToken(providerId);
            // With no stored token for the provider, no request is made and the result is null.
            if(accessToken != null){
                postContent.put("accessToken", accessToken.getAccessTokenValue());

                Request request = HttpClient.getInstance()
                        .newRequestBuilder(url)
                        .addHeader("pAccessToken", accessToken.getAccessTokenValue())
                        .get().build();

                String body = HttpClient.getInstance().call(String.class, request, 1);

                if (StringUtils.isNotEmpty(body)) {
                    return parsePaymentMethods(body);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null instead of a PaymentInfo when paymentMethods is empty, even if lastUsed is
     * present. It also returns null on any JSONException, such as errors lacking code or message,
     * or data lacking paymentMethods.
     */
    private AuthResult parsePaymentMethods(String dataStr) {

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(dataStr);
            // errors takes precedence: when both errors and data are present, only the error is
            // returned.
            if (JsonUtils.hasValue(jsonObj, "errors")) {
                JSONObject errorObject = jsonObj.getJSONObject("errors");
                int code = errorObject.getInt("code");
                String message = errorObject.getString("message");
                return new AuthError(code, message);
            } else {
                JSONObject paymentObject = jsonObj.getJSONObject("data");
                PaymentInfo paymentInfo = new PaymentInfo();
                if (JsonUtils.hasValue(paymentObject, "lastUsed")) {
                    paymentInfo.setPaymentId(paymentObject.getString("lastUsed"));
                }

                JSONArray paymentMethodArray = paymentObject.getJSONArray("paymentMethods");
                if (paymentMethodArray != null && paymentMethodArray.length() > 0) {
                    List<PaymentMethod> paymentMethodList = new ArrayList<PaymentMethod>();
                    // Every entry yields a PaymentMethod, and only the keys it carries are set; an
                    // entry like {"type":"card"} gives a method with just its type.
                    for (int index = 0; index < paymentMethodArray.length(); index++) {

                        JSONObject methodObject = paymentMethodArray.getJSONObject(index);
                        PaymentMethod method = new PaymentMethod();
                        if (JsonUtils.hasValue(methodObject, "paymentMethodId")) {
                            method.setPaymentMethodId(methodObject.getString("paymentMethodId"));
                        }
                        if (JsonUtils.hasValue(methodObject, "type")) {
                            method.setType(methodObject.getString("type"));
                        }

                        if (JsonUtils.hasValue(methodObject, "description")) {
                            method.setDescription(methodObject.getString("description"));
                        }

                        if (JsonUtils.hasValue(methodObject, "name")) {
                            method.setName(methodObject.getString("name"));
                        }

                        if (JsonUtils.hasValue(methodObject, "icon")) {
                            method.setIconUrl(methodObject.getString("icon"));
                        }

                        paymentMethodList.add(method);

                    }
                    paymentInfo.setPaymentMethods(paymentMethodList);
                    return paymentInfo;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
