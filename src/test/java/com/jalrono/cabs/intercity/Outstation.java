package com.jalrono.cabs.intercity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.search.models.CityEntity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import phone.Device;
import stubserver.Accounts;
import stubserver.BookingEndpoints;
import stubserver.IntercityEndpoints;
import stubserver.StubServer;

/**
 * The outstation tests' part of the world: the user's hands on the search form (the city
 * pickers' lists, the date picker dialog), the wait for the results, and an intercity booking the
 * user made before, as the confirmation screen asks the server for it.
 */
public final class Outstation {
    private Outstation() {
    }

    /** The outstation search form, opened from the home screen's menu. */
    public static Activity searchForm(Device device) {
        Activity home = device.follow(device.launch(), 1);
        device.follow(home, 3);
        Device.settle();
        shadowOf(home).clickMenuItem(R.id.action_intercity);
        return device.follow(home, 1);
    }

    /** Opens a city picker of the form and taps the city's row. */
    public static void pickCity(Activity form, int field, String name) {
        form.findViewById(field).performClick();
        Device.settle();
        ListView list = form.findViewById(R.id.lv_cities);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((CityEntity) list.getAdapter().getItem(i)).getCity())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no city " + name + " to pick");
    }

    /** Opens a date field's picker, sets the day (and the time when it shows one) and taps Done. */
    public static void pickDate(Activity form, int field, Calendar when) {
        form.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH),
                when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = picker.findViewById(R.id.time_picker);
        time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(when.get(Calendar.MINUTE));
        picker.findViewById(R.id.tv_done).performClick();
        Device.settle();
    }

    /** A day from today, at this hour. */
    public static Calendar day(int fromToday, int hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /** Taps Search and waits on the results screen until every poll is over. */
    public static Activity search(Device device, Activity form) {
        form.findViewById(R.id.tv_search).performClick();
        Activity results = device.follow(form, 1);
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            Device.settle();
        }
        return results;
    }

    /** Taps a sub-filter of the vehicle filter chosen, e.g. "7 Seater". */
    public static void clickSubFilter(Activity results, String name) {
        ViewGroup subFilters = results.findViewById(R.id.ll_sub_filters);
        for (int i = 0; i < subFilters.getChildCount(); i++) {
            if (name.equals(text(subFilters.getChildAt(i), R.id.tv_display_name))) {
                subFilters.getChildAt(i).performClick();
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no sub-filter " + name);
    }

    /** The result rows shown, laid out as the screen lays them out. */
    public static RecyclerView rows(Activity results) {
        RecyclerView rows = results.findViewById(R.id.rv_cab_search_result);
        rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 400, 4000);
        return rows;
    }

    /** The row whose cab or provider reads this, e.g. "Dzire" or "TripCabs". */
    public static View row(Activity results, String label) {
        RecyclerView rows = rows(results);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (text(row, R.id.tv_car_type).startsWith(label + "\n") || text(row, R.id.tv_provider_name).equals(label)) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    public static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    public static IntercityEndpoints server() {
        return StubServer.get().module(IntercityEndpoints.class);
    }

    /**
     * A round trip from Bengaluru to Mysuru the user booked before, in a Highway Cabs Dzire, as
     * the confirmation screen asks the server for it; not yet paid.
     */
    public static BookingEndpoints.Booking booked(Accounts.User user, Calendar departure, Calendar ret) throws Exception {
        SimpleDateFormat wire = new SimpleDateFormat("ddMMyyyyHH:mm", Locale.US);
        JSONObject request = new JSONObject().put("providerId", 2301).put("productSubType", 1).put("typeId", "hc_dzire")
                .put("cabType", "SEDAN").put("displayName", "Dzire").put("pickUpMode", "LATER")
                .put("pickUpDate", wire.format(departure.getTime())).put("dropDate", wire.format(ret.getTime()))
                .put("pickUpAddress", "Bengaluru, Karnataka").put("pickUpLatitude", 12.9716).put("pickUpLongitude", 77.5946)
                .put("dropAddress", "Mysuru").put("dropLatitude", 12.2958).put("dropLongitude", 76.6394)
                .put("originCityId", 1001).put("destinationCityId", 1002);
        return StubServer.get().module(BookingEndpoints.class).book(user, request, false);
    }

    /** The user pays a booking's advance on the provider's payment page, in a browser. */
    public static void pay(BookingEndpoints.Booking booking) throws Exception {
        java.net.HttpURLConnection pay = (java.net.HttpURLConnection) new java.net.URL(
                "https://www.travelportal.example/cabs/payment/" + booking.id + "/pay").openConnection();
        pay.setInstanceFollowRedirects(false);
        if (pay.getResponseCode() != 302) {
            throw new AssertionError("the payment page answered " + pay.getResponseCode());
        }
    }
}
