package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric's entry point: keeps the kits it is started with in KITS.
 */
public final class Fabric {
    public static final List<Crashlytics> KITS = Collections.synchronizedList(new ArrayList<Crashlytics>());

    private Fabric() {
    }

    public static void with(Context context, Crashlytics... kits) {
        KITS.addAll(Arrays.asList(kits));
    }
}
