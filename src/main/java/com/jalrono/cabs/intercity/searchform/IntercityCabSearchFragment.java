/*
 * Runs an intercity cab search form for one-way, round-trip and multicity trips. onCreate reads a
 * trip mode and a serialized search request from the arguments. onCreateView binds the fields, and
 * updateUi fills them and shows or hides the return-date row, the via-city rows and the add-city
 * link by mode. Taps on city fields open a city picker fragment over the activity content, and the
 * chosen city comes back through onCitySelected, which writes it into the shared request and the
 * matching field. Date taps open a date-time dialog whose callback checks the time before storing
 * it, and accepted edits are reported to a RequestChangeListener.
 */
package com.jalrono.cabs.intercity.searchform;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.cabs.R;
import com.jalrono.cabs.fragments.CityAutoCompleterFragment;
import com.jalrono.cabs.fragments.CityAutoCompleterFragment.CityType;
import com.jalrono.cabs.fragments.CityAutoCompleterFragment.OnCitySelectedListener;
import com.jalrono.cabs.views.DateTimePickerDialog;
import com.jalrono.cabs.views.DateTimePickerDialog.OnDateTimeSetListener;
import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fragment is also the city picker's callback, so every picker it opens reports back into
 * onCitySelected here.
 */
public class IntercityCabSearchFragment extends Fragment implements CityAutoCompleterFragment.OnCitySelectedListener {

	/**
	 * Chooses which rows updateUi shows; MULTICITY is the only mode that shows the add-city link
	 * and via rows, and the only one where a destination is checked against the via cities.
	 */
	public enum Mode {
        ONE_WAY, ROUND_TRIP, MULTICITY
    }

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_INTER_CITY_CAB_SEARCH_REQUEST = "KEY_INTER_CITY_CAB_SEARCH_REQUEST";

    private static final String KEY_MODE = "KEY_MODE";

    public static final String TAG = "IntercityCabSearchFragment";

    /*
	 * Members
	 */
    private TextView addCityText;

    private LinearLayout viaCitiesContainer;

    /**
     * updateViaVisibility hides the add-city link once the via row count reaches this value.
     */
    private final int maxViaCities = 3;

    private LinearLayout returnDateContainer;

    private EditText departureDateField;

    private EditText returnDateField;

    private EditText originField;

    private EditText destinationField;

    private IntercityCabSearchRequest searchRequest;

    /**
     * Departure shows clock time and date; the doubled quote yields a literal apostrophe before
     * the two-digit year. Return dates use the same pattern without the time part.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa, d MMM''yy - EEE");

    /**
     * Handed to each CityAutoCompleterFragment so selections return to onCitySelected.
     */
    private OnCitySelectedListener cityListener = this;

    /**
     * Resolved in onCreate; while null, edits still update the request and fields but nobody is
     * told.
     */
    private RequestChangeListener requestChangeListener;

    private Mode mode;

    /**
     * Public constructor
     */
    public IntercityCabSearchFragment() {

    }

    /**
     * Create new Instance of the fragment
     * @param mode Trip mode
     * @param searchRequest search Request
     * @return New fragment
     */
    public static IntercityCabSearchFragment newInstance(Mode mode, IntercityCabSearchRequest searchRequest) {
        // Mode and request go into the arguments Bundle as Serializable values, so a fragment
        // rebuilt by the framework gets them back in onCreate.
        IntercityCabSearchFragment fragment = new IntercityCabSearchFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_MODE, mode);
        args.putSerializable(KEY_INTER_CITY_CAB_SEARCH_REQUEST, searchRequest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks for a listener on the parent fragment first, then the target fragment, then the
        // activity; the first match wins and none of them is required.
        if (requestChangeListener == null) {
            if (getParentFragment() instanceof RequestChangeListener) {
                requestChangeListener = (RequestChangeListener) getParentFragment();
            } else if (getTargetFragment() instanceof RequestChangeListener) {
                requestChangeListener = (RequestChangeListener) getTargetFragment();
            } else if (getActivity() instanceof RequestChangeListener) {
                requestChangeListener = (RequestChangeListener) getActivity();
            }
        }

        // Without arguments both mode and request stay null.
        if (getArguments() != null) {
            mode = (Mode) getArguments().get(KEY_MODE);
            searchRequest = (IntercityCabSearchRequest) getArguments().getSerializable(KEY_INTER_CITY_CAB_SEARCH_REQUEST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intercity_cab_search, container, false);

        bindViews(view);

        // Must follow bindViews, since updateUi writes into the bound fields.
        updateUi(searchRequest);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds the views
     * @param view
     */
    private void bindViews(View view) {
        addCityText = (TextView) view.findViewById(R.id.tv_add_city);
        viaCitiesContainer = (LinearLayout) view.findViewById(R.id.ll_via_locations_conatiner);
        returnDateContainer = (LinearLayout) view.findViewById(R.id.ll_return_date);
        departureDateField = (EditText) view.findViewById(R.id.et_departure_date);
        returnDateField = (EditText) view.findViewById(R.id.et_return_date);
        originField = (EditText) view.findViewById(R.id.et_origin_location);
        destinationField = (EditText) view.findViewById(R.id.et_destination_city);

        addCityText.setTypeface(AppTypefaces.getRegularTypeface());
        departureDateField.setTypeface(AppTypefaces.getRegularTypeface());
        returnDateField.setTypeface(AppTypefaces.getRegularTypeface());
        originField.setTypeface(AppTypefaces.getRegularTypeface());
        destinationField.setTypeface(AppTypefaces.getRegularTypeface());

        originField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The origin picker always uses index 0; the index matters only for via cities.
                openCityPicker(CityType.FROM, 0, getResources().getString(R.string.enter_pickup_city));
            }
        });

        destinationField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Destination and via pickers are blocked with a toast until an origin city has
                // been chosen.
                if (searchRequest.getOriginCity() != null) {
                    openCityPicker(CityType.TO, 0, getResources().getString(R.string.enter_destination_city));
                } else {
                    showEmptyOriginError();
                }
            }
        });

        addCityText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (searchRequest.getOriginCity() != null) {
                    // Passing the current row count as the index makes onCitySelected append a new
                    // row, because that index is past the last existing row.
                    openCityPicker(CityType.VIA, viaCitiesContainer.getChildCount(),
                            getResources().getString(R.string.enter_via_city));
                } else {
                    showEmptyOriginError();
                }
            }
        });

        departureDateField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts at the current time when no departure has been chosen yet.
                Calendar calendar = Calendar.getInstance();

                if (searchRequest.getDepartureDate() != null) {
                    calendar.setTime(searchRequest.getDepartureDate());
                }

                showDepartureDatePicker(calendar);
            }
        });

        returnDateField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The return picker starts at the stored return date, else the departure date,
                // else now.
                if (searchRequest.getReturnDate() != null) {
                    calendar.setTime(searchRequest.getReturnDate());
                } else if (searchRequest.getDepartureDate() != null) {
                    calendar.setTime(searchRequest.getDepartureDate());
                }
                showReturnDatePicker(calendar);
            }
        });
    }

    /**
     * Updates the UI according to the search request
     * @param request Search request
     */
    public void updateUi(IntercityCabSearchRequest request) {
        // Replaces the stored request with the given one before redrawing. With a null request
        // only row visibility changes and no field text is touched.
        searchRequest = request;

        new StringBuilder("On update ui").append(mode);
        if (searchRequest != null) {
            CityEntity originCity = searchRequest.getOriginCity();
            CityEntity destinationCity = searchRequest.getDestinationCity();

            if (originCity != null) {
                originField.setText(formatCity(originCity));
            } else {
                originField.setText(null);
            }

            if (destinationCity != null) {
                destinationField.setText(formatCity(destinationCity));
            } else {
                destinationField.setText(null);
            }
        }

        // Assumes mode was set by onCreate from the arguments.
        switch (mode) {
            case ONE_WAY:
                // One-way hides everything but origin, destination and departure.
                returnDateContainer.setVisibility(View.GONE);
                viaCitiesContainer.setVisibility(View.GONE);
                addCityText.setVisibility(View.GONE);
                if (searchRequest != null) {
                    if (searchRequest.getDepartureDate() != null) {
                        departureDateField.setText(dateFormat.format(searchRequest.getDepartureDate()));
                    }
                }
                break;
            // Round trip keeps the return-date row visible but no via rows.
            case ROUND_TRIP:
                viaCitiesContainer.setVisibility(View.GONE);
                addCityText.setVisibility(View.GONE);
                if (searchRequest != null) {
                    if (searchRequest.getDepartureDate() != null) {
                        departureDateField.setText(dateFormat.format(searchRequest.getDepartureDate()));
                    }

                    if (searchRequest.getReturnDate() != null) {
                        // Only the date is shown because the return picker always fixes the time
                        // at 23:59.
                        returnDateField.setText(DateUtils.formatDate(searchRequest.getReturnDate(),
                              "d MMM''yy - EEE"));
                    }
                }
                break;
            case MULTICITY:
                addCityText.setVisibility(View.VISIBLE);
                // Via rows are rebuilt from scratch on every call, so repeated updates never
                // duplicate rows.
                viaCitiesContainer.removeAllViews();

                if (searchRequest != null) {
                    List<CityEntity> viaCities = searchRequest.getViaCities();
                    if (viaCities != null) {
                        for (int i = 0; i < viaCities.size(); i++) {
                            addViaCityView(formatCity(viaCities.get(i)));
                        }
                    }

                    // Visibility is computed before the blank row is added. With no vias the count
                    // is 0 and the link is hidden, then one empty row appears with its remove
                    // button hidden. With one or two vias the link shows; with three it is hidden.
                    updateViaVisibility(viaCitiesContainer.getChildCount());

                    if (viaCitiesContainer.getChildCount() == 0) {
                        addViaCityView(null);
                    }

                    if (searchRequest.getDepartureDate() != null) {
                        departureDateField.setText(dateFormat.format(searchRequest.getDepartureDate()));
                    }

                    if (searchRequest.getReturnDate() != null) {
                        returnDateField.setText(DateUtils.formatDate(searchRequest.getReturnDate(),
                              "d MMM''yy - EEE"));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens up the departure date picker
     * @param calendar Initial calendar. If not null, set the date picker with this date
     */
    private void showDepartureDatePicker(Calendar calendar) {
        String title = getResources().getString(R.string.select_departure_date);
        // The dialog receives the request's product type along with the starting time and title.
        DateTimePickerDialog picker = new DateTimePickerDialog(getActivity(), calendar,
                searchRequest.getProductTypeEnum(), title);
        picker.setOnDateTimeSetListener(new OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(final Calendar calendar) {

                // A departure must be at least two hours from now: at 10:00 the cutoff is 12:00,
                // so choosing 11:30 shows a toast and leaves the request unchanged.
                Date selectedTime = calendar.getTime();
                Calendar c = Calendar.getInstance();
                c.add(Calendar.HOUR_OF_DAY, 2);

                if (selectedTime.before(c.getTime())) {
                    SuperToast.create(getActivity(), "Select valid date and time", 3500,
                            com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    return;
                }
                // Stored only after the check passes.
                searchRequest.setDepartureDate(calendar.getTime());

                mode.equals(Mode.ONE_WAY);
                departureDateField.setText(dateFormat.format(selectedTime));

                // The listener is told before ensureReturnDateAfterDeparture runs, which may
                // notify a second time through setReturnDate.
                if (requestChangeListener != null) {
                    requestChangeListener.onRequestChanged(searchRequest);
                }
                ensureReturnDateAfterDeparture();
            }
        });
        picker.show();
    }

    /**
     * If return date is absent, default it to departure date + 2 days. In case return date is earlier than departure,
     * move it to departure date + 2 days
     */
    private void ensureReturnDateAfterDeparture() {
        // Runs after every accepted departure in any mode. A departure at 14:00 on day D with no
        // return gives a return at 14:00 on day D+2. A return earlier than the new departure is
        // moved the same way, and a later one is kept.
        if (searchRequest.getReturnDate() == null && searchRequest.getDepartureDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(searchRequest.getDepartureDate());
            calendar.add(Calendar.DATE, 2);
            setReturnDate(calendar);
        } else if (searchRequest.getReturnDate() != null) {
            if (searchRequest.getReturnDate().before(searchRequest.getDepartureDate())) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(searchRequest.getDepartureDate());
                calendar.add(Calendar.DATE, 2);
                setReturnDate(calendar);
            }
        }
    }

    /**
     * Opens up the return date picker
     * @param calendar Initial calendar. If not null, set the date picker with this date
     */
    private void showReturnDatePicker(Calendar calendar) {
        String title = getResources().getString(R.string.select_return_date);
        DateTimePickerDialog picker = new DateTimePickerDialog(getActivity(), calendar,
                searchRequest.getProductTypeEnum(), title, false);
        picker.setOnDateTimeSetListener(new OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(final Calendar calendar) {

                // Forcing 23:59 lets a same-day return pass: with departure at 18:00 on day D,
                // picking day D gives 23:59 on D, which is not before the departure. Seconds are
                // left as the calendar has them.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);

                Date selectedTime = calendar.getTime();

                // Rejects a return earlier than the departure, or earlier than the current time.
                if ((searchRequest.getDepartureDate() != null && searchRequest.getDepartureDate().after(selectedTime))
                        || selectedTime.before(new Date(Calendar.getInstance().getTimeInMillis()))) {

                    SuperToast.create(getActivity(), "Select valid date and time", 3500,
                            com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    return;
                }

                setReturnDate(calendar);
            }
        });
        picker.show();
    }

    /**
     * Shared by the return picker and ensureReturnDateAfterDeparture; it updates the request and
     * the field, then notifies the listener.
     */
    private void setReturnDate(Calendar calendar) {
        searchRequest.setReturnDate(calendar.getTime());
        returnDateField.setText(DateUtils.formatDate(calendar.getTime(), "d MMM''yy - EEE"));
        if (requestChangeListener != null) {
            requestChangeListener.onRequestChanged(searchRequest);
        }
    }

    /**
     * Adds a view for entering via cities
     */
    private void addViaCityView(String city) {
        // Inflated without a parent and attached to the via container just below.
        final RelativeLayout row = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.layout_via_city_edit_text, null);
        final EditText viaCityField = (EditText) row.findViewById(R.id.et_via_city);
        viaCityField.setTypeface(AppTypefaces.getRegularTypeface());
        viaCityField.setText(city);
        viaCitiesContainer.addView(row);

        viaCityField.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (searchRequest.getOriginCity() != null) {
                    // The row's position is looked up at click time, because removing earlier rows
                    // shifts it.
                    int index = viaCitiesContainer.indexOfChild(row);
                    openCityPicker(CityType.VIA, index, getResources().getString(R.string.enter_via_city));
                } else {
                    showEmptyOriginError();
                }
            }
        });

        final ImageView removeButton = (ImageView) row.findViewById(R.id.iv_remove);
        removeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index is read before any removal so removeViaCity drops the matching list
                // entry.
                int index = viaCitiesContainer.indexOfChild(row);
                // Minimum one row must exist for a via city
                if (viaCitiesContainer.getChildCount() == 1) {
                    // The last row is cleared rather than removed, and passing 0 hides the
                    // add-city link.
                    viaCityField.setText(null);
                    removeButton.setVisibility(View.GONE);
                    updateViaVisibility(0);
                } else {
                    viaCitiesContainer.removeViewAt(index);
                    updateViaVisibility(viaCitiesContainer.getChildCount());
                }
                // Keeps the request's via list in step with the rows. An index outside the list is
                // ignored, for example when clearing a blank placeholder row while the list is
                // empty.
                removeViaCity(index);

                if (requestChangeListener != null) {
                    requestChangeListener.onRequestChanged(searchRequest);
                }
            }
        });

        // Hide remove button, if this is the first via city and empty
        if (viaCitiesContainer.getChildCount() == 1) {
            // A first row that starts with a city keeps its remove button.
            if (StringUtils.isEmpty(city)) {
                removeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the toast with the error message
     */
    private void showEmptyOriginError() {
        SuperToast.create(getActivity(), getResources().getString(R.string.empty_origin_city), 3500,
                com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
    }

    /**
     * Opens the city picker fragment
     * @param cityType CityType
     * @param index Index of via cities
     * @param hintText Hint text
     */
    private void openCityPicker(final CityType cityType, final int index, String hintText) {
        // Without a connection a toast is shown and no picker opens.
        if (!NetworkUtils.isConnected(getActivity())) {
            AppUtils.showNoInternetToast(getActivity());
            return;
        }

        CityAutoCompleterFragment fragment;

        // If origin city is set, its xid is passed on to the city picker
        if (searchRequest != null && searchRequest.getOriginCity() != null) {
            // The origin city's xid is passed as a string so the picker can use it for destination
            // and via searches.
            fragment = CityAutoCompleterFragment.newInstance(cityType, index, hintText, searchRequest.getProductTypeEnum(),
                    String.valueOf(searchRequest.getOriginCity().getXid()));
        } else {
            fragment = CityAutoCompleterFragment.newInstance(cityType, index, hintText, searchRequest.getProductTypeEnum(), null);
        }

        fragment.setCitySelectedListener(cityListener);
        // The picker is added over the whole activity content and put on the back stack, so Back
        // closes it. commitAllowingStateLoss keeps the commit from throwing if state has already
        // been saved.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, CityAutoCompleterFragment.CANONICAL_NAME)
                .addToBackStack(CityAutoCompleterFragment.CANONICAL_NAME).commitAllowingStateLoss();
    }

    /**
     * Resets destination and via cities
     */
    private void resetDestinationAndVia() {
        // Clears destination and vias, redraws through updateUi, then notifies the listener.
        searchRequest.setDestinationCity(null);
        searchRequest.setViaCities(null);
        updateUi(searchRequest);

        if (requestChangeListener != null) {
            requestChangeListener.onRequestChanged(searchRequest);
        }
    }

    @Override
    public void onCitySelected(CityType cityType, int index, CityEntity city) {
        String formattedCity = formatCity(city);
        List<CityEntity> viaCities = null;
        CityEntity destinationCity = null;

        if (searchRequest != null) {
            viaCities = searchRequest.getViaCities();
            destinationCity = searchRequest.getDestinationCity();
        }

        switch (cityType) {
            case FROM:
                originField.setText(formattedCity);
                // Origin selection also stores the formatted name as the address and the city's
                // coordinates.
                searchRequest.setOriginCity(city);

                searchRequest.setAddress(formattedCity);
                searchRequest.setLatitude(city.getLatitude());
                searchRequest.setLongitude(city.getLongitude());

                // resetDestinationAndVia notifies again, so one origin choice produces two
                // onRequestChanged calls.
                if (requestChangeListener != null) {
                    requestChangeListener.onRequestChanged(searchRequest);
                }
                // Flush destination and via cities on origin city change
                resetDestinationAndVia();
                break;
            case TO:
                // Validate not to have destination same as via
                if (mode.equals(Mode.MULTICITY) && viaCities != null && viaCities.contains(city)) {
                    // Duplicates are found with CityEntity's equals through List.contains.
                    SuperToast.create(getActivity(),
                            getResources().getString(R.string.selected_city_has_already_been_entered), 2750).show();
                    return;
                }

                destinationField.setText(formattedCity);
                searchRequest.setDestinationCity(city);
                if (requestChangeListener != null) {
                    requestChangeListener.onRequestChanged(searchRequest);
                }
                break;
            case VIA:
                // Validate not to have any via same as destination or other vias
                if ((viaCities != null && viaCities.contains(city) && viaCities.indexOf(city) != index)
                        || (destinationCity != null && destinationCity.equals(city))) {
                    SuperToast.create(getActivity(),
                            getResources().getString(R.string.selected_city_has_already_been_entered), 2750).show();
                    return;
                }

                // An index inside the existing rows overwrites that row's text and shows its
                // remove button. Otherwise a new row is appended: with two rows, the add link
                // passes index 2, which adds a third.
                if (index < viaCitiesContainer.getChildCount()) {
                    ((EditText) viaCitiesContainer.getChildAt(index).findViewById(R.id.et_via_city))
                            .setText(formattedCity);
                    ((ImageView) viaCitiesContainer.getChildAt(index).findViewById(R.id.iv_remove)).setVisibility(View.VISIBLE);
                } else {
                    addViaCityView(formattedCity);
                }
                // Writes the city to the request at the same position as its row.
                setViaCity(city, index);

                if (requestChangeListener != null) {
                    requestChangeListener.onRequestChanged(searchRequest);
                }
                // Refreshes the add link after a row may have been added.
                updateViaVisibility(viaCitiesContainer.getChildCount());
                break;
            default:
                break;
        }
    }

    /**
     * Shows the add-city link only for 1 or 2 via rows: 0 hides it, 1 and 2 show it, and 3 or more
     * hide it.
     */
    private void updateViaVisibility(int count) {
        if (count >= maxViaCities || count <= 0) {
            addCityText.setVisibility(View.GONE);
        } else {
            addCityText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the city into city text to be displayed in search form and send in search request
     * @param city City
     * @return Formatted string
     */
    private String formatCity(CityEntity city) {
        // Produces "City, State", used both for display and as the request address.
        return city.getCity() + ", " + city.getState();
    }

    /**
     * Removes a via city
     * @param index Index to be removed. This refers to zero based index of city in via cities list
     */
    private void removeViaCity(int index) {
        // Removes an entry only when the index is within the list; a null list or an out-of-range
        // index does nothing.
        List<CityEntity> viaCities = searchRequest.getViaCities();
        if (viaCities != null) {
            if (index >= 0 && index < viaCities.size()) {
                viaCities.remove(index);
                searchRequest.setViaCities(viaCities);
            }
        }
    }

    /**
     * Sets the via city to a given index
     * @param city City
     * @param index Index (zero based index of the city in via cities list)
     */
    private void setViaCity(CityEntity city, int index) {
        // Replaces or appends at the index: with [A, B], C at index 1 gives [A, C], and at index 2
        // gives [A, B, C]. The index must not exceed the list size.
        List<CityEntity> viaCities = searchRequest.getViaCities();

        if (viaCities == null) {
            viaCities = new ArrayList<CityEntity>();
        }

        if (index < viaCities.size()) {
            viaCities.remove(index);
        }
        viaCities.add(index, city);
        searchRequest.setViaCities(viaCities);
    }

    /**
     * Implemented by the parent fragment, target fragment or activity to receive the same request
     * object after each accepted edit.
     */
    public interface RequestChangeListener {
        /**
         * Invoked when the search request is changed
         * @param searchRequest Updated search request
         */
        void onRequestChanged(IntercityCabSearchRequest searchRequest);
    }
}
