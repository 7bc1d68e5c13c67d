package com.jalrono.lib.utils;

import java.util.Calendar;

public final class CalendarUtils {

    /**
     * Saved intercity searches are kept this many days.
     */
    private static final int SAVED_SEARCH_DAYS = 30;

    private CalendarUtils() {
    }

    /**
     * The cut-off for saved intercity searches: the start of the day SAVED_SEARCH_DAYS days ago.
     * Searches saved before it are deleted.
     */
    public static Calendar getSavedSearchExpiryCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -SAVED_SEARCH_DAYS);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
