/*
 * Checks the outstation results for a Bengaluru to Mysuru search, which the search helper builds
 * through the form as a round trip or one way. The round-trip test steps through the vehicle
 * filter and its seat sub-filters and opens one cab's fare breakdown dialog. The one-way test
 * checks that the SUV list falls to the seven seaters and shows a package fare.
 */
package com.jalrono.cabs.intercity.searchresults;

import static com.jalrono.cabs.intercity.Outstation.clickSubFilter;
import static com.jalrono.cabs.intercity.Outstation.day;
import static com.jalrono.cabs.intercity.Outstation.pickCity;
import static com.jalrono.cabs.intercity.Outstation.pickDate;
import static com.jalrono.cabs.intercity.Outstation.row;
import static com.jalrono.cabs.intercity.Outstation.rows;
import static com.jalrono.cabs.intercity.Outstation.text;
import static com.jalrono.cabslib.search.fragments.CabSearchFragmentTest.clickFilter;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.jalrono.cabs.R;
import com.jalrono.cabs.intercity.Outstation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import phone.Device;
import phone.SignedIn;

/** Outstation results, filtered by vehicle and seats, and the fare breakdown of a cab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class IntercityCabResultsActivityTest {
    private final Device device = new Device();

    @Before
    public void signedIn() {
        SignedIn.as(SignedIn.demoUser());
    }

    @Test
    public void roundTripResultsFilterByVehicleAndSeatsAndBreakAFareDown() {
        Activity results = search(false);
        assertEquals("Bengaluru, Karnataka", text(results, R.id.tv_origin));
        // Sedans first: the app's own listing and the provider's deal, at 250 km a day for 3 days.
        assertEquals(2, rows(results).getChildCount());
        assertEquals("\u20b9 9000", text(row(results, "Dzire"), R.id.tv_approx_fare));
        assertEquals("\u20b9 10050", text(row(results, "TripCabs"), R.id.tv_online_approx_fare));
        assertEquals("\u20b9 2513", text(row(results, "TripCabs"), R.id.tv_advance_payment));

        clickFilter(results, "SUV");
        // Choosing SUV shows the seat sub-filter bar and at first lists a single cab; the bare row
        // call checks that it is the Ertiga.
        assertEquals(View.VISIBLE, results.findViewById(R.id.hsv_subfilters).getVisibility());
        assertEquals(1, rows(results).getChildCount());
        row(results, "Ertiga");
        clickSubFilter(results, "7 Seater");
        // The 7 Seater sub-filter brings two rows, the Innova and the provider's Xylo.
        assertEquals(2, rows(results).getChildCount());
        assertEquals("Xylo - 7 seats", text(row(results, "TripCabs"), R.id.tv_online_car_model_name));

        row(results, "Innova").findViewById(R.id.btn_fare_details).performClick();
        Device.settle();
        Dialog fares = ShadowDialog.getLatestDialog();
        // The breakdown shows the 308 km round trip, ₹16 a km, 3 days and a ₹900 allowance, which
        // is 3 × 300.
        assertEquals("308 km", text(fares.findViewById(android.R.id.content), R.id.tv_round_trip_distance_value));
        assertEquals("\u20b916/km", text(fares.findViewById(android.R.id.content), R.id.tv_fare_per_km_value));
        assertEquals("3", text(fares.findViewById(android.R.id.content), R.id.tv_num_of_days_value));
        assertEquals("\u20b9900", text(fares.findViewById(android.R.id.content), R.id.tv_driver_allowance_value));
    }

    @Test
    public void oneWaySuvsFallToTheSevenSeatersOfferedAndShowPackageFares() {
        Activity results = search(true);
        // One way hides the return date with INVISIBLE, so the view still takes its space in the
        // layout.
        assertEquals(View.INVISIBLE, results.findViewById(R.id.tv_return_date).getVisibility());
        clickFilter(results, "SUV");
        // No 6 seater goes one way, so the 7 seaters are picked for the user.
        assertEquals(1, rows(results).getChildCount());
        View innova = row(results, "Innova");
        // The Innova's fare is labelled with the package-fare string.
        assertEquals(results.getString(R.string.package_fare_small), text(innova, R.id.tv_approx_fare_desc));
        assertEquals("\u20b9 3122", text(innova, R.id.tv_approx_fare));
    }

    /** Bengaluru to Mysuru from tomorrow 10:00, back two days on unless one way. */
    private Activity search(boolean oneWay) {
        Activity form = Outstation.searchForm(device);
        pickCity(form, R.id.et_origin_location, "Bengaluru");
        pickCity(form, R.id.et_destination_city, "Mysuru");
        pickDate(form, R.id.et_departure_date, day(1, 10));
        if (oneWay) {
            ((TabLayout) form.findViewById(R.id.tl_intercity_options)).getTabAt(1).select();
            Device.settle();
        }
        return Outstation.search(device, form);
    }
}
