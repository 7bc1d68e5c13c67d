package com.jalrono.cabslib.login.provider.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalrono.cabslib.R;
import com.jalrono.cabslib.login.AuthManager;
import com.jalrono.cabslib.login.provider.AccessToken;
import com.jalrono.lib.utils.StringUtils;

/**
 * Signs the user in to a cab provider (202 Ola, 208 Uber) on the provider's own authorize page.
 * The page at KEY_AUTH_URL ends by redirecting to the redirect_uri that URL carries; the
 * parameters of that redirect (query or fragment) give the token: access_token, or the code when
 * the URL asks for response_type=code, plus refresh_token, token_type, scope and expires_in
 * (seconds) when present. The token replaces the provider's stored one, and the result is
 * RESULT_OK with KEY_PROVIDER_ID and KEY_ACCESS_TOKEN. A redirect without a token (e.g.
 * error=access_denied) or Back gives RESULT_CANCELED.
 */
public class ProviderAuthenticationActivity extends AppCompatActivity {

    private static final String KEY_PROVIDER_ID = "KEY_PROVIDER_ID";
    private static final String KEY_AUTH_URL = "KEY_AUTH_URL";
    private static final String KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";

    private int providerId;
    private String redirectUri;
    private ProgressBar progressBar;

    public static Intent newInstance(Context context, int providerId, String url) {
        Intent intent = new Intent(context, ProviderAuthenticationActivity.class);
        intent.putExtra(KEY_PROVIDER_ID, providerId);
        intent.putExtra(KEY_AUTH_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider_authentication);

        providerId = getIntent().getIntExtra(KEY_PROVIDER_ID, 0);
        String authUrl = getIntent().getStringExtra(KEY_AUTH_URL);
        // Without a URL there is no page to sign in on.
        if (StringUtils.isEmpty(authUrl)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        redirectUri = Uri.parse(authUrl).getQueryParameter("redirect_uri");

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isRedirect(url)) {
                    onRedirect(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress == 100 ? ProgressBar.INVISIBLE : ProgressBar.VISIBLE);
            }
        });
        webView.loadUrl(authUrl);
    }

    private boolean isRedirect(String url) {
        return StringUtils.isNotEmpty(redirectUri) && url != null && url.startsWith(redirectUri);
    }

    private void onRedirect(Uri uri) {
        String token = getParameter(uri, "access_token");
        if (StringUtils.isEmpty(token)) {
            token = getParameter(uri, "code");
        }
        if (StringUtils.isEmpty(token)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        AccessToken.AccessTokenBuilder builder = new AccessToken.AccessTokenBuilder(providerId, token)
                .refreshToken(getParameter(uri, "refresh_token"))
                .tokenType(getParameter(uri, "token_type"))
                .scope(getParameter(uri, "scope"));
        String expiresIn = getParameter(uri, "expires_in");
        if (StringUtils.isNotEmpty(expiresIn)) {
            try {
                builder.expireTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        AccessToken accessToken = builder.build();

        // A new sign-in replaces whatever was stored for the provider, so lookups find this token.
        AuthManager authManager = AuthManager.getInstance(this);
        authManager.deleteAccessToken(providerId);
        authManager.saveAccessToken(accessToken);

        Intent data = new Intent();
        data.putExtra(KEY_PROVIDER_ID, providerId);
        data.putExtra(KEY_ACCESS_TOKEN, accessToken);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Reads a parameter from the query of the redirect, else from its fragment (the implicit
     * grant puts the token there).
     */
    private static String getParameter(Uri uri, String name) {
        String value = uri.isHierarchical() ? uri.getQueryParameter(name) : null;
        if (StringUtils.isEmpty(value) && StringUtils.isNotEmpty(uri.getEncodedFragment())) {
            value = Uri.parse("?" + uri.getEncodedFragment()).getQueryParameter(name);
        }
        return value;
    }
}
