/*
 * Builds event parameter maps for cab search, booking, redirect, call, cancel, referral and rating
 * actions, and sends each map through the shared tracker singleton to several analytics channels.
 * Each public method creates a fresh HashMap and adds optional keys only when the input is
 * non-null or non-empty. It then passes that same map object to every channel it targets. Two
 * private helpers seed or extend these maps with address, coordinates, provider, type and scaled
 * distance. Except in trackProviderConnected, any exception while building or sending is caught
 * and reported to Crashlytics, so a failed event never reaches the caller.
 */
package com.jalrono.cabs.helper;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.CabBookingStatus;
import com.jalrono.cabslib.common.location.Airport;
import com.jalrono.cabslib.common.location.LatLng;
import com.jalrono.cabslib.common.location.Location;
import com.jalrono.cabslib.common.location.RailwayStation;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

/**
 * Holds only static methods and no instance state; every call builds and sends its own map.
 */
public class CabAnalytics {

    public static final String TAG = "b";

    /**
     * Sends the search event with address and coordinates, plus destination and product type name
     * when given. The name is stored as passed, even when null or empty, unlike the optional keys.
     */
    public static void trackCabSearch(String name, double latitude, double longitude,
                                      String destination, ProductType productType) {

        try {
            new StringBuilder("Cab Detail events : ").append(name).append(" ").append(latitude).append(" ").append(longitude);
            HashMap<String, Object> params = buildLocationParams(name, latitude, longitude);

            // A null or empty destination leaves the key out rather than sending an empty value.
            if(StringUtils.isNotEmpty(destination))
                params.put("Destination",destination);

            if(productType != null)
                params.put("Product Type", productType.getProductTypeName());

            // One map goes to every channel, but the event name differs per channel ("Cab Search"
            // against "cab_search"), so renaming an event means touching each call.
            JalronoTracker.getInstance().sendCleverTapEvent("Cab Search", params);
            JalronoTracker.getInstance().sendKeenOemEvent("cab_search", params);
            JalronoTracker.getInstance().sendFabricEvent("Cab Search", params);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Records a booking request. The Source key is a fixed label, while the source argument is
     * stored under Channel. A null request or product type throws inside the try, so the event is
     * dropped and the exception is printed and logged.
     */
    public static void trackCabBookRequested(BookCabRequest bookCabRequest, String source) {
        try {
            HashMap<String, Object> params = new HashMap();

            params.put("Source", "One-Tap Widget");

            params.put("Product Type", bookCabRequest.getProductType().getProductTypeName());

            params.put("Channel",source);

            // Only the first matching Location subtype adds keys. Airports and stations send a
            // type label and their code, LatLng sends raw coordinates, and any other subtype sends
            // no location keys at all.
            if(bookCabRequest.getPickUpLocation() != null) {
                Location location = bookCabRequest.getPickUpLocation();
                if(location instanceof Airport) {
                    params.put("Pick Up Location Type", "Airport");
                    params.put("Location Code", ((Airport) location).getCode());
                }
                else if(location instanceof RailwayStation) {
                    params.put("Pick Up Location Type", "Railway Station");
                    params.put("Location Code", ((RailwayStation) location).getCode());
                }
                else if(location instanceof LatLng) {
                    params.put("Latitude", ((LatLng) location).getLatitude());
                    params.put("Longitude", ((LatLng) location).getLongitude());
                }
            }

            JalronoTracker.getInstance().sendCleverTapEvent("Cab Book Requested",params);
            JalronoTracker.getInstance().sendFabricEvent("Cab Book Requested", params);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Seeds a new map with the three location keys. The caller owns the returned map and keeps
     * adding to it.
     */
    private static HashMap<String, Object> buildLocationParams(String address, double lat, double lng) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Address", address);
        params.put("Latitude", lat);
        params.put("Longitude", lng);
        return params;
    }

    /**
     * Records a redirect to a provider, combining location keys with provider, type and distance.
     * Besides the named events, it sends a purchase event on every call.
     */
    public static void trackCabRedirect(Context context, String name, double latitude, double longitude,
                                        String provider, String type, double dist) {
        try {
            new StringBuilder("Cab Redirect events : ").append(name).append(" ").append(latitude).append(" ")
                    .append(longitude).append(" ").append(provider).append(type).append(" ").append(dist);
            HashMap<String, Object> params = buildLocationParams(name, latitude, longitude);
            // addProviderParams mutates and returns the same map, so this reassignment keeps the
            // same object.
            params = addProviderParams(params, provider, type, dist);

            JalronoTracker.getInstance().sendCleverTapEvent("Cab Redirect", params);
            JalronoTracker.getInstance().sendKeenOemEvent("cab_redirect", params);
            JalronoTracker.getInstance().sendFacebookEvent(context, "cab_redirect", params);
            // The purchase amount of 7 and the INR currency are constants; they are not derived
            // from the ride.
            JalronoTracker.getInstance().sendFacebookPurchaseEvent(context, BigDecimal.valueOf(7), Currency.getInstance("INR"));
            JalronoTracker.getInstance().sendFabricEvent("cab_redirect", params);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Records a call to a provider: the location keys plus Provider, sent to three channels,
     * skipping the key-value channel that search and redirect use.
     */
    public static void trackCabCall(Context context, String name, double latitude,
                                    double longitude, String provider) {
        try {
            new StringBuilder("Cab Call events : ").append(name).append(" ").append(latitude).append(" ")
                    .append(longitude).append(" ").append(provider);
            HashMap<String, Object> params = buildLocationParams(name, latitude, longitude);
            params.put("Provider", provider);

            JalronoTracker.getInstance().sendCleverTapEvent("Call Cab", params);
            JalronoTracker.getInstance().sendFacebookEvent(context, "cab_call", params);
            JalronoTracker.getInstance().sendFabricEvent("cab_call", params);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Always adds Provider, adds Type only when non-null and Distance only when dist is non-null.
     * dist is multiplied by 1000 and truncated toward zero by intValue, so 2.3456 becomes 2345.6
     * and is sent as 2345. trackCabRedirect passes a primitive double that is autoboxed, so
     * Distance is always present there.
     */
    private static HashMap<String, Object> addProviderParams(HashMap<String, Object> params, String providerName, String type, Double dist) {
        params.put("Provider", providerName);
        if (type != null) {
            params.put("Type", type);
        }
        if (dist != null) {
            dist = dist * 1000;
            params.put("Distance", dist.intValue());
        }
        return params;
    }

    /**
     * Records a booking. All four inputs are optional; if all are null or empty, the event is
     * still sent with an empty map. This is the only event here that also goes through
     * sendBranchEvent.
     */
    public static void trackCabBook(Context context, String name, String destination, String provider, ProductType productType) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            if(StringUtils.isNotEmpty(name))
                params.put("Address", name);

            if(StringUtils.isNotEmpty(destination)) {
                params.put("Destination", destination);
            }

            if(productType != null)
                params.put("Product Type", productType.getProductTypeName());

            if(StringUtils.isNotEmpty(provider)) {
                params.put("Provider", provider);
            }

            JalronoTracker.getInstance().sendCleverTapEvent("Cab Book", params);
            JalronoTracker.getInstance().sendKeenOemEvent("cab_book", params);
            JalronoTracker.getInstance().sendFacebookEvent(context, "cab_book", params);
            JalronoTracker.getInstance().sendFabricEvent("cab_book", params);
            JalronoTracker.getInstance().sendBranchEvent("cab_book", params);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * A booking the server or provider refused. A null status means no answer could be read, and
     * only the provider is sent.
     */
    public static void trackBookingFailure(String provider, CabBookingStatus status) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            if (StringUtils.isNotEmpty(provider)) {
                params.put("Provider", provider);
            }
            if (status != null) {
                // Error Code is added whenever status is non-null, whatever its value; Reason is
                // added only when the message is non-empty.
                params.put("Error Code", status.getErrorCode());
                if (StringUtils.isNotEmpty(status.getMessage()))
                    params.put("Reason", status.getMessage());
            }

            JalronoTracker.getInstance().sendCleverTapEvent("Cab Book Failed", params);
            JalronoTracker.getInstance().sendFabricEvent("cab_book_failed", params);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * A cancellation the provider confirmed, as against trackCabCancelRequested, which records
     * the request.
     */
    public static void trackCabCancel(String bookingId, String provider, ProductType productType) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            if (StringUtils.isNotEmpty(bookingId))
                params.put("Booking Id", bookingId);

            if (StringUtils.isNotEmpty(provider))
                params.put("Provider", provider);

            if (productType != null)
                params.put("Product Type", productType.getProductTypeName());

            JalronoTracker.getInstance().sendCleverTapEvent("Cab Cancel", params);
            JalronoTracker.getInstance().sendKeenOemEvent("cab_cancel", params);
            JalronoTracker.getInstance().sendFabricEvent("cab_cancel", params);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Records an intercity redirect. Two channels receive the same event names that
     * trackCabRedirect uses, so on those the two cannot be told apart by name; the other two
     * channels get intercity_ names. Unlike trackCabRedirect, this sends no coordinates, no
     * distance and no purchase event.
     */
    public static void trackIntercityRedirect(Context context, String name, String destination,
                                String provider, ProductType productType) {
        try {
            HashMap<String, Object> params = new HashMap<>();

            if(StringUtils.isNotEmpty(name))
                params.put("Address", name);

            if(StringUtils.isNotEmpty(destination)) {
                params.put("Destination", destination);
            }

            if(productType != null)
                params.put("Product Type", productType.getProductTypeName());

            if(StringUtils.isNotEmpty(provider)) {
                params.put("Provider", provider);
            }

            JalronoTracker.getInstance().sendCleverTapEvent("Cab Redirect", params);
            JalronoTracker.getInstance().sendKeenOemEvent("cab_redirect", params);
            JalronoTracker.getInstance().sendFacebookEvent(context, "intercity_cab_redirect", params);
            JalronoTracker.getInstance().sendFabricEvent("intercity_cab_redirect", params);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Both the booking and its product type must be non-null. Otherwise the exception is caught,
     * printed and logged, and nothing is sent.
     */
    public static void trackCabCancelRequested(Booking booking, String source) {
        try {
            HashMap<String, Object> params = new HashMap();
            params.put("Provider", booking.getProviderName());
            params.put("Product Type", booking.getProductType().getProductTypeName());
            params.put("Channel", source);

            JalronoTracker.getInstance().sendCleverTapEvent("Cab Cancel Requested",params);
            JalronoTracker.getInstance().sendFabricEvent("cab_cancel_requested", params);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * A null booking still sends the event, with an empty map; reason and flow are sent only
     * alongside a booking.
     */
    public static void trackOneTapIssue(Booking booking, String source, String reportIssueReason) {
        try {
            HashMap<String, Object> params = new HashMap();
            if(booking != null) {
                params.put("Provider", booking.getProviderName());
                params.put("Product Type", booking.getProductType().getProductTypeName());
                params.put("Reason", reportIssueReason);
                params.put("Flow", source);
            }
            JalronoTracker.getInstance().sendCleverTapEvent("Cab One-Tap Issue", params);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Updates user profile properties instead of sending an event. Id 202 sets one flag key and id
     * 208 sets another; any other id sends an empty map. There is no try/catch here, so tracker
     * exceptions reach the caller.
     */
    public static void trackProviderConnected(int providerId, boolean connected) {
        HashMap<String, Object> params = new HashMap<>();
        if(providerId == 202)
            params.put("OLA Connected", connected);
        else if(providerId == 208)
            params.put("Uber Connected", connected);
        JalronoTracker.getInstance().updateUserProfileProperties(params);
    }

    /**
     * Records referral-program events. Each argument is added only when present, so a null
     * creditEarned or rideAmount leaves that key out. InviteHelper fills the email key with the
     * email and the user id joined as "email - id".
     */
    public static void trackInviteAndEarn(String event, Integer creditEarned, String email, Double rideAmount) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            if (StringUtils.isNotEmpty(event))
                params.put("Event", event);

            if(rideAmount != null)
                params.put("Ride amount", rideAmount);

            if(creditEarned != null)
                params.put("credit amount", creditEarned);

            if (StringUtils.isNotEmpty(email))
                params.put("email id - ixiId", email);

            JalronoTracker.getInstance().sendCleverTapEvent("Invite and Earn", params);
            JalronoTracker.getInstance().sendFabricEvent("invite_earn", params);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Sends to one channel only; a null or empty action still sends the event, with no parameters.
     */
    public static void trackEffectiveRating(String action) {
        try {
            HashMap<String, Object> params = new HashMap<>();
            if (StringUtils.isNotEmpty(action))
                params.put("Action", action);
            JalronoTracker.getInstance().sendCleverTapEvent("Effective Rating", params);
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }


}
