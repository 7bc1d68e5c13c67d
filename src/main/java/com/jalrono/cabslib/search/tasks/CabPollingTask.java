/*
 * Fetches one round of polled cab search results and turns the server JSON into CabResult objects.
 * The task keeps the search id, poll token, provider map, original request, context and category
 * filters given to its constructor. It passes them all to the static fetchPollingResult, which can
 * also be called directly without a task. fetchPollingResult GETs the poll URL, parsePollingResult
 * reads which providers have completed and their result blocks, and parseCabResults maps each cab
 * entry field by field, filling in category and travel duration from fallbacks when they are
 * missing. A network or JSON parse failure gives null.
 */
package com.jalrono.cabslib.search.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.filter.CabFilterUtils;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabPollingResult;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.models.Surcharge;
import com.jalrono.lib.utils.DistanceCalculator;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CabPollingTask extends AsyncTask<Object, Void, CabPollingResult> {

    public static String TAG = "f";

    private String pollToken;
    private String searchId;
    private CabSearchRequest request;
    private Map<Long, CabProvider> providers;
    private Context context;
    private List<CabFilter> filters;


    @Override
    protected CabPollingResult doInBackground(Object[] params) {
        return pollInBackground(params);
    }

    /**
     * The execute params are ignored; every input comes from fields set in the constructor.
     */
    protected CabPollingResult pollInBackground(Object... params) {
        return fetchPollingResult(searchId, pollToken, providers, request, context, filters);
    }


    /**
     * The constructor only stores its inputs; nothing is fetched until the task runs.
     */
    public CabPollingTask(Map<Long, CabProvider> providers, String searchId, String pollToken, CabSearchRequest request, Context context, List<CabFilter> filters) {
        this.providers = providers;
        this.searchId = searchId;
        this.pollToken = pollToken;
        this.request = request;
        this.context = context;
        this.filters = filters;
    }

    /**
     * Returns null when the GET throws an IOException or the body is empty; otherwise it returns
     * whatever parsePollingResult gives.
     */
    public static CabPollingResult fetchPollingResult(String searchId, String pollToken, Map<Long, CabProvider> providers, CabSearchRequest request, Context context, List<CabFilter> filters) {
        String url = UrlBuilder.pollUrl(searchId, pollToken);
        try {
            String result = HttpClient.getInstance().get(String.class, url, 1);
            if (StringUtils.isNotEmpty(result)) {
                return parsePollingResult(result, providers, request, context, filters);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null unless the body has a data object with a non-empty completedProviders array; a
     * missing completedProviders or providerToResults key throws JSONException, which is caught
     * and also ends in null.
     */
    private static CabPollingResult parsePollingResult(String result, Map<Long, CabProvider> providers, CabSearchRequest request, Context context, List<CabFilter> filters) {
        try {
            JSONObject data = new JSONObject(result);

            if (data.has("data")) {
                JSONObject responseObject = data.getJSONObject("data");
                CabPollingResult response = new CabPollingResult();

                JSONArray completedProviders = responseObject.getJSONArray("completedProviders");
                if (completedProviders != null && completedProviders.length() > 0) {
                    // Each id is read as a string and parsed to a long, so "12" and 12 in the
                    // array both become 12L.
                    List<Long> completedProvidersList = new ArrayList<>();
                    for (int i = 0; i < completedProviders.length(); i++) {
                        completedProvidersList.add(Long.parseLong(completedProviders.getString(i)));
                    }

                    // All completed ids are recorded here, even those that have no entry in
                    // providerToResults below.
                    response.setCompletedProviders(completedProvidersList);

                    JSONObject providerToResults = responseObject.getJSONObject("providerToResults");
                    for (int i = 0; i < completedProvidersList.size(); i++) {
                        // providerToResults is keyed by the id's decimal string; a completed
                        // provider with no entry adds no cabs but stays in the completed list.
                        if (providerToResults.has(String.valueOf(completedProvidersList.get(i)))) {
                            JSONObject providerToResultsJSONObject = providerToResults.getJSONObject(String.valueOf(completedProvidersList.get(i)));

                            // The product type comes from each provider block's productSubType,
                            // not from the request, and is stamped on every cab parsed from that
                            // block.
                            ProductType productType = ProductType.getEnum(providerToResultsJSONObject.getInt("productSubType"));
                            JSONArray array = providerToResultsJSONObject.getJSONArray("responses");

                            // The list is created on first use, so cabs from successive providers
                            // build up in one list in completedProviders order.
                            if (response.getCabResults() == null) {
                                response.setCabResults(new ArrayList<>());
                            }

                            response.getCabResults().addAll(parseCabResults(array, completedProvidersList.get(i), providers, request, context, productType, filters));
                        }
                    }


                    return response;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one CabResult per entry in responses. Fields missing from an entry are simply not
     * set. Outside the surcharge block, a field that is present but has the wrong JSON type throws
     * JSONException, which aborts the whole poll parse.
     */
    private static List<CabResult> parseCabResults(JSONArray responses, long providerId, Map<Long, CabProvider> providers, CabSearchRequest request, Context context, ProductType productType, List<CabFilter> filters) throws JSONException {

        // Empty or missing responses give an immutable empty list, which the caller only reads
        // through addAll.
        if (responses == null || responses.length() <= 0) {
            return Collections.EMPTY_LIST;
        }

        int size = responses.length();
        // The provider is looked up once, so every cab in this batch shares the same CabProvider;
        // a missing key gives null for all of them.
        CabProvider cabProvider = providers.get(providerId);

        List<CabResult> cabResults = new ArrayList<CabResult>(size);

        for (int i = 0; i < size; i++) {
            JSONObject cabResultObj = responses.getJSONObject(i);

            CabResult result = new CabResult();
            result.setCabProvider(cabProvider);

            //basic cab details
            if (cabResultObj.has("cabId")) {
                result.setCabId(cabResultObj.getString("cabId"));
            }

            if (cabResultObj.has("cabNumber")) {
                result.setCabNumber(cabResultObj.getString("cabNumber"));
            }

            if (cabResultObj.has("cabAddress")) {
                result.setCabAddress(cabResultObj.getString("cabAddress"));
            }

            if (cabResultObj.has("cabOperator")) {
                result.setCabOperator(cabResultObj.getString("cabOperator"));
            }

            // The server's cabType is stored as the display name.
            if (cabResultObj.has("cabType")) {
                result.setDisplayName(cabResultObj.getString("cabType"));
            }

            if (JsonUtils.hasValue(cabResultObj, "cabCategory")) {
                result.setCabCategory(cabResultObj.getString("cabCategory"));
                result.setCabFilter(CabFilterUtils.findFilterByType(cabResultObj.getString("cabCategory"), filters));
            }

            //if no filter matched, use the fallback filter.
            if (result.getCabFilter() == null) {
                result.setCabFilter(CabFilterUtils.createSedanFilter());
            }


            if (cabResultObj.has("latitude")) {
                result.setLatitude(cabResultObj.getDouble("latitude"));
            }

            if (cabResultObj.has("longitude")) {
                result.setLongitude(cabResultObj.getDouble("longitude"));
            }

            // fare details
            if (cabResultObj.has("baseFare")) {
                result.setBaseFare(cabResultObj.getDouble("baseFare"));
            }

            if (cabResultObj.has("minBaseFare")) {
                result.setMinBaseFare(cabResultObj.getDouble("minBaseFare"));
            }

            if (cabResultObj.has("maxBaseFare")) {
                result.setMaxBaseFare(cabResultObj.getDouble("maxBaseFare"));
            }

            if (cabResultObj.has("nightBaseFare")) {
                result.setNightBaseFare(cabResultObj.getDouble("nightBaseFare"));
            }

            if (cabResultObj.has("minimumFare")) {
                result.setMinimumFare(cabResultObj.getDouble("minimumFare"));
            }

            if (cabResultObj.has("includedDistance")) {
                result.setIncludedDistance(cabResultObj.getDouble("includedDistance"));
            }

            if (cabResultObj.has("nightMinimumFare")) {
                result.setNightMinimumFare(cabResultObj.getDouble("nightMinimumFare"));
            }

            // minimumDistance is stored through setMinimumKM.
            if (cabResultObj.has("minimumDistance")) {
                result.setMinimumKM(cabResultObj.getDouble("minimumDistance"));
            }

            if (cabResultObj.has("nightFrom")) {
                result.setNightFrom(cabResultObj.getString("nightFrom"));
            }

            if (cabResultObj.has("nightTo")) {
                result.setNightTo(cabResultObj.getString("nightTo"));
            }

            if (cabResultObj.has("cancellationCharge")) {
                result.setCancellationCharge(cabResultObj.getDouble("cancellationCharge"));
            }

            if (cabResultObj.has("estimatedFare")) {
                result.setEstimatedFare(cabResultObj.getDouble("estimatedFare"));
            }

            if (cabResultObj.has("minEstimatedFare")) {
                result.setMinEstimatedFare(cabResultObj.getDouble("minEstimatedFare"));
            }

            if (cabResultObj.has("maxEstimatedFare")) {
                result.setMaxEstimatedFare(cabResultObj.getDouble("maxEstimatedFare"));
            }

            if (cabResultObj.has("driverCharge")) {
                result.setDriverCharge(cabResultObj.getDouble("driverCharge"));
            }

            // (60 / 30) is integer division equal to 2, so the duration is twice the distance,
            // rounded up: a distanceFromDriver of 3.2 gives ceil(6.4) = 7.
            if (cabResultObj.has("distanceFromDriver")) {
                double distance = cabResultObj.getDouble("distanceFromDriver");
                result.setDistanceFromDriver(distance);
                result.setDuration((int) Math.ceil(distance * (60 / 30)));
            }

            // A positive timeInMinutes overrides the distance-based estimate above; zero or a
            // negative value leaves that estimate in place.
            if (cabResultObj.has("timeInMinutes")) {
                int duration = cabResultObj.getInt("timeInMinutes");
                if (duration > 0) {
                    result.setDuration(duration);
                }
            }

            // When neither field produced a duration, the distance from the request's pickup point
            // to the cab's coordinates is computed locally and converted with the same doubling
            // rule. A zero latitude or longitude on either side counts as unknown and skips this
            // step, as does a null request or context.
            if (result.getDuration() == 0 && result.getLatitude() != 0.0D && result.getLongitude() != 0.0D && request != null && request.getLatitude() != 0.0D && request.getLongitude() != 0.0D && context != null) {
                double distance = DistanceCalculator.getInstance(context).calculateDistance(request.getLatitude(), request.getLongitude(), result.getLatitude(), result.getLongitude());
                result.setDistanceFromDriver(distance);
                result.setDuration((int) Math.ceil(distance * (60 / 30)));
            }

            if (cabResultObj.has("redirectUrl")) {
                result.setRedirectUrl(cabResultObj.getString("redirectUrl"));
            }

            if (cabResultObj.has("carModel")) {
                result.setCarModel(cabResultObj.getString("carModel"));
            }

            if (cabResultObj.has("noOfSeats")) {
                result.setNoOfSeats(cabResultObj.getInt("noOfSeats"));
            }

            if (cabResultObj.has("otherTaxes")) {
                result.setOtherTaxes(cabResultObj.getDouble("otherTaxes"));
            }

            if (cabResultObj.has("acType")) {
                result.setAcType(cabResultObj.getInt("acType"));
            }

            if (cabResultObj.has("currency")) {
                result.setCurrency(cabResultObj.getString("currency"));
            }

            if (cabResultObj.has("advance")) {
                result.setAdvance(cabResultObj.getDouble("advance"));
            }

            if (cabResultObj.has("advanceAmount")) {
                result.setAdvanceAmount(cabResultObj.getDouble("advanceAmount"));
            }

            if (cabResultObj.has("nightCharges")) {
                result.setNightCharges(cabResultObj.getDouble("nightCharges"));
            }

            // tripDistance is stored as the round-trip distance.
            if (cabResultObj.has("tripDistance")) {
                result.setRoundTripDistance(cabResultObj.getDouble("tripDistance"));
            }

            if (cabResultObj.has("typeId")) {
                result.setTypeId(cabResultObj.getString("typeId"));
            }
            if (JsonUtils.hasValue(cabResultObj, "rideCostPerMinute")) {
                result.setPerMinuteRate(cabResultObj.getDouble("rideCostPerMinute"));
            }
            if (cabResultObj.has("logo")) {
                result.setLogo(cabResultObj.getString("logo"));
            }
            // This is set after the field parsing, so every cab carries its provider block's
            // product type.
            result.setProductTypeEnum(productType);

            // Rates are filled in only for intracity searches, and this is judged by the request's
            // product type, not the cab's.
            if (ProductType.INTRACITY == request.getProductTypeEnum()) {
                result.populateRates();
            }

            // This inner try catches any exception from the surcharge list, so one malformed
            // surcharge does not drop the cab; when it fires, setSurcharges is not called for this
            // cab.
            try {


                List<Surcharge> surcharges = new ArrayList<Surcharge>();
                if (cabResultObj.has("surcharges")) {
                    JSONArray surchargeArray = cabResultObj.getJSONArray("surcharges");
                    if (surchargeArray != null) {
                        for (int n = 0; n < surchargeArray.length(); n++) {
                            JSONObject surchargeObj = surchargeArray.getJSONObject(n);
                            Surcharge surcharge = new Surcharge();

                            if (surchargeObj.has("name")) {
                                surcharge.setName(surchargeObj.getString("name"));
                            }
                            // Type matching ignores case; any type other than multiplier or fixed
                            // leaves the surcharge type unset.
                            if (surchargeObj.has("type")) {
                                if (surchargeObj.getString("type").equalsIgnoreCase("multiplier")) {
                                    surcharge.setSurchargeType(Surcharge.SURCHARGETYPE.MULITPLIER);
                                } else if (surchargeObj.getString("type").equalsIgnoreCase("fixed")) {
                                    surcharge.setSurchargeType(Surcharge.SURCHARGETYPE.FIXED);
                                }
                            }
                            if (surchargeObj.has("description")) {
                                surcharge.setDescription(surchargeObj.getString("description"));
                            }
                            if (surchargeObj.has("value")) {
                                surcharge.setValue(surchargeObj.getDouble("value"));
                            }
                            // A surcharge is added even when all of its fields are missing, so on
                            // success the list length matches the array length.
                            surcharges.add(surcharge);
                        }

                    }

                }
                // A cab without a surcharges key gets an empty list.
                result.setSurcharges(surcharges);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (JsonUtils.hasValue(cabResultObj, "destinationRequired")) {
                result.setDestinationRequired(cabResultObj.getBoolean("destinationRequired"));
            }

            if (JsonUtils.hasValue(cabResultObj, "shared")) {
                result.setShared(cabResultObj.getBoolean("shared"));
            }


            if (JsonUtils.hasValue(cabResultObj, "description")) {
                result.setDescription(cabResultObj.getString("description"));
            }

            if (JsonUtils.hasValue(cabResultObj, "editDestination")) {
                result.setEditDestinationSupported(JsonUtils.getBoolean(cabResultObj, "editDestination"));
            }

            cabResults.add(result);
        }

        return cabResults;
    }

}
