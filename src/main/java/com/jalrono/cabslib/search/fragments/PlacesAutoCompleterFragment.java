/*
 * Drives a place-search screen whose behaviour depends on the Mode in its arguments: choosing a
 * pick-up or drop place, setting or removing home and work, or browsing places kept for offline
 * use. Typed text is debounced through a Handler into a loader that fetches suggestions. A chosen
 * suggestion goes through a second loader that resolves the place before it is stored as a recent
 * search and handed to the PlacesSelectionListener. Recent, offline, home and work places are
 * drawn as cards from the saved search places table through ORMLite, and a third loader fetches
 * popular places near the given coordinates. Pick-up and drop selections must pass a distance
 * check against the booking's other end, and most completed actions close the screen by popping
 * the back stack.
 */
package com.jalrono.cabslib.search.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.jalrono.cabslib.R;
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
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the view references that setupViews fills, the mode and coordinates from the arguments,
 * and the three loader callbacks built in the constructor. The callbacks and the handler read
 * these fields when they fire, so they rely on the view having been created.
 */
public class PlacesAutoCompleterFragment extends Fragment {
    public static final String TAG = "PlacesAutoCompleterFragment";

    public static final String PICKER_TAG = PlacesAutoCompleterFragment.class.getCanonicalName() + "2";

    public static final String THIRD_ARG_KEY = PlacesAutoCompleterFragment.class.getCanonicalName() + "3";

    private PlacesAdapter placesAdapter;

    private EditText searchInput;

    private TextView recentLabel;

    private ListView resultsList;

    private ImageView googleIcon;

    /**
     * Read from the arguments in onCreate. It is 0.0 when the arguments hold none, which is what
     * the one-argument newInstance gives, and a 0.0 in either coordinate stops the popular loader
     * from starting.
     */
    private Double latitude;

    private Double longitude;

    private PlacesSelectionListener listener;

    private Boolean intercity;

    private TextView intercityOrLabel;

    /**
     * Read from KEY_BOOK_CAB_REQUEST, which neither factory here stores. When it is null,
     * isValidDistance accepts every place.
     */
    private BookCabRequest bookCabRequest;

    private ImageView backButton;

    private LinearLayout topLayout;

    private RelativeLayout intercityLayout;

    private ProgressBar progressBar;

    private CardView recentCard, currentLocationCard, popularCard, offlineCard, homeCard, workCard;

    private LinearLayout historyContainer;

    private ImageView homeRemoveIcon, homeEditIcon, workRemoveIcon, workEditIcon, homeArrowIcon, workArrowIcon;

    private LinearLayout currentLocationLayout;

    private TextView currentLocationText, homeText, workText;

    /**
     * Set from the arguments. setupViews, the loader callbacks and the row click handlers all call
     * equals on it, so it must not be null.
     */
    private Mode mode;

    /**
     * Replaced only by a non-empty result from the popular loader, so an empty or null result
     * leaves the previous list in place.
     */
    private List<PlacesEntity> popularPlaces;

    /**
     * Cache of the SAVED_FOR_OFFLINE rows. Only loadSavedPlaces(true) refreshes it and
     * loadSavedPlaces(false) reads it, so it stays null until the first refresh.
     */
    private List<SavedSearchPlaces> savedPlaces;

    /**
     * Caps: at most 5 recent rows (type DEFAULT or none) are kept each time the view is created,
     * and saving for offline drops one row once 10 are stored.
     */
    private final int maxRecentPlaces, maxSavedPlaces;

    /**
     * Main-thread handler. Message 1 means the debounce delay for the search box has passed.
     */
    private Handler handler;

    private LoaderManager.LoaderCallbacks<List<PlacesEntity>> popularLoaderCallbacks;

    /**
     * Drives loader 3, which resolves a chosen place. The same loader serves both a selection and
     * a save-for-offline request, and a bundle flag tells them apart.
     */
    private LoaderManager.LoaderCallbacks<PlacesEntity> saveLoaderCallbacks;

    private LoaderManager.LoaderCallbacks<List<PlacesEntity>> searchLoaderCallbacks;

    /**
     * Latitude and longitude are unboxed into the bundle, so they must not be null. The mode is
     * stored as a Serializable and restored in onCreate.
     */
    public static PlacesAutoCompleterFragment newInstance(Double latitude,
            Double longitude,
            Mode mode,
            Boolean intercity) {
        PlacesAutoCompleterFragment fragment = new PlacesAutoCompleterFragment();

        Bundle args = new Bundle();
        args.putDouble("KEY_LATITUDE", latitude);
        args.putDouble("KEY_LONGITUDE", longitude);
        args.putSerializable("KEY_MODE", mode);
        args.putBoolean("KEY_IS_INTERCITY", intercity);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the mode is stored, so onCreate reads 0.0 for both coordinates and the popular loader
     * never runs.
     */
    public static PlacesAutoCompleterFragment newInstance(final Mode mode) {
        PlacesAutoCompleterFragment fragment = new PlacesAutoCompleterFragment();

        Bundle args = new Bundle();
        args.putSerializable("KEY_MODE", mode);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The handler and loader callbacks are built here, before any view exists. They reach the
     * views only through fields that setupViews sets later, so they must not fire before
     * onViewCreated.
     */
    public PlacesAutoCompleterFragment() {
        this.maxRecentPlaces = 5;
        this.maxSavedPlaces = 10;

        // Debounces typed search text before starting the search loader
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages that arrive after the fragment has left its activity are refused
                // (false), so no loader starts on a detached fragment. While attached, every
                // message is consumed, but only what == 1 does anything.
                if (getActivity() != null && isAdded() && !isRemoving() && !isDetached()) {
                    if (message.what == 1) {
                        Bundle args = new Bundle();
                        // The text is read when the message fires, not when it was queued, so the
                        // search uses whatever the user typed last.
                        args.putString("KEY_SEARCH_TEXT", searchInput.getText().toString());
                        // restartLoader drops any running search with id 2 and builds a new one
                        // with this text through onCreateLoader, and forceLoad starts it at once.
                        getLoaderManager().restartLoader(2, args, searchLoaderCallbacks).forceLoad();
                    }
                    return true;
                }
                return false;
            }
        });

        this.popularLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<PlacesEntity>>() {
            @Override
            public Loader<List<PlacesEntity>> onCreateLoader(int id, Bundle args) {
                // Uses the coordinates from the arguments. onViewCreated starts this loader only
                // when neither coordinate is 0.0 and the mode is not OFFLINE.
                return new NearbyPlacesLoader(getActivity(), latitude, longitude);
            }

            @Override
            public void onLoadFinished(Loader<List<PlacesEntity>> loader, List<PlacesEntity> data) {
                if (data != null && data.size() != 0) {
                    popularPlaces = data;
                    refreshPopularList();
                }
            }

            @Override
            public void onLoaderReset(Loader<List<PlacesEntity>> loader) {
            }
        };

        this.saveLoaderCallbacks = new LoaderManager.LoaderCallbacks<PlacesEntity>() {
            // Set on every onCreateLoader call, so onLoadFinished acts on the flag of the most
            // recent request for loader 3.
            private boolean forSaveOffline;

            @Override
            public Loader<PlacesEntity> onCreateLoader(int id, Bundle args) {
                // The spinner appears as the loader is created and is hidden in onLoadFinished,
                // including when the result is null.
                progressBar.setVisibility(View.VISIBLE);
                // A missing flag means false, which is the selection path. saveForOffline is the
                // caller that sets it to true.
                forSaveOffline = args.getBoolean("KEY_FOR_SAVE_OFFLINE_ACTION", false);
                return new PlacesLoader(getActivity(), (PlacesEntity) args.getSerializable("KEY_PLACE_ENTITY"));
            }

            @Override
            public void onLoadFinished(Loader<PlacesEntity> loader, final PlacesEntity place) {
                progressBar.setVisibility(View.GONE);
                // A null result ends here silently: nothing is saved, selected or closed.
                if (place == null) {
                    return;
                }

                if (!forSaveOffline) {
                    try {
                        // Checks the cached offline list by equals. A place already kept offline
                        // keeps that type in the row saved below, so its save icon stays hidden
                        // later.
                        if (loadSavedPlaces(false).contains(place)) {
                            place.setType(PlacesEntity.Type.SAVED_FOR_OFFLINE);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    SavedSearchPlaces savedSearchPlace;
                    // In pick-up and drop mode, the place is stored as a recent search under its
                    // own type with the current date.
                    if (!mode.equals(Mode.UPDATE_HOME) && !mode.equals(Mode.UPDATE_WORK)) {
                        savedSearchPlace = SavedSearchPlaces.build(place,
                                new Date(),
                                true,
                                place.getIcon(),
                                place.getType());
                    } else {
                        // Home or work is stored first. The posted runnable then clears the host's
                        // selection and closes the picker after this callback has returned.
                        persistHomeOrWork(place);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onSelectionCleared();
                                    // The isResumed check avoids asking for a pop while the
                                    // fragment is paused, when the fragment manager may refuse it
                                    // after state has been saved.
                                    if (getFragmentManager() != null && isResumed()) {
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            }
                        });
                        // The recent-search row is also written with type HOME or WORK. The recent
                        // and offline lists query only DEFAULT, untyped and SAVED_FOR_OFFLINE
                        // rows, so it does not appear in them.
                        savedSearchPlace = mode.equals(Mode.UPDATE_HOME)
                                ? SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.HOME)
                                : SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.WORK);
                    }

                    // createOrUpdate inserts a new row or overwrites the row with the same id.
                    saveSavedPlace(savedSearchPlace);

                    // Posted for the same reason as above. When the distance check fails, nothing
                    // is selected and the fragment stays open. A new home or work is not selected:
                    // the runnable above has already closed this picker.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null && !mode.equals(Mode.UPDATE_HOME) && !mode.equals(Mode.UPDATE_WORK)
                                    && isValidDistance(place)) {
                                hideKeyboard();
                                listener.onPlaceSelected(place, mode);

                                if (getFragmentManager() != null && isResumed()) {
                                    getFragmentManager().popBackStack();
                                }
                            }
                        }
                    });
                    // Returning here keeps the save-for-offline steps below from running for a
                    // selection.
                    return;
                }

                // Save-for-offline path: the place is stored as SAVED_FOR_OFFLINE whatever its
                // earlier type, then the lists are redrawn.
                saveSavedPlace(SavedSearchPlaces.build(place,
                        new Date(),
                        true,
                        place.getIcon(),
                        PlacesEntity.Type.SAVED_FOR_OFFLINE));

                Toast.makeText(getActivity(), getActivity().getResources()
                        .getString(R.string.location_saved_successfully), Toast.LENGTH_SHORT)
                        .show();
                // refreshOfflineList reloads the cache before refreshPopularList filters against
                // it, so the place just saved drops out of the popular card. If refreshOfflineList
                // throws, the recent list is skipped but the popular list is still redrawn.
                try {
                    refreshOfflineList();
                    refreshRecentList();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                refreshPopularList();
            }

            @Override
            public void onLoaderReset(Loader<PlacesEntity> loader) {
            }
        };

        this.searchLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<PlacesEntity>>() {
            @Override
            public Loader<List<PlacesEntity>> onCreateLoader(int id, Bundle args) {
                // Shown for each new search and hidden in onLoadFinished.
                progressBar.setVisibility(View.VISIBLE);
                return new PlacesAutocompleteLoader(getActivity(), args.getString("KEY_SEARCH_TEXT"), latitude, longitude);
            }

            @Override
            public void onLoadFinished(Loader<List<PlacesEntity>> loader, List<PlacesEntity> data) {
                progressBar.setVisibility(View.GONE);
                // A null result leaves the previous suggestions and the history view as they were.
                if (data == null) {
                    return;
                }

                // Results and googleIcon are shown together, and the history container stays
                // hidden until the box is emptied.
                resultsList.setVisibility(View.VISIBLE);
                googleIcon.setVisibility(View.VISIBLE);
                historyContainer.setVisibility(View.GONE);

                // The adapter is created once, on the first result, and reused afterwards.
                // Clearing and refilling it keeps the ListView bound to the same adapter.
                if (placesAdapter == null) {
                    placesAdapter = new PlacesAdapter(getActivity(), data);
                    resultsList.setAdapter(placesAdapter);
                    return;
                }

                placesAdapter.clear();
                placesAdapter.addAll(data);
                placesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader<List<PlacesEntity>> loader) {
            }
        };
    }

    /**
     * Without a listener, choosing a place still stores what it stores, but nothing is reported
     * and the picker stays open. Removing home or work, back and the intercity row still close it.
     */
    public void setListener(final PlacesSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDouble returns 0.0 for a missing key, so the one-argument factory yields zero
        // coordinates.
        if (getArguments() != null) {
            latitude = getArguments().getDouble("KEY_LATITUDE");
            longitude = getArguments().getDouble("KEY_LONGITUDE");
            mode = (Mode) getArguments().getSerializable("KEY_MODE");
            bookCabRequest = (BookCabRequest) getArguments().getSerializable("KEY_BOOK_CAB_REQUEST");
            intercity = getArguments().getBoolean("KEY_IS_INTERCITY");

            if (intercity == null) {
                intercity = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_places_autocompleter, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Trims recent searches (type DEFAULT or none) to maxRecentPlaces each time the view
            // is created. The query has no sort, so the rows deleted are the first ones in the
            // order the database returns.
            List<SavedSearchPlaces> savedSearchPlacesList =
                    DatabaseHelper.getInstance(getActivity())
                            .getSavedSearchPlacesDao()
                            .queryBuilder()
                            .where()
                            .eq("type", PlacesEntity.Type.DEFAULT)
                            .or()
                            .isNull("type")
                            .query();

            // Example: 8 recent rows gives 8 - 5 = 3, so the rows at indices 0 to 2 are deleted
            // and 5 remain. The deletes do not shrink the list, so its size stays 8 throughout the
            // loop.
            if (savedSearchPlacesList.size() > maxRecentPlaces) {
                for (int i = 0; i < (savedSearchPlacesList.size() - maxRecentPlaces); i++) {
                    SavedSearchPlaces savedSearchPlace = savedSearchPlacesList.get(i);
                    deleteSavedPlace(savedSearchPlace);
                }
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        // Views must be bound before the loaders below can deliver results, because the callbacks
        // touch progressBar and the lists.
        setupViews(view);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity();
            }
        }, 500);

        // Both coordinates must be non-zero. For example, a 0.0 latitude with a real longitude
        // still skips popular places. OFFLINE mode never loads them.
        if (latitude != 0.0 && longitude != 0.0 && !mode.equals(Mode.OFFLINE)) {
            getLoaderManager().restartLoader(4, null, popularLoaderCallbacks)
                    .forceLoad();
        }

        if (getActivity() != null
                && getActivity().getWindow() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the soft keyboard for the search box that setupViews focused.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds every view, applies the layout and click handlers for the current mode, wires the
     * search box and the result list, and draws the recent and offline cards. It reads mode, so
     * onCreate must have set it.
     */
    private void setupViews(View fragmentRootView) {
        recentLabel = (TextView) fragmentRootView.findViewById(R.id.tv_recent);
        currentLocationLayout = (LinearLayout) fragmentRootView.findViewById(R.id.ll_current_location);
        currentLocationText = (TextView) fragmentRootView.findViewById(R.id.tv_current_location);
        currentLocationText.setTypeface(AppTypefaces.getRegularTypeface());

        resultsList = (ListView) fragmentRootView.findViewById(R.id.lv_places);
        googleIcon = (ImageView) fragmentRootView.findViewById(R.id.iv_google);

        searchInput = (EditText) fragmentRootView.findViewById(R.id.ed_places);

        homeText = (TextView) fragmentRootView.findViewById(R.id.tv_home);
        homeEditIcon = (ImageView) fragmentRootView.findViewById(R.id.iv_home_edit_icon);
        homeRemoveIcon = (ImageView) fragmentRootView.findViewById(R.id.iv_home_remove_icon);
        homeArrowIcon = (ImageView) fragmentRootView.findViewById(R.id.iv_home_arrow_icon);
        workText = (TextView) fragmentRootView.findViewById(R.id.tv_work);
        workEditIcon = (ImageView) fragmentRootView.findViewById(R.id.iv_work_edit_icon);
        workRemoveIcon = (ImageView) fragmentRootView.findViewById(R.id.iv_work_remove_icon);
        workArrowIcon = (ImageView) fragmentRootView.findViewById(R.id.iv_work_arrow_icon);

        intercityLayout = (RelativeLayout) fragmentRootView.findViewById(R.id.rl_intercity);
        intercityOrLabel = (TextView) fragmentRootView.findViewById(R.id.tv_or_intercity);
        progressBar = (ProgressBar) fragmentRootView.findViewById(R.id.pb_search);

        searchInput.setTypeface(AppTypefaces.getRegularTypeface());
        recentLabel.setTypeface(AppTypefaces.getRegularTypeface());
        homeText.setTypeface(AppTypefaces.getRegularTypeface());
        workText.setTypeface(AppTypefaces.getRegularTypeface());

        // Focus is requested so the keyboard opened in onViewCreated types into the search box.
        searchInput.setFocusable(true);
        searchInput.requestFocus();

        topLayout = (LinearLayout) fragmentRootView.findViewById(R.id.ll_top);
        recentCard = (CardView) fragmentRootView.findViewById(R.id.card_view_recent);
        currentLocationCard = (CardView) fragmentRootView.findViewById(R.id.card_view_current_location);
        popularCard = (CardView) fragmentRootView.findViewById(R.id.card_view_popular);
        offlineCard = (CardView) fragmentRootView.findViewById(R.id.card_view_offline);

        // The intercity row only hides the keyboard and closes the picker.
        intercityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        });

        homeCard = (CardView) fragmentRootView.findViewById(R.id.card_view_home);
        workCard = (CardView) fragmentRootView.findViewById(R.id.card_view_work);
        historyContainer = (LinearLayout) fragmentRootView.findViewById(R.id.ll_history_container);

        // Each of the five modes sets its own search hint and decides which cards are visible.
        if (mode.equals(Mode.PICK_UP_LOCATION)) {
            searchInput.setHint(R.string.choose_pick_up_location);
            // Only pick-up offers the current location, which is reported to the host through
            // onCurrentLocationSelected.
            currentLocationCard.setVisibility(View.VISIBLE);

            refreshHomeAndWorkCards();
            currentLocationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    if (listener != null) {
                        listener.onCurrentLocationSelected();

                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            });
        } else if (mode.equals(Mode.DROP_LOCATION)) {
            searchInput.setHint(R.string.choose_drop_location);
            currentLocationCard.setVisibility(View.GONE);

            refreshHomeAndWorkCards();
        } else if (mode.equals(Mode.UPDATE_HOME)) {
            currentLocationCard.setVisibility(View.GONE);
            workCard.setVisibility(View.GONE);

            // With a home already stored, the home card becomes a remove button. Without one, the
            // card is hidden and the search box adds a new home.
            if (!CabUtils.hasHomePlace(getActivity())) {
                searchInput.setHint(R.string.add_home);
                homeCard.setVisibility(View.GONE);
            } else {
                searchInput.setHint(R.string.edit_home);
                homeCard.setVisibility(View.VISIBLE);
                homeText.setText(R.string.remove_home);

                homeEditIcon.setVisibility(View.GONE);
                homeRemoveIcon.setVisibility(View.VISIBLE);
                homeArrowIcon.setVisibility(View.GONE);

                // Removal happens before the listener is told and before the picker closes. The
                // picker closes even when no listener is set.
                homeCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        // The home row is deleted, here and in the user's account.
                        removeHomeOrWork(SavedPlacesManager.getHomePlace(getActivity()), PlacesEntity.Type.HOME);

                        if (listener != null) {
                            listener.onSelectionCleared();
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

            if (!CabUtils.hasWorkPlace(getActivity())) {
                searchInput.setHint(R.string.add_work);
                workCard.setVisibility(View.GONE);
            } else {
                searchInput.setHint(R.string.edit_work);
                workCard.setVisibility(View.VISIBLE);
                workText.setText(R.string.remove_work);

                workEditIcon.setVisibility(View.GONE);
                workRemoveIcon.setVisibility(View.VISIBLE);
                workArrowIcon.setVisibility(View.GONE);

                workCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        // The work row is deleted the same way as home.
                        removeHomeOrWork(SavedPlacesManager.getWorkPlace(getActivity()), PlacesEntity.Type.WORK);

                        if (listener != null) {
                            listener.onSelectionCleared();
                        }

                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                });
            }
        } else if (mode.equals(Mode.OFFLINE)) {
            // Offline mode hides topLayout and the current-location and intercity rows, leaving
            // only the stored cards to choose from.
            topLayout.setVisibility(View.GONE);
            currentLocationCard.setVisibility(View.GONE);

            if (!CabUtils.hasHomePlace(getActivity())) {
                homeCard.setVisibility(View.GONE);
            } else {
                // refreshHomeAndWorkCards redraws both cards, so either branch shows home and work
                // as they are stored.
                refreshHomeAndWorkCards();
            }
            if (!CabUtils.hasWorkPlace(getActivity())) {
                workCard.setVisibility(View.GONE);
            } else {
                refreshHomeAndWorkCards();
            }

            intercityOrLabel.setVisibility(View.GONE);
            intercityLayout.setVisibility(View.GONE);

        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                    final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                    final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Any pending search is cancelled on every change, so a search starts only after a
                // 500 ms pause following the last keystroke.
                handler.removeMessages(1);
                if (getActivity() == null || !isAdded() || isRemoving() || isDetached()) {
                    return;
                } else if (s != null && s.toString().length() > 3) {
                    handler.sendEmptyMessageDelayed(1, 500);
                } else if (s != null && s.toString().length() == 0) {
                    getLoaderManager().destroyLoader(2);
                    resultsList.setVisibility(View.GONE);
                    googleIcon.setVisibility(View.GONE);
                    historyContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // The suggestion is resolved through loader 3 without the offline flag. That
                // loader's onLoadFinished then stores and selects the resolved place.
                PlacesEntity placesEntity = placesAdapter.getItem(position);
                hideKeyboard();
                Bundle args = new Bundle();
                args.putSerializable("KEY_PLACE_ENTITY", placesEntity);
                getLoaderManager().restartLoader(3, args, saveLoaderCallbacks).forceLoad();
            }
        });

        // Recent first, then offline. refreshOfflineList also fills the savedPlaces cache that the
        // popular list and later selections read.
        try {
            refreshRecentList();
            refreshOfflineList();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        backButton = (ImageView) fragmentRootView.findViewById(R.id.iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                getFragmentManager().popBackStack();
            }
        });
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(getActivity());
    }

    /**
     * Public so the host can redraw the cards after home or work changes. It does nothing without
     * a view. Home and work are the saved places of those types.
     */
    public void refreshHomeAndWorkCards() {
        if (getView() == null) {
            return;
        }

        // With a stored home, tapping the card selects it after the distance check, and the edit
        // icon asks the host for UPDATE_HOME. Without a stored home, the whole card asks for
        // UPDATE_HOME.
        final PlacesEntity homePlace = SavedPlacesManager.getHomePlace(getActivity());
        if (homePlace != null) {
            final PlacesEntity place = homePlace;
            homeText.setText(place.getAddress());
            homeEditIcon.setVisibility(View.VISIBLE);
            homeArrowIcon.setVisibility(View.GONE);

            homeCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In offline mode a tap only hides the keyboard; nothing is selected.
                    if (Mode.OFFLINE.equals(mode)) {
                        hideKeyboardForPlace(place);
                        return;
                    }

                    if (listener != null && isValidDistance(place)) {
                        hideKeyboard();
                        listener.onPlaceSelected(place, mode);

                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            });

            // Editing is not offered in offline mode.
            if (Mode.OFFLINE.equals(mode)) {
                homeEditIcon.setVisibility(View.GONE);
            }

            homeEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The current coordinates are passed back to the host together with
                        // UPDATE_HOME.
                        listener.onUpdateRequested(latitude, longitude, Mode.UPDATE_HOME);
                    }
                }
            });
        } else {
            homeEditIcon.setVisibility(View.GONE);
            homeArrowIcon.setVisibility(View.VISIBLE);
            // Literal text, not a string resource.
            homeText.setText("Add Home");

            homeCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUpdateRequested(latitude, longitude, Mode.UPDATE_HOME);
                    }
                }
            });
        }

        // The work card follows the same rules as the home card, using UPDATE_WORK.
        final PlacesEntity workPlace = SavedPlacesManager.getWorkPlace(getActivity());
        if (workPlace != null) {
            final PlacesEntity place = workPlace;
            workText.setText(place.getAddress());
            workEditIcon.setVisibility(View.VISIBLE);
            workArrowIcon.setVisibility(View.GONE);

            workCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Mode.OFFLINE.equals(mode)) {
                        hideKeyboardForPlace(place);
                        return;
                    }

                    if (listener != null && isValidDistance(place)) {
                        hideKeyboard();
                        listener.onPlaceSelected(place, mode);

                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            });

            if (Mode.OFFLINE.equals(mode)) {
                workEditIcon.setVisibility(View.GONE);
            }

            workEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUpdateRequested(latitude, longitude, Mode.UPDATE_WORK);
                    }
                }
            });
        } else {
            workEditIcon.setVisibility(View.GONE);
            workArrowIcon.setVisibility(View.VISIBLE);
            workText.setText("Add Work");

            workCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUpdateRequested(latitude, longitude, Mode.UPDATE_WORK);
                    }
                }
            });
        }
    }


    /**
     * Deletes by the id column matching getPlaceId, so every row with that id is removed. SQL
     * errors are printed and ignored.
     */
    private void deleteSavedPlace(SavedSearchPlaces savedSearchPlaces) {
        try {
            Dao<SavedSearchPlaces, String> savedPlaceDao =
                    DatabaseHelper.getInstance(getActivity())
                            .getSavedSearchPlacesDao();

            DeleteBuilder<SavedSearchPlaces, String> deletePlaceBuilder = savedPlaceDao.deleteBuilder();
            deletePlaceBuilder.where().eq("id", savedSearchPlaces.getPlaceId());
            savedPlaceDao.delete(deletePlaceBuilder.prepare());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Inserts or overwrites by the row's id. SQL errors are printed and swallowed, so callers
     * cannot tell that a save failed.
     */
    private void saveSavedPlace(SavedSearchPlaces savedSearchPlaces) {
        try {
            final Dao<SavedSearchPlaces, String> savedSearchPlacesDao =
                    DatabaseHelper.getInstance(getActivity())
                            .getSavedSearchPlacesDao();
            savedSearchPlacesDao.createOrUpdate(savedSearchPlaces);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saved rows always use the ic_location icon, and the last row hides its divider. Example:
     * with 3 rows, only the first two show a divider.
     */
    private void addSavedPlaceRows(LinearLayout layout, List<SavedSearchPlaces> placesList) {
        for (int i = 0; i < placesList.size(); i++) {
            View row = createPlaceRow(placesList.get(i), R.drawable.ic_location);

            if (i == placesList.size() - 1) {
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            layout.addView(row);
        }
    }

    /**
     * Passing 0 as the icon makes createPlaceRow use each place's own icon.
     */
    private void addPlaceRows(LinearLayout layout, List<PlacesEntity> placesList) {
        for (int i = 0; i < placesList.size(); i++) {
            View row = createPlaceRow(placesList.get(i), 0);

            if (i == placesList.size() - 1) {
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            layout.addView(row);
        }
    }

    /**
     * Builds one history row. Its click selects or stores the place according to the mode, and its
     * save icon keeps the place for offline use. A non-zero iconId overrides the place's own icon.
     */
    private View createPlaceRow(final PlacesEntity place, int iconId) {
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.cab_row_places_history, null, false);

        // splitLatLng must return at least two entries: the first fills line one, and an empty
        // second entry hides line two.
        String[] addressStringArray = CabUtils.splitLatLng(place.getAddress());

        TextView addressLine1 = (TextView) row.findViewById(R.id.tv_address_line_1);
        addressLine1.setTypeface(AppTypefaces.getRegularTypeface());
        addressLine1.setText(addressStringArray[0]);

        TextView addressLine2 = (TextView) row.findViewById(R.id.tv_address_line_2);
        if (StringUtils.isEmpty(addressStringArray[1])) {
            addressLine2.setVisibility(View.GONE);
        } else {
            addressLine2.setTypeface(AppTypefaces.getRegularTypeface());
            addressLine2.setText(addressStringArray[1]);
        }

        ImageView placeIcon = (ImageView) row.findViewById(R.id.iv_place_icon);
        placeIcon.setImageResource(iconId == 0 ? place.getIcon() : iconId);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are not selectable in offline mode; a tap only hides the keyboard.
                if (Mode.OFFLINE.equals(mode)) {
                    hideKeyboardForPlace(place);
                    return;
                }

                hideKeyboard();

                if (listener != null) {
                    // When editing home or work, the choice is stored and the screen closed
                    // without any distance check. The place's row becomes the home or work one.
                    if (mode.equals(Mode.UPDATE_HOME) || mode.equals(Mode.UPDATE_WORK)) {
                        listener.onSelectionCleared();
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                        // A row that came from the table is reused, so the delete and save below
                        // act on its own id. Any other place is wrapped with the current date.
                        SavedSearchPlaces previouslySavedSearchPlace;
                        if (place instanceof SavedSearchPlaces) {
                            previouslySavedSearchPlace = (SavedSearchPlaces) place;
                        } else {
                            previouslySavedSearchPlace = SavedSearchPlaces.build(place,
                                    new Date(),
                                    false,
                                    place.getIcon(),
                                    place.getType());
                        }

                        // Deleted and saved again with the current date so the place sorts first
                        // among recent searches. The row is matched on its place id, so storing
                        // home or work afterwards turns that row into the home or work one.
                        deleteSavedPlace(previouslySavedSearchPlace);

                        previouslySavedSearchPlace.setSearchDate(new Date());

                        saveSavedPlace(previouslySavedSearchPlace);

                        // persistHomeOrWork runs last, after the pop was requested. popBackStack
                        // is queued, so these writes still finish within this click.
                        persistHomeOrWork(place);
                    } else if (isValidDistance(place)) {
                        SavedSearchPlaces previouslySavedSearchPlace;
                        if (place instanceof SavedSearchPlaces) {
                            previouslySavedSearchPlace = (SavedSearchPlaces) place;
                        } else {
                            previouslySavedSearchPlace = SavedSearchPlaces.build(place,
                                    new Date(),
                                    false,
                                    place.getIcon(),
                                    place.getType());
                        }
                        // The search date is refreshed the same way as in the update branch, so
                        // the selected place moves to the top of recent searches, which sort
                        // newest first.
                        deleteSavedPlace(previouslySavedSearchPlace);

                        previouslySavedSearchPlace.setSearchDate(new Date());

                        saveSavedPlace(previouslySavedSearchPlace);

                        // The place is reported only after its row is saved and only when the
                        // distance check passed. A failed check leaves the picker open.
                        listener.onPlaceSelected(place, mode);

                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            }
        });

        ImageView saveForOffline = (ImageView) row.findViewById(R.id.iv_save_offline);
        // The save icon is hidden in offline mode and for places already kept offline.
        if (Mode.OFFLINE.equals(mode)
                || PlacesEntity.Type.SAVED_FOR_OFFLINE.equals(place.getType())) {
            saveForOffline.setVisibility(View.GONE);
        } else {
            saveForOffline.setVisibility(View.VISIBLE);
        }
        saveForOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForOffline(place);
            }
        });

        return row;
    }

    /**
     * Keeps a place for offline use, at most maxSavedPlaces of them. Example: with 10 offline rows
     * in the cache, the first one in the list is deleted before the new place is added, leaving
     * 10.
     */
    private void saveForOffline(final PlacesEntity place) {
        try {
            List<SavedSearchPlaces> savedSearchPlacesList =
                    loadSavedPlaces(false);

            // Reads the cached list from the last refreshOfflineList rather than querying again.
            if (savedSearchPlacesList.size() >= maxSavedPlaces) {
                deleteSavedPlace(savedSearchPlacesList.get(0));
            }
            // A place without coordinates goes through loader 3 with the offline flag. That
            // callback's offline path then saves it, shows the toast and redraws the lists.
            if (place.getLatitude() == null || place.getLongitude() == null) {
                // Coordinates are missing, so load the place details before saving
                Bundle args = new Bundle();
                args.putSerializable("KEY_PLACE_ENTITY", place);
                args.putBoolean("KEY_FOR_SAVE_OFFLINE_ACTION", true);
                getLoaderManager().restartLoader(3, args, saveLoaderCallbacks).forceLoad();
            } else {
                saveSavedPlace(SavedSearchPlaces.build(place,
                        new Date(),
                        true,
                        place.getIcon(),
                        PlacesEntity.Type.SAVED_FOR_OFFLINE));

                Toast.makeText(getActivity(), getActivity().getResources()
                        .getString(R.string.location_saved_successfully), Toast.LENGTH_SHORT)
                        .show();
                // The offline list is redrawn first, so the cache is fresh when the popular list
                // filters against it.
                refreshOfflineList();
                refreshRecentList();
                refreshPopularList();
            }

        } catch (SQLException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Redraws the offline card from a fresh query, which also refreshes the savedPlaces cache, and
     * hides the card when there are no rows. Does nothing without a view.
     */
    private void refreshOfflineList() throws SQLException {
        if (getView() == null) {
            return;
        }

        List<SavedSearchPlaces> savedSearchPlacesList =
                loadSavedPlaces(true);

        if (savedSearchPlacesList.size() > 0) {
            offlineCard.setVisibility(View.VISIBLE);

            LinearLayout offlineLayout = (LinearLayout) getView().findViewById(R.id.ll_offline);
            // The first child is kept and every child after it is removed before rows are added
            // again, so repeated calls do not stack duplicate rows.
            offlineLayout.removeViews(1, offlineLayout.getChildCount() - 1);
            offlineLayout.setVisibility(View.VISIBLE);

            addSavedPlaceRows(offlineLayout, savedSearchPlacesList);
        } else {
            offlineCard.setVisibility(View.GONE);
        }
    }

    private void refreshRecentList() throws SQLException {
        if (getView() == null) {
            return;
        }

        // Recent searches are the rows of type DEFAULT or none, newest search_date first. HOME,
        // WORK and SAVED_FOR_OFFLINE rows are left out.
        List<SavedSearchPlaces> recentSearchedPlacesList =
                DatabaseHelper.getInstance(getActivity())
                        .getSavedSearchPlacesDao()
                        .queryBuilder()
                        .orderBy("search_date", false)
                        .where()
                        .eq("type", PlacesEntity.Type.DEFAULT)
                        .or()
                        .isNull("type")
                        .query();

        if (recentSearchedPlacesList.size() > 0) {
            recentCard.setVisibility(View.VISIBLE);

            LinearLayout recentPlacesLayout = (LinearLayout) getView().findViewById(R.id.ll_recent);
            recentPlacesLayout.removeViews(1, recentPlacesLayout.getChildCount() - 1);
            recentPlacesLayout.setVisibility(View.VISIBLE);

            addSavedPlaceRows(recentPlacesLayout, recentSearchedPlacesList);

        } else {
            recentCard.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the nearby places minus those saved offline. The card is hidden when none remain or
     * none were loaded.
     */
    private void refreshPopularList() {
        if (getView() == null) {
            return;
        }

        List<PlacesEntity> popularList = excludeSavedPlaces(popularPlaces);
        if (popularList != null
                && !popularList.isEmpty()) {
            popularCard.setVisibility(View.VISIBLE);

            LinearLayout popularLayout = (LinearLayout) getView().findViewById(R.id.ll_popular);
            popularLayout.removeViews(1, popularLayout.getChildCount() - 1);
            popularLayout.setVisibility(View.VISIBLE);

            addPlaceRows(popularLayout, popularList);
        } else {
            popularCard.setVisibility(View.GONE);
        }
    }

    /**
     * With getLatest true, queries the SAVED_FOR_OFFLINE rows and stores them in savedPlaces. With
     * false, returns that cache, which is null if no query has run yet.
     */
    private List<SavedSearchPlaces> loadSavedPlaces(final boolean getLatest) throws SQLException {
        if (getLatest) {
            savedPlaces =
                    DatabaseHelper.getInstance(getActivity())
                            .getSavedSearchPlacesDao()
                            .queryBuilder()
                            .where()
                            .eq("type", PlacesEntity.Type.SAVED_FOR_OFFLINE)
                            .query();
        }
        return savedPlaces;
    }

    /**
     * Returns a new list and leaves popularPlaces untouched; null or empty input gives null.
     * Matching is by equals. Example: popular A, B, C with B saved offline gives A, C.
     */
    private List<PlacesEntity> excludeSavedPlaces(final List<PlacesEntity> popularList) {
        if (popularList == null
                || popularList.isEmpty()) {
            return null;
        }

        // A failed query leaves savedPlaces null here, and the copy is returned unfiltered.
        List<SavedSearchPlaces> savedPlaces = null;
        try {
            savedPlaces = loadSavedPlaces(false);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<PlacesEntity> innerPopularList = new ArrayList<>(popularList);
        if (savedPlaces != null
                && !savedPlaces.isEmpty()) {
            for (SavedSearchPlaces savedPlace : savedPlaces) {
                // List.remove(Object) drops only the first equal element.
                innerPopularList.remove(savedPlace);
            }
        }

        return innerPopularList;
    }

    private void hideKeyboardForPlace(final PlacesEntity place) {
        hideKeyboard();
    }

    /**
     * Accepts a place for the current mode by its distance from the booking's other end, and every
     * place passes when there is no booking request. Pick-up with a drop address, and drop mode,
     * need a distance above 500 and below 60000 in the units CabUtils.distanceBetween returns.
     * Pick-up without a drop address always passes.
     */
    private boolean isValidDistance(PlacesEntity place) {
        if (bookCabRequest == null) {
            return true;
        }

        float distance = 0;

        if (StringUtils.isNotEmpty(bookCabRequest.getDropAddress())
                && mode.equals(Mode.PICK_UP_LOCATION)) {
            distance = CabUtils.distanceBetween(bookCabRequest.getDropLatitude(),
                    bookCabRequest.getDropLongitude(),
                    place.getLatitude(),
                    place.getLongitude());

            // Example: a pick-up 1200 from the drop passes, 300 fails with the same-place toast,
            // and 70000 fails with no message.
            if (distance > 500.0 && distance < 60000.0) {
                return true;
            }
        } else if (mode.equals(Mode.DROP_LOCATION)) {
            distance = CabUtils.distanceBetween(bookCabRequest.getPickUpLatitude(),
                    bookCabRequest.getPickUpLongitude(),
                    place.getLatitude(),
                    place.getLongitude());

            if (distance > 500.0 && distance < 60000.0) {
                return true;
            }
        } else if (mode.equals(Mode.PICK_UP_LOCATION)) {
            return true;
        }

        // Only distances under 500 show the toast, so exceeding the upper bound fails silently. In
        // modes other than pick-up and drop, distance is still 0 here, so those modes show the
        // toast and return false.
        if (distance < 500.0) {
            Toast.makeText(getActivity(),
                            getActivity().getResources().getString(R.string.same_pick_up_drop),
                            Toast.LENGTH_LONG)
                    .show();
        }

        return false;
    }

    /**
     * Stored as the saved place of type HOME or WORK, replacing the previous one, and in the
     * account of a signed-in user. The write is synchronous, so a following
     * refreshHomeAndWorkCards reads the new value. Other modes store nothing.
     */
    private void persistHomeOrWork(PlacesEntity place) {
        if (mode.equals(Mode.UPDATE_HOME)) {
            SavedPlacesManager.replacePlace(getActivity(),
                    SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.HOME), PlacesEntity.Type.HOME);
            saveToAccount(SavePlacesTask.ACTION.ADD, place, PlacesEntity.Type.HOME);
        } else if (mode.equals(Mode.UPDATE_WORK)) {
            SavedPlacesManager.replacePlace(getActivity(),
                    SavedSearchPlaces.build(place, new Date(), true, place.getIcon(), PlacesEntity.Type.WORK), PlacesEntity.Type.WORK);
            saveToAccount(SavePlacesTask.ACTION.ADD, place, PlacesEntity.Type.WORK);
        }
    }

    /**
     * Deletes the local row first, then asks the account to delete the same place when the user is
     * signed in.
     */
    private void removeHomeOrWork(SavedSearchPlaces place, PlacesEntity.Type type) {
        SavedPlacesManager.deletePlace(getActivity(), place);
        saveToAccount(SavePlacesTask.ACTION.DELETE, place, type);
    }

    /**
     * Home and work are kept in the account only for a signed-in user.
     */
    private void saveToAccount(SavePlacesTask.ACTION action, PlacesEntity place, PlacesEntity.Type type) {
        if (IxiAuth.getInstance().isAuthenticated()) {
            new SavePlacesTask(action, place, type).execute();
        }
    }

    /**
     * PICK_UP_LOCATION and DROP_LOCATION choose the ends of a booking, UPDATE_HOME and UPDATE_WORK
     * set or remove those saved places, and OFFLINE shows only stored places.
     */
    public enum Mode {
        PICK_UP_LOCATION,
        DROP_LOCATION,
        UPDATE_HOME,
        UPDATE_WORK,
        OFFLINE
    }

    /**
     * Implemented by the host. onSelectionCleared follows home or work changes, onPlaceSelected
     * carries a chosen place with the mode it was chosen in, onUpdateRequested carries the
     * coordinates with UPDATE_HOME or UPDATE_WORK, and onCurrentLocationSelected comes from
     * pick-up's current-location row.
     */
    public interface PlacesSelectionListener {

        void onSelectionCleared();

        void onPlaceSelected(PlacesEntity placesEntity, Mode mode);

        void onUpdateRequested(Double latitude, Double longitude, Mode mode);

        void onCurrentLocationSelected();
    }

    /**
     * Adapter for live suggestions. Its rows inflate cab_row_places and are bound in getView.
     */
    final class PlacesAdapter extends ArrayAdapter<PlacesEntity> {

        public PlacesAdapter(final Context context, final List<PlacesEntity> placesEntityList) {
            super(context, 0, placesEntityList);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final TextView txtLine1;
            final TextView txtLine2;
            final ImageView imgSaveOffline;
            // The typeface is set only on freshly inflated rows, since recycled rows already carry
            // it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cab_row_places, null);

                txtLine1 = (TextView) convertView.findViewById(R.id.tv_place_line_1);
                txtLine1.setTypeface(AppTypefaces.getRegularTypeface());
                txtLine2 = (TextView) convertView.findViewById(R.id.tv_place_line_2);
                txtLine2.setTypeface(AppTypefaces.getRegularTypeface());
                imgSaveOffline = (ImageView) convertView.findViewById(R.id.iv_save_offline);
            } else {
                txtLine1 = (TextView) convertView.findViewById(R.id.tv_place_line_1);
                txtLine2 = (TextView) convertView.findViewById(R.id.tv_place_line_2);
                imgSaveOffline = (ImageView) convertView.findViewById(R.id.iv_save_offline);
            }

            final PlacesEntity place = getItem(position);

            // Line two is set even when it is empty, unlike history rows, which hide it.
            String[] addressStringArray = CabUtils.splitLatLng(place.getAddress());

            txtLine1.setText(addressStringArray[0]);
            txtLine2.setText(addressStringArray[1]);
            // The click handler is set on every bind because a recycled row may have shown another
            // place.
            imgSaveOffline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    saveForOffline(place);
                }
            });

            // Unlike history rows, suggestions show the save icon in every mode except OFFLINE,
            // whatever the place's type.
            if (Mode.OFFLINE.equals(mode)) {
                imgSaveOffline.setVisibility(View.GONE);
            } else {
                imgSaveOffline.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
