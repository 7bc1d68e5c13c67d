/*
 * Drives WebViewActivity through Robolectric shadows. The activity must load the URL and title
 * passed in its intent. It must hand tel: links to the phone as ACTION_VIEW intents and keep the
 * page when no app can open a link. After being recreated, it must keep its page and its
 * WebViewClient.
 */
package com.jalrono.cabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "https://www.travelportal.example/cabs/intercity/terms";

    @Test
    public void pageLoadsInPlaceAndHandsCallLinksToThePhone() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("KEY_URL", PAGE).putExtra("KEY_TITLE", "Terms");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms", activity.getSupportActionBar().getTitle());
        WebView web = (WebView) activity.findViewById(R.id.webView);
        // The shadow records the URL it was asked to load; nothing is fetched.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // The client is called directly, as the web engine would call it for a tapped link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:+911140000000");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+911140000000", call.getDataString());

        // A phone with no app for a store link ignores it and keeps the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.taxi");
        // The unchanged last URL shows the failure was absorbed and nothing else was loaded.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageSurvivesARotation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("KEY_URL", PAGE);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // The web engine has loaded the page into the view's history.
        shadowOf((WebView) controller.get().findViewById(R.id.webView)).pushEntryToHistory(PAGE);
        // Recreating mimics a rotation; the restored view must report the page from its history
        // and have a client again, so later links are still handled.
        controller.recreate();
        WebView web = (WebView) controller.get().findViewById(R.id.webView);
        assertEquals(PAGE, web.getUrl());
        assertNotNull(shadowOf(web).getWebViewClient());
    }
}
