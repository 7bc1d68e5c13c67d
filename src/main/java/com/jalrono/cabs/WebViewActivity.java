/*
 * Displays the web page whose URL arrives in the KEY_URL intent extra, with an optional KEY_TITLE
 * as the toolbar title. Page loads stay inside the view, except market, mailto and tel links,
 * which are handed to other apps. A progress bar tracks loading, and the page state is saved and
 * restored across activity recreation.
 */
package com.jalrono.cabs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;

public class WebViewActivity extends BaseAppCompatActivity {

	public static final String TAG = "WebViewActivity";
	private WebView webView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cab_webview);

		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Without the extra, the toolbar keeps its default title.
        if (getIntent().hasExtra("KEY_TITLE")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("KEY_TITLE"));
        }

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Settings and clients are set on every start; only the first load differs: a recreated
		// activity restores its page from the state saved in onSaveInstanceState instead.
		{
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSaveFormData(false);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setDomStorageEnabled(true);
			if (android.os.Build.VERSION.SDK_INT >= 7) {
				webView.getSettings().setLoadWithOverviewMode(true);
			}
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setFocusable(true);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// These schemes are opened through an ACTION_VIEW intent so another installed
					// app can handle them; every other URL is loaded into this same view.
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
					// Returning true tells the WebView that the URL has been handled here, so it
					// does not load it a second time.
					return true;
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					progressBar.setProgress(progress);
					// The bar is shown for any value below 100 and hidden at 100, so each new page
					// load brings it back.
					if (progress == 100) {
						progressBar.setVisibility(ProgressBar.INVISIBLE);
					} else {
						progressBar.setVisibility(ProgressBar.VISIBLE);
					}
				}

			});
			if (savedInstanceState == null)
				webView.loadUrl(getIntent().getStringExtra("KEY_URL"));
			else
				webView.restoreState(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView's own state into the bundle that restoreState reads in onCreate after
		// recreation.
		webView.saveState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen; the method returns true for every item,
		// marking each one as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
