package com.jalrono.cabs.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.cabs.R;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.DateUtils;

import java.util.Calendar;

/**
 * This dialog is used to show date and time picker,
 * respectively.
 *
 */
public final class DateTimePickerDialog extends Dialog {
	/**
	 * Date time shown in the pickers and updated
	 * with the chosen values.
	 */
	private Calendar calendar;
	private boolean showTime;
	/**
	 * Date time picker view.
	 */
	private View contentView;
	
	/* 
	 * Controls used
	 */
	/**
	 * Add click listener to this button. If
	 * user clicks on this button,
	 * {@link OnDateTimeSetListener} is called.
	 */
	private TextView doneButton;
	/**
	 * To allow user to pick date.
	 */
	private DatePicker datePicker;
	/**
	 * To allow user to pick time.
	 */
	private TimePicker timePicker;
	
	/**
	 * Inflates the layout.
	 */
	private LayoutInflater inflater;
	/**
	 * @see OnDateTimeSetListener
	 */
	private OnDateTimeSetListener listener;
	
	private int minuteInterval = 15;
	
	private boolean updatingMinute = false;
	
	private ProductType productType;
	
	/**
	 * This listener allows user to know when
	 * date time is set.
	 *
	 */
	public interface OnDateTimeSetListener {
		/**
		 * Called when date time is set.
		 * 
		 * @param cal {@link Calendar} <code>cal</code>
		 * 	will have date as chosen by user from
		 * 	date picker. It will also have time
		 * 	set, as present in time picker.
		 */
		void onDateTimeSet(Calendar cal);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	public DateTimePickerDialog(Context context, Calendar cal, ProductType pt, String title) {
		this(context, cal, pt, title, true);
	}
	
	/**
	 * Calendar <code>cal</code> must have date
	 * and time set, which would be by default
	 * set into date picker and time picker
	 * respectively.
	 * 
	 * @param context Used to inflate layout using
	 * 	{@link LayoutInflater}
	 * @param cal Date time
	 * @param pt Product type; intracity rides get their time validated
	 * @param title Dialog title
	 * @param showTime Whether the time picker is shown
	 */
	public DateTimePickerDialog(Context context, Calendar cal, ProductType pt, String title,
			boolean showTime) {
		super(context);
		
		inflater = LayoutInflater.from(context);
		
		contentView = inflater.inflate(
				R.layout.layout_date_time_picker, null, false);
		
		// Holds the caller's Calendar itself, not a copy. setupViews may add an hour to it and
		// Done overwrites it, so the caller sees both changes.
		this.calendar = cal;
		this.productType = pt;
		this.showTime = showTime;
		
		setCancelable(true);
		setContentView(contentView);
		setTitle(title);
		setupViews();
	}

	/**
	 * @param listener the listener to set
	 */
	public void setOnDateTimeSetListener(
			OnDateTimeSetListener listener) {
		this.listener = listener;
	}
	
	private void setupViews() {
		datePicker = (DatePicker)
			contentView.findViewById(R.id.date_picker);
		datePicker.setCalendarViewShown(false);
		datePicker.init(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
			}
		});
		
		timePicker = (TimePicker)
				contentView.findViewById(R.id.time_picker);
		// The listener is attached before the initial hour and minute are set, so those calls pass
		// through it too. roundMinute only returns multiples of 15, which the listener leaves
		// unchanged.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Set while this listener writes the minute back, so the change that write
				// triggers is ignored instead of snapping again.
				if(updatingMinute){
					return;
				}
				// Snap the minute to the interval
				if(minute % minuteInterval != 0) {
		            // A minute one past a boundary counts as stepping up and jumps to the next
		            // boundary; anything else snaps down. With interval 15, 16 gives 30, 7 gives 0
		            // and 59 gives 45. 46 gives 60, which wraps to 0 without changing the hour.
		            int minuteFloor = minute - (minute % minuteInterval);
		            minute = minuteFloor + (minute == minuteFloor + 1 ? minuteInterval : 0);
		            if(minute == 60) {
		                minute = 0;
		            }
		            updatingMinute = true;
		            timePicker.setCurrentMinute(minute);
		            updatingMinute = false;
		        }
			}
		});
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		int minute = roundMinute(calendar.get(Calendar.MINUTE));
		timePicker.setCurrentMinute(minute);
		// Move time picker to next hour if the minute was rounded to 0
		if (minute == 0) {
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			if (showTime) {
				datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
			}
		}
		
		// The time picker is hidden but still read on Done, so the result keeps the rounded time
		// taken from the Calendar.
		if (!showTime) {
			timePicker.setVisibility(View.GONE);
		}
		
		doneButton = (TextView) contentView.findViewById(R.id.tv_done);
		doneButton.setTypeface(AppTypefaces.getRegularTypeface());
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a listener, Done does nothing and the dialog stays open.
				if (listener != null) {
					/*
					 * The "calendar" object passed into the
					 * constructor is updated with the pickers
					 * values and handed to the listener.
					 */
					calendar.set(datePicker.getYear(), datePicker.getMonth(),
							datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
					if(productType != ProductType.INTRACITY) {
						listener.onDateTimeSet(calendar);
						dismiss();
					} else { //only in case of ProductType.INTRACITY, validate the ride timings
						// Intracity times are checked against 65 minutes ahead (65*60 = 3900 s)
						// and 60 days out (60*24*60*60 = 5,184,000 s). On rejection a toast is
						// shown and the dialog stays open. When both checks fail, only the time
						// message appears.
						if(DateUtils.isAheadBySeconds(calendar.getTime(), 65 * 60) 
								&& DateUtils.isWithinSeconds(calendar.getTime(), 60 * 24 * 60 * 60)) {
							 listener.onDateTimeSet(calendar);
							 dismiss();
						} else if(!DateUtils.isAheadBySeconds(calendar.getTime(), 65 * 60)) {
							SuperToast.create(DateTimePickerDialog.this.getContext(), getContext().getResources().getString(R.string.select_proper_time),
								2750, com.github.johnpersano.supertoasts.util.Style
								.getStyle(2, SuperToast.Animations.FLYIN)).show();
						} else if(!DateUtils.isWithinSeconds(calendar.getTime(), 60 * 24 * 60 * 60)) {
							SuperToast.create(DateTimePickerDialog.this.getContext(), getContext().getResources().getString(R.string.select_proper_date),
								2750, com.github.johnpersano.supertoasts.util.Style
								.getStyle(2, SuperToast.Animations.FLYIN)).show();
						}
					}
					
				}
			}
		});
	}
	
	/**
	 * Rounds to a quarter hour. 0 to 15 give 15, 16 to 30 give 30 and 31 to 45 give 45. 46 to 60
	 * give 0, which the caller turns into the next hour.
	 */
	private int roundMinute(int minute) {
		if (minute != 0 && minute >15) {
			if (minute >15 && minute <=30) {
				minute = 30;
			}
			else if (minute >30 && minute <=45) {
				minute = 45;
			}
			else if (minute >45 && minute <= 60) {
				minute = 0;
			}
		} else {
			minute = 15;
		}
		return minute;
	}
}
