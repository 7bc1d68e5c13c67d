package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AdWords conversion tracking's reporter: keeps the deep links it is given in
 * REFERRERS and each conversion, as "id/label/value/repeatable", in CONVERSIONS.
 */
public final class AdWordsConversionReporter {
    public static final List<Uri> REFERRERS = Collections.synchronizedList(new ArrayList<Uri>());
    public static final List<String> CONVERSIONS = Collections.synchronizedList(new ArrayList<String>());

    private AdWordsConversionReporter() {
    }

    public static void registerReferrer(Context context, Uri uri) {
        REFERRERS.add(uri);
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
            String value, boolean isRepeatable) {
        CONVERSIONS.add(conversionId + "/" + label + "/" + value + "/" + isRepeatable);
    }
}
