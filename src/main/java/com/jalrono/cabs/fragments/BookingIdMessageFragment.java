/*
 * Shows a confirmation message carrying a booking identifier and, when the OK label is tapped,
 * opens the bookings screen and closes the current activity. newInstance writes the identifier
 * into the arguments bundle under the same key that bindViews later reads, so the fragment must be
 * built through newInstance for getArguments to be non-null.
 */
package com.jalrono.cabs.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrono.cabs.BookingsActivity;
import com.jalrono.cabs.R;
import com.jalrono.lib.utils.AppTypefaces;

public class BookingIdMessageFragment extends Fragment {
	
	public static final String CLASS_NAME = BookingIdMessageFragment.class.getCanonicalName();
	public static final String TAG = "e";

	/**
	 * The identifier goes into the arguments bundle rather than a field, because the framework
	 * keeps arguments when it recreates the fragment.
	 */
	public static BookingIdMessageFragment newInstance(String bookingId) {

		Bundle arguments = new Bundle();
		arguments.putString("KEY_BOOKING_ID", bookingId);

		BookingIdMessageFragment instance = new BookingIdMessageFragment();
		instance.setArguments(arguments);

		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is not attached to container here, because the framework adds the returned view
		// itself.
		View view = inflater.inflate(R.layout.fragment_provider_search_message, container, false);
		bindViews(view);

		return view;
	}

	private void bindViews(View view) {

		final TextView message = (TextView)view.findViewById(R.id.tv_message);
		message.setTypeface(AppTypefaces.getRegularTypeface());

		final TextView bookingIdValue = (TextView)view.findViewById(R.id.tv_booking_id_val);
		bookingIdValue.setTypeface(AppTypefaces.getRegularTypeface());

		final TextView bookingIdText = (TextView)view.findViewById(R.id.tv_booking_id_text);
		bookingIdText.setTypeface(AppTypefaces.getRegularTypeface());
		
		final TextView ok = (TextView)view.findViewById(R.id.tv_ok);
		ok.setTypeface(AppTypefaces.getRegularTypeface());

		// Reads back the key written in newInstance.
		String bookingId = getArguments().getString("KEY_BOOKING_ID");
		bookingIdValue.setText(bookingId);
		

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The bookings screen is started before the host activity finishes, so pressing
				// back afterwards does not return to this message.
				startActivity(new Intent(getActivity(), BookingsActivity.class));
				getActivity().finish();
			}
		});
	}
}
