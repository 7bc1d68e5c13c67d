package com.jalrono.cabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.filter.CabFilterUtils;
import com.jalrono.cabslib.search.fragments.PlacesAutoCompleterFragment;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.models.ProductType;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import phone.Device;
import stubserver.Accounts;
import stubserver.BookingEndpoints;
import stubserver.Reply;
import stubserver.StubServer;

/**
 * The booking tests' part of the world around the booking screens: the cab the user chose on the
 * home screen (handed to BookCabActivity as CabActivity does, built with the app's own parser and
 * models), places the user picks in the place search, a provider account linked before, and the
 * passing of time.
 */
public final class Cabs {
    static final PlacesEntity MG_ROAD = PlacesEntity.build("MG Road, Bengaluru", 12.9756, 77.6050);
    static final PlacesEntity KORAMANGALA = PlacesEntity.build("Koramangala, Bengaluru", 12.9352, 77.6245);
    static final PlacesEntity INDIRANAGAR = PlacesEntity.build("Indiranagar, Bengaluru", 12.9784, 77.6408);

    private Cabs() {
    }

    static BookingEndpoints server() {
        return StubServer.get().module(BookingEndpoints.class);
    }

    /** A provider as the search response describes it, and one cab of it. */
    static CabResult cab(int providerId, String name, boolean app, String displayName, String attributes) throws Exception {
        JSONObject provider = new JSONObject("{\"id\":" + providerId + ",\"name\":\"" + name + "\",\"packageNames\":{},"
                + "\"products\":[{\"id\":2}],\"online\":true,\"mobileScraping\":" + app + ",\"enabled\":true,"
                + "\"serverBookingSupported\":" + !app + ",\"logo\":\"/img/touch/providers/" + providerId + ".png\","
                + "\"otherAttributes\":{\"bookingType\":\"" + (app ? "APP" : "SERVER") + "\"" + attributes + "}}");
        if (app) {
            provider.put("authURL", "https://" + (providerId == 202 ? "devapi.olacabs.com" : "login.uber.com") + "/oauth2/authorize");
        }
        CabResult result = new CabResult();
        result.setCabProvider(new CabJsonParser().parseProvider(provider, "IN", false, null));
        result.setProductTypeEnum(ProductType.INTRACITY);
        result.setTypeId(displayName.toLowerCase().replace(' ', '-'));
        result.setDisplayName(displayName);
        result.setDuration(4);
        CabFilter filter = CabFilterUtils.createSedanFilter();
        if ("Share".equals(displayName)) {
            filter.setType("SHARE");
            filter.setDisplayName("Share");
        }
        result.setCabFilter(filter);
        return result;
    }

    static CabSearchRequest search(PlacesEntity pickUp, PlacesEntity drop) {
        CabSearchRequest search = CabSearchRequest.build(pickUp.getLatitude(), pickUp.getLongitude(), pickUp.getAddress(), ProductType.INTRACITY);
        if (drop != null) {
            search.setDestinationAddress(drop.getAddress());
            search.setDestinationLatitude(drop.getLatitude());
            search.setDestinationLongitude(drop.getLongitude());
        }
        return search;
    }

    /** The booking screen as CabActivity opens it for a chosen cab. */
    static BookCabActivity bookingScreen(Device device, CabSearchRequest search, CabResult result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookCabActivity.class)
                .putExtra("KEY_CAB_RESULT", result).putExtra("KEY_CAB_SEARCH_REQUEST", search);
        return (BookCabActivity) device.start(intent);
    }

    /** A provider account the user linked before: the provider's token on the phone and on the server. */
    static void linkAccount(Accounts.User user, int providerId, String token) {
        user.providerAccounts.put(providerId, Reply.obj("token", token));
        AuthManager.getInstance(RuntimeEnvironment.getApplication())
                .saveAccessToken(new AccessToken.AccessTokenBuilder(providerId, token)
                        .expireTime(System.currentTimeMillis() / 1000 + 30 * 24 * 3600).build());
    }

    /** A booking the user made before, as the booking screen asks for it (BookCabRequest from the search and the cab). */
    static BookingEndpoints.Booking booked(Accounts.User user, CabResult cab, PlacesEntity from, PlacesEntity to) throws Exception {
        boolean app = cab.getCabProvider().isMobileScraping();
        BookingEndpoints.Booking booking = server().book(user,
                BookCabRequest.createFromSearch(RuntimeEnvironment.getApplication(), search(from, to), cab, false).toJson(), app);
        booking.reported = app;
        return booking;
    }

    /** The server's booking as the app reads it. */
    static Booking appBooking(BookingEndpoints.Booking booking) throws Exception {
        return new CabJsonParser().parseBooking(server().json(booking), null);
    }

    /** Picks a place in the place search the screen opened, as its list does when a row is tapped. */
    static void pickPlace(FragmentActivity activity, PlacesEntity place) throws Exception {
        PlacesAutoCompleterFragment search = (PlacesAutoCompleterFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PlacesAutoCompleterFragment.PICKER_TAG);
        java.lang.reflect.Field listener = PlacesAutoCompleterFragment.class.getDeclaredField("listener");
        listener.setAccessible(true);
        java.lang.reflect.Field mode = PlacesAutoCompleterFragment.class.getDeclaredField("mode");
        mode.setAccessible(true);
        ((PlacesAutoCompleterFragment.PlacesSelectionListener) listener.get(search))
                .onPlaceSelected(place, (PlacesAutoCompleterFragment.Mode) mode.get(search));
        activity.getSupportFragmentManager().popBackStack();
        Device.settle();
    }

    /** Lets the server's clock and the phone's run on by this many minutes of a ride. */
    static void minutesPass(double minutes, long phoneSeconds) {
        server().advance(minutes);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(phoneSeconds));
        Device.settle();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, String tag, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** The text of the last SuperToast the app asked to show. */
    public static String lastSuperToast() throws Exception {
        Class<?> manager = Class.forName("com.github.johnpersano.supertoasts.ManagerSuperToast");
        java.lang.reflect.Field instance = manager.getDeclaredField("mManagerSuperToast");
        instance.setAccessible(true);
        java.lang.reflect.Field queue = manager.getDeclaredField("mQueue");
        queue.setAccessible(true);
        Object last = null;
        if (instance.get(null) != null) {
            for (Object toast : (java.util.Queue<?>) queue.get(instance.get(null))) {
                last = toast;
            }
        }
        return last == null ? null : String.valueOf(((com.github.johnpersano.supertoasts.SuperToast) last).getText());
    }

    /** The alert dialog still showing that was shown last (progress dialogs left out). */
    static android.app.AlertDialog lastAlert() {
        android.app.AlertDialog last = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()) {
                last = (android.app.AlertDialog) dialog;
            }
        }
        return last;
    }

    /** Hands the result a finished screen set back to the screen that started it for one. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Device.settle();
    }
}
