/*
 * Lists bookings in a BookingsFragment, with the title chosen by the KEY_PAST_BOOKINGS extra,
 * which is also passed to the fragment.
 */
package com.jalrono.cabs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Window;

import com.jalrono.cabs.fragments.BookingsFragment;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;

public class BookingsActivity extends BaseAppCompatActivity {

    public static final String TAG = "BookingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, since feature requests fail once
        // content exists.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookings);

        final Toolbar oToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(oToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults to false, so without the extra the title is "My Bookings".
        boolean bPastBookings = getIntent().getBooleanExtra("KEY_PAST_BOOKINGS", false);
        if (bPastBookings) {
            getSupportActionBar().setTitle(getResources().getString(R.string.past_bookings));
        } else {
            getSupportActionBar().setTitle("My Bookings");
        }

        FragmentManager oFragmentManager = getSupportFragmentManager();
        // The fragment is added only on first creation, because after a restore the fragment
        // manager brings back the tagged fragment itself.
        if (savedInstanceState == null) {
            oFragmentManager.beginTransaction()
                    .add(R.id.fl_bookings_container,
                            BookingsFragment.newInstance(bPastBookings),
                            BookingsFragment.CANONICAL_NAME)
                    .commitAllowingStateLoss();
        }
    }
}
