/*
 * Builds Google Maps marker icons for a booking, animates a vehicle marker's rotation and
 * position, and offers small text and coordinate helpers. The icon builders inflate a layout, fill
 * in a minute count, size and lay it out off-screen, then turn its drawing cache into a
 * BitmapDescriptor. animateMarker turns the marker toward its destination through rotateMarker,
 * then moves it in a straight line in latitude and longitude using the shared handler. When the
 * move ends it may pan the camera through moveCameraToMarker. The singleton holds that handler and
 * the one pending move, so a new move cancels the one still running.
 */
package com.jalrono.cabslib.booking.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalrono.cabslib.R;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.booking.models.Rider;

import java.text.ChoiceFormat;

public final class MapMarkers {

	private static MapMarkers instance;
	
	/**
	 * new Handler() binds to the looper of the thread that builds the singleton, so getInstance
	 * must first run on a thread with a looper, normally the main thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * The move animation currently posted on handler, kept so animateMarker can remove it before
	 * starting another.
	 */
	private Runnable animationRunnable;
	
	public static MapMarkers getInstance() {
		if (instance==null) {
			instance = new MapMarkers();
		}
		return instance;
	}
	
	public static BitmapDescriptor createWaitTimeMarker(Activity activity, Booking booking) {
    	
    	if (activity==null) {
    		return null;
    	}
    	
    	LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    	
    	LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_user_marker, null);

    	TextView tvWaitTime = (TextView) layout.findViewById(R.id.tv_wait_time);
    	TextView tvWaitTimeUnit = (TextView) layout.findViewById(R.id.tv_wait_time_unit);
    	
    	if (booking.getEta()!=null) {
    		
    		// intValue truncates, so an ETA of 2.7 shows as 2.
    		int waitTimeInMins = booking.getEta().intValue();
    		
    		tvWaitTime.setText(String.valueOf(waitTimeInMins));
    		// The limits are 0 and the next double after 1, so values up to 1 (and negatives,
    		// which fall below the first limit) give "min", and anything above 1 gives "mins": 1
    		// gives "min", 2 gives "mins".
    		tvWaitTimeUnit.setText(new ChoiceFormat(new double[]{0, ChoiceFormat.nextDouble(1)}, new String[]{"min", "mins"}).format(waitTimeInMins));
    	} else {
    		tvWaitTime.setText(null);
    		tvWaitTimeUnit.setText(null);
    	}
    	
    	layout.setDrawingCacheEnabled(true);
		// The view is never attached to a window, so it is measured with no constraints to its
		// natural size and laid out at that size before its drawing cache can be rendered.
		layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
		
		return BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(layout.getDrawingCache()));
    }

	public static BitmapDescriptor createDestinationMarker(Activity activity, Double tte) {
		
		if (activity==null) {
			return null;
		}
		
		BitmapDescriptor bitmapDescriptor;
		
		// Without a time to show, the plain destination drawable is used instead of an inflated
		// layout.
		if (tte==null) {
			bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_destination_marker);
		} else {
			
			LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    	LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.layout_destination_marker, null);
	
	    	TextView tvWaitTime = (TextView) layout.findViewById(R.id.tv_wait_time);
	    	TextView tvWaitTimeUnit = (TextView) layout.findViewById(R.id.tv_wait_time_unit);
	    	
	    	tvWaitTime.setText(String.valueOf(tte.intValue()));
	    	tvWaitTimeUnit.setText(new ChoiceFormat(new double[]{0, ChoiceFormat.nextDouble(1)}, new String[]{"min", "mins"}).format(tte.intValue()));
	    	
	    	layout.setDrawingCacheEnabled(true);
			layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
			
			bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(layout.getDrawingCache()));
		}
		return bitmapDescriptor;
    }
	
	public static void rotateMarker(final Marker marker, final float rotation) {
		
        // This is a local handler, not the shared field, so removeCallbacks in animateMarker does
        // not stop a rotation already running.
        final Handler handler = new Handler();
        
        final long start = SystemClock.uptimeMillis();
        final float startRotation = marker.getRotation();
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
 
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t runs linearly from 0 to 1 over 500 ms and is clamped at 1, so the last frame
                // lands exactly on the target rotation.
                float t = Math.min(1f, interpolator.getInterpolation((float) elapsed / duration));
                
                float toRotation = t * rotation + (1 - t) * startRotation;
                
                // Interpolated rotations below -180 are halved: -200 is set as -100.
                marker.setRotation(-toRotation>180 ? toRotation / 2 : toRotation);
                
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
	}

	public void animateMarker(final GoogleMap map, final Booking booking, final Marker marker, final LatLng startPosition, final LatLng destination) {

		boolean inProgress  = Booking.BookingStatus.IN_PROGRESS ==  booking.getBookingStatus();
		
		Location startLocation = new Location("start");
		startLocation.setLatitude(startPosition.latitude);
		startLocation.setLongitude(startPosition.longitude);
		
		Location finishLocation = new Location("finish");
		finishLocation.setLatitude(destination.latitude);
		finishLocation.setLongitude(destination.longitude);
		
		// Bearing is in degrees east of true north, from -180 to 180, and is compared directly
		// with the marker's current rotation.
		float bearing = startLocation.bearingTo(finishLocation);
		
		if (bearing!=marker.getRotation()) {
			rotateMarker(marker, bearing);
		}
		
	    final long start = SystemClock.uptimeMillis();
	    final Interpolator interpolator = new LinearInterpolator();

	    // The duration is 50 ms per metre, then capped: 100 m gives 5000 ms, which is kept while
	    // IN_PROGRESS but cut to 4000 otherwise.
	    long duration = Math.round(startLocation.distanceTo(finishLocation) * 50);
	    
	    // Duration scales with distance; capped at 29s during a ride, 4s otherwise
	    if (inProgress && duration>29000) {
	    	duration = 29000;
	    } else if (!inProgress && duration>4000) {
	    	duration = 4000;
	    }
	    
	    final long animationDuration = duration;
	    
	    // Cancels the previous move so two runnables do not take turns setting the marker
	    // position; the new move starts from startPosition, not from where the old one stopped.
	    if (animationRunnable!=null) {
	    	handler.removeCallbacks(animationRunnable);
	    }
	    
	    animationRunnable = new Runnable() {
	        @Override
	        public void run() {
	            long elapsed = SystemClock.uptimeMillis() - start;
	            float t = Math.min(1f, interpolator.getInterpolation((float) elapsed / animationDuration));
	            // This is a linear blend of the raw coordinates, so the path is straight in
	            // latitude and longitude rather than along a great circle.
	            double lng = t * destination.longitude + (1 - t) * startPosition.longitude;
	            double lat = t * destination.latitude + (1 - t) * startPosition.latitude;
	            marker.setPosition(new LatLng(lat, lng));
	
	            if (t < 1.0) {
	                // Post again 16ms later.
	                handler.postDelayed(this, 16);
	            } else {
	            	// The camera check runs once, only after the final frame.
	            	moveCameraToMarker(booking, map, marker);
	            }
	        }
	    };
	    
	    handler.post(animationRunnable);
	}


    private static void moveCameraToMarker(Booking booking, GoogleMap map, Marker marker) {

    	if (map==null) {
    		return;
    	}
    	
        // The camera follows the marker only during a ride that has no drop location; otherwise it
        // stays where it is.
        if (Booking.BookingStatus.IN_PROGRESS ==  booking.getBookingStatus() && booking.getDropLocation()==null) {

    		map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    	}
    }

	public static BitmapDescriptor getVehicleIcon(Booking booking) {
    	
    	BitmapDescriptor vehicleIcon;
    	
		// equalsIgnoreCase with a null car type is false, so an unknown or missing type gets the
		// generic cab icon.
		if ("AUTO".equalsIgnoreCase(booking.getCarType())) {
    		vehicleIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_auto);
    	} else if ("BIKE".equalsIgnoreCase(booking.getCarType())) {
    		vehicleIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bike);
    	} else {
    		vehicleIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_cab_marker);
    	}
		return vehicleIcon;
    }
    
    
    public static String getPoolingRidersText(Context context, Booking booking) {
    	
    	if (booking==null || booking.getRiders()==null) {
    		return null;
    	}
    	
    	Rider firstRider = null;
    	int activeRidersCount = 0;
    	
    	for (int i=0;i<booking.getRiders().size();i++) {
    		
    		Rider rider = booking.getRiders().get(i);
    		
    		// Only riders not yet dropped off are counted, and the first such rider in list order
    		// is the one named.
    		if (!rider.isDroppedOff()) { 
    		
	    		if (firstRider==null) {
	    			firstRider = rider;
	    		}
    		
	    		activeRidersCount++;
    		}
    	}
    	
    	
    	String riderNames = null;
    	
    	// Counts above 2 match no case and leave the result null.
    	switch(activeRidersCount){
    	case 0:
    		riderNames = context.getResources().getString(R.string.looking_for_rider);
    		break;
    	case 1:
    		// The rider's name is appended directly after the string resource, with no separator
    		// added here.
    		riderNames = firstRider != null ? context.getString(R.string.pooling_one_rider) + firstRider.getName() : "";
    		break;
    	case 2:
    		riderNames = String.format(context.getResources().getString(R.string.pooling_more_riders), activeRidersCount);
    		break;
    	}
		return riderNames;
    }
    
    
    public static LatLng toLatLng(double[] coordinates) {
    	if (coordinates!=null && coordinates.length==2) {
    		// The array holds longitude first, then latitude: {77.5, 12.9} becomes LatLng(12.9,
    		// 77.5), and any other length gives null.
    		return new LatLng(coordinates[1], coordinates[0]);
    	}
    	return null;
    }
}
