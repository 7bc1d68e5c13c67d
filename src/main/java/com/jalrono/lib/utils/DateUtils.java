/*
 * Static date helpers that work in the device's default time zone. They give the start of today,
 * compare a date against the current time in whole seconds, and parse and format with English
 * month and day names. Parsing and formatting return null instead of a result for null or empty
 * input.
 */
package com.jalrono.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    public static long millisPerSecond = 1000;
    public static long millisPerMinute = 60000;
    public static long millisPerHour = 3600000;
    public static long millisPerDay = 86400000;
    public static int secondsPerDay = 86400;
	/**
	 * 30 days of 86,400 seconds each.
	 */
	public static int secondsPerMonth = 2592000;

    public static Date getStartOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The six-argument set leaves milliseconds untouched, so they are cleared separately to
        // land exactly on local midnight.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static boolean isAheadBySeconds(Date d, long numSeconds) {
        Calendar now = Calendar.getInstance();

        Calendar c = Calendar.getInstance();
        c.setTime(d);

        long diffInMillis = c.getTimeInMillis() - now.getTimeInMillis();

        // Integer division truncates toward zero, so a date 10.9 s ahead with numSeconds 10 gives
        // 10 > 10, which is false. Past dates give negative values and are never ahead for a
        // non-negative numSeconds.
        return (diffInMillis / 1000) > numSeconds;
    }

    public static boolean isWithinSeconds(Date d, long numSeconds) {
        Calendar now = Calendar.getInstance();

        Calendar c = Calendar.getInstance();
        c.setTime(d);

        long diffInMillis = c.getTimeInMillis() - now.getTimeInMillis();

        long diff = Math.abs(diffInMillis / 1000);

        // Both bounds are strict. A date less than a second away truncates to 0 and returns false,
        // while a date 5 s in the past or future with numSeconds 10 returns true.
        return ((diff > 0) && (diff < numSeconds));
    }

    public static Date parseDate(String inputFormat, String dateStr) {
        Date parsedDt = null;
        // Null or empty inputs skip parsing and return null, and an unparsable string also ends as
        // null.
        if (dateStr != null && !"".equals(dateStr)
                && inputFormat != null && !"".equals(inputFormat)) {
            SimpleDateFormat sdf = new SimpleDateFormat(inputFormat,
                    Locale.ENGLISH);
            try {
                parsedDt = sdf.parse(dateStr);
            } catch (ParseException e) {
                parsedDt = null;
            } catch (IllegalArgumentException iae) {
                parsedDt = null;
            }
        }
        return parsedDt;
    }

    public static String formatDate(Date date, String outputFormat) {
        if (date != null && outputFormat != null && !"".equals(outputFormat)) {
            SimpleDateFormat sdf = new SimpleDateFormat(outputFormat, Locale.ENGLISH);
            return sdf.format(date);
        }

        return null;
    }

}
