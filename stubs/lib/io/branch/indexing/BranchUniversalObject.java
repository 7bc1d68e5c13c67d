package io.branch.indexing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Branch's BranchUniversalObject, under the one-letter setters the app's code uses:
 * a(String) sets the canonical identifier, c(String) the title, b(String) the description,
 * a(CONTENT_INDEX_MODE) the indexing mode and a(String, String) adds a metadata entry.
 * generateShortUrl answers with a link on the example host link.example built from the object's
 * data: https://link.example/{canonical id}?feature=..&channel=..&title=..&{metadata}; with no
 * connected network it answers with an error and no link.
 */
public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE {
        PUBLIC,
        PRIVATE
    }

    private String canonicalIdentifier;
    private String title;
    private String description;
    private CONTENT_INDEX_MODE indexMode = CONTENT_INDEX_MODE.PUBLIC;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public BranchUniversalObject a(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject c(String title) {
        this.title = title;
        return this;
    }

    public BranchUniversalObject b(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject a(CONTENT_INDEX_MODE indexMode) {
        this.indexMode = indexMode;
        return this;
    }

    public BranchUniversalObject a(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties,
            final Branch.BranchLinkCreateListener callback) {
        Uri.Builder link = new Uri.Builder().scheme("https").authority("link.example");
        if (canonicalIdentifier != null) {
            link.appendPath(canonicalIdentifier);
        }
        if (linkProperties.getFeature() != null) {
            link.appendQueryParameter("feature", linkProperties.getFeature());
        }
        if (linkProperties.getChannel() != null) {
            link.appendQueryParameter("channel", linkProperties.getChannel());
        }
        if (title != null) {
            link.appendQueryParameter("title", title);
        }
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if (entry.getValue() != null) {
                link.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final BranchError error = network == null || !network.isConnected()
                ? new BranchError("Trouble creating a URL. Check network connectivity") : null;
        final String url = error == null ? link.build().toString() : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, error);
            }
        });
    }
}
