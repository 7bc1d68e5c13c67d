/*
 * Shows cancellation terms from CancellationTermsLoader, each followed by a blank line, along with
 * a link that opens an external web page. It also starts a booking service after the terms label
 * has been tapped seven times. onCreateView binds the views, shows a progress overlay and restarts
 * loader 2 on the activity's loader manager. The callbacks then hide the overlay, reveal the
 * scroll view and fill in the text.
 */
package com.jalrono.cabs.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabs.loaders.CancellationTermsLoader;
import com.jalrono.cabs.service.OneTapBookService;
import com.jalrono.lib.utils.AppTypefaces;

import java.util.List;

public class TermsConditionsFragment extends Fragment{
    public static final String TAG = "f";

    private TextView cancellationTermsLabel;
    private TextView cancellationTermsText;
    private TextView moreDetailsLink;
    private FrameLayout progressBar;
    private ScrollView termsScrollView;
	/**
	 * This loader shares the activity's loader manager with FaqFragment's loader 1, so the two ids
	 * must stay distinct.
	 */
	private final int LOADER_ID = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View termsLayout = inflater.inflate(R.layout.fragment_terms_conditions, container, false);

        initViews(termsLayout);

        progressBar.setVisibility(View.VISIBLE);

        // forceLoad starts the load right after the restart instead of waiting for the loader to
        // start itself.
        getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks).forceLoad();

        return termsLayout;
    }

    private void initViews(View parentView) {

        progressBar = (FrameLayout) parentView.findViewById(R.id.fl_progress_bar);
        termsScrollView = (ScrollView) parentView.findViewById(R.id.sv_terms);

        cancellationTermsLabel = (TextView) parentView.findViewById(R.id.tv_cancellation_terms_text);
        cancellationTermsLabel.setTypeface(AppTypefaces.getRegularTypeface());
        // A new listener, and so a new tap count of zero, is created each time the view is built.
        cancellationTermsLabel.setOnClickListener(new TapCounterListener(getActivity()));

        cancellationTermsText = (TextView) parentView.findViewById(R.id.tv_cancellation_terms_val);
        cancellationTermsText.setTypeface(AppTypefaces.getRegularTypeface());

        moreDetailsLink = (TextView) parentView.findViewById(R.id.tv_more_details);
        moreDetailsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no app can open the link, ActivityNotFoundException is caught and the tap
                // does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    private LoaderManager.LoaderCallbacks<List<String>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<String>>() {
        @Override
        public Loader<List<String>> onCreateLoader(int i, Bundle bundle) {
            return new CancellationTermsLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<String>> listLoader, List<String> cancellationTerms) {
            deliverCancellationTerms(listLoader, cancellationTerms);
        }

        @Override
        public void onLoaderReset(Loader<List<String>> listLoader) {

        }

        public void deliverCancellationTerms(Loader<List<String>> listLoader, List<String> terms) {

            // The overlay is hidden and the scroll view shown before the empty check, so when
            // there are no terms the text view stays as it was inflated.
            progressBar.setVisibility(View.GONE);
            termsScrollView.setVisibility(View.VISIBLE);
            if (terms == null || terms.isEmpty()) {
                return;
            }

            StringBuilder termsString = new StringBuilder();
            for (String term : terms) {
                // Each term is followed by two newlines, so ["A", "B"] becomes "A\n\nB\n\n",
                // ending with a trailing blank line.
                termsString.append(term + "\n\n");
            }

            cancellationTermsText.setText(termsString.toString());
        }
    };

    // Triggers a one-tap booking after the label is tapped seven times
    class TapCounterListener implements View.OnClickListener {

        public final String TAG = TapCounterListener.class.getSimpleName();

        /**
         * The count is never reset and the check is for exactly 7, so only the seventh tap starts
         * the booking and later taps just keep counting.
         */
        private int tapCount = 0;
        private Context context;

        public TapCounterListener(Context c) {
            context = c;
        }

        @Override
        public void onClick(View view) {
            tapCount += 1;

            if (tapCount == 7) {
                bookOneTap();
            }
        }
    }

    /**
     * Builds an explicit intent for OneTapBookService, carrying an action string and a fixed
     * station code extra that the service reads.
     */
    private void bookOneTap() {
        Intent oneTapIntent = new Intent(getActivity(), OneTapBookService.class);
        oneTapIntent.setAction("ACTION_BOOK_USING_STATION_CODE");
        oneTapIntent.putExtra("KEY_STATION_CODE", "DLI");
        getActivity().startService(oneTapIntent);
    }

}
