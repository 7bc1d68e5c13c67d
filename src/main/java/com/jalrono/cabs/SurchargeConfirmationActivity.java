/*
 * Shows a surge-pricing confirmation page in a WebView and returns the confirmation id to the
 * caller. Setup reads the page URL from the launching intent, loads it only when the network is
 * connected, and watches every navigation. As soon as a URL starts with the redirect prefix, the
 * id is taken from its query, set as an OK result, and the activity finishes.
 */
package com.jalrono.cabs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrono.lib.components.activity.BaseAppCompatActivity;
import com.jalrono.lib.utils.NetworkUtils;
import com.jalrono.lib.utils.RemoteConstants;

public class SurchargeConfirmationActivity extends BaseAppCompatActivity {

    private String surgeConfirmUrl;

    private int providerId;

    private WebView webView;

    private String defaultUrl = "https://www.travel.example/cabs/surge";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surcharge_confirmation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Null when the caller supplies no extra, which is passed as-is to loadUrl.
        surgeConfirmUrl = getIntent().getStringExtra("KEY_SURGE_CONFIRM_URL");
        providerId = getIntent().getIntExtra("KEY_PROVIDER_ID", 0);
        webView = (WebView) findViewById(R.id.webView);
        setupWebView();
    }

    private void setupWebView() {
        // The redirect prefix comes from remote config and falls back to defaultUrl when no value
        // is set.
        final String redirectUri = RemoteConstants.getString
                ("surge_redirect_uri", defaultUrl);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleRedirect(url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description,
                                        String failingUrl) {
                // Also checked on load errors, so a redirect whose page fails to load still ends
                // the flow with a result.
                if (handleRedirect(failingUrl)) {
                    return;
                }

            }

            // Matching is a plain prefix test. For example, the prefix followed by
            // ?surge_confirmation_id=abc returns abc in KEY_SURGE_CONFIRMATION_ID; with no such
            // query parameter the extra is null. Returning true also keeps the WebView from
            // loading the redirect URL.
            private boolean handleRedirect(String url) {
                if (url.startsWith(redirectUri)) {
                    Uri uri = Uri.parse(url);
                    String surgeConfirmationId = uri.getQueryParameter("surge_confirmation_id");
                    Intent data = new Intent();
                    data.putExtra("KEY_SURGE_CONFIRMATION_ID",
                            surgeConfirmationId);
                    setResult(RESULT_OK, data);
                    finish();
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // With no connection nothing loads, so the screen stays blank until the user leaves.
        if (NetworkUtils.isConnected(this)) {
            webView.loadUrl(surgeConfirmUrl);
        }
    }
}
