/*
 * The browser engine inside the app's WebViews, which Robolectric leaves out: it fetches the page
 * a WebView was last asked to load (through the stand-in backend, as the phone's network would)
 * and taps one of its links, which the app's WebViewClient sees as a navigation it may take over.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Browser {
    private Browser() {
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
