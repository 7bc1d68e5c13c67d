/*
 * Shows the result screen for a cancelled intercity cab booking. onCreate reads the booking and
 * the refund amount from the launch intent before initViews runs, because initViews reads both.
 * initViews fills in the booking id and the cancellation message, shows the advance/refund row
 * only for a positive amount, and wires the OK button to close the screen.
 */
package com.jalrono.cabs.intercity.searchdetail;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.StringUtils;

import java.text.DecimalFormat;

public class IntercityBookingCancelledActivity extends BaseAppCompatActivity {

    private TextView bookingIdText;

    private TextView bookingIdValue;

    private TextView cancelledText;

    private TextView advanceText;

    private TextView advanceValue;

    private TextView refundText;

    private TextView okButton;

    private Booking booking;

    /**
     * Read from the "KEY_REFUND_AMOUNT" extra, and 0 when that extra is missing. Any value of 0 or
     * below hides the advance row.
     */
    private double refundAmount;

    private LinearLayout advanceContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intercity_booking_cancelled);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.cancelled_ride);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast yields null when "KEY_BOOKING" is absent, and initViews dereferences booking
        // without a check, so callers must always pass this extra.
        booking = (Booking) getIntent().getSerializableExtra("KEY_BOOKING");
        refundAmount = getIntent().getDoubleExtra("KEY_REFUND_AMOUNT", 0);

        initViews();
    }

    private void initViews() {
        bookingIdText = (TextView) findViewById(R.id.tv_booking_id_text);
        bookingIdText.setTypeface(AppTypefaces.getRegularTypeface());

        bookingIdValue = (TextView) findViewById(R.id.tv_booking_id_val);
        bookingIdValue.setTypeface(AppTypefaces.getRegularTypeface());

        cancelledText = (TextView) findViewById(R.id.tv_cancelled_text);
        cancelledText.setTypeface(AppTypefaces.getRegularTypeface());

        advanceText = (TextView) findViewById(R.id.tv_advance_text);
        advanceText.setTypeface(AppTypefaces.getRegularTypeface());

        advanceValue = (TextView) findViewById(R.id.tv_advance_value);
        advanceValue.setTypeface(AppTypefaces.getRegularTypeface());

        refundText = (TextView) findViewById(R.id.tv_refund_text);
        refundText.setTypeface(AppTypefaces.getRegularTypeface());

        okButton = (TextView) findViewById(R.id.tv_ok);
        okButton.setTypeface(AppTypefaces.getRegularTypeface());

        advanceContainer = (LinearLayout) findViewById(R.id.ll_advance_container);

        // When the id is null or empty the value view is left unchanged and keeps whatever text
        // the layout gives it.
        if (StringUtils.isNotEmpty(booking.getBookingId())) {
            bookingIdValue.setText(booking.getBookingId());
        }

        // The colour int is passed as a format argument into the string resource, and the
        // formatted result is then parsed as HTML so the markup it builds is rendered.
        int colorBlack = getResources().getColor(android.R.color.black);
        cancelledText.setText(Html.fromHtml(
                getString(R.string.cancelled_text, colorBlack)
        ));

        // Stays empty when the booking carries no cab result.
        String currencySymbol = "";

        // No grouping and at most two fraction digits, with trailing zeros dropped: 250.0 formats
        // as "250" and 99.456 as "99.46".
        DecimalFormat df = new DecimalFormat("###.##");

        if (booking.getCabResult() != null) {
            currencySymbol = booking.getCabResult().getCurrencySymbol();
        }

        // The symbol is put directly before the number with no space, so symbol "Rs" and 250.0
        // give "Rs250".
        if (refundAmount > 0) {
            advanceValue.setText(currencySymbol + df.format(refundAmount));
        } else {
            advanceContainer.setVisibility(View.GONE);
        }

        // OK only closes this screen; no result is passed back.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

}
