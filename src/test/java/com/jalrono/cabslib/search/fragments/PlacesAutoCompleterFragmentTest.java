/*
 * Drives the place search opened from the home screen's address rows and checks the sections it
 * offers and where a chosen place ends up. The tests pick a popular place and then a recent one,
 * save a place for offline use, set a home from the search and from the profile screen, and remove
 * that home again. One test checks that home and work return after signing out and in. Searches
 * are found by fragment tag: PICKER_TAG for the address search and THIRD_ARG_KEY for the home
 * search opened from it. Assertions read both the views and the stub server's account places.
 */
package com.jalrono.cabslib.search.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrono.cabs.MyProfileActivity;
import com.jalrono.cabs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import phone.Device;
import phone.SignedIn;
import stubserver.Accounts;
import stubserver.Reply;
import stubserver.StubServer;

/**
 * The place search of the home screen's address rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PlacesAutoCompleterFragmentTest {
    /**
     * Full address strings expected on the home and work cards and in the account's stored places.
     */
    private static final String FORUM = "Forum Mall, Koramangala, Bengaluru, India";
    private static final String ITPL = "ITPL, Whitefield, Bengaluru, India";

    private final Device device = new Device();

    @Test
    public void offersRecentPopularNearbyAndSavedForOfflinePlaces() {
        device.setLocation(12.9763, 77.5929);
        Activity home = home();
        home.findViewById(R.id.rl_drop_address).performClick();
        Device.settle();
        View search = picker(home, PlacesAutoCompleterFragment.PICKER_TAG);
        assertTrue(lines(search, R.id.ll_popular).toString(), lines(search, R.id.ll_popular)
                .containsAll(List.of("KSR Bengaluru City Junction", "Lalbagh Botanical Garden")));

        // A popular place becomes the drop and then a recent one.
        row(search, R.id.ll_popular, "KSR Bengaluru City Junction").performClick();
        Device.settle();
        assertEquals("KSR Bengaluru City Junction", text(home, R.id.tv_drop_address_line_1));

        home.findViewById(R.id.rl_drop_address).performClick();
        Device.settle();
        search = picker(home, PlacesAutoCompleterFragment.PICKER_TAG);
        // After reopening, the recent section holds exactly the place just picked.
        assertEquals(List.of("KSR Bengaluru City Junction"), lines(search, R.id.ll_recent));

        // Tapping the row's save icon, not the row, saves the place. It then moves from the
        // popular card to the offline card.
        row(search, R.id.ll_popular, "Lalbagh Botanical Garden").findViewById(R.id.iv_save_offline).performClick();
        Device.settle();
        assertEquals(home.getString(R.string.location_saved_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Lalbagh Botanical Garden"), lines(search, R.id.ll_offline));
        assertFalse(lines(search, R.id.ll_popular).contains("Lalbagh Botanical Garden"));
    }

    @Test
    public void homeSetFromTheSearchIsKeptInTheAccountAndShownInTheProfile() throws Exception {
        Activity home = home();
        home.findViewById(R.id.rl_pick_up_address).performClick();
        Device.settle();
        View search = picker(home, PlacesAutoCompleterFragment.PICKER_TAG);
        assertEquals("Add Home", text(search, R.id.tv_home));

        search.findViewById(R.id.card_view_home).performClick();
        Device.settle();
        // The home card opens a second place search under THIRD_ARG_KEY on top of the pick-up
        // search, and Forum is chosen there.
        choose(picker(home, PlacesAutoCompleterFragment.THIRD_ARG_KEY), "Forum");

        // Only the home search closes; the pick-up search shows the new home.
        assertTrue(fragment(home, PlacesAutoCompleterFragment.THIRD_ARG_KEY) == null);
        assertEquals(FORUM, text(picker(home, PlacesAutoCompleterFragment.PICKER_TAG), R.id.tv_home));
        // The new home is also stored in the stub account's places under HOME.
        assertEquals(FORUM, account().places.getJSONObject("HOME").getString("address"));

        // Back closes the pick-up search before the profile is opened from the user details row.
        home.onBackPressed();
        home.findViewById(R.id.rl_user_details).performClick();
        Activity profile = device.follow(home, 1);
        assertTrue(profile instanceof MyProfileActivity);
        // The profile is read through its content root, where it shows its own home card.
        assertEquals(FORUM, text(profile.findViewById(android.R.id.content), R.id.tv_home));
    }

    @Test
    public void homeSetInTheProfileIsOfferedByTheSearchAndRemovedThere() throws Exception {
        Activity home = home();
        home.findViewById(R.id.rl_user_details).performClick();
        Activity profile = device.follow(home, 1);
        profile.findViewById(R.id.card_view_home).performClick();
        Device.settle();
        // The profile uses the picker class from the cabs.fragments package, so its tag comes from
        // that class.
        choose(picker(profile, com.jalrono.cabs.fragments.PlacesAutoCompleterFragment.PICKER_TAG), "ITPL");
        assertEquals(ITPL, account().places.getJSONObject("HOME").getString("address"));

        home.findViewById(R.id.rl_pick_up_address).performClick();
        Device.settle();
        View search = picker(home, PlacesAutoCompleterFragment.PICKER_TAG);
        assertEquals(ITPL, text(search, R.id.tv_home));

        // With a home set, the edit icon opens the home search, whose home card now offers
        // removal.
        search.findViewById(R.id.iv_home_edit_icon).performClick();
        Device.settle();
        View homeSearch = picker(home, PlacesAutoCompleterFragment.THIRD_ARG_KEY);
        assertEquals(home.getString(R.string.remove_home), text(homeSearch, R.id.tv_home));
        homeSearch.findViewById(R.id.card_view_home).performClick();
        Device.settle();

        assertEquals("Add Home", text(picker(home, PlacesAutoCompleterFragment.PICKER_TAG), R.id.tv_home));
        // Removing the home resets the pick-up search's card to Add Home and deletes HOME from the
        // server account.
        assertFalse(account().places.has("HOME"));
    }

    @Test
    public void signingOutAndInAgainRestoresHomeAndWork() throws Exception {
        Accounts.User user = account();
        // The provider account and both places are put on the server account before launch, so
        // after logout only the sign-in can bring them back.
        user.providerAccounts.put(202, Reply.obj("token", "ola-token-1", "expiryTime", 4102444800000L));
        user.places.put("HOME", Reply.obj("id", "forum", "address", FORUM, "lat", 12.9346, "lon", 77.6113));
        user.places.put("WORK", Reply.obj("id", "itpl", "address", ITPL, "lat", 12.9857, "lon", 77.7367));
        Activity home = home();
        home.findViewById(R.id.ll_log_out).performClick();
        Device.settle();
        // Confirms the logout dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();

        Activity onboarding = device.follow(home, 1);
        onboarding.findViewById(R.id.tv_sign_in).performClick();
        Activity login = device.follow(onboarding, 1);
        ((EditText) login.findViewById(R.id.ed_email)).setText(user.email);
        ((EditText) login.findViewById(R.id.ed_password)).setText("demo1234");
        login.findViewById(R.id.tv_sign_in).performClick();
        Device.settle();
        // The home screen is the activity started after sign-in, and its pick-up search must show
        // the stored home and work.
        home = device.follow(login, 1);
        home.findViewById(R.id.rl_pick_up_address).performClick();
        Device.settle();
        View search = picker(home, PlacesAutoCompleterFragment.PICKER_TAG);
        assertEquals(FORUM, text(search, R.id.tv_home));
        assertEquals(ITPL, text(search, R.id.tv_work));
    }

    /**
     * Every test starts here, on a settled home screen with the demo user signed in.
     */
    private Activity home() {
        SignedIn.as(SignedIn.demoUser());
        Activity home = device.follow(device.launch(), 1);
        device.follow(home, 3);
        Device.settle();
        return home;
    }

    private static Accounts.User account() {
        // Returns the demo user's server-side record, whose places map the tests seed and check.
        return SignedIn.demoUser();
    }

    /** Types into a place search and picks its first suggestion. */
    private static void choose(View search, String typed) {
        ((EditText) search.findViewById(R.id.ed_places)).setText(typed);
        Device.settle();
        ListView list = search.findViewById(R.id.lv_places);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Device.settle();
    }

    private static Fragment fragment(Activity activity, String tag) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View picker(Activity activity, String tag) {
        Fragment fragment = fragment(activity, tag);
        // Fails with the tag in the message when no fragment has that tag, before getView would be
        // called.
        assertNotNull("no place search " + tag, fragment);
        return fragment.getView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first address lines of a card's rows (its child 0 is the header). */
    private static List<String> lines(View search, int card) {
        List<String> lines = new ArrayList<>();
        ViewGroup rows = search.findViewById(card);
        // Starts at 1 to skip the header, so a card with only its header yields an empty list.
        for (int i = 1; i < rows.getChildCount(); i++) {
            lines.add(text(rows.getChildAt(i), R.id.tv_address_line_1));
        }
        return lines;
    }

    private static View row(View search, int card, String line) {
        ViewGroup rows = search.findViewById(card);
        for (int i = 1; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.tv_address_line_1).equals(line)) {
                return rows.getChildAt(i);
            }
        }
        // The message lists the card's lines to show what was there.
        throw new AssertionError("no row " + line + " in " + lines(search, card));
    }
}
