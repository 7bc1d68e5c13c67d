/*
 * Shows the details of one cab booking and lets the user open the phone dialer to call the driver.
 * Those details are the driver, cab, booking id, surcharge, driver photo and rating, pooled riders
 * and trip-start OTP. The booking travels in the fragment arguments as a Serializable: newInstance
 * stores it, onCreate reads it into a field, and onViewCreated binds every view before showBooking
 * fills them. That order matters because showBooking writes to the bound fields. The call button's
 * listener reads the field, not any booking later passed to showBooking.
 */
package com.jalrono.cabslib.booking.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.ui.MapMarkers;
import com.jalrono.lib.utils.CircleTransform;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class BookingDetailFragment extends Fragment {

    public static final String SIMPLE_TAG = "a";
    public static final String TAG = BookingDetailFragment.class.getCanonicalName();
    /**
     * Key shared by newInstance and onCreate; both must use it for the booking to arrive.
     */
    private static final String KEY_BOOKING = "KEY_BOOKING";

    private LinearLayout cabDetailsContainer;
    private RelativeLayout driverImageRatingContainer;
    private TextView driverName;
    private TextView driverRating;
    private TextView cabType;
    private TextView cabNumberLabel;
    private TextView cabNumber;
    private TextView bookingIdLabel;
    private TextView bookingIdValue;
    private TextView surcharge;
    private ImageView driverImage;
    private TextView ridersInfo;
    private FrameLayout riderContainer;
    private LinearLayout tripStartOtpContainer;
    private TextView tripStartOtpValue;

    private FloatingActionButton callDriverButton;
    private Booking booking;

    /**
     * Use this instead of the constructor so the booking lives in the arguments, which Android
     * keeps and hands back when it recreates the fragment.
     */
    public static BookingDetailFragment newInstance(Booking booking) {
        BookingDetailFragment fragment = new BookingDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BOOKING, booking);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this public no-argument constructor, so it must stay;
     * all state comes from the arguments instead.
     */
    public BookingDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required in practice: without them booking stays null and showBooking
        // fails on its first status check.
        if (getArguments() != null) {
            booking = (Booking) getArguments().getSerializable(KEY_BOOKING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.cab_layout_booking_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Must follow bindViews; before it the view fields are still null.
        showBooking(booking);
    }

    private void bindViews(View view) {
        driverName = (TextView) view.findViewById(R.id.tv_driver_name);
        driverRating = (TextView) view.findViewById(R.id.tv_driver_rating);
        cabType = (TextView) view.findViewById(R.id.tv_cab_type);
        cabNumberLabel = (TextView) view.findViewById(R.id.tv_cab_number_text);
        cabNumber = (TextView) view.findViewById(R.id.tv_cab_number);
        bookingIdLabel = (TextView) view.findViewById(R.id.tv_booking_id_text);
        bookingIdValue = (TextView) view.findViewById(R.id.tv_booking_id_value);
        cabDetailsContainer = (LinearLayout) view.findViewById(R.id.ll_cab_details_container);
        driverImageRatingContainer = (RelativeLayout) view.findViewById(R.id.ll_driver_image_rating);
        driverRating = (TextView) view.findViewById(R.id.tv_driver_rating);
        driverImage = (ImageView) view.findViewById(R.id.iv_driver_image);
        surcharge = (TextView) view.findViewById(R.id.tv_surcharge);
        ridersInfo = (TextView) view.findViewById(R.id.tv_riders_info);
        riderContainer = (FrameLayout) view.findViewById(R.id.fl_rider_container);
        tripStartOtpContainer = (LinearLayout) view.findViewById(R.id.ll_trip_start_otp);
        tripStartOtpValue = (TextView) view.findViewById(R.id.tv_trip_start_otp_value);
        callDriverButton = (FloatingActionButton) view.findViewById(R.id.fab_call_driver);
        callDriverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read at click time from the field set in onCreate.
                String phoneNumber = booking.getDriverNumber();
                try {
                    // Encoding keeps characters such as '+' valid in the URI; "+91 98" becomes
                    // "%2B91%2098". UTF-8 is a charset every JVM must support, so the catch below is
                    // not reached in practice.
                    String encode = URLEncoder.encode(phoneNumber, "UTF-8").replace("+", "%20");
                    // ACTION_DIAL only opens the dialer with the number filled in; the user places
                    // the call, so no call permission is needed.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+encode)));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Public so it can redraw with another booking. Most views get both visibility and text on
     * every call, so a new booking overwrites the old one; the call button and rider container are
     * exceptions.
     */
    public void showBooking(Booking booking) {
        // Reset to visible first so only a retrying booking hides the block, even if an earlier
        // call hid it.
        cabDetailsContainer.setVisibility(View.VISIBLE);
        // The call button is touched only for statuses other than ALLOTMENT_RETRYING and
        // RIDE_COMPLETE; for those two it keeps whatever visibility it had.
        if (Booking.BookingStatus.ALLOTMENT_RETRYING == booking.getBookingStatus()) {
            cabDetailsContainer.setVisibility(View.GONE);
        } else if (Booking.BookingStatus.RIDE_COMPLETE != booking.getBookingStatus()) {
            // Shown only for CALL_DRIVER and ARRIVING; every other status reaching here hides it.
            if (Booking.BookingStatus.CALL_DRIVER == booking.getBookingStatus() || Booking.BookingStatus.ARRIVING == booking.getBookingStatus()) {
                callDriverButton.setVisibility(View.VISIBLE);
            } else {
                callDriverButton.setVisibility(View.GONE);
            }
        }

        //Driver Details
        driverName.setText(StringUtils.isNotEmpty(booking.getDriverName())
                ? booking.getDriverName() : "");
        // Cab number and its label are always shown or hidden together.
        cabType.setText(StringUtils.isNotEmpty(booking.getCabDescription()) ? booking.getCabDescription() : "");
        if (StringUtils.isNotEmpty(booking.getCabNumber())) {
            cabNumber.setText(booking.getCabNumber());
            cabNumber.setVisibility(View.VISIBLE);
            cabNumberLabel.setVisibility(View.VISIBLE);
        } else {
            cabNumberLabel.setVisibility(View.GONE);
            cabNumber.setVisibility(View.GONE);
        }
        // bookings of provider 208 show no booking id
        if (booking.getProviderId() != 208) {
            bookingIdValue.setText(booking.getBookingId());
            bookingIdValue.setVisibility(View.VISIBLE);
            bookingIdLabel.setVisibility(View.VISIBLE);
        } else {
            bookingIdLabel.setVisibility(View.GONE);
            bookingIdValue.setVisibility(View.GONE);
        }
        String surchargeText = booking.getSurchargeText();
        if (StringUtils.isNotEmpty(surchargeText)) {
            surcharge.setVisibility(View.VISIBLE);
            surcharge.setText(surchargeText);
        } else {
            surcharge.setVisibility(View.GONE);
        }
        // Without a picture URL the whole container, rating included, is hidden, so the rating is
        // only considered when a picture exists.
        if (StringUtils.isNotEmpty(booking.getDriverPic())) {
            driverImageRatingContainer.setVisibility(View.VISIBLE);
            // The placeholder shows while loading and again on failure; the loaded bitmap passes
            // through CircleTransform before display.
            Picasso.with(getActivity())
                    .load(booking.getDriverPic())
                    .placeholder(R.drawable.ic_action_login)
                    .error(R.drawable.ic_action_login)
                    .transform(new CircleTransform())
                    .into(driverImage);

            // A rating of exactly zero counts as no rating and hides the view.
            if (booking.getDriverRating() != 0) {
                // The pattern keeps at most one decimal digit and drops a trailing zero: 4.56
                // gives "4.6", 4.0 gives "4".
                DecimalFormat decimalFormat = new DecimalFormat("###.#");
                driverRating.setText(String.valueOf(decimalFormat.format(booking.getDriverRating())));
                driverRating.setVisibility(View.VISIBLE);
            } else {
                driverRating.setVisibility(View.GONE);
            }
        } else {
            driverImageRatingContainer.setVisibility(View.GONE);
        }

        String poolingRidersText = MapMarkers.getPoolingRidersText(getActivity(), booking);
        // The container is only made visible here, never hidden, so with empty text it keeps the
        // visibility the layout or an earlier call gave it.
        if (StringUtils.isNotEmpty(poolingRidersText)) {
            riderContainer.setVisibility(View.VISIBLE);
            ridersInfo.setText(poolingRidersText);
        }

        if (StringUtils.isNotEmpty(booking.getTripStartOtp())) {
            tripStartOtpContainer.setVisibility(View.VISIBLE);
            tripStartOtpValue.setText(booking.getTripStartOtp());
        } else {
            tripStartOtpContainer.setVisibility(View.GONE);
            // Clearing the text stops a previous booking's OTP from lingering in the hidden view.
            tripStartOtpValue.setText(null);
        }
    }
}
