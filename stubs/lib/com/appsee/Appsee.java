package com.appsee;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Appsee SDK: keeps the views marked sensitive and the user id in memory.
 */
public final class Appsee {
    public static final List<View> SENSITIVE_VIEWS = Collections.synchronizedList(new ArrayList<View>());
    public static volatile String userId;

    private Appsee() {
    }

    public static void markViewAsSensitive(View view) {
        SENSITIVE_VIEWS.add(view);
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
