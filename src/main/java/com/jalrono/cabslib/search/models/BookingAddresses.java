/*
 * Holds the pick-up and drop LatLngAddress pair plus the originEnabled flag, with static builders
 * from bookings, requests, places or raw addresses. The Booking, BookCabRequest and
 * CabSearchRequest builders set an address only when its text is non-empty, leaving that field
 * null otherwise.
 */
package com.jalrono.cabslib.search.models;

import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.common.location.LatLngAddress;
import com.jalrono.lib.utils.StringUtils;

import java.io.Serializable;

public class BookingAddresses implements Serializable {

	private static final long serialVersionUID = -3352567716613734975L;
	/**
	 * When false, PickDropFragment gives the pick-up row no tap handler. It starts false unless a
	 * builder or setter changes it.
	 */
	private boolean originEnabled;
	private LatLngAddress pickUp;
	private LatLngAddress drop;

	public boolean isOriginEnabled() {
		return originEnabled;
	}

	public void setOriginEnabled(boolean originEnabled) {
		this.originEnabled = originEnabled;
	}

	public LatLngAddress getPickUp() {
		return pickUp;
	}

	public void setPickUp(LatLngAddress pickUp) {
		this.pickUp = pickUp;
	}

	public LatLngAddress getDrop() {
		return drop;
	}

	public void setDrop(LatLngAddress drop) {
		this.drop = drop;
	}

	public static BookingAddresses build(Booking booking, boolean originEnabled) {
		BookingAddresses bookingAddresses = new BookingAddresses();
		bookingAddresses.setOriginEnabled(originEnabled);
		double[] pickUpLocation = booking.getPickUpLocation();
		if (pickUpLocation != null
				&& StringUtils.isNotEmpty(booking.getPickupAddress())) {
			// The arrays are read as longitude at index 0 and latitude at index 1, because index 1
			// fills the constructor slot that the other builders fill with a latitude.
			bookingAddresses.setPickUp(new LatLngAddress(pickUpLocation[1],
					pickUpLocation[0], booking.getPickupAddress()));
		}
		double[] dropLocation = booking.getDropLocation();
		if (dropLocation != null
				&& StringUtils.isNotEmpty(booking.getDropAddress())) {
			bookingAddresses.setDrop(new LatLngAddress(dropLocation[1],
					dropLocation[0], booking.getDropAddress()));
		}
		return bookingAddresses;
	}

	public static BookingAddresses build(BookCabRequest request) {
		BookingAddresses bookingAddresses = new BookingAddresses();
		// originEnabled is forced false here, whereas the CabSearchRequest builder forces it true.
		bookingAddresses.setOriginEnabled(false);
		if (StringUtils.isNotEmpty(request.getPickUpAddress())) {
			bookingAddresses.setPickUp(new LatLngAddress(request
					.getPickUpLatitude(), request.getPickUpLongitude(), request
					.getPickUpAddress()));
		}
		if (StringUtils.isNotEmpty(request.getDropAddress())) {
			bookingAddresses.setDrop(new LatLngAddress(
					request.getDropLatitude(), request.getDropLongitude(),
					request.getDropAddress()));
		}
		return bookingAddresses;
	}

	public static BookingAddresses build(CabSearchRequest request) {
		BookingAddresses bookingAddresses = new BookingAddresses();
		bookingAddresses.setOriginEnabled(true);
		if (StringUtils.isNotEmpty(request.getAddress())) {
			bookingAddresses.setPickUp(new LatLngAddress(
					request.getLatitude(), request.getLongitude(), request
							.getAddress()));
		}
		if (StringUtils.isNotEmpty(request.getDestinationAddress())) {
			bookingAddresses.setDrop(new LatLngAddress(request.getDestinationLatitude(),
					request.getDestinationLongitude(),
					request.getDestinationAddress()));
		}
		return bookingAddresses;
	}

	/**
	 * Both addresses are stored as given, nulls included.
	 */
	public static BookingAddresses build(LatLngAddress pickUp,
			LatLngAddress drop, boolean originEnabled) {
		BookingAddresses bookingAddresses = new BookingAddresses();
		bookingAddresses.setOriginEnabled(originEnabled);
		bookingAddresses.setPickUp(pickUp);
		bookingAddresses.setDrop(drop);
		return bookingAddresses;
	}

	/**
	 * Only the pick-up is set, with no empty-address check, and originEnabled stays false.
	 */
	public static BookingAddresses build(PlacesEntity placesEntity) {
		BookingAddresses bookingAddresses = new BookingAddresses();
		bookingAddresses.setPickUp(new LatLngAddress(placesEntity
				.getLatitude(), placesEntity.getLongitude(), placesEntity
				.getAddress()));
		return bookingAddresses;
	}
}
