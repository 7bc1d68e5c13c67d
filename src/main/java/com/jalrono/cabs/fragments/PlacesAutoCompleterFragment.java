/*
 * Lets the user choose a place by typing a search or by tapping rows in the recent, saved-offline,
 * popular-nearby and home/work sections, and the Mode passed in the arguments decides what a tap
 * does. Typing more than three characters arms message 1 on the handler with a 500 ms delay, which
 * restarts loader 2 for autocomplete results. Tapping a result runs loader 3 to fetch full place
 * details; onLoadFinished then writes a SavedSearchPlaces row and pops the back stack. Loader 4
 * fills the popular section when both coordinates are nonzero. The offlinePlaces cache is
 * refreshed only by loadOfflinePlaces(true) and is then reused by the filter, the save-offline
 * limit and the match check on resolved places. In OFFLINE mode a tap starts one-tap booking,
 * after an overlay-permission check on Android M and later.
 */
package com.jalrono.cabs.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnpersano.supertoasts.SuperToast;
import com.jalrono.cabs.R;
import com.jalrono.cabs.intercity.searchform.IntercityCabSearchActivity;
import com.jalrono.cabs.service.OneTapBookService;
import com.jalrono.cabslib.booking.models.BookCabRequest;
import com.jalrono.cabslib.common.async.PlacesAutocompleteLoader;
import com.jalrono.cabslib.common.async.SavePlacesTask;
import com.jalrono.cabslib.common.helpers.CabUtils;
import com.jalrono.cabslib.common.helpers.SavedPlacesManager;
import com.jalrono.cabslib.login.provider.DatabaseHelper;
import com.jalrono.cabslib.search.models.PlacesEntity;
import com.jalrono.cabslib.search.models.SavedSearchPlaces;
import com.jalrono.cabslib.search.tasks.NearbyPlacesLoader;
import com.jalrono.cabslib.search.tasks.PlacesLoader;
import com.jalrono.lib.auth.IxiAuth;
import com.jalrono.lib.utils.AppTypefaces;
import com.jalrono.lib.utils.AppUtils;
import com.jalrono.lib.utils.StringUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Hosts the place picker; callers set a PlaceSelectionListener and pass Mode plus optional
 * coordinates, intercity flag and booking request in the arguments.
 */
public class PlacesAutoCompleterFragment extends Fragment {

    /**
     * Tag strings for callers; the last two append a digit to the canonical class name, so all
     * three differ.
     */
    public static final String TAG = "PlacesAutoCompleterFragment";
    public static final String PICKER_TAG = PlacesAutoCompleterFragment.class.getCanonicalName() + "2";
    public static final String TAG_3 = PlacesAutoCompleterFragment.class.getCanonicalName() + "3";

    /**
     * Read from the "KEY_LONGITUDE" argument and passed to both the nearby and the autocomplete
     * loaders; Bundle.getDouble yields 0.0 when the key is absent.
     */
    private Double longitude;
    private Double latitude;
    /**
     * When true, the intercity entry row stays hidden.
     */
    private Boolean isIntercity;
    /**
     * Read at click time by every listener, so it decides the hint, which cards are visible, and
     * whether a tap saves, books or sets home or work.
     */
    private Mode mode;
    /**
     * Optional current booking; when null, isDistanceValid accepts every place.
     */
    private BookCabRequest bookCabRequest;
    private EditText placesEditText;
    private ImageView backButton;
    private ListView placesListView;
    private CardView recentCard;
    private CardView currentLocationCard;
    private CardView popularCard;
    private CardView homeCard;
    private CardView workCard;
    private CardView offlineCard;
    private LinearLayout currentLocationLayout;
    private LinearLayout topLayout;
    private LinearLayout historyContainer;
    private RelativeLayout intercityLayout;
    private TextView intercityLabel;
    private TextView homeText;
    private TextView workText;
    private TextView recentLabel;
    private TextView currentLocationText;
    private ImageView googleLogo;
    private ImageView workArrowIcon;
    private ImageView workRemoveIcon;
    private ImageView workEditIcon;
    private ImageView homeArrowIcon;
    private ImageView homeRemoveIcon;
    private ImageView homeEditIcon;
    private ProgressBar progressBar;
    /**
     * Created on the first non-null search result and then reused, with its contents swapped
     * through clear and addAll.
     */
    private PlacesAdapter placesAdapter;
    /**
     * Last non-empty list from the nearby loader; it is kept so refreshPopularSection can filter
     * it again after an offline save.
     */
    private List<PlacesEntity> popularPlaces;
    /**
     * Cache of SAVED_FOR_OFFLINE rows. It is null until the first loadOfflinePlaces(true) and is
     * otherwise replaced only by refreshOfflineSection.
     */
    private List<SavedSearchPlaces> offlinePlaces;
    /**
     * onViewCreated trims the recent (DEFAULT or untyped) rows down to this count.
     */
    private final int maxRecentPlaces = 5;
    /**
     * saveForOffline deletes one cached entry when the cache already holds this many.
     */
    private final int maxOfflinePlaces = 10;
    /**
     * Several flows close the picker only when this is non-null, so a fragment without a listener
     * stays open after those taps.
     */
    private PlaceSelectionListener listener;
    /**
     * Place awaiting booking while the user visits overlay settings; onActivityResult retries with
     * it.
     */
    private PlacesEntity pendingEntity;
    /**
     * Loader id 4; fetches popular places near the coordinates.
     */
    private LoaderManager.LoaderCallbacks<List<PlacesEntity>> popularLoaderCallbacks;
    /**
     * Loader id 3; resolves one place's details, for either selection or saving offline.
     */
    private LoaderManager.LoaderCallbacks<PlacesEntity> placeLoaderCallbacks;
    /**
     * Loader id 2; autocomplete results for the current search text.
     */
    private LoaderManager.LoaderCallbacks<List<PlacesEntity>> searchLoaderCallbacks;

    /**
     * Debounce handler: afterTextChanged replaces any pending message 1 with a fresh one, so only
     * a pause of 500 ms in typing triggers a search.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // A delayed message can arrive after the fragment is detached or removing, when the
            // loader manager and views must not be touched.
            if (getActivity() == null || !isAdded() || isRemoving() || isDetached()) {
                return false;
            }
            switch (message.what) {
                case 1:
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_SEARCH_TEXT", placesEditText.getText().toString());
                    // restartLoader drops any running search for id 2, so results from older text
                    // are not delivered; the bundle carries the text as it reads when the message
                    // fires, not when it was queued.
                    getLoaderManager().restartLoader(2, bundle, searchLoaderCallbacks).forceLoad();
                    break;
            }
            return true;
        }
    });

    /**
     * Only the mode is stored; callers that need coordinates, a booking request or the intercity
     * flag must add them to the same arguments Bundle under the keys read in onCreate.
     */
    public static PlacesAutoCompleterFragment newInstance(Mode mode) {
        PlacesAutoCompleterFragment fragment = new PlacesAutoCompleterFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_MODE", mode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the arguments into fields before the view is built, because bindViews and the loaders
     * read mode, the coordinates and the flag.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getArguments() != null) {
            latitude = getArguments().getDouble("KEY_LATITUDE");
            longitude = getArguments().getDouble("KEY_LONGITUDE");
            mode = (Mode) getArguments().getSerializable("KEY_MODE");
            bookCabRequest = (BookCabRequest) getArguments().getSerializable("KEY_BOOK_CAB_REQUEST");
            isIntercity = getArguments().getBoolean("KEY_IS_INTERCITY");
            if (isIntercity == null) {
                isIntercity = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_places_autocompleter, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Trims stored recent rows, matched as type DEFAULT or a null type, to maxRecentPlaces by
        // deleting from the front of the query result. For example, 8 rows delete indices 0 to 2
        // and keep the last 5; the query has no ORDER BY, so the database's row order decides
        // which rows go.
        try {
            // Keep only the last five recent locations saved in the DB
            List<SavedSearchPlaces> recentPlaceEntities =
                    DatabaseHelper.getInstance(getActivity()).getSavedSearchPlacesDao().queryBuilder().where()
                            .eq("type", PlacesEntity.Type.DEFAULT).or().isNull("type")
                            .query();
            if (recentPlaceEntities.size() > maxRecentPlaces) {
                for (int i = 0; i < recentPlaceEntities.size() - maxRecentPlaces; i++) {
                    SavedSearchPlaces recentPlaceEntity = recentPlaceEntities.get(i);
                    SavedPlacesManager.deletePlace(getActivity(), recentPlaceEntity);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Views must be bound before the loader callbacks below, which use progressBar and the
        // list views.
        bindViews(view);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity();
            }
        }, 500);

        // Nearby popular places; the loader is created with the coordinates captured from the
        // arguments.
        popularLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<PlacesEntity>>() {
            @Override
            public Loader<List<PlacesEntity>> onCreateLoader(int i, Bundle bundle) {
                return new NearbyPlacesLoader(getActivity(), latitude, longitude);
            }

            @Override
            public void onLoadFinished(Loader<List<PlacesEntity>> loader, List<PlacesEntity> places) {
                // A null or empty result leaves any earlier popular list and section untouched.
                if (places == null || places.size() == 0) {
                    return;
                }
                popularPlaces = places;
                refreshPopularSection();
            }

            @Override
            public void onLoaderReset(Loader<List<PlacesEntity>> loader) {

            }
        };

        // Shared by row selection and the save-offline action; both restart loader 3, and each
        // restart calls onCreateLoader again.
        placeLoaderCallbacks = new LoaderManager.LoaderCallbacks<PlacesEntity>() {

            // Set from the bundle on each onCreateLoader, so it always reflects the latest request
            // to loader 3.
            private boolean saveOfflineAction;

            @Override
            public Loader<PlacesEntity> onCreateLoader(int i, Bundle bundle) {
                // Shown here and hidden in onLoadFinished.
                progressBar.setVisibility(View.VISIBLE);
                saveOfflineAction = bundle.getBoolean("KEY_FOR_SAVE_OFFLINE_ACTION", false);
                return new PlacesLoader(getActivity(), (PlacesEntity) bundle.getSerializable("KEY_PLACE_ENTITY"));
            }

            @Override
            public void onLoadFinished(Loader<PlacesEntity> loader, final PlacesEntity place) {
                progressBar.setVisibility(View.GONE);
                // A failed lookup leaves the picker open, with nothing saved.
                if (place == null) {
                    return;
                }

                if (!saveOfflineAction) {
                    try {
                        // Uses the cached offline list without requerying. If the resolved place
                        // equals a cached entry, it is typed SAVED_FOR_OFFLINE, so persistPlace
                        // replaces that row in place and it does not also appear under recent.
                        List<SavedSearchPlaces> offlinePlaces = loadOfflinePlaces(false);
                        if (offlinePlaces != null && offlinePlaces.contains(place)) {
                            place.setType(PlacesEntity.Type.SAVED_FOR_OFFLINE);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Home or work update: persistPlace sends these types to
                    // SavedPlacesManager.replacePlace, and the cloud copy is added only when
                    // signed in.
                    if (mode.equals(Mode.UPDATE_HOME) || mode.equals(Mode.UPDATE_WORK)) {
                        SavedSearchPlaces favoritePlace = null;
                        if (mode.equals(Mode.UPDATE_HOME)) {
                            favoritePlace = SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.HOME);
                        } else {
                            favoritePlace = SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.WORK);
                        }
                        persistPlace(favoritePlace);
                        addToCloudPlaces(place, favoritePlace.getType());
                        // Posted so the listener call and the pop run after this loader callback
                        // returns. The pop happens only while the fragment is resumed.
                        new Handler().post(new Runnable() {
                            @Override public void run() {
                                if (listener != null) {
                                    listener.onPlaceSelected();
                                    if (getFragmentManager() != null && isResumed()) {
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            }
                        });
                    } else {
                        // Other modes record the place as a recent search. A null type becomes
                        // DEFAULT because persistPlace dereferences the type at once, and the
                        // recent query matches DEFAULT.
                        SavedSearchPlaces recentPlace = SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), place.getType());
                        if (recentPlace.getType() == null) {
                            recentPlace.setType(PlacesEntity.Type.DEFAULT);
                        }
                        persistPlace(recentPlace);
                    }
                    // Runs after every normal selection. It hides the keyboard and pops only when
                    // a listener is set and isDistanceValid accepts the place; a rejected place
                    // keeps the picker open, with a toast if it was too close.
                    new Handler().post(new Runnable() {
                        @Override public void run() {
                            if (listener != null && isDistanceValid(place)) {
                                AppUtils.hideKeyboard(getActivity());
                                if (getFragmentManager() != null && isResumed()) {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }
                    });
                } else {
                    // The place now has coordinates, so it is stored as offline. Offline is
                    // refreshed first because that reloads the cache that refreshPopularSection
                    // then uses to filter out the newly saved place.
                    SavedSearchPlaces savedSearchPlace = SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.SAVED_FOR_OFFLINE);
                    persistPlace(savedSearchPlace);
                    SuperToast.create(getActivity(), getActivity().getResources().getString(R.string.location_saved_successfully), 2000, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                    refreshOfflineSection();
                    refreshRecentSection();
                    refreshPopularSection();
                }

            }

            @Override
            public void onLoaderReset(Loader<PlacesEntity> loader) {

            }
        };

        // Autocomplete results for the text placed in the bundle by the debounce handler.
        searchLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<PlacesEntity>>() {
            @Override
            public Loader<List<PlacesEntity>> onCreateLoader(int i, Bundle bundle) {
                progressBar.setVisibility(View.VISIBLE);
                return new PlacesAutocompleteLoader(getActivity(), bundle.getString("KEY_SEARCH_TEXT"), latitude, longitude);
            }

            @Override
            public void onLoadFinished(Loader<List<PlacesEntity>> loader, List<PlacesEntity> places) {
                progressBar.setVisibility(View.GONE);
                // A null result keeps whatever list is shown; an empty list still switches to the
                // results view and shows no rows.
                if (places == null) {
                    return;
                }
                // Results replace the history sections; the logo image is shown with them.
                placesListView.setVisibility(View.VISIBLE);
                googleLogo.setVisibility(View.VISIBLE);
                historyContainer.setVisibility(View.GONE);
                if (placesAdapter == null) {
                    placesAdapter = new PlacesAdapter(getActivity(), places);
                    placesListView.setAdapter(placesAdapter);
                } else {
                    placesAdapter.clear();
                    placesAdapter.addAll(places);
                    placesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onLoaderReset(Loader<List<PlacesEntity>> loader) {

            }
        };

        // Popular places load only when both coordinates are nonzero, so absent arguments (0.0)
        // skip the section, and never in OFFLINE mode.
        if (latitude != 0.0 && longitude != 0.0 && !mode.equals(Mode.OFFLINE)) {
            getLoaderManager().restartLoader(4, null, popularLoaderCallbacks).forceLoad();
        }

        // Opens the soft keyboard for the focused search box, except in OFFLINE mode, where the
        // search bar is hidden.
        if (getActivity() != null && getActivity().getWindow() != null && !Mode.OFFLINE.equals(mode)) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    @Override public void onDestroy() {
        super.onDestroy();
    }

    // *********************************************************************************************
    // UI
    // *********************************************************************************************

    private void bindViews(View view) {
        // Binds every view, then sets the hint, the visible cards and the click actions for the
        // current mode, wires search and selection, and finally fills the recent and offline
        // sections.
        recentLabel = (TextView) view.findViewById(R.id.tv_recent);
        currentLocationLayout = (LinearLayout) view.findViewById(R.id.ll_current_location);
        currentLocationText = (TextView) view.findViewById(R.id.tv_current_location);
        currentLocationText.setTypeface(AppTypefaces.getRegularTypeface());
        placesListView = (ListView) view.findViewById(R.id.lv_places);
        googleLogo = (ImageView) view.findViewById(R.id.iv_google);
        placesEditText = (EditText) view.findViewById(R.id.ed_places);
        homeText = (TextView) view.findViewById(R.id.tv_home);
        homeEditIcon = (ImageView) view.findViewById(R.id.iv_home_edit_icon);
        homeRemoveIcon = (ImageView) view.findViewById(R.id.iv_home_remove_icon);
        homeArrowIcon = (ImageView) view.findViewById(R.id.iv_home_arrow_icon);
        workText = (TextView) view.findViewById(R.id.tv_work);
        workEditIcon = (ImageView) view.findViewById(R.id.iv_work_edit_icon);
        workRemoveIcon = (ImageView) view.findViewById(R.id.iv_work_remove_icon);
        workArrowIcon = (ImageView) view.findViewById(R.id.iv_work_arrow_icon);
        intercityLayout = (RelativeLayout) view.findViewById(R.id.rl_intercity);
        intercityLabel = (TextView) view.findViewById(R.id.tv_or_intercity);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_search);
        placesEditText.setTypeface(AppTypefaces.getRegularTypeface());
        recentLabel.setTypeface(AppTypefaces.getRegularTypeface());
        homeText.setTypeface(AppTypefaces.getRegularTypeface());
        workText.setTypeface(AppTypefaces.getRegularTypeface());
        // Focus goes to the search box so typed text and the forced keyboard land there.
        placesEditText.setFocusable(true);
        placesEditText.requestFocus();

        topLayout = (LinearLayout) view.findViewById(R.id.ll_top);
        recentCard = (CardView) view.findViewById(R.id.card_view_recent);
        currentLocationCard = (CardView) view.findViewById(R.id.card_view_current_location);
        popularCard = (CardView) view.findViewById(R.id.card_view_popular);
        offlineCard = (CardView) view.findViewById(R.id.card_view_offline);
        // Leaves this picker for the intercity search screen and pops this fragment behind it.
        intercityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                startActivity(new Intent(getActivity(), IntercityCabSearchActivity.class));
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });
        // Uses the fully qualified helper CabUtils, a different class from the imported one; the
        // entry shows only outside intercity flows and when that helper enables it.
        if (!isIntercity && com.jalrono.cabs.helper.CabUtils.isIntercityEnabled()) {
            intercityLayout.setVisibility(View.VISIBLE);
            intercityLabel.setVisibility(View.VISIBLE);
        }
        homeCard = (CardView) view.findViewById(R.id.card_view_home);
        workCard = (CardView) view.findViewById(R.id.card_view_work);
        historyContainer = (LinearLayout) view.findViewById(R.id.ll_history_container);

        // Show/hide recent history and current location based on mode
        if (mode.equals(Mode.PICK_UP_LOCATION)) {
            placesEditText.setHint(R.string.choose_pick_up_location);
            currentLocationCard.setVisibility(View.VISIBLE);
            refreshHomeWork();
            // Choosing current location hands no place back; it only closes the picker, and only
            // when a listener is set.
            currentLocationLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    AppUtils.hideKeyboard(getActivity());
                    if (listener != null) {
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            });
        } else if (mode.equals(Mode.DROP_LOCATION)) {
            placesEditText.setHint(R.string.choose_drop_location);
            currentLocationCard.setVisibility(View.GONE);
            refreshHomeWork();
        } else if (mode.equals(Mode.UPDATE_HOME)) {
            currentLocationCard.setVisibility(View.GONE);
            workCard.setVisibility(View.GONE);

            if (SavedPlacesManager.getHomePlace(getActivity()) == null) {
                placesEditText.setHint(R.string.add_home);
                homeCard.setVisibility(View.GONE);
            } else {
                placesEditText.setHint(R.string.edit_home);
                homeCard.setVisibility(View.VISIBLE);
                homeText.setText(R.string.remove_home);
                homeEditIcon.setVisibility(View.GONE);
                homeRemoveIcon.setVisibility(View.VISIBLE);
                homeArrowIcon.setVisibility(View.GONE);
                // Removes home locally and, when signed in, from the cloud, then notifies the
                // listener and closes. The cloud call receives homePlace even when the local
                // lookup found none.
                homeCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(getActivity());
                        SavedSearchPlaces homePlace = SavedPlacesManager.getHomePlace(getActivity());
                        if (homePlace != null) {
                            SavedPlacesManager.deletePlace(getActivity(), homePlace);
                        }
                        removeFromCloudPlaces(homePlace, PlacesEntity.Type.HOME);
                        if (listener != null) {
                            listener.onPlaceSelected();
                        }

                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                });
            }
        } else if (mode.equals(Mode.UPDATE_WORK)) {
            currentLocationCard.setVisibility(View.GONE);
            homeCard.setVisibility(View.GONE);
            if (SavedPlacesManager.getWorkPlace(getActivity()) == null) {
                placesEditText.setHint(R.string.add_work);
                workCard.setVisibility(View.GONE);
            } else {
                placesEditText.setHint(R.string.edit_work);
                workCard.setVisibility(View.VISIBLE);
                workText.setText(R.string.remove_work);
                workEditIcon.setVisibility(View.GONE);
                workRemoveIcon.setVisibility(View.VISIBLE);
                workArrowIcon.setVisibility(View.GONE);
                workCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.hideKeyboard(getActivity());
                        SavedSearchPlaces workPlace = SavedPlacesManager.getWorkPlace(getActivity());
                        if (workPlace != null) {
                            SavedPlacesManager.deletePlace(getActivity(), workPlace);
                        }
                        removeFromCloudPlaces(workPlace, PlacesEntity.Type.WORK);
                        if (listener != null) {
                            listener.onPlaceSelected();
                        }

                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                });
            }
        } else if (mode.equals(Mode.OFFLINE)) {
            topLayout.setVisibility(View.GONE);
            currentLocationCard.setVisibility(View.GONE);
            if (SavedPlacesManager.getHomePlace(getActivity()) == null) {
                homeCard.setVisibility(View.GONE);
            } else {
                refreshHomeWork();
            }
            if (SavedPlacesManager.getWorkPlace(getActivity()) == null) {
                workCard.setVisibility(View.GONE);
            } else {
                refreshHomeWork();
            }

            // Not showing any intercity in offline mode.
            intercityLabel.setVisibility(View.GONE);
            intercityLayout.setVisibility(View.GONE);
        }

        // Start search as text is typed
        placesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (getActivity() == null || !isAdded() || isRemoving() || isDetached()) {
                    return;
                }
                // Each keystroke cancels the pending search, so the 500 ms delay restarts from the
                // latest change.
                handler.removeMessages(1);
                // Searches only past three characters: "abc" schedules nothing, "abcd" does.
                // Lengths 1 to 3 cancel the pending search but leave current results on screen.
                if (editable != null && editable.toString().length() > 3) {
                    handler.sendEmptyMessageDelayed(1, 500);
                } else if (editable != null && editable.toString().length() == 0) {
                    getLoaderManager().destroyLoader(2);
                    placesListView.setVisibility(View.GONE);
                    googleLogo.setVisibility(View.GONE);
                    historyContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // Selecting a location from search results
        placesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PlacesEntity place = placesAdapter.getItem(i);
                AppUtils.hideKeyboard(getActivity());
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_PLACE_ENTITY", place);
                getLoaderManager().restartLoader(3, bundle, placeLoaderCallbacks).forceLoad();
            }
        });
        // Filling the offline section also loads the offline cache used later by the popular
        // filter and saveForOffline.
        refreshRecentSection();
        refreshOfflineSection();
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        // Closes the picker without notifying the listener.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());
                getFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Sets the home and work cards from SavedPlacesManager, and is public so callers can redraw
     * after changes. Each saved place books in OFFLINE mode and otherwise closes the picker when a
     * listener is set and the distance check passes. Ends by redrawing the offline and recent
     * sections.
     */
    public void refreshHomeWork() {
        if (getView() == null) {
            return;
        }

        final PlacesEntity place = SavedPlacesManager.getHomePlace(getActivity());
        if (place != null) {
            homeText.setText(place.getAddress());
            homeEditIcon.setVisibility(View.VISIBLE);
            homeArrowIcon.setVisibility(View.GONE);
            homeCard.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (Mode.OFFLINE.equals(mode)) {
                    launchBooking(place);
                } else {
                    if (listener != null && isDistanceValid(place)) {
                        AppUtils.hideKeyboard(getActivity());
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            } });

            // The edit icon is hidden in OFFLINE mode; elsewhere it stays visible but its click
            // does nothing.
            if (Mode.OFFLINE.equals(mode)) {
                homeEditIcon.setVisibility(View.GONE);
            }
            homeEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // No action is taken on click
                }
            });
        } else {
            // With no home saved, the card shows "Add Home" with an arrow, and its click does
            // nothing.
            homeEditIcon.setVisibility(View.GONE);
            homeArrowIcon.setVisibility(View.VISIBLE);
            homeText.setText("Add Home");
            homeCard.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // No action is taken on click
                }
            });
        }

        // Mirrors the home logic for the work place.
        final PlacesEntity workPlace = SavedPlacesManager.getWorkPlace(getActivity());
        if (workPlace != null) {
            workText.setText(workPlace.getAddress());
            workEditIcon.setVisibility(View.VISIBLE);
            workArrowIcon.setVisibility(View.GONE);
            workCard.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (Mode.OFFLINE.equals(mode)) {
                    launchBooking(workPlace);
                } else {
                    if (listener != null && isDistanceValid(workPlace)) {
                        AppUtils.hideKeyboard(getActivity());
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            } });

            if (Mode.OFFLINE.equals(mode)) {
                workEditIcon.setVisibility(View.GONE);
            }
            workEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // No action is taken on click
                }
            });
        } else {
            workEditIcon.setVisibility(View.GONE);
            workArrowIcon.setVisibility(View.VISIBLE);
            workText.setText("Add Work");
            workCard.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // No action is taken on click
                }
            });
        }

        // Also called from bindViews before its own refreshRecentSection and refreshOfflineSection
        // calls, so those sections may be built twice on setup.
        refreshOfflineSection();
        refreshRecentSection();
    }

    /**
     * Builds rows for stored places, always with the location drawable. The last row hides its
     * divider, e.g. with 3 places only index 2 drops it.
     */
    private void addSavedPlaceViews(LinearLayout linearLayout, List<SavedSearchPlaces> places) {
        // Adding all the places in list order
        for (int i = 0; i < places.size(); i++) {
            View placeRow = createPlaceRow(places.get(i), R.drawable.ic_location);
            if (i == places.size() - 1) {
                placeRow.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            linearLayout.addView(placeRow);
        }
    }

    /**
     * Same as addSavedPlaceViews, but drawable 0 makes each row use the place's own icon.
     */
    private void addPlaceViews(LinearLayout linearLayout, List<PlacesEntity> places) {
        // Adding all the places in list order
        for (int i = 0; i < places.size(); i++) {
            View placeRow = createPlaceRow(places.get(i), 0);
            if (i == places.size() - 1) {
                placeRow.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            linearLayout.addView(placeRow);
        }
    }

    private View createPlaceRow(final PlacesEntity place, int drawable) {
        View placeRow = LayoutInflater.from(getActivity()).inflate(R.layout.row_place_history, null, false);
        String[] parts = CabUtils.splitLatLng(place.getAddress());
        TextView tvPlaceLine1 = (TextView) placeRow.findViewById(R.id.tv_address_line_1);
        tvPlaceLine1.setTypeface(AppTypefaces.getRegularTypeface());
        tvPlaceLine1.setText(parts[0]);
        TextView tvPlaceLine2 = (TextView) placeRow.findViewById(R.id.tv_address_line_2);
        if (StringUtils.isEmpty(parts[1])) {
            tvPlaceLine2.setVisibility(View.GONE);
        } else {
            tvPlaceLine2.setTypeface(AppTypefaces.getRegularTypeface());
            tvPlaceLine2.setText(parts[1]);
        }
        ImageView icon = (ImageView) placeRow.findViewById(R.id.iv_place_icon);
        // Zero acts as the marker for falling back to the place's own icon.
        icon.setImageResource(drawable == 0 ? place.getIcon() : drawable);
        placeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OFFLINE rows book directly with the stored coordinates.
                if (Mode.OFFLINE.equals(mode)) {
                    launchBooking(place);
                } else {
                    AppUtils.hideKeyboard(getActivity());
                    // Home or work update straight from a history or popular row, without a detail
                    // lookup. Rows loaded from the database are reused as is; others are wrapped,
                    // stamped with today, retyped to HOME or WORK, saved and, when signed in,
                    // synced.
                    if (mode.equals(Mode.UPDATE_HOME) || mode.equals(Mode.UPDATE_WORK)) {
                        SavedSearchPlaces savedSearchPlace = null;
                        if (place instanceof SavedSearchPlaces) {
                            savedSearchPlace = (SavedSearchPlaces) place;
                        } else {
                            savedSearchPlace = SavedSearchPlaces.build(place, new Date(), false, place.getIcon(), place.getType());
                        }
                        savedSearchPlace.setSearchDate(new Date());

                        if (mode.equals(Mode.UPDATE_HOME)) {
                            savedSearchPlace.setType(PlacesEntity.Type.HOME);
                        } else {
                            savedSearchPlace.setType(PlacesEntity.Type.WORK);
                        }
                        persistPlace(savedSearchPlace);
                        addToCloudPlaces(place, savedSearchPlace.getType());

                        if (listener != null) {
                            listener.onPlaceSelected();
                        }
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    } else {
                        // Normal pick. A new search date moves the row to the top of recent, which
                        // is ordered by search_date descending. Rows already saved offline are not
                        // rewritten, so tapping one does not copy it into recent. This path pops
                        // without checking the listener.
                        if (isDistanceValid(place)) {
                            SavedSearchPlaces savedSearchPlace = null;
                            if (place instanceof SavedSearchPlaces) {
                                savedSearchPlace = (SavedSearchPlaces) place;
                            } else {
                                savedSearchPlace = SavedSearchPlaces.build(place, new Date(), false, place.getIcon(), place.getType());
                            }
                            savedSearchPlace.setSearchDate(new Date());
                            if (savedSearchPlace.getType() == null) {
                                savedSearchPlace.setType(PlacesEntity.Type.DEFAULT);
                            }

                            if (!savedSearchPlace.getType().equals(PlacesEntity.Type.SAVED_FOR_OFFLINE)) {
                                persistPlace(savedSearchPlace);
                            }

                            if (getFragmentManager() != null) {
                                getFragmentManager().popBackStack();
                            }
                        }
                    }
                }
            }
        });

        // Setting the save for offline action
        ImageView ivSaveForOffline = (ImageView) placeRow.findViewById(R.id.iv_save_offline);

        ivSaveForOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveForOffline(place);
            }
        });

        // The save-offline icon is hidden in OFFLINE mode and on rows already saved offline.
        if (Mode.OFFLINE.equals(mode) || PlacesEntity.Type.SAVED_FOR_OFFLINE.equals(place.getType())) {
            ivSaveForOffline.setVisibility(View.GONE);
        } else {
            ivSaveForOffline.setVisibility(View.VISIBLE);
        }

        return placeRow;
    }

    /**
     * Saves a place for offline use, reusing the offline cache rather than requerying.
     */
    private void saveForOffline(final PlacesEntity place) {

        try {
            // If there are already 10 offline locations, remove the first one.
            List<SavedSearchPlaces> offlinePlaces = loadOfflinePlaces(false);
            // At the limit one entry is dropped first, e.g. 10 cached gives delete index 0 then
            // add, keeping 10. The cache itself is not updated until refreshOfflineSection runs.
            if (offlinePlaces != null && offlinePlaces.size() >= maxOfflinePlaces) {
                SavedPlacesManager.deletePlace(getActivity(), offlinePlaces.get(0));
            }

            // Without coordinates the place is resolved through loader 3 with the save-offline
            // flag, and saving finishes in onLoadFinished. If that lookup returns null, the
            // deletion above still stands and nothing is added.
            if (place.getLatitude() == null || place.getLongitude() == null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_PLACE_ENTITY", place);
                bundle.putBoolean("KEY_FOR_SAVE_OFFLINE_ACTION", true);
                getLoaderManager().restartLoader(3, bundle, placeLoaderCallbacks).forceLoad();
            } else {
                // Already has coordinates, so it is saved and the sections redrawn right away,
                // offline first to reload the cache used by the popular filter.
                SavedSearchPlaces savedSearchPlace = SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.SAVED_FOR_OFFLINE);
                persistPlace(savedSearchPlace);
                SuperToast.create(getActivity(), getActivity().getResources().getString(R.string.location_saved_successfully), 2000, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
                refreshOfflineSection();
                refreshRecentSection();
                refreshPopularSection();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void refreshOfflineSection() {
        if (getView() == null) {
            return;
        }

        try {
            // Passing true reloads the shared offline cache from the database.
            List<SavedSearchPlaces> savedPlace = loadOfflinePlaces(true);

            if (savedPlace.size() > 0) {
                offlineCard.setVisibility(View.VISIBLE);
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_offline);
                // Keeps child 0, the section header, and removes the rows from the last draw: a
                // header plus 4 rows removes 4 views from index 1.
                linearLayout.removeViews(1, linearLayout.getChildCount() - 1);
                linearLayout.setVisibility(View.VISIBLE);
                addSavedPlaceViews(linearLayout, savedPlace);
            } else {
                offlineCard.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void refreshRecentSection() {

        if (getView() == null) {
            return;
        }

        try {
            // Newest first; DEFAULT or untyped rows form the recent list. No limit is applied
            // here, and only onViewCreated trims.
            List<SavedSearchPlaces> recentPlaces = DatabaseHelper.getInstance(getActivity()).getSavedSearchPlacesDao().queryBuilder()
                    .orderBy("search_date", false).where()
                    .eq("type", PlacesEntity.Type.DEFAULT).or().isNull("type").query();

            if (recentPlaces.size() > 0) {
                recentCard.setVisibility(View.VISIBLE);
                LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_recent);
                linearLayout.removeViews(1, linearLayout.getChildCount() - 1);
                linearLayout.setVisibility(View.VISIBLE);
                addSavedPlaceViews(linearLayout, recentPlaces);
            } else {
                recentCard.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void refreshPopularSection() {
        if (getView() == null) {
            return;
        }

        // Popular places already saved offline are dropped, so they show only in the offline
        // section.
        List<PlacesEntity> placesList = filterSavedPlaces(popularPlaces);
        if (placesList != null && !placesList.isEmpty()) {
            popularCard.setVisibility(View.VISIBLE);
            LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.ll_popular);
            linearLayout.removeViews(1, linearLayout.getChildCount() - 1);
            linearLayout.setVisibility(View.VISIBLE);
            addPlaceViews(linearLayout, placesList);
        } else {
            popularCard.setVisibility(View.GONE);
        }
    }

    /**
     * With refresh false it returns the last cached list unchanged, which is null before any
     * refresh.
     */
    private List<SavedSearchPlaces> loadOfflinePlaces(boolean refresh) throws SQLException {
        if (refresh) {
            offlinePlaces =
                    DatabaseHelper.getInstance(getActivity()).getSavedSearchPlacesDao().queryBuilder()
                            .where().eq("type", PlacesEntity.Type.SAVED_FOR_OFFLINE).query();
        }
        return offlinePlaces;
    }

    /**
     * Returns null for null or empty input, otherwise a copy of the list, so popularPlaces is not
     * changed. Matches go by equals, and each saved place removes at most one occurrence.
     */
    private List<PlacesEntity> filterSavedPlaces(List<PlacesEntity> places) {
        if (places == null || places.isEmpty()) {
            return null;
        }

        List<SavedSearchPlaces> savedPlaces = null;
        try {
            savedPlaces = loadOfflinePlaces(false);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<PlacesEntity> placesList = new ArrayList<>(places);

        if (savedPlaces != null && !savedPlaces.isEmpty()) {
            for (SavedSearchPlaces savedPlace : savedPlaces) {
                placesList.remove(savedPlace);
            }
        }
        return placesList;
    }

    /**
     * Accepts any place when there is no booking request. Pick-up with a drop address set, or drop
     * mode, needs the distance to the other end strictly between 500 and 60000. Pick-up with no
     * drop address always passes, and any other mode leaves the distance at 0 and fails. Only a
     * distance under 500 shows a toast: 300 toasts and fails, 1200 passes, 75000 fails silently,
     * and exactly 500 fails silently.
     */
    private boolean isDistanceValid(PlacesEntity self) {
        if (bookCabRequest == null) {
            return true;
        }

        float distanceBtwnPickAndDrop = 0;

        if (StringUtils.isNotEmpty(bookCabRequest.getDropAddress()) && mode.equals(Mode.PICK_UP_LOCATION)) {
            distanceBtwnPickAndDrop =
                    CabUtils.distanceBetween(
                            bookCabRequest.getDropLatitude(),
                            bookCabRequest.getDropLongitude(),
                            self.getLatitude(),
                            self.getLongitude());

            if (distanceBtwnPickAndDrop > 500 && distanceBtwnPickAndDrop < 60000) {
                return true;
            }
        } else if (mode.equals(Mode.DROP_LOCATION)) {
            distanceBtwnPickAndDrop =
                    CabUtils.distanceBetween(
                            bookCabRequest.getPickUpLatitude(),
                            bookCabRequest.getPickUpLongitude(),
                            self.getLatitude(),
                            self.getLongitude());

            if (distanceBtwnPickAndDrop > 500 && distanceBtwnPickAndDrop < 60000) {
                return true;
            }
        } else if (mode.equals(Mode.PICK_UP_LOCATION)) {
            return true;
        }

        if (distanceBtwnPickAndDrop < 500) {
            SuperToast.create(getActivity(), getActivity().getResources().getString(R.string.same_pick_up_drop), 2750, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
        }

        return false;
    }

    /**
     * Hands the coordinates to OneTapBookService and finishes the host activity. The first-time
     * toast shows while the preference is unset or true.
     */
    private void startOneTapBooking(PlacesEntity place) {
        if (place == null) {
            return;
        }

        AppUtils.hideKeyboard(getActivity());
        Intent intent = new Intent(getActivity(), OneTapBookService.class);
        intent.setAction("ACTION_BOOK_USING_LAT_LONG");
        intent.putExtra("KEY_LAT", place.getLatitude());
        intent.putExtra("KEY_LONG", place.getLongitude());
        intent.putExtra("KEY_ENTRY_POINT_APP", true);
        getActivity().startService(intent);

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("KEY_FIRST_TIME_USER", true)) {
            SuperToast.create(getActivity(), getResources().getString(R.string.no_one_tap_not_visible_issue), 4500, com.github.johnpersano.supertoasts.util.Style.getStyle(2, SuperToast.Animations.FLYIN)).show();
        }

        getActivity().finish();
    }

    /**
     * HOME and WORK go through replacePlace, which handles them by type. Other rows are matched by
     * id and replaced with delete then create, so every field, including the search date, is
     * rewritten. The type must be non-null because it is dereferenced here.
     */
    private void persistPlace(SavedSearchPlaces place) {
        if (place.getType().equals(PlacesEntity.Type.HOME) || place.getType().equals(PlacesEntity.Type.WORK)) {
            SavedPlacesManager.replacePlace(getActivity(), place, place.getType());
            return;
        }

        try {
            Dao<SavedSearchPlaces, String> dao = DatabaseHelper.getInstance(getActivity()).getSavedSearchPlacesDao();
            SavedSearchPlaces existingSearchPlace = dao.queryForSameId(place);

            if (existingSearchPlace != null) {
                switch (place.getType()) {
                    // A recent save overwrites only recent or untyped rows, so an offline row
                    // keeps its type.
                    case DEFAULT:
                        if (existingSearchPlace.getType() == null || PlacesEntity.Type.DEFAULT.equals(existingSearchPlace.getType())) {
                            dao.delete(existingSearchPlace);
                            dao.create(place);
                        }
                        break;
                    // An offline save may replace recent, untyped or offline rows, but never HOME
                    // or WORK rows.
                    case SAVED_FOR_OFFLINE:
                        if (existingSearchPlace.getType() == null || PlacesEntity.Type.DEFAULT.equals(existingSearchPlace.getType()) || PlacesEntity.Type.SAVED_FOR_OFFLINE.equals(existingSearchPlace.getType())) {
                            dao.delete(existingSearchPlace);
                            dao.create(place);
                        }
                        break;
                }
            } else {
                // An incoming row with any other type that matches an existing id falls through
                // the switch and changes nothing; only unmatched rows are created here.
                dao.create(place);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cloud sync runs only for an authenticated user, as a task started here.
     */
    private void addToCloudPlaces(PlacesEntity place, PlacesEntity.Type type) {
        if (IxiAuth.getInstance().isAuthenticated()) {
            new SavePlacesTask(SavePlacesTask.ACTION.ADD, place, type).execute();
        }
    }

    private void removeFromCloudPlaces(PlacesEntity place, PlacesEntity.Type type) {
        if (IxiAuth.getInstance().isAuthenticated()) {
            new SavePlacesTask(SavePlacesTask.ACTION.DELETE, place, type).execute();
        }
    }

    /**
     * Stores the place first so the booking can be retried after a trip to the overlay settings.
     */
    private void launchBooking(PlacesEntity place) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        pendingEntity = place;
        /**
         * If user has disabled drawing over other apps permission,
         * take the user to settings to let them enable it.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, booking needs permission to draw over other apps. Without it a
            // snackbar offers to open this package's overlay settings with request code 100, and
            // this call returns without booking.
            if (!Settings.canDrawOverlays(getActivity())) {
                Snackbar.make(getActivity().findViewById(android.R.id.content), "Please allow drawing over other apps to use this feature.",
                        Snackbar.LENGTH_LONG)
                        .setAction("Settings", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivityForResult(intent, 100);
                            }
                        })
                        .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                        .show();
                return;
            }
        }
        startOneTapBooking(place);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Retries on any result code. launchBooking checks the permission again, so a user who did
        // not grant it just sees the snackbar again.
        if (requestCode == 100) {
            launchBooking(pendingEntity);
        }
    }

    /**
     * Adapter for autocomplete results. Resource 0 is passed because getView inflates its own
     * layout.
     */
    final class PlacesAdapter extends ArrayAdapter<PlacesEntity> {

        public PlacesAdapter(Context context, List<PlacesEntity> places) {
            super(context, 0, places);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvAddressLine1;
            TextView tvAddressLine2;
            View view;
            ImageView ivSaveForOffline;
            // Only new views get the typeface; recycled views already have it.
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.row_places, null);
                tvAddressLine1 = (TextView) view.findViewById(R.id.tv_place_line_1);
                tvAddressLine1.setTypeface(AppTypefaces.getRegularTypeface());
                tvAddressLine2 = (TextView) view.findViewById(R.id.tv_place_line_2);
                tvAddressLine2.setTypeface(AppTypefaces.getRegularTypeface());
                ivSaveForOffline = (ImageView) view.findViewById(R.id.iv_save_offline);
            } else {
                view = convertView;
                tvAddressLine1 = (TextView) view.findViewById(R.id.tv_place_line_1);
                tvAddressLine2 = (TextView) view.findViewById(R.id.tv_place_line_2);
                ivSaveForOffline = (ImageView) view.findViewById(R.id.iv_save_offline);
            }

            final PlacesEntity place = getItem(position);
            String[] parts = CabUtils.splitLatLng(place.getAddress());
            tvAddressLine1.setText(parts[0]);
            tvAddressLine2.setText(parts[1]);
            // The listener is rebound on every call because a recycled row can now show a
            // different place.
            ivSaveForOffline.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    saveForOffline(place);
                }
            });

            // Here only the mode decides the icon; unlike createPlaceRow, places already saved
            // offline still show it.
            if (Mode.OFFLINE.equals(mode)) {
                ivSaveForOffline.setVisibility(View.GONE);
            } else {
                ivSaveForOffline.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    // *********************************************************************************************
    // Enum
    // *********************************************************************************************

    public enum Mode {
        /**
         * The serialized mode controls the hint, the card visibility and the outcome of each tap.
         */
        PICK_UP_LOCATION, DROP_LOCATION, UPDATE_HOME, UPDATE_WORK, OFFLINE;
    }

    // *********************************************************************************************
    // Listener
    // *********************************************************************************************

    public interface PlaceSelectionListener {

        /**
         * This is called when update home/work action is completed
         */
        public void onPlaceSelected();
    }

}
