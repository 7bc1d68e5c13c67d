/*
 * Shows the booking confirmation screen. onCreate reads the Booking and CabResult from the intent
 * extras, then initViews binds the views and fills them in one pass. It shows the advance and the
 * remaining balance, the booking id, and a call action that dials the provider's number. The
 * balance row appears only when there is a positive advance and a positive estimated fare, and the
 * booking id and call rows are hidden when their values are empty.
 */
package com.jalrono.cabs.intercity.searchdetail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class IntercityThankyouActivity extends BaseAppCompatActivity
{
	private Booking booking;
	private CabResult cabResult;

	private TextView thanksText;
	private TextView advanceText, advanceValue, balanceText, balanceValue, bookingIdText, bookingIdValue, callVendorText;
	private LinearLayout advanceContainer, balanceContainer, bookingIdContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intercity_thankyou);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.thankyou);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		booking = (Booking) getIntent().getSerializableExtra("KEY_BOOKING");
		cabResult = (CabResult) getIntent().getSerializableExtra("KEY_CAB_RESULT");

		// initViews both binds and fills the views, reading cabResult and booking, so the extras
		// must be read before it runs.
		initViews();
	}

	private void initViews()
	{
		thanksText = (TextView) findViewById(R.id.tv_thanks);
		thanksText.setTypeface(AppTypefaces.getRegularTypeface());

		advanceText = (TextView) findViewById(R.id.tv_advance_text);
		advanceText.setTypeface(AppTypefaces.getRegularTypeface());

		advanceValue = (TextView) findViewById(R.id.tv_advance_value);
		advanceValue.setTypeface(AppTypefaces.getRegularTypeface());

		balanceText = (TextView) findViewById(R.id.tv_balance_text);
		balanceText.setTypeface(AppTypefaces.getRegularTypeface());

		balanceValue = (TextView) findViewById(R.id.tv_balance_value);
		balanceValue.setTypeface(AppTypefaces.getRegularTypeface());

		bookingIdText = (TextView) findViewById(R.id.tv_booking_id_text);
		bookingIdText.setTypeface(AppTypefaces.getRegularTypeface());

		bookingIdValue = (TextView) findViewById(R.id.tv_booking_id_val);
		bookingIdValue.setTypeface(AppTypefaces.getRegularTypeface());

		callVendorText = (TextView) findViewById(R.id.tv_call_vendor);
		callVendorText.setTypeface(AppTypefaces.getRegularTypeface());

		advanceContainer = (LinearLayout) findViewById(R.id.ll_advance_container);
		balanceContainer = (LinearLayout) findViewById(R.id.ll_balance_container);
		bookingIdContainer = (LinearLayout) findViewById(R.id.ll_booking_id_container);

		DecimalFormat decimalFormat = new DecimalFormat("###.##");
		String currencySymbol = cabResult.getCurrencySymbol();

		// Both amount rows start hidden and are shown only by the positive-value checks below.
		advanceContainer.setVisibility(View.GONE);
		balanceContainer.setVisibility(View.GONE);

		if (cabResult.getAdvanceAmount() > 0d)
		{
			advanceContainer.setVisibility(View.VISIBLE);
			double advance = cabResult.getAdvanceAmount();
			advanceValue.setText(currencySymbol + " " + decimalFormat.format(advance));
			if (cabResult.getEstimatedFare() > 0d)
			{
				balanceContainer.setVisibility(View.VISIBLE);
				// Balance is the estimated fare minus the advance; for example, 5000 - 1000 shows
				// as "4000".
				double balance = cabResult.getEstimatedFare() - advance;
				balanceValue.setText(currencySymbol + " " + decimalFormat.format(balance));
			}
		}

		if (StringUtils.isNotEmpty(booking.getBookingId()))
		{
			bookingIdValue.setText(booking.getBookingId());
		}
		else
		{
			// With no booking id, the whole row is hidden rather than shown blank.
			bookingIdContainer.setVisibility(View.GONE);
		}

		if (StringUtils.isNotEmpty(booking.getProviderNumber()))
		{
			callVendorText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String number = booking.getProviderNumber();
					String url;
					try
					{
						// URLEncoder turns spaces into "+", and the replace turns them into "%20".
						// A "+" in the original number is already encoded as "%2B", so only spaces
						// are affected: "98 765" becomes "98%20765".
						url = URLEncoder.encode(number, "UTF-8").replace("+", "%20");

						// ACTION_CALL places the call directly rather than opening the dialer,
						// which on Android requires the CALL_PHONE permission.
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + url)));
					}
					catch (UnsupportedEncodingException e)
					{
						// Java requires every platform to support UTF-8, so this branch is not
						// reached in practice.
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			// Without a provider number the call action is hidden and no listener is attached.
			callVendorText.setVisibility(View.GONE);
		}
	}
}
