/*
 * Lists cities the user can pick for a FROM, TO or VIA slot and narrows the list as they type. For
 * FROM it loads every city with CityLoader under loader id 2. Other types load the cities linked
 * to cityXid with the nested CityListLoader under id 1, and do so only when that xid is not empty.
 * Both loaders pass their results to showCities, which fills or refills the adapter and then
 * reapplies the current search text. Tapping a row hands cityType, index and the city to the
 * listener set through setCitySelectedListener, hides the keyboard and pops this fragment.
 */
package com.jalrono.cabs.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalrono.cabs.R;
import com.jalrono.cabs.adapters.CityAdapter;
import com.jalrono.cabs.intercity.loader.CityLoader;
import com.jalrono.cabslib.common.helpers.UrlBuilder;
import com.jalrono.cabslib.search.CabJsonParser;
import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.JsonUtils;
import com.jalrono.lib.utils.StringUtils;
import com.jalrono.lib.utils.http.HttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityAutoCompleterFragment extends Fragment {

	public static final String TAG = CityAutoCompleterFragment.class.getSimpleName();
	public static final String CANONICAL_NAME = CityAutoCompleterFragment.class.getCanonicalName();

	private EditText searchField;

	private ListView listView;

	private ProgressBar progressBar;

	/**
	 * Picks which loader initViews starts and is handed back unchanged to the listener.
	 */
	private CityType cityType;

	private String hint;

	private String cityXid;

	/**
	 * Not used here beyond being passed back in onCitySelected, so the caller can tell which of
	 * its slots the choice is for.
	 */
	private int index;

	/**
	 * Must be set before a row is tapped; while it is null, selectCity does nothing and the
	 * fragment stays open.
	 */
	private CityAutoCompleterFragment.OnCitySelectedListener citySelectedListener;

	private CityAdapter adapter;

	private RelativeLayout noResultsView;

	private ProductType productType;

	public static CityAutoCompleterFragment newInstance(CityType cityType, int index, String hint, ProductType productType,
			String cityXid) {
		Bundle args = new Bundle();
		args.putSerializable("KEY_CITY_TYPE", cityType);
		args.putInt("KEY_INDEX", index);
		args.putString("KEY_HINT", hint);
		args.putString("KEY_CITY_XID", cityXid);
		args.putSerializable("KEY_PRODUCT_TYPE_ENUM", productType);

		CityAutoCompleterFragment citySelectFragment = new CityAutoCompleterFragment();
		citySelectFragment.setArguments(args);
		return citySelectFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			Bundle args = getArguments();
			cityType = (CityType) args.getSerializable("KEY_CITY_TYPE");
			index = args.getInt("KEY_INDEX");
			hint = args.getString("KEY_HINT");
			cityXid = args.getString("KEY_CITY_XID");
			productType = (ProductType) args.getSerializable("KEY_PRODUCT_TYPE_ENUM");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_city_auto_completer, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		// Set after initViews, because searchField is first assigned there.
		searchField.setHint(hint);
		AppUtils.showKeyboard(getActivity(), searchField);
	}

	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.lv_cities);
		noResultsView = (RelativeLayout) view.findViewById(R.id.rl_no_results);
		noResultsView.setVisibility(View.GONE);
		searchField = (EditText) view.findViewById(R.id.et_city);
		searchField.setTypeface(AppTypefaces.getRegularTypeface());
		searchField.setFocusable(true);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_search);

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit re-runs the adapter filter with the whole current text, not only the
				// changed part.
				filterCities(s);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows for which getCityAt returns null are ignored.
				if (adapter != null && adapter.getCityAt(position) != null) {
					selectCity(adapter.getCityAt(position));
				}
			}
		});

		// TO and VIA both fall into default; with a null or empty xid no load starts and the list
		// stays empty.
		switch (cityType) {
		case FROM:
			loadAllCities(productType);
			break;
		default:
			if (StringUtils.isNotEmpty(cityXid)) {
				loadCitiesByXid(cityXid, productType);
			}
		}
	}

	private void loadAllCities(ProductType productType) {
		// Stays visible until showCities hides it when the loader delivers.
		progressBar.setVisibility(View.VISIBLE);
		Bundle fromCitiesLoaderBundle = new Bundle();
		fromCitiesLoaderBundle.putSerializable("KEY_PRODUCT_TYPE_ENUM", productType);
		// Uses id 2 so it never replaces the connected-cities loader, which uses id 1.
		getLoaderManager()
			.restartLoader(2, fromCitiesLoaderBundle, fromLoaderCallbacks).forceLoad();
	}

	private android.support.v4.app.LoaderManager.LoaderCallbacks<List<CityEntity>> fromLoaderCallbacks = new android.support.v4.app.LoaderManager.LoaderCallbacks<List<CityEntity>>() {

		@Override
		public Loader<List<CityEntity>> onCreateLoader(int id, Bundle bundle) {
			return new CityLoader(getActivity(), (ProductType) bundle.getSerializable("KEY_PRODUCT_TYPE_ENUM"));
		}

		@Override
		public void onLoadFinished(Loader<List<CityEntity>> loader, List<CityEntity> cities) {
			showCities(cities);
		}

		@Override
		public void onLoaderReset(Loader<List<CityEntity>> loader) {

		}
	};

	/**
	 * Loads the places for the given city xid and shows them in the list view.
	 * 
	 * @param cityXid
	 *            identifies the city
	 */
	private void loadCitiesByXid(String cityXid, ProductType productType) {
		progressBar.setVisibility(View.VISIBLE);
		Bundle citiesLoaderBundle = new Bundle();
		citiesLoaderBundle.putString("KEY_CITY_XID", cityXid);
		citiesLoaderBundle.putSerializable("KEY_PRODUCT_TYPE_ENUM", productType);
		getLoaderManager()
			.restartLoader(1, citiesLoaderBundle, toLoaderCallbacks).forceLoad();
	}

	private LoaderManager.LoaderCallbacks<List<CityEntity>> toLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<CityEntity>>() {

		@Override
		public Loader<List<CityEntity>> onCreateLoader(int id, Bundle bundle) {
			// The xid and product type come from the bundle built in loadCitiesByXid, not from the
			// fragment fields.
			return new CityListLoader(getActivity(), bundle.getString("KEY_CITY_XID"),
					(ProductType) bundle.getSerializable("KEY_PRODUCT_TYPE_ENUM"));
		}

		@Override
		public void onLoadFinished(Loader<List<CityEntity>> loader, List<CityEntity> cities) {
			showCities(cities);
		}

		@Override
		public void onLoaderReset(Loader<List<CityEntity>> loader) {

		}
	};

	/**
	 * Being a static nested class, it holds no implicit reference to the fragment, so the
	 * background load cannot keep a destroyed fragment alive.
	 */
	private static final class CityListLoader extends AsyncTaskLoader<List<CityEntity>> {

		private String cityXid;

		private ProductType productType;

		public CityListLoader(Context context, String cityXid, ProductType productType) {
			super(context);
			this.cityXid = cityXid;
			this.productType = productType;
		}

		@Override
		public List<CityEntity> loadInBackground() {
			return loadCities();
		}

		public List<CityEntity> loadCities() {
			// The URL is built from the xid and the product type's string value.
			String url = UrlBuilder.cabConnectivityUrl(cityXid, productType.getProductType());

			try {
				// A blocking GET; it runs on the loader's background thread, never the UI thread.
				JSONObject response = new JSONObject(HttpClient.getInstance().get(String.class, url));
				List<CityEntity> results = new ArrayList<CityEntity>();
				CabJsonParser parser = new CabJsonParser();

				// Popular cities go first, then others, each in server order, so the adapter sees
				// that order. Entries the parser returns as null are skipped.
				if (JsonUtils.hasValue(response, "popular")) {
					JSONArray jsonPopular = JsonUtils.getJSONArray(response, "popular");
					for (int i = 0; i < jsonPopular.length(); i++) {
						CityEntity city = parser.parseCity(jsonPopular.getJSONObject(i));
						if (city != null) {
							city.setPopular(true);
							results.add(city);
						}
					}
				}

				if (JsonUtils.hasValue(response, "others")) {
					JSONArray jsonOthers = JsonUtils.getJSONArray(response, "others");
					for (int i = 0; i < jsonOthers.length(); i++) {
						CityEntity city = parser.parseCity(jsonOthers.getJSONObject(i));
						if (city != null) {
							city.setOther(true);
							results.add(city);
						}
					}
				}

				// If the response has neither key this list is empty, which showCities treats the
				// same as a failure.
				return results;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Reached after an IO or JSON error; showCities shows the no-results view for null.
			return null;
		}

	}

	/**
	 * Populates the list view with cities.
	 * 
	 * @param cities
	 *            contains list of cities.
	 */
	private void showCities(List<CityEntity> cities) {
		progressBar.setVisibility(View.GONE);
		// For example, a load that fails or returns no cities hides the list, shows the no-results
		// view and leaves the adapter untouched.
		if (cities == null || cities.isEmpty()) {
			noResultsView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			return;
		}
		listView.setVisibility(View.VISIBLE);
		// The first result creates the adapter; later results refill the same instance, so the
		// list keeps one adapter.
		if (adapter == null) {
			adapter = new CityAdapter(getActivity(), cities);
			listView.setAdapter(adapter);
		} else {
			adapter.clear();
			adapter.addAll(cities);
			adapter.notifyDataSetChanged();
		}

		// Reapplies the typed text, so letters entered while loading still narrow the new list.
		filterCities(searchField.getText());
	}

	private void filterCities(Editable s) {
		// Skips filtering once the fragment is detached or being removed, since the callback below
		// touches its views.
		if (s != null && getActivity() != null && isAdded() && !this.isRemoving() && !this.isDetached()) {
			if (adapter != null) {
				// The filter runs asynchronously and calls back once results are published; the
				// callback counts rows in the list view rather than using the count argument.
				adapter.getFilter().filter(s.toString(), new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						// The fragment may have left its activity by the time filtering completes.
						if (getActivity() == null) {
							return;
						}
						if (listView.getCount() == 0) {
							listView.setVisibility(View.GONE);
							noResultsView.setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.VISIBLE);
							noResultsView.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	/**
	 * Notifies the listener of the selected city, hides the keyboard and closes
	 * this fragment.
	 * 
	 * @param city
	 *            City object.
	 */
	private void selectCity(CityEntity city) {
		if (this.citySelectedListener != null) {
			this.citySelectedListener.onCitySelected(cityType, index, city);

			if (getActivity() != null) {
				AppUtils.hideKeyboard(getActivity());
				// Runs after the listener, so the caller has the city before this fragment leaves
				// the back stack.
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		}
	}

	public void setCitySelectedListener(OnCitySelectedListener listener) {
		citySelectedListener = listener;
	}

	/**
	 * Callback for a selected city.
	 */
	public interface OnCitySelectedListener {

		void onCitySelected(CityType cityType, int index, CityEntity city);
	}

	/**
	 * FROM loads all cities; TO and VIA need a city xid to load anything.
	 */
	public enum CityType {
		FROM, TO, VIA
	}
}
