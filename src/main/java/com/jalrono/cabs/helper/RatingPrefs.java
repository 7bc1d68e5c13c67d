/*
 * Wraps the default shared preferences to store whether the rating prompt should open on later
 * visits.
 */
package com.jalrono.cabs.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class RatingPrefs {

    private Context context;

    public RatingPrefs(Context context) {
        this.context = context;
    }

    public static RatingPrefs create(Context context) {
        return new RatingPrefs(context);
    }

    /**
     * Writes synchronously with commit; the null check skips the write when no preferences are
     * returned.
     */
    public void setOpenRatingSubsequentTime(boolean openRatingSubsequentTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            prefs.edit().putBoolean("KEY_OPEN_RATING_SUBSEQUENT_TIME", openRatingSubsequentTime).commit();
        }
    }

}
