/*
 * Binds intercity cab search results to RecyclerView rows and groups them under sticky headers.
 * Each row inflates one layout that holds two alternative blocks. onBindViewHolder shows one block
 * and hides the other depending on whether the result's provider is a "Myf" search. It also fills
 * in fare, advance and seat text. Taps on rows and buttons go to an optional CabActionListener,
 * and getHeaderId splits rows into two header groups by that same provider flag.
 */
package com.jalrono.cabs.intercity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CabResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    public static final String TAG = "a";


    /**
     * Replaced by the constructor argument, so after construction this may be the caller's own
     * list object (or null); setCabResults then clears and refills that same object.
     */
    private List<CabResult> cabResults = new ArrayList<>();
    private CabActionListener listener;
    private Context context;

    /**
     * A null list is accepted here: getItemCount reports 0 for it and setCabResults creates a new
     * list on first use.
     */
    public CabResultsAdapter(Context context, List<CabResult> cabResults) {
        this.context = context;
        this.cabResults = cabResults;
    }

    /**
     * A null argument is ignored and the current rows stay on screen; otherwise the held list's
     * contents are replaced and the whole list is redrawn.
     */
    public void setCabResults(List<CabResult> cabResults) {
        if (cabResults == null) {
            return;
        }
        if (this.cabResults == null) {
            this.cabResults = new ArrayList<>();
        }

        this.cabResults.clear();
        this.cabResults.addAll(cabResults);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this one layout; which half is visible is decided per bind, not per view
        // type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_intercity_cab, parent, false);
        return new CabViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Every holder comes from onCreateViewHolder, so the cast always sees a CabViewHolder.
        final CabViewHolder cabHolder = (CabViewHolder) holder;
        final CabResult cabResult = cabResults.get(position);

        final String currencySymbol = cabResult.getCurrencySymbol();
        // Shows at most two fraction digits and drops trailing zeros, e.g. 12.5 becomes "12.5" and
        // 10.0 becomes "10".
        final DecimalFormat format = new DecimalFormat("###.##");

        // Holders are recycled between both kinds of result, so each branch sets the visibility of
        // both containers instead of relying on the previous bind.
        if (cabResult.getCabProvider().isMyfSearch()) {

            cabHolder.jalronoRowContainer.setVisibility(View.VISIBLE);
            cabHolder.itemView.setOnClickListener(null);
            cabHolder.cabContainer.setVisibility(View.GONE);

            cabHolder.carTypeView.setText(cabResult.getDisplayName() + "\n(or Similar)");
            // A positive single estimate wins over the min/max range. The int cast truncates, e.g.
            // 1234.9 is shown as "<symbol> 1234".
            if (cabResult.getEstimatedFare() > 0) {
                cabHolder.approxFareDescView.setText(R.string.approx_fare);
                cabHolder.approxFareView.setText(currencySymbol + " " + ((int) cabResult.getEstimatedFare()));
            } else {
                cabHolder.approxFareDescView.setText(R.string.estimated_price_range);
                cabHolder.approxFareView.setText(currencySymbol + " " + (int) cabResult.getMinEstimatedFare() + " - " + currencySymbol + " " + (int) cabResult.getMaxEstimatedFare());
            }
            cabHolder.bookNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCabClicked(cabResult);
                    }
                }
            });
            cabHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCabClicked(cabResult);
                    }
                }
            });
            // The logo is a path appended to the network base URL; without one the icon is made
            // INVISIBLE so it still takes up its space.
            if (StringUtils.isNotEmpty(cabResult.getLogo())) {
                cabHolder.carTypeIcon.setVisibility(View.VISIBLE);
                Picasso.with(context).load(NetworkUtils.getBaseUrl() + cabResult.getLogo()).into(cabHolder.carTypeIcon);
            } else {
                cabHolder.carTypeIcon.setVisibility(View.INVISIBLE);
            }

            // The flat base fare takes precedence over the min/max range, e.g. base fare 12.5
            // gives "<symbol> 12.5/km". If neither fare is positive, the per-km block is hidden
            // but keeps its space.
            if (cabResult.getBaseFare() > 0) {
                cabHolder.fareKmContainer.setVisibility(View.VISIBLE);
                cabHolder.farePerKmDescView.setText(R.string.starting_from);
                cabHolder.farePerKmView.setText(currencySymbol + " " + format.format(cabResult.getBaseFare()) + "/km");
            } else if (cabResult.getMinBaseFare() > 0) {
                cabHolder.fareKmContainer.setVisibility(View.VISIBLE);
                cabHolder.farePerKmDescView.setText(R.string.fare_range);
                cabHolder.farePerKmView.setText(currencySymbol + " " + format.format(cabResult.getMinBaseFare()) + " - " + currencySymbol + " " + format.format(cabResult.getMaxBaseFare()) + "/km");
            } else {
                cabHolder.fareKmContainer.setVisibility(View.INVISIBLE);
            }

            cabHolder.fareDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFareDetailsClicked(cabResult);
                    }
                }
            });

            // Centering the car type text only when the refundable label is shown keeps the two
            // aligned. Both gravity values are set explicitly because the holder may be reused.
            if (cabResult.getCabProvider().isRefundable()) {
                cabHolder.refundableOfflineView.setVisibility(View.VISIBLE);
                cabHolder.carTypeView.setGravity(Gravity.CENTER);
            } else {
                cabHolder.carTypeView.setGravity(Gravity.LEFT);
                cabHolder.refundableOfflineView.setVisibility(View.GONE);
            }
            // This runs after the labels above are set, so for one-way intercity it overrides the
            // "approx"/"starting from" captions while keeping the numbers.
            if (cabResult.getProductTypeEnum() == ProductType.ONEWAY_INTERCITY) {
                cabHolder.approxFareDescView.setText(R.string.package_fare_small);
                cabHolder.farePerKmDescView.setText(R.string.extra_fare_per_km_small);
            }
        } else {

            // This is the provider branch: the provider's icon, name, per-km price, estimate,
            // advance and model fill the cab container.
            cabHolder.jalronoRowContainer.setVisibility(View.GONE);
            Picasso.with(context).load(NetworkUtils.getBaseUrl() + cabResult.getCabProvider().getProviderIcon()).into(cabHolder.providerIconView);
            cabHolder.cabContainer.setVisibility(View.VISIBLE);
            cabHolder.providerNameView.setText(cabResult.getCabProvider().getCabProviderName());
            if (cabResult.getBaseFare() > 0) {
                cabHolder.priceUnitView.setText(R.string.starting_from);
                cabHolder.priceView.setText(currencySymbol + " " + format.format(cabResult.getBaseFare()) + "/km");
            } else if (cabResult.getMinBaseFare() > 0) {
                cabHolder.priceUnitView.setText(R.string.fare_range);
                cabHolder.priceView.setText(currencySymbol + " " + format.format(cabResult.getMinBaseFare()) + " - " + currencySymbol + " " + format.format(cabResult.getMaxBaseFare()) + "/km");
            } else {
                cabHolder.priceUnitView.setText(R.string.starting_from);
                cabHolder.priceView.setText("--");
            }

            if (cabResult.getEstimatedFare() > 0) {
                cabHolder.onlineApproxFareDescView.setText(R.string.approx_fare);
                cabHolder.onlineApproxFareView.setText(currencySymbol + " " + (int) cabResult.getEstimatedFare());
            } else {
                cabHolder.onlineApproxFareDescView.setText(R.string.estimated_price_range);
                cabHolder.onlineApproxFareView.setText(currencySymbol + " " + (int) cabResult.getMinEstimatedFare() + " - " + currencySymbol + " " + (int) cabResult.getMaxEstimatedFare());
            }
            // A fixed advance amount takes precedence over a percentage. For example, amount 0
            // with advance 20 shows "20%". When neither is positive, the advance block is removed
            // from layout.
            if (cabResult.getAdvanceAmount() > 0) {
                cabHolder.onlineAdvanceContainer.setVisibility(View.VISIBLE);
                cabHolder.advancePaymentView.setText(currencySymbol + " " + format.format(cabResult.getAdvanceAmount()));
                cabHolder.advancePaymentView.setVisibility(View.VISIBLE);
                cabHolder.advancePaymentDescView.setVisibility(View.VISIBLE);
            } else if (cabResult.getAdvance() > 0) {
                cabHolder.onlineAdvanceContainer.setVisibility(View.VISIBLE);
                cabHolder.advancePaymentView.setText(format.format(cabResult.getAdvance()) + "%");
                cabHolder.advancePaymentView.setVisibility(View.VISIBLE);
                cabHolder.advancePaymentDescView.setVisibility(View.VISIBLE);

            } else {
                cabHolder.onlineAdvanceContainer.setVisibility(View.GONE);
            }

            if (StringUtils.isNotEmpty(cabResult.getDisplayName())) {
                cabHolder.onlineCarModelView.setVisibility(View.VISIBLE);
                // A seat count is appended only when positive, e.g. "Sedan - 4 seats"; with no
                // display name the model line is removed entirely.
                cabHolder.onlineCarModelView.setText(cabResult.getDisplayName() + (cabResult.getNoOfSeats() > 0 ? " - " + cabResult.getNoOfSeats() + " seats" : ""));
            } else {
                cabHolder.onlineCarModelView.setVisibility(View.GONE);
            }

            cabHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows from offline providers ignore taps; the listener is only called for
                    // providers that are not offline.
                    if (!cabResult.getCabProvider().isOffline() && listener != null) {
                        listener.onCabClicked(cabResult);
                    }
                }
            });
            cabHolder.onlineFareDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFareDetailsClicked(cabResult);
                    }
                }
            });

            if (cabResult.getCabProvider().isRefundable()) {
                cabHolder.refundableOnlineView.setVisibility(View.VISIBLE);
            } else {
                cabHolder.refundableOnlineView.setVisibility(View.GONE);
            }
            // As in the other branch, one-way intercity swaps in its own captions after the
            // generic ones are set.
            if(cabResult.getProductTypeEnum() == ProductType.ONEWAY_INTERCITY){
                cabHolder.priceUnitView.setText(R.string.extra_fare_per_km_small);
                cabHolder.onlineApproxFareDescView.setText(R.string.package_fare_small);
            }

        }
        // Set outside both branches, so this button is always rebound with the current result, and
        // offline providers do not react.
        cabHolder.bookNowOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cabResult.getCabProvider().isOffline() && listener != null) {
                    listener.onCabClicked(cabResult);
                }
            }
        });
    }

    /**
     * Rows with equal ids share one sticky header. Myf-search rows get -1 and all others get 1, so
     * the two kinds form separate groups when they are adjacent.
     */
    @Override
    public long getHeaderId(int position) {
        if (cabResults.get(position).getCabProvider().isMyfSearch()) {
            return -1;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_intercity_cab_result, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
        // The title is set only for online providers; for others the header keeps whatever text it
        // already had.
        if (cabResults.get(position).getCabProvider().isOnline()) {
            headerHolder.headerTitle.setText("Sponsored deals");
        }
    }

    @Override
    public int getItemCount() {
        // Guards the constructor case where a null list was passed in.
        if (cabResults == null) {
            return 0;
        }
        return cabResults.size();
    }


    /**
     * Both callbacks receive the CabResult bound to the tapped row. Without a listener set, every
     * tap is ignored.
     */
    public interface CabActionListener {
        public void onCabClicked(CabResult result);

        public void onFareDetailsClicked(CabResult result);
    }

    public void setListener(CabActionListener listener) {
        this.listener = listener;
    }


    /**
     * Looks up every child view once at creation and applies the regular typeface to the text
     * views and buttons, so binding only sets text, visibility and listeners.
     */
    public static final class CabViewHolder extends RecyclerView.ViewHolder {

        public TextView carTypeView;
        public ImageView carTypeIcon;
        public TextView farePerKmView;
        public TextView farePerKmDescView;
        public TextView approxFareView;
        public TextView approxFareDescView;
        public TextView onlineCarModelView;
        public TextView priceUnitView;
        public TextView priceView;
        public TextView advancePaymentView;
        public TextView advancePaymentDescView;
        public TextView onlineApproxFareDescView;
        public TextView onlineApproxFareView;
        public Button fareDetailsButton;
        public Button bookNowButton;

        public LinearLayout fareKmContainer;
        public LinearLayout onlineFareKmContainer;
        public LinearLayout onlineAdvanceContainer;


        public ImageView providerIconView;
        public TextView providerNameView;

        public Button onlineFareDetailsButton;
        public Button bookNowOnlineButton;
        public TextView refundableOnlineView;
        public TextView refundableOfflineView;

        RelativeLayout cabContainer;
        public LinearLayout jalronoRowContainer;


        public CabViewHolder(View view) {
            super(view);

            jalronoRowContainer = (LinearLayout) view.findViewById(R.id.ll_jalrono_row);


            cabContainer = (RelativeLayout) view.findViewById(R.id.rl_cab_container);

            fareKmContainer = (LinearLayout) view.findViewById(R.id.ll_fare_km_container);


            carTypeView = (TextView) view.findViewById(R.id.tv_car_type);
            carTypeView.setTypeface(AppTypefaces.getRegularTypeface());

            carTypeIcon = (ImageView) view.findViewById(R.id.iv_car_type);

            farePerKmView = (TextView) view.findViewById(R.id.tv_fare_per_km);
            farePerKmView.setTypeface(AppTypefaces.getRegularTypeface());

            farePerKmDescView = (TextView) view.findViewById(R.id.tv_fare_per_km_desc);
            farePerKmDescView.setTypeface(AppTypefaces.getRegularTypeface());

            approxFareView = (TextView) view.findViewById(R.id.tv_approx_fare);
            approxFareView.setTypeface(AppTypefaces.getRegularTypeface());


            approxFareDescView = (TextView) view.findViewById(R.id.tv_approx_fare_desc);
            approxFareDescView.setTypeface(AppTypefaces.getRegularTypeface());


            fareDetailsButton = (Button) view.findViewById(R.id.btn_fare_details);
            fareDetailsButton.setTypeface(AppTypefaces.getRegularTypeface());

            bookNowButton = (Button) view.findViewById(R.id.btn_book_now);
            bookNowButton.setTypeface(AppTypefaces.getRegularTypeface());




            onlineFareDetailsButton = (Button) view.findViewById(R.id.btn_online_fare_details);
            onlineFareDetailsButton.setTypeface(AppTypefaces.getRegularTypeface());

            bookNowOnlineButton = (Button) view.findViewById(R.id.btn_book_now_online);
            bookNowOnlineButton.setTypeface(AppTypefaces.getRegularTypeface());

            priceUnitView = (TextView) view.findViewById(R.id.tv_price_unit);
            priceUnitView.setTypeface(AppTypefaces.getRegularTypeface());

            onlineCarModelView = (TextView) view.findViewById(R.id.tv_online_car_model_name);
            onlineCarModelView.setTypeface(AppTypefaces.getRegularTypeface());

            priceView = (TextView) view.findViewById(R.id.tv_price);
            priceView.setTypeface(AppTypefaces.getRegularTypeface());

            advancePaymentDescView = (TextView) view.findViewById(R.id.tv_advance_payment_desc);
            advancePaymentDescView.setTypeface(AppTypefaces.getRegularTypeface());

            advancePaymentView = (TextView) view.findViewById(R.id.tv_advance_payment);
            advancePaymentView.setTypeface(AppTypefaces.getRegularTypeface());

            onlineApproxFareDescView = (TextView) view.findViewById(R.id.tv_online_approx_fare_desc);
            onlineApproxFareDescView.setTypeface(AppTypefaces.getRegularTypeface());

            onlineApproxFareView = (TextView) view.findViewById(R.id.tv_online_approx_fare);
            onlineApproxFareView.setTypeface(AppTypefaces.getRegularTypeface());

            providerIconView = (ImageView) view.findViewById(R.id.iv_cab_provider);
            providerNameView = (TextView) view.findViewById(R.id.tv_provider_name);
            providerNameView.setTypeface(AppTypefaces.getRegularTypeface());

            refundableOnlineView = (TextView) view.findViewById(R.id.tv_refundable_online);
            refundableOfflineView = (TextView) view.findViewById(R.id.tv_refundable_offline);




            onlineFareKmContainer = (LinearLayout) view.findViewById(R.id.ll_online_fare_km_container);
            onlineAdvanceContainer = (LinearLayout) view.findViewById(R.id.ll_online_advance_container);


        }


    }

    /**
     * Holds the single title view of the sticky header layout.
     */
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView headerTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerTitle = (TextView) itemView.findViewById(R.id.tv_header_sponsored_deals);
            headerTitle.setTypeface(AppTypefaces.getRegularTypeface());
        }
    }

}
