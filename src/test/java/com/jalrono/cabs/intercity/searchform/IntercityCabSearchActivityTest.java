/*
 * Walks the outstation search form through its guard against a missing origin, the city picker
 * with its popular list and text filter, the date pickers and the round trip / one way pager. It
 * then checks the intent that starts the results and what the saved-search table holds when the
 * form opens again. Two helpers support this: minute compares dates to the minute, and page finds
 * a pager page's view by the tag that the support library's FragmentPagerAdapter gives its
 * fragments.
 */
package com.jalrono.cabs.intercity.searchform;

import static com.jalrono.cabs.intercity.Outstation.day;
import static com.jalrono.cabs.intercity.Outstation.pickCity;
import static com.jalrono.cabs.intercity.Outstation.pickDate;
import static com.jalrono.cabs.intercity.Outstation.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrono.cabs.Cabs;
import com.jalrono.cabs.R;
import com.jalrono.cabs.intercity.Outstation;
import com.jalrono.cabs.intercity.searchresults.IntercityCabResultsActivity;
import com.jalrono.cabslib.login.provider.DatabaseHelper;
import com.jalrono.cabslib.search.models.CityEntity;
import com.jalrono.cabslib.search.models.IntercityCabSearchRequest;
import com.jalrono.cabslib.search.models.ProductType;
import com.jalrono.cabslib.search.models.SavedCabSearchRequest;
import com.jalrono.lib.utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import phone.Device;
import phone.SignedIn;

/** The outstation search form, its city pickers and dates, and the last search kept for next time. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class IntercityCabSearchActivityTest {
    private final Device device = new Device();

    @Before
    public void signedIn() {
        SignedIn.as(SignedIn.demoUser());
    }

    @Test
    public void theFormFillsFromThePickersAndTheLastSearchComesBackWhileOldOnesGo() throws Exception {
        Activity form = Outstation.searchForm(device);
        form.findViewById(R.id.et_destination_city).performClick();
        // Tapping the destination before an origin is picked shows the empty-origin toast.
        assertEquals(form.getString(R.string.empty_origin_city), Cabs.lastSuperToast());

        pickCity(form, R.id.et_origin_location, "Bengaluru");
        form.findViewById(R.id.et_destination_city).performClick();
        Device.settle();
        ListView cities = form.findViewById(R.id.lv_cities);
        // Once Bengaluru is the origin, the picker lists Mysuru first, with the popular heading
        // shown on that first row. Typing "mys" narrows the list to one city, which is then
        // picked.
        assertEquals("Mysuru", ((CityEntity) cities.getAdapter().getItem(0)).getCity());
        assertEquals(View.VISIBLE, cities.getAdapter().getView(0, null, cities).findViewById(R.id.tv_popular_heading).getVisibility());
        ((EditText) form.findViewById(R.id.et_city)).setText("mys");
        Device.settle();
        assertEquals(1, cities.getAdapter().getCount());
        cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);
        Device.settle();
        assertEquals("Bengaluru, Karnataka", text(form, R.id.et_origin_location));
        assertEquals("Mysuru, Karnataka", text(form, R.id.et_destination_city));

        // A departure brings a return two days on; a return before the departure is refused.
        Calendar departure = day(1, 10);
        pickDate(form, R.id.et_departure_date, departure);
        // A departure of day(1, 10) sets the return to day(3, 0). The field shows only the date,
        // in the "d MMM''yy - EEE" pattern, where '' is a literal apostrophe.
        assertEquals(DateUtils.formatDate(day(3, 0).getTime(), "d MMM''yy - EEE"), text(form, R.id.et_return_date));
        // day(0, 0) is earlier than the departure, so it is refused and the return field keeps the
        // day-3 date.
        pickDate(form, R.id.et_return_date, day(0, 0));
        assertEquals("Select valid date and time", Cabs.lastSuperToast());
        assertEquals(DateUtils.formatDate(day(3, 0).getTime(), "d MMM''yy - EEE"), text(form, R.id.et_return_date));

        ((TabLayout) form.findViewById(R.id.tl_intercity_options)).getTabAt(1).select();
        Device.settle();
        View oneWay = page(form, 1);
        assertEquals(View.GONE, oneWay.findViewById(R.id.ll_return_date).getVisibility());
        assertEquals("Mysuru, Karnataka", text(oneWay, R.id.et_destination_city));
        form.findViewById(R.id.tv_search).performClick();
        Intent results = device.nextStartedIntent();
        assertEquals(IntercityCabResultsActivity.class, device.activityClass(results));
        // The results activity receives the whole request as a serializable extra, which must be
        // typed one way and keep the departure to the minute.
        IntercityCabSearchRequest searched = (IntercityCabSearchRequest) results.getSerializableExtra("KEY_INTER_CITY_CAB_SEARCH_REQUEST");
        assertEquals(ProductType.ONEWAY_INTERCITY, searched.getProductTypeEnum());
        assertEquals(minute(departure.getTime()), minute(searched.getDepartureDate()));

        // A search made 40 days ago is still kept when the form opens again.
        IntercityCabSearchRequest old = new IntercityCabSearchRequest();
        old.setOriginCity(searched.getDestinationCity());
        old.setDestinationCity(searched.getOriginCity());
        old.setDepartureDate(day(-40, 9).getTime());
        old.setProductType(ProductType.INTERCITY);
        // The older search is written straight through the DAO, dated 40 days back, with the
        // cities reversed and as a round trip, so it differs from the one-way search in every
        // field checked afterwards.
        DatabaseHelper.getInstance(form).getSavedSearchRequestDao().create(SavedCabSearchRequest.build(old, day(-40, 9).getTime()));

        // On reopening, the form shows page 1 with Bengaluru to Mysuru, so it has restored the
        // one-way search rather than the reversed older one. The table ends with a single row
        // holding that search's departure.
        Activity again = device.start(new Intent(RuntimeEnvironment.getApplication(), IntercityCabSearchActivity.class));
        assertEquals(1, ((ViewPager) again.findViewById(R.id.vp_intercity_search)).getCurrentItem());
        assertEquals("Bengaluru, Karnataka", text(page(again, 1), R.id.et_origin_location));
        assertEquals("Mysuru, Karnataka", text(page(again, 1), R.id.et_destination_city));
        List<SavedCabSearchRequest> saved = DatabaseHelper.getInstance(form).getSavedSearchRequestDao().queryForAll();
        assertEquals(1, saved.size());
        assertEquals(minute(departure.getTime()), minute(saved.get(0).getDepartureDate()));
    }

    /**
     * Formats to yyyy-MM-dd HH:mm so that differences in seconds and milliseconds cannot fail a
     * comparison.
     */
    private static String minute(java.util.Date date) {
        return DateUtils.formatDate(date, "yyyy-MM-dd HH:mm");
    }

    /** The form on a page of the round trip / one way pager. */
    private static View page(Activity form, int position) {
        // Looks the page's fragment up by the "android:switcher:<pager id>:<position>" tag. For a
        // page the pager has not created, no fragment is found and the getView call throws.
        return ((FragmentActivity) form).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_intercity_search + ":" + position).getView();
    }
}
