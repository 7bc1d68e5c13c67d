/*
 * Shows the fare breakdown for a chosen intercity cab, lets the user apply or remove a coupon, and
 * hands off to payment. onCreate reads a CabResult, a Booking and a search request from the intent
 * extras, binds the views, and calls updateFareDetails. That method shows each fare row only when
 * its value is positive, relabels rows for one-way trips, and wires the coupon, pay and
 * more-details clicks. Coupon requests run through a loader. When the answer is valid, the
 * callback writes the returned amounts into booking and cabResult and calls updateFareDetails
 * again, so every row and the pay button show the new fare. The pay button passes the updated
 * booking and result on to CabWebviewActivity.
 */
package com.jalrono.cabs.intercity.searchdetail;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.helper.CabUtils;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.intercity.searchresults.CabWebviewActivity;
import com.jalrono.cabs.intercity.searchresults.FareDetailDialog;
import com.jalrono.cabslib.booking.loader.CouponLoader;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.Coupon;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

import java.text.ChoiceFormat;
import java.text.DecimalFormat;

public class IntercityPaymentActivity extends BaseAppCompatActivity
{
	/**
	 * Passed to the tracker event that is sent when the user goes on to pay.
	 */
	private static final String TAG = "IntercityPaymentActivity";

	/**
	 * Shared state: the coupon callback overwrites its advance amount and estimated fare, and
	 * updateFareDetails, the pay button and the fare detail dialog all read the current values.
	 */
	private CabResult cabResult;
	/**
	 * Its applied coupon code decides whether the coupon button removes the coupon or applies a
	 * new one, and it travels on to the payment screen.
	 */
	private Booking booking;
	/**
	 * May be null; updateFareDetails checks for null before using it to work out the trip
	 * duration.
	 */
	private IntercityCabSearchRequest searchRequest;

	private EditText couponCodeEdit;
	private TextView applyCouponText, submitRemoveText, moreDetailsText, couponSuccessText;

	private LinearLayout tripDistanceLayout, minChargeablePerDayLayout, farePerKmLayout, durationLayout, driverAllowanceLayout, totalFareLayout, advanceLayout, couponContainer;
	private TextView breakupText, tripDistanceText, tripDistanceValue, minKmText, minKmValue, farePerKmText, farePerKmValue, durationText, durationValue, driverAllowanceText, driverAllowanceValue, totalFareText, totalFareValue, advanceText, advanceValue, payButton;

	/**
	 * Created in onCreateLoader and dismissed in onCouponLoaded, so each coupon request shows
	 * exactly one dialog.
	 */
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercity_payment);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.payment));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The extra keys must match what the launching screen puts in. cabResult and booking are
		// used without null checks in updateFareDetails, so both must be present.
		cabResult = (CabResult) getIntent().getSerializableExtra("KEY_CAB_RESULT");
		booking = (Booking) getIntent().getSerializableExtra("KEY_BOOKING");
		searchRequest = (IntercityCabSearchRequest) getIntent().getSerializableExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST");

		initViews();
		// initViews must run first, because updateFareDetails writes into the views it binds.
		updateFareDetails();
	}

	private void initViews()
	{
		tripDistanceLayout = (LinearLayout) findViewById(R.id.ll_trip_distance);
		minChargeablePerDayLayout = (LinearLayout) findViewById(R.id.ll_min_chargeable_per_day);
		farePerKmLayout = (LinearLayout) findViewById(R.id.ll_fare_per_km);
		durationLayout = (LinearLayout) findViewById(R.id.ll_duration);
		driverAllowanceLayout = (LinearLayout) findViewById(R.id.ll_driver_allowance);
		totalFareLayout = (LinearLayout) findViewById(R.id.ll_total_approx_fare);
		advanceLayout = (LinearLayout) findViewById(R.id.ll_advance);
		couponContainer = (LinearLayout) findViewById(R.id.ll_container_coupon_code);

		payButton = (TextView) findViewById(R.id.tv_pay);
		payButton.setTypeface(AppTypefaces.getRegularTypeface());

		tripDistanceText = (TextView) findViewById(R.id.tv_trip_distance_text);
		tripDistanceText.setTypeface(AppTypefaces.getRegularTypeface());
		tripDistanceValue = (TextView) findViewById(R.id.tv_trip_distance_value);
		tripDistanceValue.setTypeface(AppTypefaces.getRegularTypeface());

		minKmText = (TextView) findViewById(R.id.tv_min_km_chargeable_per_day_text);
		minKmText.setTypeface(AppTypefaces.getRegularTypeface());
		minKmValue = (TextView) findViewById(R.id.tv_min_km_chargeable_per_day_value);
		minKmValue.setTypeface(AppTypefaces.getRegularTypeface());

		breakupText = (TextView) findViewById(R.id.tv_fare_breakup);
		breakupText.setTypeface(AppTypefaces.getRegularTypeface());
		farePerKmText = (TextView) findViewById(R.id.tv_fare_per_km_text);
		farePerKmText.setTypeface(AppTypefaces.getRegularTypeface());
		farePerKmValue = (TextView) findViewById(R.id.tv_fare_per_km_value);
		farePerKmValue.setTypeface(AppTypefaces.getRegularTypeface());
		durationText = (TextView) findViewById(R.id.tv_duration_text);
		durationText.setTypeface(AppTypefaces.getRegularTypeface());
		durationValue = (TextView) findViewById(R.id.tv_duration_value);
		durationValue.setTypeface(AppTypefaces.getRegularTypeface());
		driverAllowanceText = (TextView) findViewById(R.id.tv_driver_allowance_text);
		driverAllowanceText.setTypeface(AppTypefaces.getRegularTypeface());
		driverAllowanceValue = (TextView) findViewById(R.id.tv_driver_allowance_value);
		driverAllowanceValue.setTypeface(AppTypefaces.getRegularTypeface());
		totalFareText = (TextView) findViewById(R.id.tv_total_approx_fare_text);
		totalFareText.setTypeface(AppTypefaces.getRegularTypeface());
		totalFareValue = (TextView) findViewById(R.id.tv_total_approx_fare_value);
		totalFareValue.setTypeface(AppTypefaces.getRegularTypeface());
		advanceText = (TextView) findViewById(R.id.tv_advance_text);
		advanceText.setTypeface(AppTypefaces.getRegularTypeface());
		advanceValue = (TextView) findViewById(R.id.tv_advance_value);
		advanceValue.setTypeface(AppTypefaces.getRegularTypeface());
		applyCouponText = (TextView) findViewById(R.id.tv_apply_coupon);
		applyCouponText.setTypeface(AppTypefaces.getRegularTypeface());
		submitRemoveText = (TextView) findViewById(R.id.tv_submit_remove);
		submitRemoveText.setTypeface(AppTypefaces.getRegularTypeface());
		couponSuccessText = (TextView) findViewById(R.id.tv_coupon_success);
		couponSuccessText.setTypeface(AppTypefaces.getRegularTypeface());
		moreDetailsText = (TextView) findViewById(R.id.tv_more_details);
		moreDetailsText.setTypeface(AppTypefaces.getRegularTypeface());

		couponCodeEdit = (EditText) findViewById(R.id.et_coupon_code);
		couponCodeEdit.setTypeface(AppTypefaces.getRegularTypeface());
	}

	/**
	 * Runs in onCreate and again after each successful coupon change. Every row sets its
	 * visibility explicitly on each pass, and each click listener is set again, replacing the
	 * previous one, so running it repeatedly redraws the screen without stacking handlers.
	 */
	private void updateFareDetails()
	{
		// The pattern has no grouping and at most two fraction digits, with trailing zeros
		// dropped: 800.0 formats as "800", 1250.5 as "1250.5" and 1250.456 as "1250.46".
		DecimalFormat decimalFormat = new DecimalFormat("###.##");
		String currencySymbol = cabResult.getCurrencySymbol();
		if (cabResult.getRoundTripDistance() > 0d)
		{
			tripDistanceLayout.setVisibility(View.VISIBLE);
			tripDistanceValue.setText(decimalFormat.format(cabResult.getRoundTripDistance()) + " km");
		}
		else
		{
			tripDistanceLayout.setVisibility(View.GONE);
		}

		if (cabResult.getMinimumKM() > 0d)
		{
			minChargeablePerDayLayout.setVisibility(View.VISIBLE);
			// Unlike the other rows, this value is concatenated directly and does not go through
			// decimalFormat.
			minKmValue.setText(cabResult.getMinimumKM() + " km");
		}
		else
		{
			minChargeablePerDayLayout.setVisibility(View.GONE);
		}

		if (cabResult.getBaseFare() > 0d)
		{
			farePerKmLayout.setVisibility(View.VISIBLE);
			farePerKmValue.setText(currencySymbol + " " + decimalFormat.format(cabResult.getBaseFare()) + "/km");
		}
		else
		{
			farePerKmLayout.setVisibility(View.GONE);
		}

		// A duration stored on the booking takes precedence. Otherwise, for trips that are not
		// one-way, it is derived from the search request's departure and return dates.
		if (booking.getTripDurationDays() > 0)
		{
			durationLayout.setVisibility(View.VISIBLE);
			durationValue.setText(booking.getTripDurationDays() + " days");
		}
		else
		{
			long diffDays = 0;
			// One-way trips, and a missing search request, leave diffDays at 0, so the duration
			// row is hidden.
			if (searchRequest != null && searchRequest.getProductTypeEnum() != ProductType.ONEWAY_INTERCITY)
			{
				diffDays = CabUtils.daysBetween(searchRequest.getDepartureDate(), searchRequest.getReturnDate());
			}
			if (diffDays > 0)
			{
				durationLayout.setVisibility(View.VISIBLE);
				// "day" for exactly one day, "days" for more
				double[] choicelimits = new double[] { 0, ChoiceFormat.nextDouble(1) };
				String[] choicestrings = new String[] { "day", "days" };
				// For example, a diffDays of 1 gives "1 day" and a diffDays of 3 gives "3 days".
				String pattern = diffDays + " " + new ChoiceFormat(choicelimits, choicestrings).format(diffDays);
				durationValue.setText(pattern);
			}
			else
			{
				durationLayout.setVisibility(View.GONE);
			}
		}

		if (cabResult.getDriverCharge() > 0d)
		{
			driverAllowanceLayout.setVisibility(View.VISIBLE);
			driverAllowanceValue.setText(currencySymbol + " " + decimalFormat.format(cabResult.getDriverCharge()));
		}
		else
		{
			driverAllowanceLayout.setVisibility(View.GONE);
		}

		if (cabResult.getEstimatedFare() > 0d)
		{
			totalFareLayout.setVisibility(View.VISIBLE);
			totalFareValue.setText(currencySymbol + " " + decimalFormat.format(cabResult.getEstimatedFare()));
		}
		else
		{
			totalFareLayout.setVisibility(View.GONE);
		}

		if (cabResult.getAdvanceAmount() > 0d)
		{
			advanceLayout.setVisibility(View.VISIBLE);
			advanceValue.setText(currencySymbol + " " + decimalFormat.format(cabResult.getAdvanceAmount()));
		}
		else
		{
			advanceLayout.setVisibility(View.GONE);
		}

		// This block runs after the generic rows, so for one-way trips it overrides the trip
		// distance row, set from the round-trip distance above, with the included distance. It
		// also relabels the total fare and per-km rows.
		if (cabResult.getProductTypeEnum() == ProductType.ONEWAY_INTERCITY)
		{
			if (cabResult.getIncludedDistance() > 0d)
			{
				tripDistanceLayout.setVisibility(View.VISIBLE);
				tripDistanceText.setText(R.string.included_distance);
				tripDistanceValue.setText(decimalFormat.format(cabResult.getIncludedDistance()) + " km");
			}
			else
			{
				tripDistanceLayout.setVisibility(View.GONE);
			}
			totalFareText.setText(getResources().getString(R.string.package_fare));
			farePerKmText.setText(getResources().getString(R.string.extra_fare_per_km));
		}

		// The pay button text is always set, even when the advance is zero; in that case the
		// amount shows as "0".
		payButton.setText(String.format(getResources().getString(R.string.pay_advance), cabResult.getCurrencySymbol() + " " + decimalFormat.format(cabResult.getAdvanceAmount())));

		// Coupon entry appears only when the provider is present and reports coupon support.
		// Otherwise the whole container is hidden and no coupon listener is attached.
		if (cabResult.getCabProvider() != null && cabResult.getCabProvider().isCouponSupported())
		{
			couponContainer.setVisibility(View.VISIBLE);
			// Reflects the booking's current coupon, so a redraw after applying or removing a
			// coupon switches between the entry field and the applied state.
			updateCouponState(booking.getCouponApplied());

			submitRemoveText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Checks the network before starting a loader, so no progress dialog is shown
					// when offline.
					if (!NetworkUtils.isConnected(IntercityPaymentActivity.this))
					{
						AppUtils.showNoInternetToast(IntercityPaymentActivity.this);
						return;
					}
					// Action 2 removes the applied coupon, action 1 applies the entered one
					if (StringUtils.isNotEmpty(booking.getCouponApplied()))
					{
						Bundle bundle = new Bundle();
						bundle.putString("KEY_COUPON_CODE", booking.getCouponApplied());
						bundle.putInt("KEY_ACTION", 2);
						// Both actions use loader id 1, so a new request replaces any coupon load
						// still in flight.
						getSupportLoaderManager().restartLoader(1, bundle, couponLoaderCallbacks).forceLoad();
					}
					else
					{
						String couponCode = couponCodeEdit.getText().toString();
						// An empty entry field does nothing: no request is made and no message is
						// shown.
						if (StringUtils.isNotEmpty(couponCode))
						{
							Bundle bundle = new Bundle();
							bundle.putString("KEY_COUPON_CODE", couponCode);
							bundle.putInt("KEY_ACTION", 1);
							getSupportLoaderManager().restartLoader(1, bundle, couponLoaderCallbacks).forceLoad();
						}
					}
				}
			});
		}
		else
		{
			couponContainer.setVisibility(View.GONE);
		}

		payButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Without a connection the user stays on this screen and sees the no-internet
				// toast.
				if (!NetworkUtils.isConnected(IntercityPaymentActivity.this))
				{
					AppUtils.showNoInternetToast(IntercityPaymentActivity.this);
					return;
				}
				Intent intent = new Intent(IntercityPaymentActivity.this, CabWebviewActivity.class);
				intent.putExtra("KEY_BOOKING", booking);
				intent.putExtra("KEY_CAB_RESULT", cabResult);

				// Tracking is sent before the next screen starts, using the provider id and trip
				// details from the booking.
				JalronoTracker.getInstance().sendEvent(IntercityPaymentActivity.this, TAG, "intercity_redirection", "provider", String.valueOf(booking.getProviderId()));
				CabAnalytics.trackIntercityRedirect(IntercityPaymentActivity.this, booking.getPickupAddress(), booking.getDropAddress(), booking.getProviderName(),
						booking.getProductType());

				startActivity(intent);
				// Finishing removes this screen from the back stack, so leaving the web view does
				// not return here.
				finish();
			}
		});

		moreDetailsText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The dialog receives the current cabResult, which includes any amounts changed by
				// a coupon.
				FareDetailDialog.newInstance(cabResult, searchRequest).show(getSupportFragmentManager(), FareDetailDialog.CLASS_NAME);
			}
		});
	}

	private LoaderManager.LoaderCallbacks<Coupon> couponLoaderCallbacks = new LoaderManager.LoaderCallbacks<Coupon>()
	{
		// Remembers whether the running request applies or removes a coupon, because
		// onLoadFinished does not receive the request bundle. Each onCreateLoader overwrites it.
		private int action;

		@Override
		public Loader<Coupon> onCreateLoader(int id, Bundle args)
		{
			// The progress dialog is shown here, when the loader is created, and dismissed in
			// onCouponLoaded once the result arrives.
			progressDialog = DialogHelper.showProgressDialog(IntercityPaymentActivity.this, "", true);
			action = args.getInt("KEY_ACTION");
			return new CouponLoader(IntercityPaymentActivity.this, booking.getProviderId(), null, args.getString("KEY_COUPON_CODE"), booking.getBookingId(),
					action);
		}

		@Override
		public void onLoadFinished(Loader<Coupon> loader, Coupon coupon)
		{
			onCouponLoaded(loader, coupon);

		}

		@Override
		public void onLoaderReset(Loader<Coupon> loader)
		{

		}

		public void onCouponLoaded(final Loader<Coupon> loader, Coupon coupon)
		{
			DialogHelper.dismissSafely(progressDialog);
			// A null coupon leaves the booking and the fares untouched and only shows a retry
			// message.
			if (coupon == null)
			{
				SuperToast.create(IntercityPaymentActivity.this, getResources().getString(R.string.retry_later_message), 3500, Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
				return;
			}
			// Action 1 means apply; any other value is treated as removal.
			if (action == 1)
			{
				if (coupon.isValid())
				{
					// The message stays empty when the category is missing or is neither
					// "DISCOUNT" nor "CASHBACK"; the success dialog is shown anyway.
					String message = "";
					if (StringUtils.isNotEmpty(coupon.getCategory()))
					{
						String currencySymbol = cabResult.getCurrencySymbol();
						if (coupon.getCategory().equals("DISCOUNT"))
						{
							// The currency symbol is joined to the amount without a space, unlike
							// the fare rows, which put a space between them.
							message = String.format(getResources().getString(R.string.discount_message), currencySymbol + coupon.getCouponAmount());
						}
						else if (coupon.getCategory().equals("CASHBACK"))
						{
							message = String.format(getResources().getString(R.string.cashback_message), currencySymbol + coupon.getCouponAmount());
						}
					}
					DialogHelper.createOkDialog(IntercityPaymentActivity.this, getResources().getString(R.string.coupon_applied_success), message, null);
					// The coupon code must be stored before updateFareDetails runs, so
					// updateCouponState switches the button to remove.
					booking.setCouponApplied(coupon.getCouponCode());
					// Only amounts that the response actually contains overwrite the current
					// values; null fields keep the previous fare.
					if (coupon.getAdvanceAmount() != null)
					{
						cabResult.setAdvanceAmount(coupon.getAdvanceAmount());
					}
					if (coupon.getEstimatedFare() != null)
					{
						cabResult.setEstimatedFare(coupon.getEstimatedFare());
					}
					// Redraws every row and the pay button with the discounted amounts.
					updateFareDetails();
				}
				else
				{
					SuperToast.create(IntercityPaymentActivity.this, getResources().getString(R.string.invalid_coupon_message), 3500,
							Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
				}
			}
			else
			{
				if (coupon.isValid())
				{
					SuperToast.create(IntercityPaymentActivity.this, getResources().getString(R.string.coupon_removed_success), 3500,
							Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
					// Clearing the code makes the next redraw show an empty entry field and the
					// submit label again.
					booking.setCouponApplied(null);
					if (coupon.getAdvanceAmount() != null)
					{
						cabResult.setAdvanceAmount(coupon.getAdvanceAmount());
					}
					if (coupon.getEstimatedFare() != null)
					{
						cabResult.setEstimatedFare(coupon.getEstimatedFare());
					}
					// Redraws the fares with the amounts returned for the booking without the
					// coupon.
					updateFareDetails();
				}
				else
				{
					// An invalid removal response keeps the coupon applied and the fares
					// unchanged.
					SuperToast.create(IntercityPaymentActivity.this, getResources().getString(R.string.retry_later_message), 3500,
							Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
				}
			}
		}
	};

	/**
	 * A non-empty code hides the entry field, shows the success text and labels the button for
	 * removal. An empty or null code restores the entry field and the submit label.
	 */
	private void updateCouponState(String couponCode)
	{
		if (StringUtils.isNotEmpty(couponCode))
		{
			couponCodeEdit.setVisibility(View.GONE);
			couponSuccessText.setVisibility(View.VISIBLE);
			couponSuccessText.setText(String.format(getResources().getString(R.string.coupon_success_message), couponCode));
			submitRemoveText.setText(getResources().getString(R.string.remove_caps));
		}
		else
		{
			couponCodeEdit.setVisibility(View.VISIBLE);
			// Clears any text typed before a coupon was applied, so the field is empty after
			// removal.
			couponCodeEdit.setText(null);
			couponSuccessText.setVisibility(View.GONE);
			submitRemoveText.setText(getResources().getString(R.string.submit_caps));
		}
	}
}
