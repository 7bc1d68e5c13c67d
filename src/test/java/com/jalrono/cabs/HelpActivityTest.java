/*
 * Walks a signed-in user from home to the help screen and checks its parts in order on one help
 * activity: the FAQ list, the terms page of the pager, the rate-us link, and the feedback route
 * through the rating dialog. Because every step acts on that same activity, the order matters: the
 * pager must be moved and settled before the terms text is read, and the dialog must be answered
 * before the mail intent exists.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import phone.Device;
import phone.SignedIn;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final Device device = new Device();

    @Test
    public void helpShowsTheFaqAndTermsAndOffersRatingAndFeedback() {
        SignedIn.as(SignedIn.demoUser());
        Activity home = device.follow(device.launch(), 1);
        home.findViewById(R.id.ll_help).performClick();
        Activity help = device.follow(home, 1);
        assertTrue(help instanceof HelpActivity);

        ExpandableListView faq = (ExpandableListView) help.findViewById(R.id.lv_faq);
        assertEquals(3, faq.getExpandableListAdapter().getGroupCount());
        // The group count of 3 and the first question are read straight from the adapter, so they
        // pass without any group being expanded.
        assertEquals("How do I book a cab?", faq.getExpandableListAdapter().getGroup(0));

        ((ViewPager) help.findViewById(R.id.vp_help_options)).setCurrentItem(1);
        Device.settle();
        String terms = ((TextView) help.findViewById(R.id.tv_cancellation_terms_val)).getText().toString();
        // Only the opening paragraph and its blank-line break are pinned, so later terms text can
        // change without failing this check.
        assertTrue(terms, terms.startsWith("Free cancellation up to 24 hours before the pick-up time.\n\n"));

        help.findViewById(R.id.tv_rate_us).performClick();
        Intent rate = device.nextStartedIntent();
        assertEquals("market://details?id=com.jalrono.cabs", rate.getDataString());

        help.findViewById(R.id.tv_feedback).performClick();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the rating dialog leads to feedback mail rather than to the
        // store; settling lets the mail intent start before it is read.
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle();
        Intent mail = device.nextStartedIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:feedback@travelapp.example"));
    }
}
