/*
 * Serves a list of cities to a list or dropdown from its own lists, not the ArrayAdapter's
 * storage. getCount and getItem read the filtered list. The filter replaces that list on the main
 * thread and refreshes the views. Rows can carry a "popular" or "others" heading, decided by their
 * position in the filtered list.
 */
package com.jalrono.cabs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jalrono.cabs.R;
import com.jalrono.cabslib.search.models.CityEntity;

import java.util.ArrayList;
import java.util.List;

public final class CityAdapter extends ArrayAdapter implements Filterable {
	private Context context;
	private List<CityEntity> cities;
	/**
	 * Starts as the same list as cities; publishResults later swaps in the filtered list.
	 */
	private List<CityEntity> filteredCities;

	public CityAdapter(Context context, List<CityEntity> cities) {
		// Resource 0 and no items, because getView, getCount and getItem are all overridden and
		// the base data is never used.
		super(context, 0);
		this.context = context;
		this.cities = cities;
		this.filteredCities = cities;
	}

	@Override
	public int getCount() {
		return filteredCities.size();
	}

	@Override
	public Object getItem(int position) {
		return getCityAt(position);
	}

	public CityEntity getCityAt(int position) {
		return filteredCities.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_cities, null);
		}

		TextView popularHeading = (TextView) convertView.findViewById(R.id.tv_popular_heading);
		TextView otherHeading = (TextView) convertView.findViewById(R.id.tv_others_heading);

		TextView name = (TextView) convertView.findViewById(R.id.tv_city);
		TextView state = (TextView) convertView.findViewById(R.id.tv_state);

		name.setText(getCityAt(position).getCity());
		state.setText(getCityAt(position).getState());

		// Both headings are hidden first so that a recycled row does not keep one.
		popularHeading.setVisibility(View.GONE);
		otherHeading.setVisibility(View.GONE);

		// The popular heading is shown only on the first row. The others heading marks where other
		// cities begin: with two popular then two other cities, the headings appear on rows 0 and
		// 2 only.
		if (getCityAt(position).isPopular() && position == 0) {
			popularHeading.setVisibility(View.VISIBLE);
			popularHeading.setClickable(true);
		} else if (getCityAt(position).isOther() && position > 0 && !getCityAt(position - 1).isOther()) {
			otherHeading.setVisibility(View.VISIBLE);
			otherHeading.setClickable(true);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();

				// A null or empty constraint restores the full list.
				if(constraint==null || constraint.length()==0){
					filterResults.values = cities;
					filterResults.count = cities.size();
				}else{
					List<CityEntity> items = new ArrayList<CityEntity>();
					for (CityEntity city : cities) {
						// The match is a case-insensitive substring of the city name only, so "pu"
						// and "PU" match the same cities; the state is not searched.
						if (city.getCity().toLowerCase().contains(constraint.toString().toLowerCase())) {
							items.add(city);
						}
					}
					filterResults.values = items;
					filterResults.count = items.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the main thread and replaces the list that getCount and getView read,
				// then redraws.
				filteredCities = (List<CityEntity>) results.values;
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// For a chosen result, a null value yields empty text; otherwise the city name is
				// used.
				if(resultValue==null)
					return "";
				else
					return ((CityEntity) resultValue).getCity();
			}
		};

		return filter;
	}

}
