/*
 * Shows a dialog listing every country from CountryList, each row with a flag image loaded over
 * the network and the country name. Tapping a row dismisses the dialog and hands the chosen
 * Country to the listener set through setSelectionListener. With no listener set, taps do nothing
 * and the dialog stays open; Cancel only dismisses. Rows are drawn by the nested adapter, which
 * reuses recycled row views through a holder stored in each view's tag.
 */
package com.jalrono.lib.auth.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.lib.auth.R;
import com.jalrono.lib.auth.signup.model.Country;
import com.jalrono.lib.auth.signup.model.CountryList;
import com.jalrono.lib.utils.NetworkUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CountryPickerDialog extends DialogFragment
{
	public static final String tagValue = "a";
	/**
	 * Used by the sign-up screen as the fragment manager tag when showing this dialog.
	 */
	public static final String classTag = CountryPickerDialog.class.getCanonicalName();

	/**
	 * Adapter for countries, to be used in {@link #countryList}.
	 */
	private CountryAdapter adapter;

	/**
	 * Listener to be notified for country selection events.
	 */
	private CountrySelectionListener selectionListener;

	/**
	 * List view to show all the countries.
	 */
	private ListView countryList;

	/**
	 * Factory method to create a new {@link CountryPickerDialog}.
	 * 
	 * @return A new instance of the dialog.
	 */
	public static CountryPickerDialog newInstance()
	{
		return new CountryPickerDialog();
	}

	/**
	 * Must be set before a row is tapped, or the selection is ignored. The listener is held only
	 * by this instance.
	 */
	public void setSelectionListener(CountrySelectionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Builds a new view on each call; the adapter is created only the first time this fragment
		// instance builds its dialog, and attached to each new list.
		View view = getActivity().getLayoutInflater().inflate(R.layout.auth_fragment_countries_dialog, null, false);
		// Must run before the adapter and click listener are attached, since it assigns the list
		// they are set on.
		bindViews(view);

		// The adapter survives repeated dialog builds on the same fragment instance, so the
		// country list is loaded only once per instance.
		if (adapter == null)
		{
			adapter = new CountryAdapter(getActivity(), R.layout.auth_coutry_row, CountryList.getAllCountries());
		}
		countryList.setAdapter(adapter);

		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// A tap with no listener neither dismisses nor selects. The adapter check guards
				// the getItem cast below.
				if (selectionListener != null && countryList.getAdapter() != null)
				{
					// Dismiss is requested before the listener is told, so the listener may open
					// other UI without this dialog still on top.
					dismiss();
					selectionListener.onCountrySelected(((Country) countryList.getAdapter().getItem(position)));
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismiss();
			}

		});
		builder.setView(view);
		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private void bindViews(View view)
	{
		countryList = (ListView) view.findViewById(R.id.lv_countries);
	}

	/**
	 * Binds Country items to rows inflated from the layout passed to the constructor. Views are
	 * recycled through a tag holder, so findViewById runs only once per inflated row.
	 */
	public static final class CountryAdapter extends ArrayAdapter<Country>
	{

		private int layoutResId;

		public CountryAdapter(Context context, int resource, List<Country> objects)
		{
			super(context, resource, objects);
			// Kept so getView can inflate the same row layout the superclass was given.
			layoutResId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Country country = getItem(position);
			CountryViewHolder holder;
			// A null convertView means no recycled row is available. A new row is inflated and its
			// holder is attached as the tag, which the else branch relies on.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResId, parent, false);
				holder = new CountryViewHolder();
				holder.flagView = (ImageView) convertView.findViewById(R.id.country_flag);
				holder.nameView = (TextView) convertView.findViewById(R.id.country_name);
                convertView.setTag(holder);
			}
			else
			{
				holder = (CountryViewHolder) convertView.getTag();
			}

			// For example, country code "in" gives the base URL followed by
			// /img/flags/country_in.png.
			String flagUrl = NetworkUtils.getBaseUrl() + "/img/flags/country_" + country.getCountryCode() + ".png";
			// The flag loads asynchronously into the holder's image view, so a recycled row's
			// image is replaced once the new request completes.
			Picasso.with(getContext()).load(flagUrl).into(holder.flagView);
			holder.nameView.setText(country.getName());

			return convertView;
		}

		/**
		 * Caches a row's flag and name views so getView does not look them up again.
		 */
		static final class CountryViewHolder
		{
			ImageView flagView;
			TextView nameView;
		}
	}

	/**
	 * Gets the Country chosen in the dialog, called just after the dialog is dismissed.
	 */
	public interface CountrySelectionListener
	{
		public void onCountrySelected(Country country);
	}
}
