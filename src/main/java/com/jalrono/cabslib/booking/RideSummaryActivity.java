/*
 * Shows a finished booking read from the launching intent: onCreate installs the layout and action
 * bar, then bindBooking fills the text views and bindFareBreakup builds the fare rows. bindBooking
 * works out one currency prefix and one number format and hands both to bindFareBreakup, so the
 * total and every row read alike. Each optional value goes through setTextOrHide, which collapses
 * its view when the text is null or empty.
 */
package com.jalrono.cabslib.booking;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.CurrencyUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * End-of-ride summary of the booking passed as KEY_BOOKING: what the ride cost (the provider's
 * fare breakup, then the trip totals) and the trip itself (route, cab, driver, distance and
 * times). Anything the booking does not carry is left out.
 */
public class RideSummaryActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_summary);
        // The action bar is absent when the theme supplies none, hence the check before setting
        // the title and the Up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.ride_summary);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The extra must be a Booking; any other Serializable value fails the cast with a
        // ClassCastException.
        Booking booking = (Booking) getIntent().getSerializableExtra("KEY_BOOKING");
        // With no booking there is nothing to bind, so the screen closes and bindBooking never
        // receives null.
        if (booking == null) {
            finish();
            return;
        }
        bindBooking(booking);
    }

    private void bindBooking(Booking booking) {
        // Prints at most two decimals, with no grouping and with trailing zeros dropped: 250.0
        // prints as 250, 99.456 as 99.46 and 1234.5 as 1234.5.
        DecimalFormat df = new DecimalFormat("###.##");
        // The cab result's own symbol wins over INR, as on the booking details screen.
        String currency = CurrencyUtils.getInstance().getSymbol("INR");
        if (booking.getCabResult() != null && StringUtils.isNotEmpty(booking.getCabResult().getCurrencySymbol())) {
            currency = booking.getCabResult().getCurrencySymbol();
        }
        Booking.TripInfo info = booking.getTripInfo();

        // The provider's display amount is shown as given; without one, the payable amount, then
        // the total.
        String total = null;
        // total stays null when there is no trip info or none of the three amounts, and that hides
        // the total row. For example, an empty display amount and a payable amount of 180.5 give
        // the currency, a space and 180.5.
        if (info != null) {
            if (StringUtils.isNotEmpty(info.getDisplayAmount())) {
                total = info.getDisplayAmount();
            } else if (info.getPayableAmount() != null) {
                total = currency + " " + df.format(info.getPayableAmount());
            } else if (info.getAmount() != null) {
                total = currency + " " + df.format(info.getAmount());
            }
        }
        setTextOrHide(R.id.tv_total_fare, total);
        setTextOrHide(R.id.tv_trip_message, info != null ? info.getTripInfoDescription() : null);

        // The booking date is in epoch milliseconds, and 0 or less hides the row. In the pattern,
        // '' prints one apostrophe after the month and 'at' is literal text before the 12-hour
        // time.
        setTextOrHide(R.id.tv_booking_date, booking.getBookingDate() > 0
                ? DateUtils.formatDate(new Date(booking.getBookingDate()), "d MMM'' yyyy 'at' hh:mm a") : null);
        setTextOrHide(R.id.tv_pickup_address, StringUtils.isNotEmpty(booking.getPickupAddress())
                ? getString(R.string.summary_from, booking.getPickupAddress()) : null);
        setTextOrHide(R.id.tv_drop_address, StringUtils.isNotEmpty(booking.getDropAddress())
                ? getString(R.string.summary_to, booking.getDropAddress()) : null);

        // Joins provider, cab name, model and number through appendPart. With provider A, no cab
        // name, model B and number C, the line reads A · B · C; if all four are empty, the result
        // is an empty string and the view is hidden.
        StringBuilder cab = new StringBuilder();
        appendPart(cab, booking.getProviderName());
        appendPart(cab, booking.getCabDisplayName());
        appendPart(cab, booking.getCarModel());
        appendPart(cab, booking.getCabNumber());
        setTextOrHide(R.id.tv_cab_details, cab.toString());
        setTextOrHide(R.id.tv_driver_name, StringUtils.isNotEmpty(booking.getDriverName())
                ? getString(R.string.summary_driver, booking.getDriverName()) : null);

        String distance = null;
        String waitTime = null;
        String rideTime = null;
        if (info != null) {
            // Distance and wait time need both the holder and its value; the units go into the
            // string as given.
            if (info.getDistance() != null && info.getDistance().getValue() != null) {
                distance = getString(R.string.summary_distance, info.getDistance().getValue(),
                        info.getDistance().getUnits());
            }
            if (info.getWaitTime() != null && info.getWaitTime().getValue() != null) {
                waitTime = getString(R.string.summary_wait_time, info.getWaitTime().getValue(),
                        info.getWaitTime().getUnits());
            }
            if (info.getRideTime() != null) {
                rideTime = getString(R.string.summary_ride_time, info.getRideTime());
            }
        }
        setTextOrHide(R.id.tv_distance, distance);
        setTextOrHide(R.id.tv_ride_time, rideTime);
        setTextOrHide(R.id.tv_wait_time, waitTime);

        // Passing the same currency and format keeps the breakup rows in the total's style.
        bindFareBreakup(booking, info, currency, df);
    }

    /**
     * Rows in order: the provider's breakup, then total fare, advance, discount, convenience
     * charge and payable amount. A row without a label or a value is left out.
     */
    private void bindFareBreakup(Booking booking, Booking.TripInfo info, String currency, DecimalFormat df) {
        // A new list, so adding the trip totals below leaves the booking's own breakup list
        // unchanged.
        List<Booking.FareBreakupSegment> segmentList = new ArrayList<>();
        if (booking.getFareBreakup() != null) {
            segmentList.addAll(booking.getFareBreakup());
        }
        if (info != null) {
            // These five rows are added whenever trip info is present; the filter in the loop
            // drops any whose amount is null.
            segmentList.add(new Booking.FareBreakupSegment(getString(R.string.total_fare_sentence_case), info.getAmount()));
            segmentList.add(new Booking.FareBreakupSegment(getString(R.string.advance), info.getAdvance()));
            segmentList.add(new Booking.FareBreakupSegment(getString(R.string.discount), info.getDiscount()));
            segmentList.add(new Booking.FareBreakupSegment(getString(R.string.convenience_charge), info.getConvienceCharge()));
            segmentList.add(new Booking.FareBreakupSegment(getString(R.string.payable_amount), info.getPayableAmount()));
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.ll_fare_breakup);
        for (Booking.FareBreakupSegment segment : segmentList) {
            if (StringUtils.isNotEmpty(segment.getDisplayText()) && segment.getValue() != null) {
                // Inflated without attaching so the container's layout params apply, then added
                // explicitly with the currency prefix.
                View row = getLayoutInflater().inflate(R.layout.layout_fare_breakup_booking_details, container, false);
                TextView displayText = (TextView) row.findViewById(R.id.tv_display_text);
                displayText.setTypeface(AppTypefaces.getRegularTypeface());
                displayText.setText(segment.getDisplayText());
                TextView valueText = (TextView) row.findViewById(R.id.tv_value);
                valueText.setTypeface(AppTypefaces.getRegularTypeface());
                valueText.setText(currency + " " + df.format(segment.getValue()));
                container.addView(row);
            }
        }
        // When no row passed the filter, the whole breakup section collapses.
        container.setVisibility(container.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Skips null or empty parts and writes the separator only between two kept parts, never
     * leading or trailing.
     */
    private static void appendPart(StringBuilder builder, String part) {
        if (StringUtils.isNotEmpty(part)) {
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(part);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden row takes no space. The id must exist in
     * activity_ride_summary, which onCreate sets before any call.
     */
    private void setTextOrHide(int viewId, String text) {
        TextView textView = (TextView) findViewById(viewId);
        if (StringUtils.isNotEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
