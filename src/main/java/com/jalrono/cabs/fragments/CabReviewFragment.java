/*
 * Shows a rating form with four bars for one cab provider and product, both taken from the
 * fragment arguments. Cancel pops the fragment at once. Done, when the device is online, turns the
 * bars into a review and submits it through a loader. The loader callbacks share the
 * progressDialog field: it is shown when the loader is created and dismissed when the result
 * arrives. After that a toast reports success or failure and the fragment is popped from the back
 * stack.
 */
package com.jalrono.cabs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabslib.booking.loader.ReviewLoader;
import com.jalrono.cabslib.search.models.CabReview;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;

public class CabReviewFragment extends Fragment {

	public static final String CANONICAL_NAME = CabReviewFragment.class.getCanonicalName();

	public static final String TAG = "a";

	private RatingBar driverBar, onTimeBar, cleanlinessBar, carBar;

	private TextView providerText, cancelView, doneView;

	private long providerId;

	private String providerName;
	
	private int productId;

	/**
	 * Never assigned in this class, so it stays null unless set by reflection or another route;
	 * onLoadFinished checks it before use.
	 */
	private ReviewListener listener;

	private Dialog progressDialog;

	public interface ReviewListener {

	}

	public static CabReviewFragment newInstance(long providerId, int productId) {
		CabReviewFragment reviewFragment = new CabReviewFragment();
		Bundle args = new Bundle();
		args.putLong("KEY_PROVIDER", providerId);
		args.putInt("KEY_PRODUCTID", productId);
		reviewFragment.setArguments(args);
		return reviewFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			if (getArguments().containsKey("KEY_PROVIDER")) {
				// newInstance always puts this key; without it providerId keeps its default of 0,
				// which buildReview then sends.
				providerId = getArguments().getLong("KEY_PROVIDER");
			}
			// newInstance never puts this key, so the provider name appears only when the
			// arguments carry it by other means; otherwise initViews hides the header.
			if (getArguments().containsKey("KEY_CAB_RESULT_PROVIDER_NAME")) {
				providerName = getArguments().getString("KEY_CAB_RESULT_PROVIDER_NAME");
			}
			// Read without a containsKey check, so a missing key yields 0.
			productId = getArguments().getInt("KEY_PRODUCTID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_a_rating, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	private void initViews(View view) {
		cleanlinessBar = (RatingBar) view.findViewById(R.id.rb_cleanliness);
		onTimeBar = (RatingBar) view.findViewById(R.id.rb_on_time);
		driverBar = (RatingBar) view.findViewById(R.id.rb_driver);
		carBar = (RatingBar) view.findViewById(R.id.rb_car);

		cancelView = (TextView) view.findViewById(R.id.tv_cancel);
		cancelView.setTypeface(AppTypefaces.getRegularTypeface());
		doneView = (TextView) view.findViewById(R.id.tv_done);
		doneView.setTypeface(AppTypefaces.getRegularTypeface());

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStackImmediate();
			}
		});

		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns before building anything, so no loader starts and no progress dialog
				// appears while offline.
				if (!NetworkUtils.isConnected(getActivity())) {
					AppUtils.showNoInternetToast(getActivity());
					return;
				}
				Bundle reviewLoaderBundle = new Bundle();
				reviewLoaderBundle.putSerializable("KEY_REVIEW", buildReview());
				// restartLoader with id 1 drops any earlier loader under that id, so each tap
				// submits the ratings read at that moment; forceLoad makes the loader start work
				// now.
				getLoaderManager().restartLoader(1, reviewLoaderBundle, reviewLoaderCallbacks)
						.forceLoad();
			}
		});

		providerText = (TextView) view.findViewById(R.id.tv_rating_proivder);
		providerText.setTypeface(AppTypefaces.getRegularTypeface());

		if (providerName != null) {
			providerText.setText(String.format(getResources().getString(R.string.provider_rating_text), providerName));
		} else {
			providerText.setVisibility(View.GONE);
		}
	}

	private LoaderManager.LoaderCallbacks<Boolean> reviewLoaderCallbacks = new LoaderManager.LoaderCallbacks<Boolean>() {
		private com.jalrono.cabslib.search.models.CabReview review;

		@Override
		public Loader<Boolean> onCreateLoader(int id, Bundle args) {
			// Shown here and dismissed only in onLoadFinished, so the two must stay paired.
			progressDialog = DialogHelper.showProgressDialog(getActivity(), "", true);
			review = (com.jalrono.cabslib.search.models.CabReview) args.getSerializable("KEY_REVIEW");
			return new ReviewLoader(getActivity(), review);
		}

		@Override
		public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
			DialogHelper.dismissSafely(progressDialog);

			// A null result counts as a failure and shows the error toast.
			if (success != null && success == Boolean.TRUE) {
				if (listener != null) {
					// the listener has no callbacks yet
				}
				SuperToast.create(getActivity(),
						getActivity().getResources().getString(R.string.rating_posted_successfully),
						3500,
						com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
			} else {
				SuperToast.create(getActivity(),
						getActivity().getResources().getString(R.string.some_problem_adding_review),
						3500,
						com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
			}

			// pop the back stack later, only while the fragment is resumed
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					// getFragmentManager returns null once the fragment is detached, so a result
					// that arrives late or while paused leaves the back stack alone.
					if (getFragmentManager() != null && isResumed()) {
						getFragmentManager().popBackStack();
					}
				}
			});
		}

		@Override
		public void onLoaderReset(Loader<Boolean> loader) {

		}
	};

	/**
	 * Each float rating is cut to an int by the cast, so 3.5 stars is sent as 3 and 0.5 as 0.
	 */
	private com.jalrono.cabslib.search.models.CabReview buildReview() {
		com.jalrono.cabslib.search.models.CabReview review = new com.jalrono.cabslib.search.models.CabReview();
		review.setProviderId(providerId);
		review.setProductId(productId);
		review.setCar((int)carBar.getRating());
		review.setCleanliness((int)cleanlinessBar.getRating());
		review.setDriver((int)driverBar.getRating());
		review.setPunctuality((int)onTimeBar.getRating());
		return review;
	}
}
