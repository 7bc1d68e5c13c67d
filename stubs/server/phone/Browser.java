/*
 * The phone's web engine for the app's WebViews. Under Robolectric a WebView loads nothing, so the
 * phone loads the page a WebView was last asked to load the way the WebView would: over the
 * network (through the same proxy as the app's other calls), following the page's redirects and
 * offering each one first to the app's WebViewClient (shouldOverrideUrlLoading), then reporting
 * the page it ends on (onPageStarted, the WebChromeClient's progress, onPageFinished). A URL is
 * cleaned as a browser cleans what it is given: tabs and line breaks dropped, spaces and other
 * characters a URL cannot hold percent-encoded. It also shows a page's text and taps its links,
 * which the app's WebViewClient sees as navigations it may take over.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Browser {
    private Browser() {
    }

    /** Loads the WebView's page; returns the URL it ended on, or the one the app took over. */
    public static String load(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        String url = clean(shadowOf(view).getLastLoadedUrl());
        for (int hops = 0; url != null && hops < 10; hops++) {
            if (hops > 0 && client != null && client.shouldOverrideUrlLoading(view, redirect(url))) {
                System.out.println("[phone] browser: the app took over " + url);
                return url;
            }
            if (client != null) {
                client.onPageStarted(view, url, null);
            }
            String location;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                location = status / 100 == 3 ? connection.getHeaderField("Location") : null;
                InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (body != null) {
                    body.close();
                }
                System.out.println("[phone] browser: " + url + " -> " + status);
            } catch (IOException e) {
                System.out.println("[phone] browser: " + url + " failed: " + e);
                return url;
            }
            if (location == null) {
                if (chrome != null) {
                    chrome.onProgressChanged(view, 100);
                }
                if (client != null) {
                    client.onPageFinished(view, url);
                }
                return url;
            }
            try {
                url = clean(new URL(new URL(url), location).toString());
            } catch (IOException e) {
                return url;
            }
        }
        return url;
    }

    /** The request a WebView hands its client for a redirect of the main page. */
    private static WebResourceRequest redirect(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static String clean(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (byte b : url.replaceAll("[\\t\\n\\r]", "").getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0) {
                out.append(String.format("%%%02X", c));
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }

    /** The page the WebView shows now. */
    public static String page(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not load " + url, e);
        }
    }

    /** Taps the link with this id on the page the WebView shows, then lets the app settle. */
    public static void tapLink(WebView webView, String id) {
        Matcher link = Pattern.compile("<a[^>]*id=\"" + Pattern.quote(id) + "\"[^>]*href=\"([^\"]*)\"").matcher(page(webView));
        if (!link.find()) {
            throw new IllegalStateException("no link " + id + " on " + shadowOf(webView).getLastLoadedUrl());
        }
        String href = link.group(1).replace("&amp;", "&");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(webView, href)) {
            webView.loadUrl(href);
        }
        Device.settle();
    }
}
