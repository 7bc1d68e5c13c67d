/*
 * Hosts a web view that loads a cab payment page for the booking passed in the intent, then moves
 * to a thank-you screen once payment looks successful. Success is detected in two ways: the page
 * navigates to a provider-specific success URL read from remote config, or page script calls
 * paymentResponse(true) through the "cabEvents" bridge. Both paths call startThankyouActivity,
 * which restarts loader 1 to fetch the booking again. The loader callbacks show a progress dialog
 * during the fetch, and they open IntercityThankyouActivity and finish only when the fetched
 * booking's status is BOOKED. Web view state is saved and restored when the activity is recreated.
 */
package com.jalrono.cabs.intercity.searchresults;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalrono.analytics.JalronoTracker;
import com.jalrono.cabs.R;
import com.jalrono.cabs.helper.CabAnalytics;
import com.jalrono.cabs.helper.DialogHelper;
import com.jalrono.cabs.intercity.searchdetail.IntercityThankyouActivity;
import com.jalrono.cabslib.booking.loader.BookingFetchLoader;
import com.jalrono.cabslib.booking.models.Booking;
import com.jalrono.cabslib.search.models.CabResult;
import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.RemoteConstants;
import com.jalrono.lib.utils.StringUtils;

/**
 * Shows payment page.
 */
public class CabWebviewActivity extends BaseAppCompatActivity {

    public static final String TAG = CabWebviewActivity.class.getSimpleName();
    private WebView webView;
    private ProgressBar progressBar;
    private Booking booking;
    private CabResult cabResult;
    private Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_webview);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // The booking is used below with no null check (title, provider id, redirection URL), so
        // the intent must carry it; cabResult may be absent.
        booking = (Booking) getIntent().getSerializableExtra("KEY_BOOKING");
        cabResult = (CabResult) getIntent().getSerializableExtra("KEY_CAB_RESULT");
        getIntent();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(booking.getProviderName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Settings, clients and the page's bridge are set on every start; only the first load
        // differs: a recreated activity restores its page from the state saved in
        // onSaveInstanceState instead.
        {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setDomStorageEnabled(true);
            // Makes this activity's @JavascriptInterface methods, paymentResponse and
            // isJalronoAndroidWebView, callable from page script as the window object "cabEvents".
            webView.addJavascriptInterface(this,"cabEvents");

            if (Build.VERSION.SDK_INT >= 7) {
                webView.getSettings().setLoadWithOverviewMode(true);
            }
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setFocusable(true);

            // The config key is built per provider, so provider id 3 reads
            // "payment_success_url_3". The null default turns URL-based success detection off for
            // any provider with no configured value, and the JavaScript callback is then the only
            // trigger.
            final String paymentSuccessUrl = RemoteConstants.getString("payment_success_url_" + booking.getProviderId(), null);

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (StringUtils.isNotEmpty(paymentSuccessUrl)) {
                        // This is a substring match, so any URL that contains the configured value
                        // triggers the fetch, whatever its query string or host prefix.
                        if (url.contains(paymentSuccessUrl)) {
                            startThankyouActivity();
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // These three schemes are handed to an external app through ACTION_VIEW, and
                    // every other URL loads inside this web view. Returning true in both cases
                    // tells the web view the navigation was handled here.
                    if (url.startsWith("market:") || url.startsWith("mailto:") || url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app on this device handles the scheme; the link is ignored.
                        }
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    progressBar.setProgress(progress);
                    // The bar hides only at 100. INVISIBLE keeps its layout space, so the page
                    // does not shift when loading ends.
                    if (progress == 100) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            // A recreated activity restores its history from the saved bundle. A fresh start
            // prefers the cab result's payment link when it is non-empty, and falls back to the
            // booking's redirection URL otherwise.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else if(cabResult != null && StringUtils.isNotEmpty(cabResult.getPaymentLink())){
                webView.loadUrl(cabResult.getPaymentLink());
            } else {
                webView.loadUrl(booking.getRedirectionUrl());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the web view's back/forward history into the bundle that onCreate hands to
        // restoreState.
        webView.saveState(outState);
    }

    private void startThankyouActivity() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_BOOKING", booking);
        // restartLoader replaces any existing loader with id 1 and its arguments, so a second
        // trigger (the success URL and the script callback can both fire) starts a new fetch
        // instead of delivering a stale one. forceLoad starts that fetch at once.
        getSupportLoaderManager().restartLoader(1, bundle, loaderCallbacks).forceLoad();
    }

    private LoaderManager.LoaderCallbacks<Booking> loaderCallbacks = new LoaderManager.LoaderCallbacks<Booking>() {

        @Override
        public Loader<Booking> onCreateLoader(int id, Bundle args) {
            // The dialog is created inside onCreateLoader, so each restart shows a new one.
            // handleBooking dismisses it whatever the result.
            loadingDialog = DialogHelper.showProgressDialog(CabWebviewActivity.this, getResources().getString(R.string.getting_status), true);
            return new BookingFetchLoader(CabWebviewActivity.this, (Booking) args.getSerializable("KEY_BOOKING"));
        }

        @Override
        public void onLoadFinished(Loader<Booking> loader, Booking booking) {
            handleBooking(loader, booking);
        }

        @Override
        public void onLoaderReset(Loader<Booking> loader) {

        }

        public void handleBooking(Loader<Booking> loader, Booking booking) {
            DialogHelper.dismissSafely(loadingDialog);
            // A null result, or any status other than BOOKED, leaves the user on the payment page
            // with no further message.
            if (booking == null || Booking.BookingStatus.BOOKED != booking.getBookingStatus()) {
                return;
            }

            JalronoTracker.getInstance().sendEvent(CabWebviewActivity.this, TAG, "intercity_cab_book", "provider", String.valueOf(booking.getProviderId()));
            CabAnalytics.trackCabBook(CabWebviewActivity.this, booking.getPickupAddress(), booking.getDropAddress(), booking.getProviderName(), booking.getProductType());

            Intent intent = new Intent(CabWebviewActivity.this, IntercityThankyouActivity.class);
            intent.putExtra("KEY_BOOKING", booking);
            // The cab result comes from the freshly fetched booking, not from the extra this
            // activity received.
            intent.putExtra("KEY_CAB_RESULT", booking.getCabResult());
            startActivity(intent);
            // Finishing removes the payment page from the back stack, so Back from the thank-you
            // screen does not return to it.
            finish();
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen. Every other item also returns true, which marks it as consumed.
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @JavascriptInterface
    public void paymentResponse(boolean status) {

        // The page calls in on the web view's own thread; the loader and its dialog need the
        // main one.
        if (status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startThankyouActivity();
                }
            });
        }
    }

    /**
     * Any page script calling this gets true, which is how a page can tell it runs inside this
     * bridge-enabled web view.
     */
    @JavascriptInterface
    public boolean isJalronoAndroidWebView() {

        return true;
    }
}
