/*
 * Binds a list of cab search results into recycler rows, each inflated from one layout that holds
 * three alternative detail panels. onBindViewHolder picks one panel per result: offline providers
 * get a name, rating, call button and rates; online results not available get only the filter name
 * and provider icon; the rest get cab type, duration, icon, surcharge and either a fare estimate
 * or a minimum fare. setResults replaces the rows and the search request, whose destination
 * address decides whether estimates are shown. getItemViewType marks the last online row before
 * the offline ones, and together with showSharing that mark controls the rating container. Clicks
 * on a row or its call button go to the listener from setCabClickListener.
 */
package com.jalrono.cabslib.search.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.CabSearchRequest;
import com.jalrono.cabslib.search.models.Rates;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CabResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public static final String TAG = "a";
    private AppCompatActivity activity;
    /**
     * The constructor replaces this list with the caller's list object, so setResults, which
     * clears and refills it in place, then changes that same object.
     */
    private List<CabResult> results = new ArrayList<>();
    private CabSearchRequest request;
    /**
     * Read only through isShowSharing, where it must be true, along with view type 2, for the
     * rating container to show.
     */
    private boolean showSharing;
    /**
     * May be null until setCabClickListener is called; the call button checks for that before
     * reporting.
     */
    private OnCabClickListener listener;

    /**
     * Keeps references to the activity, list and request; the activity is used for Picasso loads
     * and string resources while binding.
     */
    public CabResultAdapter(AppCompatActivity activity, List<CabResult> cabResults, CabSearchRequest request) {
        this.activity = activity;
        this.results = cabResults;
        this.request = request;
    }

    /**
     * A null argument is ignored and the current rows stay; otherwise the list is emptied and
     * refilled, and every row is redrawn because any position may now hold a different result.
     */
    public void setResults(List<CabResult> results, CabSearchRequest request) {
        if (results == null) {
            return;
        }

        if (this.results == null) {
            this.results = new ArrayList<>();
        }

        this.results.clear();
        this.results.addAll(results);

        this.request = request;
        this.notifyDataSetChanged();
    }

    private boolean isShowSharing() {
        return showSharing;
    }

    /**
     * Every view type uses the same row layout; the type only matters later, when binding shows or
     * hides the rating container.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving RecyclerView to attach it.
        final View v = inflater.inflate(R.layout.row_cab_result, parent, false);
        return new CabResultViewHolder(v);
    }


    /**
     * Rows are recycled, so each branch sets the visibility of each panel and clears or rewrites
     * text explicitly; a view left untouched would still show the previous result bound to that
     * holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CabResultViewHolder) {

            final CabResultViewHolder viewHolder = (CabResultViewHolder) holder;
            StringBuffer surchargeMsg = new StringBuffer();


            final CabResult result = (CabResult)results.get(position);
            // Set before branching so every kind of row describes its provider for accessibility.
            viewHolder.providerIcon.setContentDescription(result.getCabProvider().getCabProviderName());

            // Offline providers: the offline panel, provider name as plain text instead of the
            // icon, and a call button.
            if (result.getCabProvider().isOffline()) {
                viewHolder.root.setPadding(0, 3, 0, 3);

                viewHolder.offlineDetails.setVisibility(View.VISIBLE);
                viewHolder.onlineDetails.setVisibility(View.GONE);
                viewHolder.onlineUnavailableDetails.setVisibility(View.GONE);

                // The rating is used as the drawable level, so the star drawable picks its image
                // by that integer.
                viewHolder.ratingStar.setImageLevel(result.getRating());
                viewHolder.providerIcon.setVisibility(View.GONE);
                viewHolder.providerNameText.setText(result.getCabProvider().getCabProviderName());
                viewHolder.providerNameText.setVisibility(View.VISIBLE);
                viewHolder.callButton.setVisibility(View.VISIBLE);

                // A new listener on every bind makes a recycled row report the result it currently
                // shows.
                viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onCabClick(result);
                        }
                    }
                });


                Rates rates = result.getRates();

                // Rate views are filled only if a per-km rate is positive or a fixed-cost map has
                // entries; with none of these, the else branch below hides all three rate views.
                if (rates != null && (rates.getAcPerKm() > 0 || rates.getNonAcPerKm() > 0 ||
                        (rates.getFixedCostPerKm() != null && rates.getFixedCostPerKm().size() > 0)
                        || (rates.getFixedCostPerHour() != null && rates.getFixedCostPerHour().size() > 0))) {
                    String currencySymbol = rates.getCurrencySymbol();
                    // The pattern keeps at most two decimals and drops trailing zeros without
                    // limiting integer digits: 12.0 gives "12", 12.5 gives "12.5", 1234.346 gives
                    // "1234.35".
                    DecimalFormat decimalFormat = new DecimalFormat("###.##");
                    Map<Integer, Double> fixedCostMap = null;
                    String unitStr = null;


                    // A per-km map wins over a per-hour map, and the unit suffix follows whichever
                    // map was chosen.
                    if (rates.getFixedCostPerKm() != null && rates.getFixedCostPerKm().size() > 0) {
                        fixedCostMap = rates.getFixedCostPerKm();
                        unitStr = viewHolder.offlineFareDescText.getContext().getString(R.string.space_km);
                    } else if (rates.getFixedCostPerHour() != null && rates.getFixedCostPerHour().size() > 0) {
                        fixedCostMap = rates.getFixedCostPerHour();
                        unitStr = viewHolder.offlineFareDescText.getContext().getString(R.string.space_hours);
                    } else {
                        // Neither map has entries, so only the per-km rate text below can show for
                        // this row.
                        viewHolder.offlineFareText.setVisibility(View.GONE);
                        viewHolder.offlineFareDescText.setVisibility(View.GONE);
                    }

                    if (fixedCostMap != null) {
                        // Only the first entry of the fixed cost map is shown
                        for (Integer n : fixedCostMap.keySet()) {
                            // Key 0 is shown as a base fare that includes other charges, e.g. {0:
                            // 50.0} with other charges 10 shows the symbol then "60"; any other
                            // key n shows its amount without other charges and labels it "first",
                            // n and the unit, e.g. {4: 80.0} shows "80" for the first 4 of the
                            // unit.
                            if (n == 0) {
                                viewHolder.offlineFareText.setVisibility(View.VISIBLE);
                                viewHolder.offlineFareText.setText(currencySymbol + " " + decimalFormat
                                        .format(fixedCostMap.get(n) + rates.getOtherCharges()));

                                viewHolder.offlineFareDescText.setVisibility(View.VISIBLE);
                                viewHolder.offlineFareDescText.setText(viewHolder.offlineFareDescText.getContext()
                                        .getString(R.string.base_fare));

                            } else {
                                viewHolder.offlineFareText.setVisibility(View.VISIBLE);
                                viewHolder.offlineFareText.setText(currencySymbol + " " + decimalFormat
                                        .format(fixedCostMap.get(n)));

                                viewHolder.offlineFareDescText.setVisibility(View.VISIBLE);
                                viewHolder.offlineFareDescText.setText(viewHolder.offlineFareDescText.getContext()
                                        .getString(R.string.first) + n + unitStr);
                            }
                            // Stops after one entry; which entry that is depends on the map's
                            // iteration order.
                            break;
                        }

                    }

                    // The AC rate is preferred and the non-AC rate used only when the AC rate is
                    // not positive; the cast to int drops the fraction first, so 12.9 per km shows
                    // as "12".
                    if (rates.getAcPerKm() > 0 || rates.getNonAcPerKm() > 0) {
                        StringBuffer ratesMsg = new StringBuffer();

                        if (rates.getAcPerKm() > 0) {
                            ratesMsg.append(currencySymbol + " " +
                                    String.format(activity.getResources().getString(R.string.per_km_sample_str),
                                            decimalFormat.format((int)rates.getAcPerKm())));
                        } else {
                            ratesMsg.append(currencySymbol + " " +
                                    String.format(activity.getResources().getString(R.string.per_km_sample_str),
                                            decimalFormat.format((int)rates.getNonAcPerKm())));
                        }

                        viewHolder.offlinePriceText.setVisibility(View.VISIBLE);
                        viewHolder.offlinePriceText.setText(ratesMsg.toString());
                    } else {
                        viewHolder.offlinePriceText.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.offlinePriceText.setVisibility(View.GONE);
                    viewHolder.offlineFareText.setVisibility(View.GONE);
                    viewHolder.offlineFareDescText.setVisibility(View.GONE);
                }

                // Cleared so a recycled row does not keep the id of an online provider; the
                // surcharge belongs only to available online rows.
                viewHolder.providerIdText.setText("");
                viewHolder.surchargeText.setVisibility(View.GONE);
            } else if (!result.isOnlineAvaliablity()) {
                viewHolder.root.setPadding(0, 3, 0, 3);

                viewHolder.offlineDetails.setVisibility(View.GONE);
                viewHolder.onlineDetails.setVisibility(View.GONE);
                viewHolder.onlineUnavailableDetails.setVisibility(View.VISIBLE);


                viewHolder.unavailableText.setText(result.getCabFilter().getDisplayName());


                // Picasso loads the icon asynchronously from the base URL joined with the
                // provider's icon path.
                Picasso.with(activity)
                        .load(NetworkUtils.getBaseUrl() + result.getCabProvider().getProviderIcon())
                        .into(viewHolder.providerIconOnline);

                viewHolder.providerIdText.setText("");
            } else {

                viewHolder.offlineDetails.setVisibility(View.GONE);
                viewHolder.onlineDetails.setVisibility(View.VISIBLE);
                // Keeps the provider name on the panel as its tag so it can be read back from the
                // view.
                viewHolder.onlineDetails.setTag(result.getCabProvider().getCabProviderName());
                viewHolder.onlineUnavailableDetails.setVisibility(View.GONE);

                // Concatenating with "" hands setText a string, so a numeric id is never taken as
                // a resource id.
                viewHolder.providerIdText.setText("" + result.getCabProvider().getCabProviderId());

                // Cab type label falls back from the result's display name to the filter's display
                // name, and is hidden when neither exists.
                if (StringUtils.isNotEmpty(result.getDisplayName())) {
                    viewHolder.cabTypeText.setText(result.getDisplayName());
                    viewHolder.cabTypeText.setVisibility(View.VISIBLE);
                } else {
                    if (result.getCabFilter() != null) {
                        viewHolder.cabTypeText.setText(result.getCabFilter().getDisplayName());
                        viewHolder.cabTypeText.setVisibility(View.VISIBLE);
                    } else
                        viewHolder.cabTypeText.setVisibility(View.GONE);
                }

                viewHolder.durationText.setText(result.getFormattedDuration());
                viewHolder.durationText.setVisibility(View.VISIBLE);

                Picasso.with(activity)
                        .load(NetworkUtils.getBaseUrl() + result.getCabProvider().getProviderIcon())
                        .into(viewHolder.providerIcon);

                viewHolder.providerIcon.setVisibility(View.VISIBLE);

                String surcharge = result.getFormattedSurchargeValue();

                if (StringUtils.isNotEmpty(surcharge)) {
                    viewHolder.surchargeText.setVisibility(View.VISIBLE);
                    viewHolder.surchargeText.setText(surcharge);
                } else {
                    viewHolder.surchargeText.setVisibility(View.GONE);
                }

                // An estimate is shown only when one exists, the request has a destination and the
                // low estimate is above zero; request must not be null on this path.
                if (result.getFareEstimate() != null
                        && StringUtils.isNotEmpty(request.getDestinationAddress())
                        && result.getFareEstimate().getLowEstimate() > 0) {
                    viewHolder.fixedFareText.setText(result.getFareEstimate().getEstimate());
                    viewHolder.fixedFareText.setVisibility(View.VISIBLE);
                    viewHolder.fixedFareContainer.setVisibility(View.VISIBLE);
                    viewHolder.shareContainer.setVisibility(View.GONE);
                } else {
                    // Shared rides show their description and capacity, e.g. 4 seats gives "Max 4
                    // Seats"; the minimum fare below is set for both shared and unshared rows.
                    if (result.isShared()) {
                        viewHolder.shareContainer.setVisibility(View.VISIBLE);
                        viewHolder.fixedFareContainer.setVisibility(View.GONE);
                        viewHolder.descriptionText.setText(result.getDescription());
                        viewHolder.sharingCapacityText.setText("Max " + result.getNoOfSeats() + " Seats");
                    } else {
                        viewHolder.shareContainer.setVisibility(View.GONE);
                        viewHolder.fixedFareContainer.setVisibility(View.VISIBLE);
                    }

                    String text = result.getFormattedMinimumFare(false);
                    if (StringUtils.isNotEmpty(text)) {
                        viewHolder.fixedFareText.setVisibility(View.VISIBLE);
                        viewHolder.fixedFareText.setText(text);
                    } else {
                        viewHolder.fixedFareText.setVisibility(View.GONE);
                    }
                }
            }

            // Visible only on the row flagged by getItemViewType and only when showSharing is set.
            if (holder.getItemViewType() == 2 && isShowSharing()) {
                viewHolder.ratingContainer.setVisibility(View.VISIBLE);
            } else {
                viewHolder.ratingContainer.setVisibility(View.GONE);
            }

            // Replaced on every bind like the call button's listener, so it reports the result
            // currently bound.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCabClick(result);
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return results == null ? 0 : results.size();
    }

    // Type 2 marks an online provider that is last in the list or followed by an offline one
    @Override
    public int getItemViewType(int position) {
        // Example: for [online A, online B, offline C], A gives 1 because B is online, B gives 2
        // because C is offline, C gives 1; a single online result gives 2 because nothing follows
        // it.
        CabResult result = results.get(position);

        if (result.getCabProvider().isOnline()) {
            int pos = position + 1;

            // The size check comes first so the last position never reads past the list.
            if (pos >= results.size() || results.get(pos).getCabProvider().isOffline()) {
                return 2;
            }
        }

        return 1;
    }

    /**
     * Setting null stops the call button from reporting; the listener is read at click time, so it
     * can be set after binding.
     */
    public void setCabClickListener(OnCabClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up each row view once per inflated row and sets the regular typeface on most text
     * views here, so binding only changes content and visibility.
     */
    public static final class CabResultViewHolder extends RecyclerView.ViewHolder {

        /**
         * The whole row view; binding changes its padding for offline and unavailable rows.
         */
        private View root;
        public ImageView providerIcon;
        public ImageView providerIconOnline;
        public TextView unavailableText;
        public TextView cabTypeText;
        public TextView durationText;
        public TextView fixedFareText;
        public ImageView ratingStar;
        private TextView providerNameText;
        private TextView providerIdText;
        private TextView offlinePriceText;
        private TextView offlineFareText;
        private TextView offlineFareDescText;
        public TextView callButton;
        private LinearLayout onlineDetails;
        private RelativeLayout offlineDetails;
        private RelativeLayout onlineUnavailableDetails;
        private TextView surchargeText;
        private FrameLayout ratingContainer;
        private LinearLayout fixedFareContainer;
        private LinearLayout shareContainer;
        private TextView sharingCapacityText;
        private TextView descriptionText;

        public CabResultViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            providerIcon = (ImageView) itemView.findViewById(R.id.iv_cab_provider);
            providerIconOnline = (ImageView) itemView.findViewById(R.id.iv_cab_provider_online);
            unavailableText = (TextView) itemView.findViewById(R.id.tv_cab_provider_online_unavailable);
            unavailableText.setTypeface(AppTypefaces.getRegularTypeface());

            cabTypeText = (TextView) itemView.findViewById(R.id.tv_cab_type);
            cabTypeText.setTypeface(AppTypefaces.getRegularTypeface());

            durationText = (TextView) itemView.findViewById(R.id.tv_duration);
            durationText.setTypeface(AppTypefaces.getRegularTypeface());

            ratingStar = (ImageView) itemView.findViewById(R.id.ratingStar);

            fixedFareText = (TextView) itemView.findViewById(R.id.tv_fixed_fare);
            fixedFareText.setTypeface(AppTypefaces.getRegularTypeface());

            offlinePriceText = (TextView) itemView.findViewById(R.id.tv_price_offline);
            offlinePriceText.setTypeface(AppTypefaces.getRegularTypeface());

            providerNameText = (TextView) itemView.findViewById(R.id.tv_provider_name);
            providerNameText.setTypeface(AppTypefaces.getRegularTypeface());

            providerIdText = (TextView) itemView.findViewById(R.id.tv_provider_id);

            offlineFareText = (TextView) itemView.findViewById(R.id.tv_offline_fixed_fare);
            offlineFareText.setTypeface(AppTypefaces.getRegularTypeface());

            offlineFareDescText = (TextView) itemView.findViewById(R.id.tv_offline_fixed_fare_desc);
            offlineFareDescText.setTypeface(AppTypefaces.getRegularTypeface());

            callButton = (TextView) itemView.findViewById(R.id.btn_call);
            callButton.setTypeface(AppTypefaces.getRegularTypeface());

            onlineDetails = (LinearLayout) itemView.findViewById(R.id.ll_online_provider_details);
            offlineDetails = (RelativeLayout) itemView.findViewById(R.id.rl_offline_provider_details);
            onlineUnavailableDetails = (RelativeLayout) itemView.findViewById(R.id.rl_online_unavailable_provider_details);

            surchargeText = (TextView) itemView.findViewById(R.id.tv_surcharge);
            surchargeText.setTypeface(AppTypefaces.getRegularTypeface());

            ratingContainer = (FrameLayout) itemView.findViewById(R.id.fl_effective_rating_container);

            fixedFareContainer = (LinearLayout) itemView.findViewById(R.id.ll_fixed_fare);
            sharingCapacityText = (TextView) itemView.findViewById(R.id.tv_sharing_capacity);
            descriptionText = (TextView) itemView.findViewById(R.id.tv_cab_description);
            shareContainer = (LinearLayout) itemView.findViewById(R.id.ll_share_container);

        }


    }

    /**
     * Receives the bound result when its row or its call button is clicked.
     */
    public interface OnCabClickListener {
        void onCabClick(CabResult result);
    }

}
