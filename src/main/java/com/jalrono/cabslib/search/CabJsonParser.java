/*
 * Turns JSON from cab search, booking, cancellation, saved-place, city and fare-estimate responses
 * into the library's model objects. The search path goes deepest: parseSearchResponse first builds
 * a filter tree with parseFilter, then passes that list to parseProvider for each offline and
 * online provider, and parseProvider calls parseProduct and parseRates so each product's cab types
 * can be tied to filters from the same response. parseBooking reuses parseProvider for an embedded
 * provider and ends with parseBookingAmounts, which in turn uses parseTripInfo, parseQuantity and
 * parseFareBreakup. The class keeps no fields, so separate calls share no state except the auth
 * URLs that parseProvider hands to static AuthManager setters and the IxiAuth singleton it reads.
 * Most public entry points catch JSONException and return null, while parseProvider lets it reach
 * its caller.
 */
package com.jalrono.cabslib.search;

import com.crashlytics.android.Crashlytics;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CancelCabResponse;
import com.jalrono.cabslib.booking.models.Rider;
import com.jalrono.cabslib.booking.models.WayPoint;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.search.filter.CabFilterUtils;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabProvider;
import com.jalrono.cabslib.search.models.CabProviderContact;
import com.jalrono.cabslib.search.models.CabResponse;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.CountryToContactNumber;
import com.jalrono.cabslib.search.models.FareEstimate;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.models.Product;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.models.PromotionalInfo;
import com.jalrono.cabslib.search.models.Rates;
import com.jalrono.cabslib.search.models.Rating;
import com.jalrono.cabslib.search.models.Surcharge;
import com.jalrono.cabslib.search.models.UserPlacesInfo;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.auth.common.AuthError;
import com.jalrono.lib.auth.common.AuthResult;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so every call works only on its arguments and the objects it creates, apart
 * from the AuthManager and IxiAuth calls made inside parseProvider; one instance can serve many
 * parses in sequence.
 */
public final class CabJsonParser {

    /**
     * Parses a search response into a CabResponse. It returns null when the string is empty, when
     * data has no filters key, or when any mandatory key is missing or has the wrong type (the
     * provider fields parseProvider requires, searchProviders, searchToken), because every
     * JSONException is caught and turned into null. When the top level has no data key, the
     * response is logged to Crashlytics and null comes back, since cabResponse was never created.
     * The request is read only to build those log messages.
     */
    public CabResponse parseSearchResponse(String responseJson, CabSearchRequest request) {
        if (StringUtils.isEmpty(responseJson)) {
            return null;
        }
        // cabFilterList stays null unless a filters key is present. The null check below relies on
        // that to tell a missing filters key from an empty filters array, which still gives an
        // empty list and lets parsing go on.
        CabResponse cabResponse = null;
        List<CabFilter> cabFilterList = null;
        try {
            // A string that is not a JSON object throws here and the catch below returns null.
            JSONObject jsonObject = new JSONObject(responseJson);
            if (jsonObject.has("data")) {
                cabResponse = new CabResponse();
                // data must be a JSON object; anything else throws and the whole response becomes
                // null.
                JSONObject dataJson = jsonObject.getJSONObject("data");
                if (JsonUtils.hasValue(dataJson, "filters")) {
                    JSONArray filterJsonArray = JsonUtils.getJSONArray(dataJson, "filters");
                    cabFilterList = new ArrayList<CabFilter>();
                    CabFilter cabFilter = null;
                    // Filters that fail to parse come back from parseFilter as null and are
                    // skipped. The list therefore holds only the top-level filters that parsed, in
                    // response order, with nested filters hanging off each entry's sub-filter list
                    // rather than appearing here.
                    for (int i = 0; i < filterJsonArray.length(); i++) {
                        cabFilter = parseFilter(filterJsonArray.getJSONObject(i), null);
                        if (cabFilter != null) {
                            cabFilterList.add(cabFilter);
                        }
                    }
                    cabResponse.setCabFilterList(cabFilterList);
                }
                // A response without filters is rejected because parseProduct resolves each
                // product's cab types against this list. An empty but present list passes this
                // check.
                if (cabFilterList == null) {
                    return null;
                }
                if (dataJson.has("providers")) {
                    List<CabProvider> cabProviders = new ArrayList<CabProvider>();
                    JSONObject providersJson = dataJson.getJSONObject("providers");
                    // The country code decides which entry of each provider's
                    // countryToContactNumber is read, so it is set before any provider is parsed.
                    // It is upper-cased with Locale.ROOT so the result does not depend on the
                    // device locale, for example "in" becomes "IN". It defaults to "IN" when
                    // hasValue reports no countryCode.
                    if (JsonUtils.hasValue(dataJson, "countryCode"))
                        cabResponse.setCountryCode(dataJson.getString("countryCode").toUpperCase(Locale.ROOT));
                    else
                        cabResponse.setCountryCode("IN");

                    // Parse Offline Providers
                    if (providersJson.has("offline")) {
                        // offline must be an array when present; an empty array adds no providers.
                        JSONArray offlineProviderArray = providersJson.getJSONArray("offline");
                        if (offlineProviderArray != null && offlineProviderArray.length() > 0) {
                            for (int i = 0; i < offlineProviderArray.length(); i++) {
                                // Offline providers are parsed first with offline=true, so they
                                // come before online providers in the final list. A JSONException
                                // from any single provider aborts the whole response instead of
                                // skipping that provider.
                                CabProvider cabProvider=parseProvider(offlineProviderArray.getJSONObject(i),
                                        cabResponse.getCountryCode(), true, cabFilterList);

                                // When no product of this provider carried termsAndConditions, the
                                // provider takes the value held by cabResponse instead.
                                if (StringUtils.isEmpty(cabProvider.getTermsAndConditions()))
                                    cabProvider.setTermsAndConditions(cabResponse.getTermsAndConditions());
                                cabProviders.add(cabProvider);
                            }
                        }
                    }

                    // Parse Online Providers
                    if (providersJson.has("online")) {
                        JSONArray onlineProviderArray = providersJson.getJSONArray("online");
                        if (onlineProviderArray != null && onlineProviderArray.length() > 0) {
                            for (int i = 0; i < onlineProviderArray.length(); i++) {
                                // Same steps as the offline loop but with offline=false.
                                // parseProvider still reads the provider's own online field, so
                                // the offline and online flags are set independently.
                                CabProvider cabProvider=parseProvider(onlineProviderArray.getJSONObject(i),
                                        cabResponse.getCountryCode(), false, cabFilterList);

                                if (StringUtils.isEmpty(cabProvider.getTermsAndConditions()))
                                    cabProvider.setTermsAndConditions(cabResponse.getTermsAndConditions());
                                cabProviders.add(cabProvider);
                            }
                        }
                    }
                    // The list is set even when neither array held any provider, which gives an
                    // empty list rather than null.
                    cabResponse.setCabProviderList(cabProviders);
                } else {
                    // A data object without providers is logged with the raw response and the
                    // request's address, coordinates and product type, but parsing continues. The
                    // response then has filters but no provider list and no country code, and it
                    // is still returned only if searchProviders and searchToken are present.
                    Crashlytics.logException(new Exception("No Providers:" + responseJson
                            + "..Search request" + request.getAddress() + "Latitude:" + request.getLatitude() + "Longitude:" + request.getLongitude() + "productype" + request.getProductTypeEnum().getProductTypeName()));
                }
                // searchProviders is mandatory: getJSONArray throws when it is missing, and the
                // catch below turns the whole response into null. Each element must be an integer.
                JSONArray searchProviders = dataJson.getJSONArray("searchProviders");
                int searchProviderCount = searchProviders.length();
                // An empty array leaves the search-provider list unset instead of setting an empty
                // list, so callers see whatever CabResponse holds by default.
                if (searchProviderCount > 0) {
                    List<Integer> searchProviderList = new ArrayList<Integer>(searchProviderCount);
                    for (int i = 0; i < searchProviderCount; i++) {
                        searchProviderList.add(searchProviders.getInt(i));
                    }
                    cabResponse.setSearchProviders(searchProviderList);
                }
                // searchToken is read last and is also mandatory; a missing token throws away
                // everything parsed so far.
                cabResponse.setSearchToken(dataJson.getString("searchToken"));
            } else {
                // Reached when the top level lacks data; cabResponse is still null here, so the
                // method logs and then returns null.
                Crashlytics.logException(new Exception("No Providers:" + responseJson
                        + "..Search request" + request.getAddress() + "Latitude:" + request.getLatitude() + "Longitude:" + request.getLongitude() + "productype" + request.getProductTypeEnum().getProductTypeName()));
            }
        } catch (JSONException e) {
            // Any JSONException, whether from this method or from parseProvider, parseProduct and
            // parseRates beneath it, gives null rather than a partly filled response.
            e.printStackTrace();
            return null;
        }
        return cabResponse;
    }

    /**
     * Builds one filter node and, recursively, its sub-filters. Each child records its parent's
     * type and takes the parent's map icon when its own meta has none. Returns null for a null
     * object or on a JSONException, which at nested levels drops only that subtree. Example:
     * {"type":"A","meta":{"mapIcon":"m"},"subFilters":[{"type":"B","meta":{"value":"x"}}]} gives A
     * with map icon m and one child B whose parent type is A, display name x and map icon m.
     */
    private CabFilter parseFilter(JSONObject jsonObject, CabFilter parentFilter) {
        if (jsonObject == null) {
            return null;
        }
        CabFilter cabFilter = null;
        try {
            cabFilter = new CabFilter();
            // Top-level calls pass null, so top-level filters have a null parent type.
            cabFilter.setParentFilterType(parentFilter != null ? parentFilter.getType() : null);
            if (JsonUtils.hasValue(jsonObject, "type")) {
                cabFilter.setType(JsonUtils.getString(jsonObject, "type"));
            }
            if (JsonUtils.hasValue(jsonObject, "meta")) {
                JSONObject meta = JsonUtils.getJSONObject(jsonObject, "meta");
                if (JsonUtils.hasValue(meta, "icon")) {
                    cabFilter.setIcon(JsonUtils.getString(meta, "icon"));
                }
                if (JsonUtils.hasValue(meta, "unselectedIcon")) {
                    cabFilter.setUnselectedIcon(JsonUtils.getString(meta, "unselectedIcon"));
                }
                if (JsonUtils.hasValue(meta, "value")) {
                    cabFilter.setDisplayName(JsonUtils.getString(meta, "value"));
                }
                // The fallback to the parent's map icon runs only when this node has a meta
                // object. A child with no meta keeps CabFilter's default map icon, and a top-level
                // filter without mapIcon gets null.
                cabFilter.setMapIcon(JsonUtils.hasValue(meta, "mapIcon") ?
                        JsonUtils.getString(meta, "mapIcon") : parentFilter != null ? parentFilter.getMapIcon() : null);
            }
            // Recursion comes after this node's type and meta are set because each child reads
            // parentFilter.getType() and getMapIcon() during its own parse. Moving this block
            // earlier would give children a null parent type and no inherited icon.
            if (JsonUtils.hasValue(jsonObject, "subFilters")) {
                JSONArray subfilterJsonArray = JsonUtils.getJSONArray(jsonObject, "subFilters");
                List<CabFilter> subfilterList = new ArrayList<CabFilter>();
                CabFilter subfilter = null;
                for (int i = 0; i < subfilterJsonArray.length(); i++) {
                    // A child that fails returns null and is skipped, so its valid siblings stay
                    // in place.
                    subfilter = parseFilter(subfilterJsonArray.getJSONObject(i), cabFilter);
                    if (subfilter != null) {
                        subfilterList.add(subfilter);
                    }
                }
                cabFilter.setSubFilterList(subfilterList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return cabFilter;
    }

    /**
     * Builds a CabProvider from one provider object. Unlike the other public methods it lets
     * JSONException escape, so the caller decides whether one bad provider sinks the whole
     * response. packageNames, products, online, mobileScraping, enabled and serverBookingSupported
     * are mandatory; the other keys are optional. countryCode selects the contact list, and
     * filterList, which may be null, goes to each product so it can map cab types to filters.
     */
    public CabProvider parseProvider(JSONObject jsonObject, String countryCode, boolean offline, final List<CabFilter> filterList) throws JSONException {
        CabProvider cabProvider = new CabProvider();
        // "_id" is used before "id" when both exist. With neither, the id stays at CabProvider's
        // default, and the id checks below compare against that default.
        if (jsonObject.has("_id")) {
            cabProvider.setCabProviderId(jsonObject.getLong("_id"));
        } else if (jsonObject.has("id")) {
            cabProvider.setCabProviderId(jsonObject.getLong("id"));
        }
        if (JsonUtils.hasValue(jsonObject, "name")) {
            cabProvider.setCabProviderName(jsonObject.getString("name"));
        }
        // Only the contacts listed under the given country code are kept and other countries'
        // numbers are ignored. When there is no entry for the code, countryToContactNumber is left
        // unset.
        if (JsonUtils.hasValue(jsonObject, "countryToContactNumber")) {
            JSONObject countryJSON = jsonObject.getJSONObject("countryToContactNumber");
            if (countryJSON.has(countryCode)) {
                JSONArray jsonContactArray = countryJSON.getJSONArray(countryCode);
                JSONObject jsonContact;
                List<CabProviderContact> cabProviderContactList;
                CabProviderContact cabProviderContact;
                if (jsonContactArray != null) {
                    int jsonArrayLen = jsonContactArray.length();
                    cabProviderContactList = new ArrayList<CabProviderContact>(jsonArrayLen);
                    // Each contact gets only the fields present, so a contact with no type, number
                    // or prefix is still added as an empty entry. The list follows the array
                    // order.
                    for (int j = 0; j < jsonArrayLen; j++) {
                        jsonContact = jsonContactArray.getJSONObject(j);
                        cabProviderContact = new CabProviderContact();
                        if (JsonUtils.hasValue(jsonContact, "type"))
                            cabProviderContact.setType(jsonContact.getString("type"));
                        if (JsonUtils.hasValue(jsonContact, "number"))
                            cabProviderContact.setNumber(jsonContact.getString("number"));
                        if (JsonUtils.hasValue(jsonContact, "prefix"))
                            cabProviderContact.setPrefix(jsonContact.getString("prefix"));
                        cabProviderContactList.add(cabProviderContact);
                    }
                    CountryToContactNumber countryToContactNumber = new CountryToContactNumber();
                    countryToContactNumber.setCabProviderContactList(cabProviderContactList);
                    cabProvider.setCountryToContactNumber(countryToContactNumber);
                }
            }
        }
        if (jsonObject.has("playStoreUrls")) {
            JSONObject playStoreObject = jsonObject.getJSONObject("playStoreUrls");
            if (playStoreObject.has("android")) {
                cabProvider.setPlayStoreUrl(playStoreObject.getString("android"));
                // For provider id 1531 the signed-in user's phone and email are appended to the
                // store URL, each encoded by UrlBuilder.encodeQueryValue. The appended text begins
                // with "&" and no "?" is added, so "base?x=1" becomes
                // "base?x=1&cellNumber=…&email=…". For a signed-out user the plain URL set on the
                // line above stays. This check needs the provider id, which is why the id is read
                // first.
                if (cabProvider.getCabProviderId() == 1531L) {
                    if (IxiAuth.getInstance().isAuthenticated()) {
                        cabProvider.setPlayStoreUrl(playStoreObject.getString("android") + "&cellNumber=" + UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getPhoneNumber()) + "&email=" + UrlBuilder.encodeQueryValue(IxiAuth.getInstance().getEmail()));
                    }
                }
            }
        }

        // Package Names
        JSONObject packageNamesObject = jsonObject.getJSONObject("packageNames");
        // packageNames is mandatory and its keys and string values are copied as they are. An
        // empty object leaves the package names unset.
        if (packageNamesObject.length() > 0) {
            Map<String, String> packageNamesMap = new HashMap<>(packageNamesObject.length());
            Iterator<String> packagesKeys = packageNamesObject.keys();
            String packageName;
            while (packagesKeys.hasNext()) {
                packageName = packagesKeys.next();
                packageNamesMap.put(packageName, packageNamesObject.getString(packageName));
            }
            cabProvider.setPackageNames(packageNamesMap);
        }

        /*
         *  Product Map
         */
        JSONArray productArray = jsonObject.getJSONArray("products");
        // Products go into a LinkedHashMap keyed by product id, which keeps JSON order, so the
        // first entry is the first product in the array. A repeated id replaces the earlier
        // product's value but keeps its position in the map.
        if (productArray != null && productArray.length() > 0) {
            int productCount = productArray.length();
            Map<Integer, Product> productMap = new LinkedHashMap<Integer, Product>(productCount);
            Product product;
            for (int i = 0; i < productCount; i++) {
                JSONObject productJson = productArray.getJSONObject(i);
                // Each product gets the provider's id and the same filter list. parseProduct
                // throws on bad rating or rates data, and that ends this provider's parse.
                product = parseProduct(productJson, cabProvider.getCabProviderId(), filterList);
                productMap.put(product.getId(), product);
                // Each product that has termsAndConditions overwrites the provider's value, so the
                // last such product wins. With none, parseSearchResponse falls back to the
                // response-level terms.
                if (JsonUtils.hasValue(productJson, "termsAndConditions"))
                    cabProvider.setTermsAndConditions(JsonUtils.getString(productJson, "termsAndConditions"));
            }
            cabProvider.setProductMap(productMap);
        }

        // online is read from the provider JSON, while offline comes from the array the caller
        // found the provider in. The two flags can therefore both be true, or both false.
        cabProvider.setOnline(jsonObject.getBoolean("online"));
        cabProvider.setOffline(offline);
        cabProvider.setMobileScraping(jsonObject.getBoolean("mobileScraping"));
        cabProvider.setEnabled(jsonObject.getBoolean("enabled"));
        // When a logo key is present, provider 202 gets the fixed alternate icon path instead of
        // the response's logo and every other provider gets the logo value. The else belongs to
        // the inner id check, so without a logo key no icon is set for any provider.
        if (jsonObject.has("logo"))
            if (cabProvider.getCabProviderId() == 202L)
                cabProvider.setProviderIcon("/img/touch/providers/cab_provider_202_alternate.png");
            else
                cabProvider.setProviderIcon(jsonObject.getString("logo"));
        cabProvider.setServerBookingSupported(jsonObject.getBoolean("serverBookingSupported"));
        // When an auth URL is present, providers 202 and 208 also publish it through static
        // AuthManager setters. Parsing a search therefore has that side effect beyond the returned
        // object, and each later parse overwrites the stored URL.
        if (jsonObject.has("authURL")) {
            cabProvider.setAuthUrl(jsonObject.getString("authURL"));
            if (cabProvider.getCabProviderId() == 202L) {
                AuthManager.setOlaAuthUrl(cabProvider.getAuthUrl());
            }
            if (cabProvider.getCabProviderId() == 208L) {
                AuthManager.setUberAuthUrl(cabProvider.getAuthUrl());
            }
        }
        // Refundable starts as true here, and only an otherAttributes.refundable value can turn it
        // off.
        cabProvider.setRefundable(true);
        if (JsonUtils.hasValue(jsonObject, "signupURL")) {
            cabProvider.setSignupURL(JsonUtils.getString(jsonObject, "signupURL"));
        }
        if (JsonUtils.hasValue(jsonObject, "promoText")) {
            cabProvider.setPromoText(JsonUtils.getString(jsonObject, "promoText"));
        }
        // Without otherAttributes none of the values below are set, including the surcharge
        // confirm type and promotional info, so they keep CabProvider's defaults.
        if (JsonUtils.hasValue(jsonObject, "otherAttributes")) {
            JSONObject otherAttributes = jsonObject.getJSONObject("otherAttributes");
            if (otherAttributes.has("rideNow"))
                cabProvider.setRideNow(otherAttributes.getBoolean("rideNow"));
            if (otherAttributes.has("rideLater"))
                cabProvider.setRideLater(otherAttributes.getBoolean("rideLater"));
            if (otherAttributes.has("tncUrl"))
                cabProvider.setCancellationUrl(otherAttributes.getString("tncUrl"));
            if (JsonUtils.hasValue(otherAttributes, "refundable")) {
                cabProvider.setRefundable(otherAttributes.getBoolean("refundable"));
            }
            if (JsonUtils.hasValue(otherAttributes, "paymentMethodsSupported")) {
                cabProvider.setPaymentMethodSupported(otherAttributes.getBoolean("paymentMethodsSupported"));
            }
            if (JsonUtils.hasValue(otherAttributes, "cancellationReasonRequired")) {
                cabProvider.setCancellationReasonRequired(JsonUtils.getBoolean(otherAttributes, "cancellationReasonRequired"));
            }

            // Parse booking type of the provider
            if (otherAttributes.has("bookingType")) {
                // Matching ignores case. Any other string, for example "sdk", maps to DEEPLINK,
                // while a missing bookingType key leaves the booking type unset.
                String bookingTypeStr = otherAttributes.getString("bookingType");
                if (bookingTypeStr.equalsIgnoreCase("SERVER")) {
                    cabProvider.setBookingType(CabProvider.BookingType.SERVER);
                } else if (bookingTypeStr.equalsIgnoreCase("APP")) {
                    cabProvider.setBookingType(CabProvider.BookingType.APP);
                } else if (bookingTypeStr.equalsIgnoreCase("WEBVIEW")) {
                    cabProvider.setBookingType(CabProvider.BookingType.WEBVIEW);
                } else {
                    cabProvider.setBookingType(CabProvider.BookingType.DEEPLINK);
                }
            }

            if (otherAttributes.has("myfSearch")) {
                cabProvider.setMyfSearch(otherAttributes.getBoolean("myfSearch"));
            }

            // WEBVIEW is chosen only for a value equal to "WEBVIEW" ignoring case; any other
            // value, or no value, gives POPUP. This choice is made only when otherAttributes
            // exists.
            if (JsonUtils.hasValue(otherAttributes, "surgeConfirmType")) {

                String surgeConfirmType = otherAttributes.getString("surgeConfirmType");
                if (StringUtils.isNotEmpty(surgeConfirmType) && "WEBVIEW".equalsIgnoreCase(surgeConfirmType)) {
                    cabProvider.setSurchargeConfirmUIType(CabProvider.SurchargeConfirmUIType.WEBVIEW);
                } else {
                    cabProvider.setSurchargeConfirmUIType(CabProvider.SurchargeConfirmUIType.POPUP);
                }

            } else {
                cabProvider.setSurchargeConfirmUIType(CabProvider.SurchargeConfirmUIType.POPUP);
            }

            if (otherAttributes.has("couponsSupported")) {
                cabProvider.setCouponSupported(otherAttributes.getBoolean("couponsSupported"));
            }

            // Provider Promotional Info
            PromotionalInfo promotionalInfo = new PromotionalInfo();
            // A PromotionalInfo is attached whenever otherAttributes exists, even with no text or
            // dates, so callers check its fields rather than testing it for null.
            if (JsonUtils.hasValue(otherAttributes, "promotionText")) {
                promotionalInfo.setPromotionText(JsonUtils.getString(otherAttributes, "promotionText"));
            }
            if (JsonUtils.hasValue(otherAttributes, "startDate")) {
                // Start and end dates are read with the day-month-year pattern dd-MM-yyyy through
                // DateUtils.parseDate.
                promotionalInfo.setStartDate(DateUtils.parseDate("dd-MM-yyyy", JsonUtils.getString(otherAttributes, "startDate")));
            }
            if (JsonUtils.hasValue(otherAttributes, "endDate")) {
                promotionalInfo.setEndDate(DateUtils.parseDate("dd-MM-yyyy", JsonUtils.getString(otherAttributes, "endDate")));
            }
            cabProvider.setPromotionalInfo(promotionalInfo);

            if (JsonUtils.hasValue(otherAttributes, "rideTrackingSupported")) {
                cabProvider.setRideTrackingSupported(otherAttributes.getBoolean("rideTrackingSupported"));
            }

            if (JsonUtils.hasValue(otherAttributes, "premium")) {
                cabProvider.setPremium(otherAttributes.getBoolean("premium"));
            }
        }

        return cabProvider;

    }

    /**
     * Builds one product from its JSON. Rating and rates data are parsed here and throw on bad
     * input. Cab-type keys are mapped to filters from filterList. providerId is passed in but not
     * read by this method.
     */
    private Product parseProduct(JSONObject productJson, long providerId, final List<CabFilter> filterList) throws JSONException {
        Product product = new Product();
        if (JsonUtils.hasValue(productJson, "id")) {
            // The numeric id also picks the ProductType through ProductType.getEnum, so a product
            // without an id has neither an id nor a product type set.
            product.setId(productJson.getInt("id"));

            product.setProductType(ProductType.getEnum(product.getId()));

        }
        if (JsonUtils.hasValue(productJson, "enabled")) {
            product.setEnabled(productJson.getBoolean("enabled"));
        }
        if (JsonUtils.hasValue(productJson, "name")) {
            product.setName(productJson.getString("name"));
        }
        if (JsonUtils.hasValue(productJson, "totalRatings")) {
            product.setTotalRatings(productJson.getLong("totalRatings"));
        }
        JSONObject ratingObject;
        if (productJson.has("rating")) {
            ratingObject = productJson.getJSONObject("rating");
            if (ratingObject != null) {
                Rating rating = new Rating();
                // A rating object must hold all five quality scores; if any is missing, getDouble
                // throws and, through parseProvider, aborts the enclosing parse.
                rating.setOverallQuality(ratingObject.getDouble("overallQuality"));
                rating.setCarQuality(ratingObject.getDouble("carQuality"));
                rating.setDriverQuality(ratingObject.getDouble("driverQuality"));
                rating.setPunctualityQuality(ratingObject.getDouble("punctualityQuality"));
                rating.setCleanlinessQuality(ratingObject.getDouble("cleanlinessQuality"));
                product.setRating(rating);
            }
        }
        if (productJson.has("rates")) {
            JSONArray ratesArray = productJson.getJSONArray("rates");
            if (ratesArray != null && ratesArray.length() > 0) {
                int ratesCount = ratesArray.length();
                // A LinkedHashMap keeps the rates in JSON order.
                Map<String, Rates> ratesMap = new LinkedHashMap<String, Rates>(ratesCount);
                JSONObject ratesJsonObject;
                Rates rates;
                for (int j = 0; j < ratesCount; j++) {
                    ratesJsonObject = ratesArray.getJSONObject(j);
                    rates = parseRates(ratesJsonObject);
                    // Rates are keyed by the upper-cased display name when it is not empty, and
                    // otherwise by the string form of the car type. Two display names that differ
                    // only in case therefore share one key, and the later rate wins. Example:
                    // displayName "Mini" is stored under "MINI"; a rate with no display name and
                    // car type "SEDAN" is stored under "SEDAN".
                    if (StringUtils.isNotEmpty(rates.getDisplayName()))
                        ratesMap.put(rates.getDisplayName().toUpperCase(), rates);
                    else
                        ratesMap.put(rates.getCarType().toString(), rates);
                }
                product.setRatesMap(ratesMap);
            }
        }

        /*
         * Map to cabType to filter
         */
        CabFilter filter;
        // Cab-type mapping is skipped when filterList is null, as when parseBooking parses an
        // embedded provider, and the product's cab type map then stays unset.
        if (JsonUtils.hasValue(productJson, "filters") && filterList != null) {
            JSONObject filterObject = JsonUtils.getJSONObject(productJson, "filters");
            Iterator<String> filterKeys = filterObject.keys();
            Map<String, CabFilter> cabTypeFilterMap = new LinkedHashMap<String, CabFilter>();
            String cab = null;
            // For each key, such as "sedan" in {"sedan":{"type":"X"}}, the filter whose type is
            // "X" is looked up in filterList. When the entry has no type or nothing matches,
            // CabFilterUtils.pickDefaultFilter supplies one, so every cab-type key gets a map
            // entry. The map keeps the key order of the filters object.
            while (filterKeys.hasNext()) {
                cab = filterKeys.next();
                JSONObject cabTypeObject = JsonUtils.getJSONObject(filterObject, cab);
                filter = null;
                if (JsonUtils.hasValue(cabTypeObject, "type")) {
                    filter = CabFilterUtils.findFilterByType(JsonUtils.getString(cabTypeObject, "type"), filterList);
                }
                if (filter == null) {
                    filter = CabFilterUtils.pickDefaultFilter(filterList);
                }
                cabTypeFilterMap.put(cab, filter);
            }
            product.setCabTypeMap(cabTypeFilterMap);
        }
        return product;
    }

    /**
     * Builds a Rates object. fixedCostPerHour, fixedCostPerKm, acPerKm, nonAcPerKm,
     * includedTollTax, includedParking, driverCharges, estimatedFare, cancellationCharge and
     * otherCharges are mandatory and throw JSONException when missing or of the wrong type. The
     * night maps and the night, waiting, distance, seat, logo and payment values are copied only
     * when present.
     */
    private Rates parseRates(JSONObject ratesJson) throws JSONException {
        Rates rates = new Rates();
        if (JsonUtils.hasValue(ratesJson, "carType")) {
            rates.setCarType(ratesJson.getString("carType"));
        }
        if (JsonUtils.hasValue(ratesJson, "displayName")) {
            rates.setDisplayName(ratesJson.getString("displayName"));
        }

        // Fixed Cost Per Hour Map
        JSONObject fixedcostHr = ratesJson.getJSONObject("fixedCostPerHour");
        // Each fixed-cost object maps integer-string keys to amounts, stored in the Integer-keyed
        // map that Rates returns; for example {"4": 800} puts 4 → 800.0 into the hourly map. Keys
        // must parse with Integer.parseInt, which throws NumberFormatException for anything else.
        // An empty object adds nothing.
        if (fixedcostHr.length() > 0) {
            Iterator<String> keys = fixedcostHr.keys();
            String key = null;
            double value = 0;
            while (keys.hasNext()) {
                key = keys.next();
                value = fixedcostHr.getDouble(key);
                rates.getFixedCostPerHour().put(Integer.parseInt(key), value);
            }
        }

        // Fixed Cost Per Km Map
        JSONObject fixedcostKm = ratesJson.getJSONObject("fixedCostPerKm");
        // Same key rule as the hourly map above, here filling the per-km map; for example {"10":
        // 250} puts 10 → 250.0.
        if (fixedcostKm.length() > 0) {
            Iterator<String> keys = fixedcostKm.keys();
            String key = null;
            double value = 0;
            while (keys.hasNext()) {
                key = keys.next();
                value = fixedcostKm.getDouble(key);
                rates.getFixedCostPerKm().put(Integer.parseInt(key), value);
            }
        }

        // The day-time per-km rates are mandatory, while their night variants below are optional.
        rates.setAcPerKm(ratesJson.getDouble("acPerKm"));
        rates.setNonAcPerKm(ratesJson.getDouble("nonAcPerKm"));
        if (JsonUtils.hasValue(ratesJson, "acPerKmNight")) {
            rates.setAcPerKmNight(ratesJson.getDouble("acPerKmNight"));
        }
        if (JsonUtils.hasValue(ratesJson, "nonAcPerKmNight")) {
            rates.setNonAcPerKmNight(ratesJson.getDouble("nonAcPerKmNight"));
        }
        if (JsonUtils.hasValue(ratesJson, "nightCharges")) {
            rates.setNightCharges(ratesJson.getDouble("nightCharges"));
        }

        rates.setIncludedTollTax(ratesJson.getBoolean("includedTollTax"));
        rates.setIncludedParking(ratesJson.getBoolean("includedParking"));
        rates.setDriverCharges(ratesJson.getDouble("driverCharges"));
        rates.setEstimatedFare(ratesJson.getDouble("estimatedFare"));
        rates.setCancellationCharge(ratesJson.getDouble("cancellationCharge"));
        rates.setOtherCharges(ratesJson.getDouble("otherCharges"));
        if (JsonUtils.hasValue(ratesJson, "currency")) {
            rates.setCurrency(ratesJson.getString("currency"));
        }

        // Fixed Cost Per Km Night Map
        if (JsonUtils.hasValue(ratesJson, "fixedCostPerKmNight")) {
            // Unlike the day-time fixed-cost objects, the night objects are read only when
            // present, with the same integer-key rule.
            JSONObject fixedcostKmNight = ratesJson.getJSONObject("fixedCostPerKmNight");
            if (fixedcostKmNight.length() > 0) {
                Iterator<String> keys = fixedcostKmNight.keys();
                String key = null;
                double value = 0;
                while (keys.hasNext()) {
                    key = keys.next();
                    value = fixedcostKmNight.getDouble(key);
                    rates.getFixedCostPerKmNight().put(Integer.parseInt(key), value);
                }
            }
        }

        // Fixed Cost Per Hour Night Map
        if (JsonUtils.hasValue(ratesJson, "fixedCostPerHourNight")) {
            JSONObject fixedcostHrNight = ratesJson.getJSONObject("fixedCostPerHourNight");
            if (fixedcostHrNight.length() > 0) {
                Iterator<String> keys = fixedcostHrNight.keys();
                String key = null;
                double value = 0;
                while (keys.hasNext()) {
                    key = keys.next();
                    value = fixedcostHrNight.getDouble(key);
                    rates.getFixedCostPerHourNight().put(Integer.parseInt(key), value);
                }
            }
        }

        if (JsonUtils.hasValue(ratesJson, "waitingCharges")) {
            rates.setWaitingChanges(ratesJson.getDouble("waitingCharges"));
        }
        if (JsonUtils.hasValue(ratesJson, "waitingChargesNight")) {
            rates.setWaitingChargesNight(ratesJson.getDouble("waitingChargesNight"));
        }
        if (JsonUtils.hasValue(ratesJson, "nightFrom")) {
            rates.setNightFrom(ratesJson.getString("nightFrom"));
        }
        if (JsonUtils.hasValue(ratesJson, "nightTo")) {
            rates.setNightTo(ratesJson.getString("nightTo"));
        }
        if (JsonUtils.hasValue(ratesJson, "minChargeableKm")) {
            rates.setMinChargeableKm(ratesJson.getDouble("minChargeableKm"));
        }
        if (JsonUtils.hasValue(ratesJson, "includedKms")) {
            rates.setIncludedKilometres(ratesJson.getDouble("includedKms"));
        }

        if (JsonUtils.hasValue(ratesJson, "baseFare")) {
            rates.setBaseFare(ratesJson.getDouble("baseFare"));
        }
        if (JsonUtils.hasValue(ratesJson, "costPerMin")) {
            rates.setCostPerMin(ratesJson.getDouble("costPerMin"));
        }

        if (JsonUtils.hasValue(ratesJson, "logo")) {
            rates.setLogo(ratesJson.getString("logo"));
        }
        if (JsonUtils.hasValue(ratesJson, "logo")) {
            rates.setLogo(ratesJson.getString("logo"));
        }
        if (JsonUtils.hasValue(ratesJson, "noOfSeats")) {
            rates.setNoOfSeats(ratesJson.getInt("noOfSeats"));
        }

        // The rate's tripDistance value is stored as the round-trip distance.
        if (JsonUtils.hasValue(ratesJson, "tripDistance")) {
            rates.setRoundTripDistance(ratesJson.getDouble("tripDistance"));
        }

        if (JsonUtils.hasValue(ratesJson, "advanceAmount")) {
            rates.setAdvanceAmount(JsonUtils.getDouble(ratesJson, "advanceAmount"));
        }
        if (JsonUtils.hasValue(ratesJson, "payment_link")) {
            rates.setPaymentLink(JsonUtils.getString(ratesJson, "payment_link"));
        }
        if (JsonUtils.hasValue(ratesJson, "refundableAmount")) {
            rates.setRefundableAmount(JsonUtils.getDouble(ratesJson, "refundableAmount"));
        }
        return rates;
    }

    /**
     * Fills a Booking from booking JSON, reusing the passed booking when it is not null. Fields
     * absent from this JSON then keep their earlier values, so a partial update changes only the
     * fields it carries. Returns null when code equals "NOT_FOUND" ignoring case, or on any
     * JSONException, including one from the embedded provider.
     */
    public Booking parseBooking(JSONObject jsonObject, Booking booking) {
        try {
            if (JsonUtils.hasValue(jsonObject, "code") && jsonObject.getString("code").equalsIgnoreCase("NOT_FOUND")) {
                return null;
            } else {
                // With no booking passed in, a fresh one is created and every absent field keeps
                // Booking's default.
                if (booking == null) {
                    booking = new Booking();
                }
                if (JsonUtils.hasValue(jsonObject, "status")) {
                    // The status text is converted with Booking.BookingStatus.fromStatusValue.
                    booking.setBookingStatus(Booking.BookingStatus.fromStatusValue(JsonUtils.getString(jsonObject, "status")));
                }
                if (JsonUtils.hasValue(jsonObject, "id")) {
                    booking.setId(JsonUtils.getString(jsonObject, "id"));
                }
                if (JsonUtils.hasValue(jsonObject, "email")) {
                    booking.setEmail(JsonUtils.getString(jsonObject, "email"));
                }
                if (JsonUtils.hasValue(jsonObject, "mobile")) {
                    booking.setMobile(JsonUtils.getString(jsonObject, "mobile"));
                }
                if (JsonUtils.hasValue(jsonObject, "bookingId")) {
                    booking.setBookingId(JsonUtils.getString(jsonObject, "bookingId"));
                }
                if (JsonUtils.hasValue(jsonObject, "callId")) {
                    booking.setCallId(JsonUtils.getString(jsonObject, "callId"));
                }
                if (JsonUtils.hasValue(jsonObject, "providerMongoId")) {
                    booking.setProviderMongoId(JsonUtils.getString(jsonObject, "providerMongoId"));
                }
                if (JsonUtils.hasValue(jsonObject, "message")) {
                    booking.setMessage(JsonUtils.getString(jsonObject, "message"));
                }
                if (JsonUtils.hasValue(jsonObject, "error")) {
                    booking.setError(JsonUtils.getBoolean(jsonObject, "error"));
                }
                if (JsonUtils.hasValue(jsonObject, "bookingConfirmed")) {
                    booking.setBookingConfirmed(JsonUtils.getBoolean(jsonObject, "bookingConfirmed"));
                }
                if (JsonUtils.hasValue(jsonObject, "providerId")) {
                    booking.setProviderId(JsonUtils.getInt(jsonObject, "providerId"));
                }
                if (JsonUtils.hasValue(jsonObject, "driverName")) {
                    booking.setDriverName(JsonUtils.getString(jsonObject, "driverName"));
                }
                if (JsonUtils.hasValue(jsonObject, "cabNumber")) {
                    booking.setCabNumber(JsonUtils.getString(jsonObject, "cabNumber"));
                }
                if (JsonUtils.hasValue(jsonObject, "driverNumber")) {
                    booking.setDriverNumber(JsonUtils.getString(jsonObject, "driverNumber"));
                }
                if (JsonUtils.hasValue(jsonObject, "bookingDate")) {
                    booking.setBookingDate(JsonUtils.getLong(jsonObject, "bookingDate"));
                }

                if (JsonUtils.hasValue(jsonObject, "pickupAddress")) {
                    booking.setPickupAddress(JsonUtils.getString(jsonObject, "pickupAddress"));
                }

                if (JsonUtils.hasValue(jsonObject, "pickupLocation")) {
                    JSONArray pickuparray = jsonObject.getJSONArray("pickupLocation");
                    // A location is read as the first two numbers of its array into a double[2].
                    // An array with fewer than two numbers throws, and the whole booking becomes
                    // null.
                    booking.setPickUpLocation(new double[]{pickuparray.getDouble(0), pickuparray.getDouble(1)});
                }

                if (JsonUtils.hasValue(jsonObject, "dropAddress")) {
                    booking.setDropAddress(JsonUtils.getString(jsonObject, "dropAddress"));
                }
                if (JsonUtils.hasValue(jsonObject, "tripStartOtp")) {
                    booking.setTripStartOtp(JsonUtils.getString(jsonObject, "tripStartOtp"));
                }
                if (JsonUtils.hasValue(jsonObject, "originCity")) {
                    booking.setOriginCity(JsonUtils.getString(jsonObject, "originCity"));
                }
                if (JsonUtils.hasValue(jsonObject, "originCityId")) {
                    booking.setOriginCityId(JsonUtils.getLong(jsonObject, "originCityId"));
                }
                if (JsonUtils.hasValue(jsonObject, "destinationCity")) {
                    booking.setDestinationCity(JsonUtils.getString(jsonObject, "destinationCity"));
                }
                if (JsonUtils.hasValue(jsonObject, "destinationCityId")) {
                    booking.setDestinationCityId(JsonUtils.getLong(jsonObject, "destinationCityId"));
                }
                if (JsonUtils.hasValue(jsonObject, "dropLocation")) {
                    JSONArray droparray = jsonObject.getJSONArray("dropLocation");
                    booking.setDropLocation(new double[]{droparray.getDouble(0), droparray.getDouble(1)});
                }

                if (JsonUtils.hasValue(jsonObject, "redirectParams")) {
                    JSONObject redirectParams = jsonObject.getJSONObject("redirectParams");
                    // The redirect URL is built from redirectParams together with the provider id,
                    // so the providerId step above has to run first. A response with
                    // redirectParams but no providerId uses whatever id the booking already holds.
                    booking.setRedirectionUrl(UrlBuilder.redirectUrl(redirectParams, booking.getProviderId()));
                }

                if (JsonUtils.hasValue(jsonObject, "cancelType")) {
                    booking.setCancellationType(Booking.CancellationType.fromString(jsonObject.getString("cancelType")));
                }

                if (JsonUtils.hasValue(jsonObject, "dropDate")) {
                    booking.setDropDate(jsonObject.getLong("dropDate"));
                }
                if (JsonUtils.hasValue(jsonObject, "queryDate")) {
                    booking.setQueryDate(jsonObject.getLong("queryDate"));
                }
                if (JsonUtils.hasValue(jsonObject, "driverImageUrl")) {
                    booking.setDriverPic(jsonObject.getString("driverImageUrl"));
                }

                if (JsonUtils.hasValue(jsonObject, "driverRating")) {
                    booking.setDriverRating(jsonObject.getDouble("driverRating"));
                }
                if (JsonUtils.hasValue(jsonObject, "viaCities")) {
                    JSONArray viaCitiesArray = jsonObject.getJSONArray("viaCities");
                    List<String> viaCities = null;
                    if (viaCitiesArray != null) {
                        viaCities = new ArrayList<>();
                        for (int i = 0; i < viaCitiesArray.length(); i++) {
                            viaCities.add(viaCitiesArray.getString(i));
                        }
                        booking.setViaCities(viaCities);
                    }
                }
                // A missing or zero productSubType falls back to INTRACITY; any other number goes
                // through ProductType.getEnum. Unlike most fields this one is always written, so a
                // reused booking gets INTRACITY when the key is missing.
                if (JsonUtils.hasValue(jsonObject, "productSubType") && jsonObject.getInt("productSubType") != 0)
                    booking.setProductType(ProductType.getEnum(jsonObject.getInt("productSubType")));
                else
                    booking.setProductType(ProductType.INTRACITY);
                if (JsonUtils.hasValue(jsonObject, "providerNumber")) {
                    booking.setProviderNumber(jsonObject.getString("providerNumber"));
                }
                if (JsonUtils.hasValue(jsonObject, "providerName")) {
                    booking.setProviderName(jsonObject.getString("providerName"));
                }

                // Assign Values from provider attributes
                if (JsonUtils.hasValue(jsonObject, "providerAttributes")) {
                    // Only these three flags are taken from providerAttributes; anything else in
                    // that object is ignored.
                    JSONObject providerAttributes = JsonUtils.getJSONObject(jsonObject, "providerAttributes");
                    if (JsonUtils.hasValue(providerAttributes, "myfSearch")) {
                        booking.setMyfSearch(JsonUtils.getBoolean(providerAttributes, "myfSearch"));
                    }
                    if (JsonUtils.hasValue(providerAttributes, "rideTrackingSupported")) {
                        booking.setRideTrackingSupported(JsonUtils.getBoolean(providerAttributes, "rideTrackingSupported"));
                    }
                    if (JsonUtils.hasValue(providerAttributes, "cancellationReasonRequired")) {
                        booking.setCancellationReasonRequired(JsonUtils.getBoolean(providerAttributes, "cancellationReasonRequired"));
                    }
                }

                if(JsonUtils.hasValue(jsonObject,"editDestination")){
                    booking.setEditDestinationSupported(JsonUtils.getBoolean(jsonObject,"editDestination"));
                }
                // Assign eta from drop
                if(JsonUtils.hasValue(jsonObject,"drop")){
                    // The drop ETA comes from the nested drop object, separately from the
                    // top-level eta read further down.
                    JSONObject drop=JsonUtils.getJSONObject(jsonObject,"drop");
                    if(JsonUtils.hasValue(drop,"eta")){
                        booking.setDropEta(JsonUtils.getDouble(drop,"eta"));
                    }
                }
                if (JsonUtils.hasValue(jsonObject, "cabType")) {
                    // cabType is assigned before the provider block below because that block
                    // copies booking.getCarType() into the CabResult as its category.
                    booking.setCarType(JsonUtils.getString(jsonObject, "cabType"));
                }
                if (JsonUtils.hasValue(jsonObject, "cabDisplayName")) {
                    booking.setCabDisplayName(JsonUtils.getString(jsonObject, "cabDisplayName"));
                }
                if (JsonUtils.hasValue(jsonObject, "carModel")) {
                    booking.setCarModel(JsonUtils.getString(jsonObject, "carModel"));
                }

                if (JsonUtils.hasValue(jsonObject, "app")) {
                    booking.setApp(JsonUtils.getBoolean(jsonObject, "app"));
                }

                if (JsonUtils.hasValue(jsonObject, "provider")) {
                    CabResult cabResult = new CabResult();
                    // The embedded provider is parsed with country "IN" and no filter list. Its
                    // contacts therefore come from the IN entry and its products get no cab type
                    // map, and a JSONException here aborts the booking.
                    // populateRatesFromRatesObject is called only after provider, category and
                    // product type are set on the result.
                    CabProvider cabProvider = parseProvider(jsonObject.getJSONObject("provider"), "IN", false, null);
                    cabResult.setCabProvider(cabProvider);
                    cabResult.setCabCategory(booking.getCarType());
                    // The product type is taken from the first product in the provider's product
                    // map, which follows the order of the provider's products array.
                    cabResult.setProductTypeEnum(cabProvider.getFirstProductFromProductMap(cabProvider.getProductMap()).getProductType());
                    cabResult.populateRatesFromRatesObject();
                    booking.setCabResult(cabResult);
                }
                if (JsonUtils.hasValue(jsonObject, "tripDuration")) {
                    booking.setTripDurationDays(JsonUtils.getInt(jsonObject, "tripDuration"));
                }
                if (JsonUtils.hasValue(jsonObject, "couponApplied")) {
                    booking.setCouponApplied(JsonUtils.getString(jsonObject, "couponApplied"));
                }

                // This runs after the provider block, so booking-level terms replace any terms
                // parseProvider took from the products. With no embedded provider, the terms are
                // not stored anywhere.
                if (JsonUtils.hasValue(jsonObject, "termsAndConditions") && booking.getCabResult() != null && booking.getCabResult().getCabProvider() != null) {
                    booking.getCabResult().getCabProvider().setTermsAndConditions(JsonUtils.getString(jsonObject, "termsAndConditions"));
                }

                if (JsonUtils.hasValue(jsonObject, "wait")) {
                    booking.setWait(JsonUtils.getBoolean(jsonObject, "wait"));
                }

                if (JsonUtils.hasValue(jsonObject, "carTypeId")) {
                    booking.setCarTypeId(JsonUtils.getString(jsonObject, "carTypeId"));
                }

                if (JsonUtils.hasValue(jsonObject, "driverLocation")) {
                    JSONObject driverLocationObject = JsonUtils.getJSONObject(jsonObject, "driverLocation");
                    Double latitude = null, longitude = null;
                    if (JsonUtils.hasValue(driverLocationObject, "latitude")) {
                        latitude = JsonUtils.getDouble(driverLocationObject, "latitude");
                    }

                    if (JsonUtils.hasValue(driverLocationObject, "longitude")) {
                        longitude = JsonUtils.getDouble(driverLocationObject, "longitude");
                    }

                    // A Location is created even when one or both coordinates are missing, with
                    // null in their place, so readers of the driver location must handle null
                    // latitude or longitude.
                    booking.setDriverLocation(new Booking.Location(latitude, longitude));

                }

                if (JsonUtils.hasValue(jsonObject, "eta")) {
                    booking.setEta(JsonUtils.getDouble(jsonObject, "eta"));
                }

                if (JsonUtils.hasValue(jsonObject, "distance")) {
                    // When the JSON gives no unit, distance defaults to "KM" and duration to
                    // "mins".
                    booking.setDistance(parseQuantity(JsonUtils.getJSONObject(jsonObject, "distance"), "KM"));
                }

                if (JsonUtils.hasValue(jsonObject, "duration")) {
                    booking.setDuration(parseQuantity(JsonUtils.getJSONObject(jsonObject, "duration"), "mins"));
                }

                if (JsonUtils.hasValue(jsonObject, "surcharge")) {
                    JSONObject surchargeObj = JsonUtils.getJSONObject(jsonObject, "surcharge");
                    Surcharge surcharge = new Surcharge();

                    if (JsonUtils.hasValue(surchargeObj, "name")) {
                        surcharge.setName(JsonUtils.getString(surchargeObj, "name"));
                    }
                    if (JsonUtils.hasValue(surchargeObj, "type")) {
                        // Only "multiplier" and "fixed", ignoring case, set a surcharge type.
                        // Other values leave the type unset but keep the name, description and
                        // value.
                        if (JsonUtils.getString(surchargeObj, "type").equalsIgnoreCase("multiplier")) {
                            surcharge.setSurchargeType(Surcharge.SURCHARGETYPE.MULITPLIER);
                        } else if (JsonUtils.getString(surchargeObj, "type").equalsIgnoreCase("fixed")) {
                            surcharge.setSurchargeType(Surcharge.SURCHARGETYPE.FIXED);
                        }
                    }
                    if (JsonUtils.hasValue(surchargeObj, "description")) {
                        surcharge.setDescription(JsonUtils.getString(surchargeObj, "description"));
                    }
                    if (JsonUtils.hasValue(surchargeObj, "value")) {
                        surcharge.setValue(JsonUtils.getDouble(surchargeObj, "value"));
                    }

                    booking.setSurcharge(surcharge);
                }

                if (JsonUtils.hasValue(jsonObject, "surgeConfirmId")) {
                    booking.setSurgeConfirmId(jsonObject.getString("surgeConfirmId"));
                }

                if (JsonUtils.hasValue(jsonObject, "surgeConfirmUrl")) {
                    booking.setSurgeConfirmUrl(jsonObject.getString("surgeConfirmUrl"));
                }

                if (JsonUtils.hasValue(jsonObject, "displayText")) {
                    booking.setDisplayText(jsonObject.getString("displayText"));
                }

                if (JsonUtils.hasValue(jsonObject, "driverCancelled")) {
                    booking.setDriverCancelled(JsonUtils.getBoolean(jsonObject, "driverCancelled"));
                }

                if (JsonUtils.hasValue(jsonObject, "riders")) {
                    JSONArray ridersJson = jsonObject.getJSONArray("riders");
                    // An empty riders array leaves the riders unset. Each rider needs both name
                    // and me; if either is missing the booking becomes null.
                    if (ridersJson != null && ridersJson.length() > 0) {
                        List<Rider> riders = new ArrayList<Rider>();
                        JSONObject riderObject = null;
                        for (int i = 0; i < ridersJson.length(); i++) {
                            Rider rider = new Rider();
                            riderObject = ridersJson.getJSONObject(i);
                            rider.setName(riderObject.getString("name"));
                            rider.setMe(riderObject.getBoolean("me"));
                            riders.add(rider);
                        }
                        booking.setRiders(riders);
                    }
                }

                if (JsonUtils.hasValue(jsonObject, "wayPoints")) {
                    JSONArray waypoints = jsonObject.getJSONArray("wayPoints");
                    if (waypoints != null && waypoints.length() > 0) {
                        List<WayPoint> wayPoints = new ArrayList<WayPoint>();
                        JSONObject wayPointObject = null;
                        // Each way point needs latitude, longitude and type, while riderId is
                        // optional. The type string goes through WayPoint.Type.fromValue, and the
                        // list follows the array order.
                        for (int i = 0; i < waypoints.length(); i++) {
                            WayPoint wayPoint = new WayPoint();
                            wayPointObject = waypoints.getJSONObject(i);
                            wayPoint.setLatitude(wayPointObject.getDouble("latitude"));
                            wayPoint.setLongitude(wayPointObject.getDouble("longitude"));
                            if (JsonUtils.hasValue(wayPointObject, "riderId")) {
                                wayPoint.setRiderId(wayPointObject.getString("riderId"));
                            }
                            wayPoint.setType(WayPoint.Type.fromValue(wayPointObject.getString("type")));
                            wayPoints.add(wayPoint);
                        }
                        booking.setWayPoints(wayPoints);
                    }
                }

                if (JsonUtils.hasValue(jsonObject, "disclaimer")) {
                    booking.setDisclaimer(jsonObject.getString("disclaimer"));
                }

                // Amounts are read last; a JSONException from parseBookingAmounts is handled by
                // the same catch as the other fields.
                parseBookingAmounts(jsonObject, booking);

                // The active flag is derived only after all fields, amounts included, are filled,
                // so isStale sees the booking's final state for this response.
                booking.setActiveBooking(!booking.isStale());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return booking;
    }

    /**
     * Reads the grand total, provider balance, trip info and fare breakup. Each is optional and
     * set only when present, so a reused booking keeps its old values for the keys this response
     * lacks.
     */
    private void parseBookingAmounts(JSONObject jsonObject, Booking booking) throws JSONException {
        if (JsonUtils.hasValue(jsonObject, "grandTotal")) {
            booking.setGrandTotal(JsonUtils.getDouble(jsonObject, "grandTotal"));
        }

        if (JsonUtils.hasValue(jsonObject, "providerBalance")) {
            booking.setProviderBalance(JsonUtils.getDouble(jsonObject, "providerBalance"));
        }

        if (JsonUtils.hasValue(jsonObject, "tripInfo")) {
            booking.setTripInfo(parseTripInfo(JsonUtils.getJSONObject(jsonObject, "tripInfo")));
        }

        if (JsonUtils.hasValue(jsonObject, "fareBreakup")) {
            JSONArray fareBreakupArray = JsonUtils.getJSONArray(jsonObject, "fareBreakup");
            List<Booking.FareBreakupSegment> fareBreakupSegments = new ArrayList<>();
            // Each fareBreakup element must be an object. Segments keep the array order, and an
            // empty array gives an empty list rather than null.
            for (int i = 0; i < fareBreakupArray.length(); i++) {
                fareBreakupSegments.add(parseFareBreakup(fareBreakupArray.getJSONObject(i)));
            }
            booking.setFareBreakup(fareBreakupSegments);
        }

    }


    /**
     * Builds TripInfo from snake_case keys, all optional. Distance and wait time use parseQuantity
     * with "KM" and "mins" as default units, while ride_duration is stored as a plain long.
     */
    private Booking.TripInfo parseTripInfo(JSONObject tripInfoObj) {
        Booking.TripInfo tripInfo = new Booking.TripInfo();

        if (JsonUtils.hasValue(tripInfoObj, "amount")) {
            tripInfo.setAmount(JsonUtils.getDouble(tripInfoObj, "amount"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "discount")) {
            tripInfo.setDiscount(JsonUtils.getDouble(tripInfoObj, "discount"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "payable_amount")) {
            tripInfo.setPayableAmount(JsonUtils.getDouble(tripInfoObj, "payable_amount"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "advance")) {
            tripInfo.setAdvance(JsonUtils.getDouble(tripInfoObj, "advance"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "distance")) {
            tripInfo.setDistance(parseQuantity(JsonUtils.getJSONObject(tripInfoObj, "distance"), "KM"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "wait_time")) {
            tripInfo.setWaitTime(parseQuantity(JsonUtils.getJSONObject(tripInfoObj, "wait_time"), "mins"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "ride_duration")) {
            tripInfo.setRideTime(JsonUtils.getLong(tripInfoObj, "ride_duration"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "display_amount")) {
            tripInfo.setDisplayAmount(JsonUtils.getString(tripInfoObj, "display_amount"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "message")) {
            tripInfo.setTripInfoDescription(JsonUtils.getString(tripInfoObj, "message"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "billing_enabled")) {
            tripInfo.setBillingEnabled(JsonUtils.getBoolean(tripInfoObj, "billing_enabled"));
        }

        if (JsonUtils.hasValue(tripInfoObj, "convenience_charge")) {
            tripInfo.setConvienceCharge(JsonUtils.getDouble(tripInfoObj, "convenience_charge"));
        }

        return tripInfo;
    }

    /**
     * Either part can be absent. Example: {"value": 12} with default "KM" gives Quantity(12,
     * "KM"); {"unit":"m"} gives a null value with unit "m".
     */
    private Booking.Quantity parseQuantity(JSONObject qntObject, String defaultUnit) {
        Integer value = JsonUtils.hasValue(qntObject, "value") ? JsonUtils.getInt(qntObject, "value") : null;
        String unit = JsonUtils.hasValue(qntObject, "unit") ? JsonUtils.getString(qntObject, "unit") : defaultUnit;
        return new Booking.Quantity(value, unit);
    }

    /**
     * Either field is null when its key is missing, so a segment can have text without a value or
     * a value without text.
     */
    private Booking.FareBreakupSegment parseFareBreakup(JSONObject fareBreakupObj) {
        String text = JsonUtils.hasValue(fareBreakupObj, "display_text") ? JsonUtils.getString(fareBreakupObj, "display_text") : null;
        Double value = JsonUtils.hasValue(fareBreakupObj, "value") ? JsonUtils.getDouble(fareBreakupObj, "value") : null;
        return new Booking.FareBreakupSegment(text, value);
    }

    /**
     * Returns an AuthError when errors is present, even if data is there too; otherwise it returns
     * a CancelCabResponse built from data, which needs providerId, error and message. Returns null
     * for an empty string, for JSON that has neither key, or on a JSONException. Both results are
     * returned as AuthResult.
     */
    public AuthResult parseCancelResponse(String json) {
        if (StringUtils.isNotEmpty(json)) {
            try {
                CancelCabResponse cancelCabResponse = null;
                JSONObject jsonObject = new JSONObject(json);
                JSONObject dataObject = null;
                if (JsonUtils.hasValue(jsonObject, "errors")) {
                    JSONObject errorJson = jsonObject.getJSONObject("errors");
                    // The errors object must hold an integer code and a string message; if either
                    // is missing, the catch below leads to a null result.
                    return new AuthError(errorJson.getInt("code"), errorJson.getString("message"));
                } else if (JsonUtils.hasValue(jsonObject, "data")) {
                    dataObject = jsonObject.getJSONObject("data");
                    cancelCabResponse = new CancelCabResponse();
                    cancelCabResponse.setProviderId(dataObject.getInt("providerId"));
                    cancelCabResponse.setError(dataObject.getBoolean("error"));
                    cancelCabResponse.setMessage(dataObject.getString("message"));
                    if (dataObject.has("status")) {
                        cancelCabResponse.setStatus(dataObject.getString("status"));
                    }
                    if (JsonUtils.hasValue(dataObject, "refundAmount")) {
                        // refundAmount is optional; the Double from JsonUtils.getDouble is unboxed
                        // with doubleValue before it is stored.
                        cancelCabResponse.setRefundAmount(JsonUtils.getDouble(dataObject, "refundAmount").doubleValue());
                    }
                    return cancelCabResponse;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Builds the user's saved places: HOME and WORK as single entries, OTHER as a list and ROUTES
     * as a source-to-destination map. HOME, WORK and OTHER places are tagged with their
     * PlacesEntity type, while route endpoints get no type. Returns null for null input or on a
     * JSONException.
     */
    public UserPlacesInfo parseUserPlaces(JSONObject responseJSON) {
        PlacesEntity home = null;
        PlacesEntity work = null;
        List<PlacesEntity> otherList = null;
        Map<PlacesEntity, PlacesEntity> popularRoutes = null;

        if (responseJSON == null) {
            return null;
        }

        UserPlacesInfo userPlacesInfo;

        try {
            userPlacesInfo = new UserPlacesInfo();
            if (JsonUtils.hasValue(responseJSON, "HOME")) {
                String type;
                home = parsePlacesEntity(JsonUtils.getJSONObject(responseJSON, "HOME"));
                if (home != null) {
                    // The type is looked up with PlacesEntity.Type.valueOf on a fixed name, so
                    // renaming the enum constant would make valueOf throw IllegalArgumentException
                    // at run time.
                    type = "HOME"; // place type
                    home.setType(PlacesEntity.Type.valueOf(type));
                }
                userPlacesInfo.setHome(home);
            }

            if (JsonUtils.hasValue(responseJSON, "WORK")) {
                String type;
                work = parsePlacesEntity(JsonUtils.getJSONObject(responseJSON, "WORK"));
                if (work != null) {
                    type = "WORK"; // place type
                    work.setType(PlacesEntity.Type.valueOf(type));
                }
                userPlacesInfo.setWork(work);
            }

            if (JsonUtils.hasValue(responseJSON, "OTHER")) {
                otherList = new ArrayList<>();
                JSONArray otherArray = JsonUtils.getJSONArray(responseJSON, "OTHER");
                PlacesEntity otherPlace = null;
                String type;
                // Places are added in array order; an empty OTHER array still sets an empty list.
                for (int i = 0; i < otherArray.length(); i++) {
                    otherPlace = parsePlacesEntity(otherArray.getJSONObject(i));
                    if (otherPlace != null) {
                        type = "OTHER"; // place type
                        otherPlace.setType(PlacesEntity.Type.valueOf(type));
                        otherList.add(otherPlace);
                    }
                }
                userPlacesInfo.setOther(otherList);
            }

            if (JsonUtils.hasValue(responseJSON, "ROUTES")) {

                JSONArray routesArray = JsonUtils.getJSONArray(responseJSON, "ROUTES");
                // Routes are keyed by source place in a HashMap, so two routes with equal sources
                // keep only the later destination. Key equality follows PlacesEntity's equals and
                // hashCode, and iteration order does not follow the JSON order.
                popularRoutes = new HashMap<>();
                for (int j = 0; j < routesArray.length(); j++) {
                    JSONObject route = routesArray.getJSONObject(j);

                    // A route without both a source and a destination is skipped.
                    if (JsonUtils.hasValue(route, "source") && JsonUtils.hasValue(route, "destination")) {
                        JSONObject sourceObj = JsonUtils.getJSONObject(route, "source");
                        JSONObject destObj = JsonUtils.getJSONObject(route, "destination");

                        PlacesEntity sourcePlace = parsePlacesEntity(sourceObj);
                        PlacesEntity destPlace = parsePlacesEntity(destObj);

                        if (sourcePlace != null && destPlace != null) {
                            popularRoutes.put(sourcePlace, destPlace);
                        }
                    }
                }//for loop routes

                userPlacesInfo.setPopularRoutes(popularRoutes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return userPlacesInfo;
    }

    /**
     * Copies id, address, lat and lon when present. When there is no id but there is an address,
     * the id becomes the decimal string of the address's String.hashCode(), which is the same for
     * the same text on every run. Example: address "abc" gives id "96354". Such ids can be
     * negative, and two different addresses can share one.
     */
    private PlacesEntity parsePlacesEntity(JSONObject responseObj) {
        PlacesEntity placesEntity = new PlacesEntity();
        if (JsonUtils.hasValue(responseObj, "id")) {
            placesEntity.setPlaceId(JsonUtils.getString(responseObj, "id"));
        }

        if (JsonUtils.hasValue(responseObj, "address")) {
            placesEntity.setAddress(JsonUtils.getString(responseObj, "address"));
        }

        if (JsonUtils.hasValue(responseObj, "lat")) {
            placesEntity.setLatitude(JsonUtils.getDouble(responseObj, "lat"));
        }

        if (JsonUtils.hasValue(responseObj, "lon")) {
            placesEntity.setLongitude(JsonUtils.getDouble(responseObj, "lon"));
        }

        if (StringUtils.isEmpty(placesEntity.getPlaceId()) && StringUtils.isNotEmpty(placesEntity.getAddress())) {
            placesEntity.setPlaceId(String.valueOf(placesEntity.getAddress().hashCode()));
        }

        return placesEntity;
    }

    /**
     * Builds a CityEntity, or returns null for null input. Each field prefers the short key and
     * falls back to the long one: text then name, st then state, co then country. Values from
     * short keys and both country keys are capitalized with StringUtils.capitalize, while name and
     * state are kept as given.
     */
    public CityEntity parseCity(JSONObject responseObj) {
        CityEntity cityEntity = null;
        if (responseObj != null) {
            cityEntity = new CityEntity();
            if (JsonUtils.hasValue(responseObj, "text")) {
                cityEntity.setCity(StringUtils.capitalize(JsonUtils.getString(responseObj, "text")));
            } else if (JsonUtils.hasValue(responseObj, "name")) {
                cityEntity.setCity(JsonUtils.getString(responseObj, "name"));
            }

            if (JsonUtils.hasValue(responseObj, "st")) {
                cityEntity.setState(StringUtils.capitalize(JsonUtils.getString(responseObj, "st")));
            } else if (JsonUtils.hasValue(responseObj, "state")) {
                cityEntity.setState(JsonUtils.getString(responseObj, "state"));
            }

            if (JsonUtils.hasValue(responseObj, "co")) {
                cityEntity.setCountry(StringUtils.capitalize(JsonUtils.getString(responseObj, "co")));
            } else if (JsonUtils.hasValue(responseObj, "country")) {
                cityEntity.setCountry(StringUtils.capitalize(JsonUtils.getString(responseObj, "country")));
            } else {
                // With neither co nor country the country defaults to "India", while city and
                // state stay unset when their keys are missing.
                cityEntity.setCountry("India");
            }

            if (JsonUtils.hasValue(responseObj, "xid")) {
                cityEntity.setXid(JsonUtils.getLong(responseObj, "xid"));
            }

            if (JsonUtils.hasValue(responseObj, "lat")) {
                cityEntity.setLatitude(JsonUtils.getDouble(responseObj, "lat"));
            }

            if (JsonUtils.hasValue(responseObj, "lon")) {
                cityEntity.setLongitude(JsonUtils.getDouble(responseObj, "lon"));
            }
        }
        return cityEntity;
    }

    /**
     * Static, unlike the other parsers. Builds a FareEstimate, or returns null for null input or
     * on a JSONException. currencyCode starts as "INR" for the symbol lookup below, but the
     * estimate's currency code is set only when the JSON has a currency.
     */
    public static FareEstimate parseFareEstimate(JSONObject estimateJson) {
        FareEstimate fareEstimate = null;
        if (estimateJson != null) {
            try {
                fareEstimate = new FareEstimate();

                if (JsonUtils.hasValue(estimateJson, "product_id")) {
                    fareEstimate.setProductId(estimateJson.getString("product_id"));
                }

                String currencyCode = "INR";
                if (JsonUtils.hasValue(estimateJson, "currency")) {
                    fareEstimate.setCurrencyCode(estimateJson.getString("currency"));
                    currencyCode = estimateJson.getString("currency");
                }

                if (JsonUtils.hasValue(estimateJson, "minMaxRange")) {
                    // minMaxRange is shown with the currency symbol in front, for example the
                    // symbol for "INR" followed by "120-150". displayFare, read next, replaces
                    // this text when both keys are present, so the order of these two steps
                    // decides which one is kept.
                    fareEstimate.setEstimate(CurrencyUtils.getInstance().getSymbol(currencyCode) + estimateJson.getString("minMaxRange"));
                }

                if (JsonUtils.hasValue(estimateJson, "displayFare")) {
                    fareEstimate.setEstimate(estimateJson.getString("displayFare"));
                }

                if (JsonUtils.hasValue(estimateJson, "displayName")) {
                    fareEstimate.setDisplayName(estimateJson.getString("displayName"));
                }

                if (JsonUtils.hasValue(estimateJson, "cabCategory")) {
                    fareEstimate.setCabCategory(estimateJson.getString("cabCategory"));
                }

                if (JsonUtils.hasValue(estimateJson, "amountMin")) {
                    // amountMin and amountMax are read as integers; an amountMin of 0 sends the
                    // code to the minMaxRange fallback below.
                    fareEstimate.setLowEstimate(estimateJson.getInt("amountMin"));
                }

                if (JsonUtils.hasValue(estimateJson, "amountMax")) {
                    fareEstimate.setHighEstimate(estimateJson.getInt("amountMax"));
                }

                if (JsonUtils.hasValue(estimateJson, "timeInMinutes")) {
                    fareEstimate.setDuration(estimateJson.getInt("timeInMinutes"));
                }

                if (JsonUtils.hasValue(estimateJson, "tripDistance")) {
                    fareEstimate.setDistance(estimateJson.getDouble("tripDistance"));
                }

                if(JsonUtils.hasValue(estimateJson, "fareId")) {
                    fareEstimate.setFareId(estimateJson.getString("fareId"));
                }

                if(JsonUtils.hasValue(estimateJson,"expiresAt")){
                    fareEstimate.setExpiresAt(estimateJson.getLong("expiresAt"));
                }

                if(JsonUtils.hasValue(estimateJson, "disclaimer")){
                    fareEstimate.setDisclaimer(estimateJson.getString("disclaimer"));
                }

                if(JsonUtils.hasValue(estimateJson,"description"))
                    fareEstimate.setFareDiscount(estimateJson.getString("description"));

                if (JsonUtils.hasValue(estimateJson, "actualFare"))
                    fareEstimate.setActualCost(estimateJson.getString("actualFare"));

                // Fall back to a plain numeric minMaxRange when no minimum amount was given
                try {
                    // When getLowEstimate() is 0, the low estimate is taken from minMaxRange if
                    // that value is a plain integer other than "0". For example, "150" sets it to
                    // 150. "120-150" throws NumberFormatException and a missing minMaxRange throws
                    // JSONException; both are caught here and the low estimate stays unchanged.
                    if (fareEstimate.getLowEstimate() == 0) {
                        if (!estimateJson.getString("minMaxRange").equalsIgnoreCase("0")) {
                            fareEstimate.setLowEstimate(Integer.parseInt(estimateJson.getString("minMaxRange")));
                        }
                    }
                } catch (Exception ex) {

                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return fareEstimate;
    }

}
