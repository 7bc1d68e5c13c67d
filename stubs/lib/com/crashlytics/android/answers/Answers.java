package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric Answers: keeps each custom event logged in EVENTS.
 */
public class Answers {
    public static final List<CustomEvent> EVENTS = Collections.synchronizedList(new ArrayList<CustomEvent>());

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        EVENTS.add(event);
    }
}
