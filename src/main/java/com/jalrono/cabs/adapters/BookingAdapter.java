/*
 * Binds a list of bookings to RecyclerView rows, one BookingViewHolder per row. Each bind first
 * hides every optional view, because rows are recycled. It then shows status, route, product
 * details and actions based on the booking's fields. Ongoing bookings get a cancel link and one
 * primary action, chosen in a fixed order: track, call, or a status-based action. Other bookings
 * may get a ride-summary link. Every click is forwarded to an optional BookingListener, together
 * with the booking and its bind-time position.
 */
package com.jalrono.cabs.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public final class BookingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Held by reference rather than copied; a null list counts as zero items.
     */
    private List<Booking> bookings;
    private Context context;
    private boolean expanded;
    /**
     * Null until setListener is called; each click handler checks for null, so taps do nothing
     * before then.
     */
    private BookingListener listener;

    public BookingAdapter(Context context, List<Booking> bookings, boolean isPastBookings)
    {
        this.context = context;
        this.bookings = bookings;
        expanded = isPastBookings;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.booking_row, parent, false);
        BookingViewHolder viewHolder = new BookingViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {

        final Booking booking = bookings.get(position);

        // onCreateViewHolder only creates BookingViewHolder, so this check always passes for
        // holders from this adapter.
        if (holder instanceof BookingViewHolder)
        {
            final BookingViewHolder bookingHolder = (BookingViewHolder) holder;
            bookingHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.onBookingSelected(booking);
                    }

                }
            });

            // A recycled holder still shows the previous booking's views, so everything optional
            // is reset here and re-shown below only when this booking needs it. The two INVISIBLE
            // views keep their layout space; the rest collapse.
            bookingHolder.actionsContainer.setVisibility(View.GONE);
            bookingHolder.statusContainer.setVisibility(View.GONE);
            bookingHolder.cancelText.setVisibility(View.GONE);
            bookingHolder.intercityIconContainer.setVisibility(View.INVISIBLE);
            bookingHolder.providerIcon.setVisibility(View.INVISIBLE);
            bookingHolder.dropDateIcon.setVisibility(View.GONE);
            bookingHolder.dropDateTimeText.setVisibility(View.GONE);
            bookingHolder.dropIcon.setVisibility(View.GONE);
            bookingHolder.dropText.setVisibility(View.GONE);
            bookingHolder.viaLocationsContainer.setVisibility(View.GONE);
            bookingHolder.rideSummaryText.setVisibility(View.GONE);


            // This flag picks between the action branch and the ride-summary branch further down.
            final boolean isOngoing = booking.getActiveBooking();

            // The status row is shown only when the status has a non-empty display name.
            if(StringUtils.isNotEmpty(booking.getBookingStatus().getDisplayName())){
                bookingHolder.statusContainer.setVisibility(View.VISIBLE);
                bookingHolder.statusValueText.setText(booking.getBookingStatus().getDisplayName());
            }

            // The booking date is treated as epoch milliseconds. In the pattern, the doubled quote
            // prints one apostrophe after the short month and 'at' is literal text, so the result
            // is day, month, apostrophe, year, "at" and a 12-hour time with an AM/PM marker.
            final Date date = new Date(booking.getBookingDate());
            bookingHolder.dateTimeText.setText(DateUtils.formatDate(date, "d MMM'' yyyy 'at' hh:mm a"));

            // The default pick-up marker; round-trip and multi-city bookings replace it with the
            // dotted icon.
            bookingHolder.pickUpDateIcon.setImageResource(R.drawable.ic_light_green_circle_small);

            // Pick-up falls back to the origin city. If both are empty the text is cleared, so it
            // does not keep a recycled row's value.
            if (StringUtils.isNotEmpty(booking.getPickupAddress()))
            {
                bookingHolder.pickUpText.setText(booking.getPickupAddress());
            }
            else
            {
                if (StringUtils.isNotEmpty(booking.getOriginCity()))
                {
                    bookingHolder.pickUpText.setText(booking.getOriginCity());
                }
                else
                {
                    bookingHolder.pickUpText.setText("");
                }
            }

            // Destination city takes precedence over drop address. When neither is present, the
            // pick-up marker is hidden and the single location icon stands for the only place
            // shown.
            if (StringUtils.isNotEmpty(booking.getDestinationCity()))
            {
                bookingHolder.dropText.setVisibility(View.VISIBLE);
                bookingHolder.dropIcon.setVisibility(View.VISIBLE);
                bookingHolder.pickUpIcon.setVisibility(View.VISIBLE);
                bookingHolder.locationIcon.setVisibility(View.GONE);
                bookingHolder.dropText.setText(booking.getDestinationCity());
            }
            else if(StringUtils.isNotEmpty(booking.getDropAddress())){
                bookingHolder.dropText.setVisibility(View.VISIBLE);
                bookingHolder.dropIcon.setVisibility(View.VISIBLE);
                bookingHolder.pickUpIcon.setVisibility(View.VISIBLE);
                bookingHolder.locationIcon.setVisibility(View.GONE);
                bookingHolder.dropText.setText(booking.getDropAddress());
            }
            else
            {
                bookingHolder.pickUpIcon.setVisibility(View.GONE);
                bookingHolder.locationIcon.setVisibility(View.VISIBLE);
            }

            // Only a provisional choice: the image-load callbacks below overwrite this visibility
            // once loading succeeds or fails.
            if(booking.getMyfSearch()){
                bookingHolder.intercityIconContainer.setVisibility(View.VISIBLE);
            }
            // The logo URL is the base URL plus a per-provider file name built from the provider
            // id. On success the logo replaces the intercity icon; on error the intercity icon is
            // shown in its place.
            Picasso.with(bookingHolder.providerIcon.getContext()).load(NetworkUtils.getBaseUrl() + "/img/touch/providers/cab_provider_" + booking.getProviderId() + ".png").into(bookingHolder.providerIcon, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    bookingHolder.providerIcon.setVisibility(View.VISIBLE);
                    bookingHolder.intercityIconContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError()
                {
                    bookingHolder.intercityIconContainer.setVisibility(View.VISIBLE);
                    bookingHolder.providerIcon.setVisibility(View.INVISIBLE);
                }
            });

            // One-way intercity only sets its label. Round trip and multi city also switch the
            // pick-up icon and show a date-only drop date, and multi city adds via cities.
            if (booking.getProductType().equals(ProductType.ONEWAY_INTERCITY))
            {
                bookingHolder.productTypeText.setText("one way");
            }
            else if (booking.getProductType().equals(ProductType.INTERCITY))
            {
                bookingHolder.productTypeText.setText("round trip");
                bookingHolder.pickUpDateIcon.setImageResource(R.drawable.ic_green_circle_with_dots_small);
                bookingHolder.dropDateTimeText.setVisibility(View.VISIBLE);
                bookingHolder.dropDateIcon.setVisibility(View.VISIBLE);
                final Date dropDate = new Date(booking.getDropDate());
                // The drop date uses a date-only form of the pick-up pattern, without the time.
                bookingHolder.dropDateTimeText.setText(DateUtils.formatDate(dropDate, "d MMM'' yyyy"));

            }
            else if (booking.getProductType().equals(ProductType.MULTIWAY_INTERCITY))
            {
                bookingHolder.productTypeText.setText("multi city");

                bookingHolder.pickUpDateIcon.setImageResource(R.drawable.ic_green_circle_with_dots_small);
                bookingHolder.dropDateTimeText.setVisibility(View.VISIBLE);
                bookingHolder.dropDateIcon.setVisibility(View.VISIBLE);
                Date dropDate = new Date(booking.getDropDate());
                bookingHolder.dropDateTimeText.setText(DateUtils.formatDate(dropDate, "d MMM'' yyyy"));

                bookingHolder.viaLocationsContainer.setVisibility(View.VISIBLE);

                List<String> viaCities = booking.getViaCities();

                // Rows from an earlier bind are cleared first so that rebinding does not duplicate
                // via cities.
                bookingHolder.viaLocationsContainer.removeAllViews();
                if(viaCities != null){
                    bookingHolder.viaLocationsContainer.setVisibility(View.VISIBLE);
                    for(int i=0; i<viaCities.size(); i++){
                        // The cast requires the context given to the constructor to be an
                        // Activity. The via-city layout is expected to hold its text in the second
                        // child.
                        LinearLayout rowView = (LinearLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.layout_bookings_via_city, null, false);
                        ((TextView)rowView.getChildAt(1)).setText(viaCities.get(i));
                        bookingHolder.viaLocationsContainer.addView(rowView);
                    }
                }
            }

            // Ongoing bookings show the actions row. Cancel is offered unless the ride has started
            // or is in progress.
            if (isOngoing)
            {
                bookingHolder.actionsContainer.setVisibility(View.VISIBLE);
                bookingHolder.nextActionText.setVisibility(View.VISIBLE);

                if (!booking.getBookingStatus().equals(Booking.BookingStatus.RIDE_STARTED) && !booking.getBookingStatus().equals(Booking.BookingStatus.IN_PROGRESS))
                {
                    bookingHolder.cancelText.setVisibility(View.VISIBLE);
                    bookingHolder.cancelText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (listener != null)
                            {
                                listener.onCancelBooking(booking, position);
                            }
                        }
                    });
                }
                else
                {
                    bookingHolder.cancelText.setVisibility(View.GONE);
                }
                // Action priority is tracking, when supported and a cab number exists, then
                // calling, then a status-based primary action. Only the first one that applies is
                // bound.
                if (booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber()))
                {
                    bookingHolder.nextActionText.setText(R.string.track_ride);
                    bookingHolder.nextActionText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (listener != null)
                            {
                                listener.onTrackRide(booking, position);
                            }
                        }
                    });
                }
                else if (booking.isOngoing() && (StringUtils.isNotEmpty(booking.getProviderNumber()) || StringUtils.isNotEmpty(booking.getDriverNumber())))
                {

                    if (StringUtils.isNotEmpty(booking.getDriverNumber()))
                    {
                        bookingHolder.nextActionText.setText(R.string.call_driver);
                        bookingHolder.nextActionText.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (listener != null)
                                {
                                    listener.onCall(booking.getDriverNumber());
                                }
                            }
                        });
                    }
                    else
                    {
                        bookingHolder.nextActionText.setText(R.string.call_vendor);
                        bookingHolder.nextActionText.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                if (listener != null)
                                {
                                    listener.onCall(booking.getProviderNumber());
                                }
                            }
                        });
                    }
                }
                else
                {

                    // Approved shows "confirm and pay" and payment pending shows "pay now"; any
                    // other status shows "request status". All three report to onPrimaryAction.
                    if (booking.getBookingStatus().equals(Booking.BookingStatus.APPROVED))
                    {
                        bookingHolder.nextActionText.setText(R.string.confirm_and_pay);
                    }
                    else if (booking.getBookingStatus().equals(Booking.BookingStatus.PAYMENT_PENDING))
                    {
                        bookingHolder.nextActionText.setText(R.string.pay_now);
                    }
                    else
                    {
                        bookingHolder.nextActionText.setText(R.string.request_status);
                    }

                    bookingHolder.nextActionText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (listener != null)
                            {
                                listener.onPrimaryAction(booking, position);
                            }

                        }
                    });
                }
            }
            else
            {
                // For non-terminal bookings the status row is hidden again, and the summary link
                // needs tracking support and a cab number. Terminal bookings also need a completed
                // ride and no fare breakup.
                if (!booking.isTerminal()) {
                    bookingHolder.statusContainer.setVisibility(View.GONE);
                    if (booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber())) {
                        bookingHolder.rideSummaryText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (booking.getBookingStatus() == Booking.BookingStatus.RIDE_COMPLETE && booking.getRideTrackingSupported() && StringUtils.isNotEmpty(booking.getCabNumber()) && !CabUtils.hasFareBreakup(booking)) {
                        bookingHolder.rideSummaryText.setVisibility(View.VISIBLE);
                    }
                }

                // The listener is attached even when the link stays GONE; a GONE view cannot be
                // tapped, so it has no effect there.
                bookingHolder.rideSummaryText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onRideSummary(booking, position);
                        }
                    }
                });
            }

            bookingHolder.providerIcon.setTag(booking.getProviderId());

        }

    }

    /**
     * Looks up every row view and sets its typeface once per holder, so binds only change text and
     * visibility.
     */
    public static final class BookingViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView providerIcon;
        public TextView dateTimeText;
        public TextView pickUpText;
        public TextView dropText;
        public TextView nextActionText;
        public TextView cancelText;
        private LinearLayout actionsContainer;
        private ImageView pickUpIcon;
        private ImageView dropIcon;
        private LinearLayout intercityIconContainer;
        private ImageView locationIcon;
        private TextView dropDateTimeText;
        private ImageView pickUpDateIcon;
        private TextView productTypeText;
        private ImageView dropDateIcon;
        private LinearLayout viaLocationsContainer;
        private LinearLayout statusContainer;
        private TextView statusValueText;
        private TextView rideSummaryText;
        private TextView statusLabel;

        public BookingViewHolder(View itemView)
        {
            super(itemView);
            providerIcon = (ImageView) itemView.findViewById(R.id.iv_provider_icon);
            dateTimeText = (TextView) itemView.findViewById(R.id.tv_booking_date_time);
            dateTimeText.setTypeface(AppTypefaces.getRegularTypeface());
            pickUpText = (TextView) itemView.findViewById(R.id.tv_pick_up_location);
            pickUpText.setTypeface(AppTypefaces.getRegularTypeface());
            dropText = (TextView) itemView.findViewById(R.id.tv_drop_location);
            dropText.setTypeface(AppTypefaces.getRegularTypeface());
            nextActionText = (TextView) itemView.findViewById(R.id.tv_next_action);
            nextActionText.setTypeface(AppTypefaces.getRegularTypeface());
            cancelText = (TextView) itemView.findViewById(R.id.tv_cancel_booking);
            cancelText.setTypeface(AppTypefaces.getRegularTypeface());
            actionsContainer = (LinearLayout) itemView.findViewById(R.id.ll_actions_container);
            pickUpIcon = (ImageView) itemView.findViewById(R.id.iv_pick_up);
            locationIcon = (ImageView) itemView.findViewById(R.id.iv_location_icon);
            dropIcon = (ImageView) itemView.findViewById(R.id.iv_drop);
            intercityIconContainer = (LinearLayout) itemView.findViewById(R.id.ll_intercity_icon);
            viaLocationsContainer = (LinearLayout) itemView.findViewById(R.id.ll_via_locations_container);
            dropDateTimeText = (TextView) itemView.findViewById(R.id.tv_drop_date_time);
            pickUpDateIcon = (ImageView) itemView.findViewById(R.id.iv_pick_up_date_time);
            productTypeText = (TextView) itemView.findViewById(R.id.tv_intercity_product_type);
            dropDateIcon = (ImageView) itemView.findViewById(R.id.iv_drop_date_time);
            statusContainer = (LinearLayout) itemView.findViewById(R.id.ll_status_container);
            statusValueText = (TextView) itemView.findViewById(R.id.tv_status_value);
            statusLabel = (TextView) itemView.findViewById(R.id.tv_status);
            statusLabel.setTypeface(AppTypefaces.getRegularTypeface());
            statusValueText.setTypeface(AppTypefaces.getRegularTypeface());
            rideSummaryText = (TextView) itemView.findViewById(R.id.tv_ride_summary);
            rideSummaryText.setTypeface(AppTypefaces.getRegularTypeface());

        }
    }

    @Override
    public int getItemCount()
    {
        // A null list yields zero rows instead of failing.
        return bookings == null ? 0 : bookings.size();
    }

    public void setListener(BookingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Receives row events; the positions passed are those the row had when it was bound.
     */
    public interface BookingListener
    {
        void onBookingSelected(Booking booking);

        void onPrimaryAction(Booking booking, int position);

        void onCall(String number);

        void onCancelBooking(Booking booking, int position);

        void onTrackRide(Booking booking, int position);

        void onRideSummary(Booking booking, int position);
    }


}
