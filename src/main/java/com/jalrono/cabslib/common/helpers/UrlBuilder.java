/*
 * Builds the request URLs for the cab backend and for the Google Maps web services. Backend URLs
 * start from NetworkUtils.getBaseUrl(), and some also add the tracker's ixi_src value; both are
 * read each time a URL is built. The autocomplete, address geocode and place details URLs carry
 * API_KEY. Each method returns a new String and keeps no state. Apart from the autocomplete and
 * address geocode builders, arguments are appended exactly as given.
 */
package com.jalrono.cabslib.common.helpers;

import android.net.Uri;
import android.text.TextUtils;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabslib.booking.models.WayPoint;
import com.jalrono.cabslib.search.models.PlacesEntity.Type;
import com.jalrono.lib.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for building URLs
 */
public final class UrlBuilder {

    /**
     * Form-encodes one query value in UTF-8; a null value gives "".
     */
    public static String encodeQueryValue(String value) {
        // URLEncoder uses form encoding, so a space becomes "+" rather than "%20": "MG Road" gives
        // "MG+Road".
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Sent as the key parameter on the autocomplete, address geocode and place details requests.
     */
    private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

	public static String getCabSearchUrl() {
		String url = NetworkUtils.getBaseUrl() + "/api/v2/cabs/search";
    	return url;
    }
	
	/**
	 * The query is percent-encoded before it is appended, so reserved characters such as '&' or
	 * '#' stay inside the input value. Any remaining spaces are escaped to %20 after the URL is built.
	 */
	public static String placeAutocompleteUrl(String query, Double latitude, Double longitude) {
		StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place/autocomplete/json?input=");
		sb.append(Uri.encode(query));
		sb.append("&key=" + API_KEY);
		// The location bias is added only when both coordinates are given; the radius is in
		// metres, so 50000 means 50 km.
		if((latitude != null && longitude != null)) {
			sb.append("&location=");
			sb.append(String.valueOf(latitude) + "," + String.valueOf(longitude));
			sb.append("&radius=50000");
		}
		
		String url = sb.toString();
		url = url.replaceAll(" ", "%20");
		return url;
	}
	
    public static String geocodeAddressUrl(String address) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("https://maps.googleapis.com/maps/api/geocode/json?");
    	// Uri.encode percent-encodes the address, so "MG Road" becomes "MG%20Road".
    	sb.append("address=" + Uri.encode(address));
    	sb.append("&key=" + API_KEY);
    	
    	String url = sb.toString();
    	url = url.replaceAll(" ", "%20");
    	return url;
    }
    
    public static String geocodeLatLngUrl(double lat, double lng) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("https://maps.googleapis.com/maps/api/geocode/json?");
    	// No key is sent here. Double.toString writes magnitudes below 0.001 in E notation, for
    	// example 1.0E-4.
    	sb.append("latlng=" + lat + "," + lng);
    	
    	String url = sb.toString();
    	url = url.replaceAll(" ", "%20");
    	return url;
    }

   public static String placeDetailsUrl(String placeId) {
	   StringBuilder sb = new StringBuilder();
       sb.append("https://maps.googleapis.com/maps/api/place/details/json?");
       // placeId is inserted as given; only spaces are escaped afterwards.
       sb.append("placeid=" + placeId);
       sb.append("&key=" + API_KEY);

       String url = sb.toString();
       url = url.replaceAll(" ", "%20");
       return url;
   }

    public static String userBookingsUrl(int skip, int limit){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/user/booking");
        // skip is the offset and limit the page size, so skip=20&limit=10 asks for the third page
        // of ten.
        sb.append("?skip=").append(skip).append("&limit=").append(limit);
        return sb.toString();
    }

    public static String bookingUrl(){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/booking");
        // ixi_src is read from the tracker singleton each time the URL is built.
        sb.append("?ixi_src=").append(JalronoTracker.getInstance().getRedirectionIxiSrc());
        return sb.toString();
    }

    public static String pollUrl(String searchToken, String providers){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/poll");
        // Both values are appended unencoded; pollUrlWithProviders builds the v1 variant from a
        // set of ids.
        sb.append("?searchToken=").append(searchToken).append("&providers=").append(providers);
        return sb.toString();
    }

    public static String cancelUrl(){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/cancel");
        // Same ixi_src suffix as bookingUrl, on the cancel path.
        sb.append("?ixi_src=").append(JalronoTracker.getInstance().getRedirectionIxiSrc());
        return sb.toString();
    }

    public static String bookUrl(){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/book");
        // Same pattern as bookingUrl and cancelUrl, on the book path.
        sb.append("?ixi_src=").append(JalronoTracker.getInstance().getRedirectionIxiSrc());
        return sb.toString();
    }

    public static String bookingStatusUrl(){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/booking/status");
        return sb.toString();
    }

    public static String reviewUrl(){
        StringBuilder sb = new StringBuilder();
        // This endpoint is on the v1 API, while the booking endpoints above are on v2.
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v1/cabs/review");
        return sb.toString();
    }

    public static String statusUrl(){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/status");
        return sb.toString();
    }

    public static String nearbyPlacesUrl(Double latitude, Double longitude, String keys){
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl());
        sb.append("/rest/content/namedentity/nearby/categoriedNamedEntity?");
        // The type list is already percent-encoded: %2C is a comma and + is a space.
        sb.append("type=Airport%2CTrain+Station%2CPlaces+To+Visit");
        sb.append("&limit=3");
        sb.append("&radiusInKm=20");
        sb.append("&sortby=po");
        sb.append("&keys=" + keys);
        if((latitude != null && longitude != null)) {
			sb.append("&longlat=");
			// longlat takes longitude first, so latitude 12.9 and longitude 77.6 give
			// longlat=77.6,12.9; the parameter is left out unless both are given.
			sb.append(longitude + "," + latitude);
		}
        return sb.toString();
    }

    public static String directionsUrl(double sLatitude, double sLongitude, double dLatitude, double dLongitude){
        StringBuilder sb = new StringBuilder();
        // Uses plain http and no key, unlike the other Google requests in this class.
        sb.append("http://maps.googleapis.com/maps/api/directions/json?");
        sb.append("origin=").append(Double.toString(sLatitude)).append(",").append(Double.toString(sLongitude));
        sb.append("&destination=").append(Double.toString(dLatitude)).append(",").append(Double.toString(dLongitude));
        sb.append("&mode=driving");
        return sb.toString();
    }

    public static String directionsWithWaypointsUrl(double sLatitude, double sLongitude, double dLatitude, double dLongitude, List<WayPoint> wayPoints){
        StringBuilder sb = new StringBuilder();
        sb.append("http://maps.googleapis.com/maps/api/directions/json");
        sb.append("?origin=").append(Double.toString(sLatitude)).append(",").append(Double.toString(sLongitude));
        sb.append("&destination=").append(Double.toString(dLatitude)).append(",").append(Double.toString(dLongitude));
        sb.append("&mode=driving");
        // Each non-null waypoint follows after a "|", so two waypoints give
        // waypoints=optimize:true|lat1,lng1|lat2,lng2.
        sb.append("&waypoints=optimize:true");
        // wayPoints must be non-null; an empty list leaves only optimize:true.
        for(WayPoint wayPoint : wayPoints){
            if(wayPoint != null){
                sb.append("|").append(wayPoint.getLatitude()).append(",").append(wayPoint.getLongitude());
            }
        }
        return sb.toString();
    }

    /**
	 * Returns the FAQ Url
	 * @return The FAQ Url
	 */
	public static final String faqUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append(NetworkUtils.getBaseUrl());
		sb.append("/action/content?searchFor=cmsContent")
        .append("&page=cabapp")
        .append("&identifier=appvirality")
        .append("&token=faq");
		return sb.toString();
	}

    /**
     * Redirection URL for cabs
     * @return Redirection URL with the parameters set
     */
    public static String redirectUrl(JSONObject params, int providerId){
        StringBuilder redirectUrl = new StringBuilder();

        redirectUrl.append(NetworkUtils.getBaseUrl());
        redirectUrl.append("/redirect.ixi?mobile=true&type=4");
        redirectUrl.append("&provider=" + providerId);
        redirectUrl.append("&ixi_src=").append(JalronoTracker.getInstance().getRedirectionIxiSrc());

        // Append all the parameters
        Iterator<String> keys = params.keys();
        // params must be non-null. Each key is appended as key=value, with neither part encoded,
        // in the JSONObject's iteration order.
        if (keys != null) {
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    redirectUrl.append("&" + key + "=" + params.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return redirectUrl.toString();
    }

    public static String userBookingByIdUrl(String bookingId) {
        // bookingId is appended unencoded.
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/user/booking?bookingId=" + bookingId;
    }

    public static String rideEstimateUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/ride-estimate";
    }

    public static String pollUrlWithProviders(String token, Set<Long> providers) {
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v1/cabs/poll");
        sb.append("?searchToken=").append(token)
                .append("&providers=");
        // TextUtils.join follows the set's iteration order, so {3, 7} can give "3,7"; an empty set
        // leaves providers= with no value.
        String providerString = TextUtils.join(",", providers);
        sb.append(providerString);
        return sb.toString();
    }

    public static String rideEstimateDetailsUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v1/cabs/ride-estimate-details";
    }

    public static String intercityCancellationUrl() {
        return NetworkUtils.getBaseUrl() + "/action/content?searchFor=cmsContent&page=cabs&identifier=intercityCancellation&token=jsonData#";
    }

    public static String inviteAndEarnTncUrl() {
        return NetworkUtils.getBaseUrl() + "/action/content?searchFor=cmsContent&page=cabapp&identifier=inviteAndEarn&token=tnc";
    }

    public static String couponUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/coupon";
    }

    public static String credentialsUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/credentials";
    }

    public static String oneTapBookUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/onetap/book";
    }

    public static String oneTapCancelUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/onetap/cancel";
    }

    public static String namedEntityCodeUrl(String code, String type) {
        // code and type are inserted raw, while the keys list is fixed.
        return NetworkUtils.getBaseUrl() + "/api/v2/namedentity/code/" + code + "?type=" + type + "&keys=r,la,ln";
    }

    public static String cabConnectivityUrl(String originId, int cabType) {
        // originId and cabType are inserted as given, followed by a fixed version of 2.
        return NetworkUtils.getBaseUrl() + "/action/content/city?searchFor=getCabConnectivity&type="+cabType+"&originId="+originId+"&version=2";
    }

    public static String inviteAndEarnSharingUrl() {
        return NetworkUtils.getBaseUrl() + "/action/content?searchFor=cmsContent&page=cabapp&identifier=inviteAndEarn&token=sharing#";
    }

    public static String cabOriginUrl(int cabType) {
        return NetworkUtils.getBaseUrl() + "/action/content/city?searchFor=getCabOrigin&type="+cabType;
    }

    public static String tokenUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/token";
    }

    public static String loginProvidersUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/login/providers";
    }

    public static String credentialsForProvidersUrl(String providers) {
        // providers is a ready-made list string and is appended unencoded.
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/credentials?providers="+providers;
    }

    public static String addressUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/address";
    }

    public static String paymentMethodsUrl(int pId) {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/provider/payment/methods?pId="+pId;
    }

    public static String activeBookingUrl() {
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/user/activebooking";
    }

    
	public static String placesUrl(Type type) {
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v3/users/places/");
        // The enum name is lowercased for the path, so HOME gives /api/v3/users/places/home.
        sb.append(type.name().toLowerCase());
        return sb.toString();
	}
	
    public static String placesAndRoutesUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetworkUtils.getBaseUrl()).append("/api/v2/cabs/placesAndRoutes");
        return sb.toString();
    }

    public static String cancelReasonsUrl(int pId, String typeId) {
        // pId and typeId are appended as given.
        return NetworkUtils.getBaseUrl() + "/api/v2/cabs/provider/cancel/reasons?pId="+pId+"&typeId="+typeId;
    }
}
