/*
 * Renders a row of top-level cab filters and, for a filter that has sub-filters, a horizontally
 * scrolling strip of sub-filter chips. It tracks which filter and which sub-filter are selected
 * and reports changes to an OnFilterSelectedListener. The filter list is handed in through
 * setFilters, while the initial filter and the product type come from the arguments bundle read in
 * onCreate. onCreateView builds the row through populateFilters, which preselects the filter that
 * equals the initial one, or its parent followed by that sub-filter. selectFilter and
 * selectSubFilter both move the current selection into the previous fields before highlighting the
 * new item and resetting the old one.
 */
package com.jalrono.cabs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.search.models.CabFilter;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.NetworkUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CabFiltersFragment extends Fragment {

    public static final String SIMPLE_NAME = "c";
    public static final String TAG = CabFiltersFragment.class.getCanonicalName();
    LinearLayout cabFiltersLayout;
    LinearLayout subFiltersLayout;
    HorizontalScrollView subFiltersScroll;
    ImageView subFiltersShadow;
    /**
     * Comes from the arguments and may equal either a top-level filter or one of its sub-filters;
     * populateFilters handles both cases.
     */
    public CabFilter initialFilter;
    /**
     * selectFilter moves the current filter and view into the previous slots on every call, so
     * unhighlightPreviousFilter knows which view to reset.
     */
    public CabFilter selectedFilter;
    public CabFilter previousFilter;
    public View selectedFilterView;
    public View previousFilterView;
    private int productType;
    /**
     * Not kept in the arguments bundle, so after the framework recreates the fragment this stays
     * null until setFilters is called again, and onCreateView then returns no view.
     */
    private List<CabFilter> filters;
    private Animation scaleAndFadeOutAnimation;
    private Animation scaleAndFadeInAnimation;
    /**
     * These sub-filter fields mirror the top-level ones; selectFilter clears all four each time it
     * rebuilds the sub-filter strip.
     */
    private View selectedSubFilterView;
    private View previousSubFilterView;
    private CabFilter selectedSubFilter;
    private CabFilter previousSubFilter;
    private OnFilterSelectedListener filterListener;

    public static CabFiltersFragment newInstance(CabFilter filter, ProductType productType, List<CabFilter> filters) {

        CabFiltersFragment instance = new CabFiltersFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_CAB_FILTER", filter);
        // Only the int code from getProductType is stored, not the ProductType object.
        bundle.putInt("KEY_PRODUCT_TYPE", productType.getProductType());

        instance.setArguments(bundle);
        instance.setFilters(filters);

        return instance;
    }

    public CabFiltersFragment() {
        //default cons
    }

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        this.filterListener = listener;
    }

    public void setFilters(List<CabFilter> filters) {
        this.filters = filters;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaleAndFadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_and_fade_out);
        scaleAndFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_and_fade_in);

        // productType is read only when a filter was supplied, so otherwise it keeps its default
        // of 0.
        if (getArguments() != null) {
            if (getArguments().containsKey("KEY_CAB_FILTER")) {
                initialFilter = (CabFilter) getArguments().getSerializable("KEY_CAB_FILTER");
                productType = getArguments().getInt("KEY_PRODUCT_TYPE");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a filter list nothing is built, and the fragment shows no view.
        if (filters == null) {
            return null;
        }

        View cabFiltersLayout = inflater.inflate(R.layout.fragment_cab_filters, null, false);
        initViews(cabFiltersLayout);

        populateFilters();

        return cabFiltersLayout;
    }

    private void initViews(View parentView) {

        cabFiltersLayout = (LinearLayout) parentView.findViewById(R.id.ll_cab_filters);
        subFiltersLayout = (LinearLayout) parentView.findViewById(R.id.ll_sub_filters);
        subFiltersShadow = (ImageView) parentView.findViewById(R.id.iv_shadow_sub_filters);

        subFiltersScroll = (HorizontalScrollView) parentView.findViewById(R.id.hsv_subfilters);

    }

    private void populateFilters() {

        for (int i = 0; i < filters.size(); i++) {

            final View filterView = createFilterView(filters.get(i));
            // The filter is stored as the view's tag, so the click listener reads the filter back
            // from whichever view was clicked.
            filterView.setTag(filters.get(i));
            filterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CabFilter filter = (CabFilter) view.getTag();
                    selectFilter(filter, filterView);
                }
            });

            cabFiltersLayout.addView(filterView);

            // An exact top-level match selects that filter. Otherwise its sub-filters are
            // searched, and a match selects the parent and then the sub-filter. Because
            // selectFilter already selects the first sub-filter, a match at index 2 first
            // highlights index 0 and then moves the highlight to index 2, notifying a set listener
            // each time.
            if (filters.get(i).equals(initialFilter)) {
                selectFilter(filters.get(i), filterView);
            }
            else if (filters.get(i).getSubFilterList() != null && filters.get(i).getSubFilterList().size() > 0) {
                List<CabFilter> subFilters = filters.get(i).getSubFilterList();
                for (int j = 0; j < subFilters.size(); j++) {
                    if (subFilters.get(j).equals(initialFilter)) {
                        selectFilter(filters.get(i), filterView);
                        selectSubFilter(subFilters.get(j), null);
                    }
                }
            }

        }
    }

    private void selectFilter(CabFilter filter, View filterView) {

        // The current selection must move into the previous slots before the new one is recorded,
        // because highlightFilter reads selectedFilterView and unhighlightPreviousFilter reads
        // previousFilterView.
        previousFilterView = selectedFilterView;
        selectedFilterView = filterView;
        previousFilter = selectedFilter;
        selectedFilter = filter;

        // Tapping the already selected filter skips highlighting and notification. The
        // previousFilter check stops the very first selection, made during populateFilters, from
        // notifying the listener.
        if (!selectedFilter.equals(previousFilter)) {
            highlightFilter(selectedFilter);
            unhighlightPreviousFilter();

            if (filterListener != null && previousFilter != null) {
                filterListener.onFilterSelected(selectedFilter);
            }
        }

        // This block runs even when the same filter is tapped again, so the strip is rebuilt and
        // the selection goes back to the first sub-filter.
        if (selectedFilter.getSubFilterList() != null && selectedFilter.getSubFilterList().size() > 0) {
            // The old chips and sub-filter state are cleared first, so selectSubFilter below has
            // no stale previous chip to unhighlight.
            subFiltersLayout.removeAllViews();
            previousSubFilterView = null;
            selectedSubFilterView = null;
            selectedSubFilter = null;
            previousSubFilter = null;

            final List<CabFilter> subfilters = selectedFilter.getSubFilterList();

            for (int i = 0; i < subfilters.size(); i++) {
                final View subFilterView = createSubFilterView(subfilters.get(i));
                subFilterView.setTag(subfilters.get(i));
                subFilterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final CabFilter filter = (CabFilter) view.getTag();
                        selectSubFilter(filter, subFilterView);
                    }
                });

                subFiltersLayout.addView(subFilterView);
            }

            // The strip becomes visible before the slide-in animation starts; its shadow appears
            // only when the animation ends.
            subFiltersScroll.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    subFiltersShadow.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            subFiltersScroll.startAnimation(animation);
            // With a null view, selectSubFilter finds the chip just added by its tag. Unlike a
            // top-level change, this notifies the listener, so selecting a filter with sub-filters
            // can report both the parent and its first sub-filter.
            selectSubFilter(subfilters.get(0), null);
        } else {
            // Filters without sub-filters hide both the strip and its shadow.
            subFiltersScroll.setVisibility(View.GONE);
            subFiltersShadow.setVisibility(View.GONE);
        }
    }

    public void selectSubFilter(CabFilter subFilter, View subFilterView) {

        // A null view means the caller knows only the filter, so each chip's tag is compared with
        // it and the first equal one is used.
        if (subFilterView == null) {
            for (int i = 0; i < subFiltersLayout.getChildCount(); i++) {
                if (subFiltersLayout.getChildAt(i).getTag().equals(subFilter)) {
                    subFilterView = subFiltersLayout.getChildAt(i);
                    break;
                }
            }
        }

        // If no chip carries that filter, the call changes nothing.
        if (subFilterView == null) {
            return;
        }

        previousSubFilterView = selectedSubFilterView;
        selectedSubFilterView = subFilterView;
        previousSubFilter = selectedSubFilter;
        selectedSubFilter = subFilter;

        // The listener is notified here without the previous-selection check that selectFilter
        // uses, so even the first sub-filter selection is reported.
        if (!selectedSubFilter.equals(previousSubFilter)) {
            highlightSubFilter(selectedSubFilter);
            unhighlightPreviousSubFilter();

            if (filterListener != null) {
                filterListener.onFilterSelected(selectedSubFilter);
            }
        }
    }

    private View createFilterView(CabFilter filter) {
        LinearLayout filterView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_cab_filter, null, false);
        // Zero width with weight 1 splits the row equally, so four filters each take a quarter of
        // it.
        filterView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        TextView displayName = (TextView) filterView.findViewById(R.id.tv_filter_type);
        displayName.setTypeface(AppTypefaces.getRegularTypeface());
        displayName.setText(filter.getDisplayName());
        final ImageView imageView = (ImageView) filterView.findViewById(R.id.iv_filter_type);

        // Icons are loaded from NetworkUtils.getBaseUrl() followed by the icon path. Each view is
        // created before selectFilter runs for it, so the selected branch applies only when an
        // equal filter is already selected; otherwise highlightFilter switches the view over
        // afterwards.
        if (filter.equals(selectedFilter)) {
            Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + filter.getIcon()).into(imageView);
        } else {
            Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + filter.getUnselectedIcon()).into(imageView);
            filterView.findViewById(R.id.tv_filter_background).setEnabled(false);
        }

        return filterView;
    }

    private void highlightFilter(CabFilter filter) {

        // Works on selectedFilterView, so selectFilter must assign that field before calling this
        // method.
        final ImageView imageView = (ImageView) selectedFilterView.findViewById(R.id.iv_filter_type);
        Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + filter.getIcon()).into(imageView);

        ImageView shadow = (ImageView) selectedFilterView.findViewById(R.id.view_shadow);
        shadow.setVisibility(View.VISIBLE);

        final View background = selectedFilterView.findViewById(R.id.tv_filter_background);
        background.setEnabled(true);
        background.setVisibility(View.VISIBLE);

        final TextView displayText = (TextView) selectedFilterView.findViewById(R.id.tv_filter_type);
        displayText.setTextColor(getResources().getColor(R.color.black));

        selectedFilter = filter;
    }

    private void unhighlightPreviousFilter() {

        // On the first selection there is no previous view or filter to reset.
        if (previousFilterView == null || previousFilter == null) {
            return;
        }

        // Reverses highlightFilter: the unselected icon is loaded, the shadow is made invisible
        // but still takes up its space, the background is disabled and the text gets the
        // unselected colour.
        final ImageView imageView = (ImageView) previousFilterView.findViewById(R.id.iv_filter_type);
        Picasso.with(getActivity()).load(NetworkUtils.getBaseUrl() + previousFilter.getUnselectedIcon()).into(imageView);

        ImageView shadow = (ImageView) previousFilterView.findViewById(R.id.view_shadow);
        shadow.setVisibility(View.INVISIBLE);

        previousFilterView.findViewById(R.id.tv_filter_background).setEnabled(false);

        final TextView displayText = (TextView) previousFilterView.findViewById(R.id.tv_filter_type);
        displayText.setTextColor(getResources().getColor(R.color.text_unselected));

    }

    /**
     * Only the label is set here; the selected and unselected look is applied later by
     * highlightSubFilter and unhighlightPreviousSubFilter.
     */
    private View createSubFilterView(CabFilter subFilter) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.layout_sub_filter, null, false);

        TextView displayName = (TextView) view.findViewById(R.id.tv_display_name);
        displayName.setTypeface(AppTypefaces.getRegularTypeface());
        displayName.setText(subFilter.getDisplayName());

        return view;
    }

    private void highlightSubFilter(CabFilter selectedSubFilter) {

        final ImageView imageView = (ImageView) selectedSubFilterView.findViewById(R.id.iv_sub_filter_type);
        // Uses a fixed drawable rather than an icon from the filter.
        imageView.setImageResource(R.drawable.ic_seater);

        final LinearLayout subFilterView = (LinearLayout) selectedSubFilterView.findViewById(R.id.ll_sub_filter);
        subFilterView.setBackground(getResources().getDrawable(R.drawable.filter_yellow_rectangle_background, null));

        final TextView displayText = (TextView) selectedSubFilterView.findViewById(R.id.tv_display_name);
        displayText.setTextColor(getResources().getColor(R.color.black));

        this.selectedSubFilter = selectedSubFilter;
    }

    private void unhighlightPreviousSubFilter() {

        // Nothing to reset when no chip was selected before.
        if (previousSubFilterView == null) {
            return;
        }

        final ImageView imageView = (ImageView) previousSubFilterView.findViewById(R.id.iv_sub_filter_type);
        imageView.setImageResource(R.drawable.ic_seater_not_selected);

        final LinearLayout subFilterView = (LinearLayout) previousSubFilterView.findViewById(R.id.ll_sub_filter);
        subFilterView.setBackground(null);

        final TextView displayText = (TextView) previousSubFilterView.findViewById(R.id.tv_display_name);
        displayText.setTextColor(getResources().getColor(R.color.text_unselected));
    }

    /**
     * The same callback receives both top-level filters and sub-filters.
     */
    public interface OnFilterSelectedListener {
        void onFilterSelected(CabFilter selectedFilter);
    }
}
