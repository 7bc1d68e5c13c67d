/*
 * Shows a booking's pick-up and drop addresses in two tappable rows and lets the user replace or
 * remove them. onCreate reads the factory arguments, onViewCreated binds the views and renders
 * both rows, and a tap opens PlacesAutoCompleterFragment over android.R.id.content. Its callback
 * sends a pick-up to onPickUpSelected and checks a drop with isDistanceValid. Either result is
 * then written into the shared BookingAddresses before the PickDropListener hears of it. The
 * public update methods write into bound views, so they expect onViewCreated to have run.
 */
package com.jalrono.cabslib.search.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.common.helpers.CabUtils;
import com.jalrono.cabslib.common.location.LatLngAddress;
import com.jalrono.cabslib.search.fragments.PlacesAutoCompleterFragment.Mode;
import com.jalrono.cabslib.search.fragments.PlacesAutoCompleterFragment.PlacesSelectionListener;
import com.jalrono.cabslib.search.models.BookingAddresses;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.StringUtils;

public class PickDropFragment extends Fragment {

	public static final String TAG = "e";

	public static final String CANONICAL_NAME = PickDropFragment.class
			.getCanonicalName();

	/**
	 * The model is edited in place. An instance handed to setBookingAddresses is kept by
	 * reference, so its owner sees the pick-up and drop changes.
	 */
	private BookingAddresses bookingAddresses;
	private TextView pickUpLine1;
	private TextView pickUpLine2;
	private TextView dropLine1;
	private TextView dropLine2;
	private ImageView removeDropButton;
	private RelativeLayout pickUpContainer;
	private RelativeLayout dropContainer;
	private PickDropListener listener;
	/**
	 * The three flags read true when the arguments lack their keys. The three-argument newInstance
	 * never writes destinationEditable, so that flag stays true there.
	 */
	private boolean pickUpEditable;
	private boolean destinationEditable;
	private boolean destinationRemovable;
	/**
	 * Both strings are optional and null when absent. isDistanceValid and clearDrop then fall back
	 * to string resources.
	 */
	private String validDistanceError;
	private String dropAddressHint;

	/**
	 * onLocationSelected carries the CabResult given to launchPlacesSearch, and a drop rejected by
	 * the distance check never reaches it. onDropCleared fires only from onDropRemoved, not from
	 * internal clears.
	 */
	public interface PickDropListener {

		void onLocationSelected(PlacesEntity placesEntity, Mode mode,
				CabResult cabResult);

		void onDropCleared();

		void onPlacesDismissed();
	}

	/**
	 * Writes only the addresses, so onCreate reads all three flags as true.
	 */
	public static PickDropFragment newInstance(BookingAddresses bookingAddresses) {
		PickDropFragment pickDropFragment = new PickDropFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("KEY_BOOKING_ADDRESSES",
				bookingAddresses);
		pickDropFragment.setArguments(bundle);
		return pickDropFragment;
	}

	public static PickDropFragment newInstance(
			BookingAddresses bookingAddresses, boolean pickUpEditable,
			boolean destinationEditable, boolean destinationRemovable) {
		PickDropFragment pickDropFragment = PickDropFragment
				.newInstance(bookingAddresses);
		Bundle bundle = pickDropFragment.getArguments();
		bundle.putBoolean("KEY_PICKUP_EDITABLE", pickUpEditable);
		bundle.putBoolean("KEY_DESTINATION_EDITABLE",
				destinationEditable);
		bundle.putBoolean("KEY_DESTINATION_REMOVABLE",
				destinationRemovable);
		pickDropFragment.setArguments(bundle);
		return pickDropFragment;
	}

	/**
	 * Same as the four-argument factory, except that the drop row keeps its default of editable.
	 */
	public static PickDropFragment newInstance(
			BookingAddresses bookingAddresses, boolean pickUpEditable,
			boolean destinationRemovable) {
		PickDropFragment pickDropFragment = PickDropFragment
				.newInstance(bookingAddresses);
		Bundle bundle = pickDropFragment.getArguments();
		bundle.putBoolean("KEY_PICKUP_EDITABLE", pickUpEditable);
		bundle.putBoolean("KEY_DESTINATION_REMOVABLE",
				destinationRemovable);
		pickDropFragment.setArguments(bundle);
		return pickDropFragment;
	}

	public void setListener(PickDropListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments every field keeps its Java default: null model and strings, and false
		// for all three flags.
		if (getArguments() != null) {
			bookingAddresses = (BookingAddresses) getArguments()
					.getSerializable("KEY_BOOKING_ADDRESSES");
			dropAddressHint = getArguments().getString(
					"KEY_DROP_ADDRESS_HINT");
			validDistanceError = getArguments().getString(
					"KEY_VALID_DISTANCE_ERROR");
			pickUpEditable = getArguments().getBoolean(
					"KEY_PICKUP_EDITABLE", true);
			destinationEditable = getArguments().getBoolean(
					"KEY_DESTINATION_EDITABLE", true);
			destinationRemovable = getArguments().getBoolean(
					"KEY_DESTINATION_REMOVABLE", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cab_fragment_pick_drop, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding must come first because the refresh writes into the views that bindViews looks
		// up.
		bindViews(view);
		refreshViews();
	}

	private void refreshViews() {
		updatePickUpViews();
		updateDropViews();
	}

	/**
	 * A null place only re-renders the row. Otherwise an existing drop is checked against the new
	 * pick-up first. For example, a distance of 300 fails the under-500 test, shows a toast and
	 * clears the drop, yet the pick-up is still stored.
	 */
	public void onPickUpSelected(PlacesEntity placesEntity) {
		if (bookingAddresses == null) {
			return;
		}
		if (placesEntity != null) {
			if (bookingAddresses.getDrop() != null
					&& StringUtils.isNotEmpty(bookingAddresses.getDrop()
							.getAddress())) {
				if (!isDistanceValid(placesEntity.getLatitude(),
						placesEntity.getLongitude(), bookingAddresses.getDrop()
								.getLatitude(), bookingAddresses.getDrop()
								.getLongitude())) {
					clearDrop();
				}
			}
			bookingAddresses.setPickUp(LatLngAddress
					.fromPlacesEntity(placesEntity));
		}
		updatePickUpViews();
	}

	/**
	 * A null argument is ignored, so the previous model stays on screen.
	 */
	public void setBookingAddresses(BookingAddresses bookingAddresses) {
		if (bookingAddresses == null) {
			return;
		}
		this.bookingAddresses = bookingAddresses;
		refreshViews();
	}

	/**
	 * A null result from splitLatLng puts a placeholder in line one and leaves line two unchanged.
	 * A successful split also reveals the drop container.
	 */
	private void updatePickUpViews() {
		if (bookingAddresses != null && bookingAddresses.getPickUp() != null
				&& StringUtils.isNotEmpty(bookingAddresses.getPickUp().getAddress())) {
			String[] spiltAddress = CabUtils
					.splitLatLng(bookingAddresses.getPickUp().getAddress());
			if (spiltAddress != null) {
				pickUpLine1.setText(spiltAddress[0]);
				pickUpLine2.setText(spiltAddress[1]);
				LinearLayout dropContainer = (LinearLayout) getView()
						.findViewById(R.id.drop_container);
				dropContainer.setVisibility(View.VISIBLE);
			} else {
				pickUpLine1.setText("Select location");
			}
		}
		// These flags only ever disable the rows and nothing re-enables them, so a disabled row
		// stays disabled for the life of the view.
		if (!pickUpEditable) {
			pickUpContainer.setClickable(false);
			pickUpContainer.setEnabled(false);
		}
		if (!destinationEditable) {
			dropContainer.setClickable(false);
			dropContainer.setEnabled(false);
		}
	}

	/**
	 * Stores the drop without the distance check that the picker callback applies.
	 */
	public void onDropSelected(PlacesEntity placesEntity) {
		bookingAddresses.setDrop(LatLngAddress.fromPlacesEntity(placesEntity));
		updateDropViews();
	}

	/**
	 * A drop with an address is drawn in black, with the remove button shown only if
	 * destinationRemovable is set. A drop with an empty address goes through clearDrop and becomes
	 * null in the model.
	 */
	private void updateDropViews() {
		if (bookingAddresses.getDrop() != null
				&& StringUtils.isNotEmpty(bookingAddresses.getDrop().getAddress())) {
			String[] spiltAddress = CabUtils
					.splitLatLng(bookingAddresses.getDrop().getAddress());
			dropLine1.setText(spiltAddress[0]);
			dropLine2.setText(spiltAddress[1]);
			dropLine1.setTextColor(Color.BLACK);
			dropLine2.setTextColor(Color.BLACK);
			if (destinationRemovable) {
				removeDropButton.setVisibility(View.VISIBLE);
			} else {
				removeDropButton.setVisibility(View.GONE);
			}
		} else {
			clearDrop();
		}
	}

	/**
	 * Unlike clearDrop alone, this also notifies the listener.
	 */
	public void onDropRemoved() {
		clearDrop();
		if (listener != null) {
			listener.onDropCleared();
		}
	}

	/**
	 * Resets the row to its label, its hint or fallback text, gray text and a hidden button, then
	 * nulls the drop in the model.
	 */
	private void clearDrop() {
		dropLine1.setText(R.string.drop_location);
		if (StringUtils.isNotEmpty(dropAddressHint)) {
			dropLine2.setText(dropAddressHint);
		} else {
			dropLine2.setText(R.string.get_fare_estimate);
		}
		dropLine1.setTextColor(getResources().getColor(R.color.gray_medium));
		dropLine2.setTextColor(getResources().getColor(R.color.gray_medium));
		removeDropButton.setVisibility(View.GONE);
		bookingAddresses.setDrop(null);
	}

	private void bindViews(View view) {
		pickUpLine1 = (TextView) view
				.findViewById(R.id.tv_pick_up_address_line_1);
		pickUpLine1.setTypeface(AppTypefaces.getRegularTypeface());
		pickUpLine2 = (TextView) view
				.findViewById(R.id.tv_pick_up_address_line_2);
		pickUpLine2.setTypeface(AppTypefaces.getRegularTypeface());
		dropLine1 = (TextView) view.findViewById(R.id.tv_drop_address_line_1);
		dropLine1.setTypeface(AppTypefaces.getRegularTypeface());
		dropLine2 = (TextView) view.findViewById(R.id.tv_drop_address_line_2);
		dropLine2.setTypeface(AppTypefaces.getRegularTypeface());
		removeDropButton = (ImageView) view.findViewById(R.id.iv_remove_drop);
		pickUpContainer = (RelativeLayout) view
				.findViewById(R.id.rl_pick_up_address);
		dropContainer = (RelativeLayout) view.findViewById(R.id.rl_drop_address);

		removeDropButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onDropRemoved();
			}
		});
		// The pick-up row gets a tap handler only when the model allows origin changes, while the
		// drop row is always wired.
		if (bookingAddresses.isOriginEnabled()) {
			pickUpContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					launchPlacesSearch(Mode.PICK_UP_LOCATION, null);
				}
			});
		}

		dropContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchPlacesSearch(Mode.DROP_LOCATION, null);
			}
		});
	}

	/**
	 * Does nothing without an activity or while a picker tagged PICKER_TAG is attached, which
	 * stops repeated taps from stacking pickers. The picker is centred on the pick-up when there
	 * is one.
	 */
	public void launchPlacesSearch(Mode mode, final CabResult cabResult) {
		if (getActivity() == null) {
			return;
		}
		PlacesAutoCompleterFragment fragment = (PlacesAutoCompleterFragment) getActivity()
				.getSupportFragmentManager()
				.findFragmentByTag(PlacesAutoCompleterFragment.PICKER_TAG);
		if (fragment == null) {
			PlacesAutoCompleterFragment placesSearchFragment = null;
			if (bookingAddresses == null
					|| bookingAddresses.getPickUp() == null) {
				placesSearchFragment = PlacesAutoCompleterFragment
						.newInstance(mode);
			} else {
				placesSearchFragment = PlacesAutoCompleterFragment.newInstance(
						bookingAddresses.getPickUp().getLatitude(),
						bookingAddresses.getPickUp().getLongitude(), mode,
						false);
			}
			placesSearchFragment
					.setListener(new PlacesSelectionListener() {
						@Override
						public void onPlaceSelected(
								PlacesEntity placesEntity, Mode mode) {
							if (mode.equals(Mode.PICK_UP_LOCATION)) {
								onPickUpSelected(placesEntity);
							}
							if (mode.equals(Mode.DROP_LOCATION)) {
								// A drop needs a pick-up and a valid distance. Returning here also
								// skips the listener call below.
								if (bookingAddresses.getPickUp() == null
										|| !isDistanceValid(
												bookingAddresses
														.getPickUp()
														.getLatitude(),
												bookingAddresses
														.getPickUp()
														.getLongitude(),
												placesEntity.getLatitude(),
												placesEntity.getLongitude())) {
									return;
								}
								// Clearing first resets the colours and the remove button before
								// the new drop is stored and redrawn.
								clearDrop();
								bookingAddresses.setDrop(LatLngAddress
										.fromPlacesEntity(placesEntity));
								updateDropViews();
							}
							if (listener != null) {
								listener.onLocationSelected(placesEntity,
										mode, cabResult);
							}
						}

						@Override
						public void onUpdateRequested(Double latitude,
								Double longitude, Mode mode) {
							if (getActivity() != null) {
								// Opens another picker at the requested coordinates with this same
								// listener. It is tagged THIRD_ARG_KEY, so the PICKER_TAG check in
								// launchPlacesSearch does not see it.
								PlacesAutoCompleterFragment newFragment = PlacesAutoCompleterFragment
										.newInstance(latitude, longitude,
												mode, false);
								newFragment.setListener(this);
								getActivity().getSupportFragmentManager()
										.beginTransaction()
										.add(android.R.id.content, newFragment,
												PlacesAutoCompleterFragment.THIRD_ARG_KEY)
										.addToBackStack(PlacesAutoCompleterFragment.THIRD_ARG_KEY)
										.commitAllowingStateLoss();
							}
							if (listener != null) {
							}
						}

						@Override
						public void onSelectionCleared() {
							if (getActivity() != null) {
								PlacesAutoCompleterFragment placesAutocompleterFragment = (PlacesAutoCompleterFragment) getActivity()
										.getSupportFragmentManager()
										.findFragmentByTag(PlacesAutoCompleterFragment.PICKER_TAG);
								if (placesAutocompleterFragment != null) {
									placesAutocompleterFragment
											.refreshHomeAndWorkCards();
								}
							}
							if (listener != null) {
							}
						}

						@Override
						public void onCurrentLocationSelected() {
							listener.onPlacesDismissed();
						}
					});
			// Slides in from the bottom and out when popped. The back-stack entry lets Back
			// dismiss the picker, and commitAllowingStateLoss lets the commit run after the
			// activity has saved its state.
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_bottom, 0, 0,
							R.anim.slide_out_bottom)
					.add(android.R.id.content, placesSearchFragment,
							PlacesAutoCompleterFragment.PICKER_TAG)
					.addToBackStack(PlacesAutoCompleterFragment.PICKER_TAG)
					.commitAllowingStateLoss();
		}
	}

	/**
	 * Shows a toast and returns false when pick-up and drop are too close
	 * together or too far apart.
	 */
	private boolean isDistanceValid(double pick_lat, double pick_lng,
			double drop_lat, double drop_lng) {
		// A distance of 450 gives the same-place toast, and 70000 gives the too-far toast, using
		// validDistanceError if set. Values from 500 through 60000 inclusive pass.
		double distance = CabUtils.distanceBetween(pick_lat, pick_lng,
				drop_lat, drop_lng);
		if (distance < 500) {
			Toast.makeText(
					getActivity(),
					getResources().getString(
							R.string.same_pick_up_drop_for_fare_estimate),
					Toast.LENGTH_LONG).show();
			return false;
		} else if (distance > 60000) {
			if (StringUtils.isNotEmpty(validDistanceError)) {
				Toast.makeText(getActivity(), validDistanceError,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						getActivity(),
						getResources().getString(
								R.string.large_travel_distance_fare_estimate),
						Toast.LENGTH_LONG).show();
			}
			return false;
		} else {
			return true;
		}

	}
}
