/*
 * Static helpers used across the cab screens: they format times, check time windows, split
 * comma-separated coordinates, measure straight-line distance with android.location.Location, look
 * up saved places and report device identity and root state. The saved-place checks delegate to
 * SavedPlacesManager, which queries the local database. The JSON getters read separate entries in
 * the default shared preferences instead. No method keeps state of its own, so the calls can come
 * in any order. Methods taking a Context need a live one to reach preferences, system services or
 * the database.
 */
package com.jalrono.cabslib.common.helpers;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.jalrono.lib.utils.DateUtils;
import com.jalrono.lib.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A helper class for common tasks
 */
public final class CabUtils {

    /**
     * Formats the time as in "<hour>:<minute>"
     * @return The formatted time
     */
    public static String formatTime(Date date) {
        // A new SimpleDateFormat is built on each call because instances are not safe to share
        // across threads; Locale.US keeps the digits ASCII, so 9:05 PM formats as "21:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        return sdf.format(date);
    }

    /**
     * Reads the saved places table, where home and work are kept.
     */
    public static boolean hasHomePlace(Context context) {
        // getHomePlace also returns null when its query throws, so a database error reads here as
        // no home place.
        if (SavedPlacesManager.getHomePlace(context) != null) {
            return true;
        } else{
            return false;
        }
    }

    /**
     * Same check as hasHomePlace, for the row stored with type WORK, with the same false result on
     * a database error.
     */
    public static boolean hasWorkPlace(Context context) {
        if (SavedPlacesManager.getWorkPlace(context) != null) {
            return true;
        } else{
            return false;
        }
    }

    public static String getHomePlaceJson(Context context) {
        // Reads a shared preferences entry, not the saved-places table, and gives null when
        // nothing is stored under the key.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "KEY_HOME_PLACES_ENTITY",
                null);
    }

    /**
     * Counterpart of getHomePlaceJson for work; it is also null when the key is unset.
     */
    public static String getWorkPlaceJson(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "KEY_WORK_PLACES_ENTITY",
                null);
    }

    /**
     * Returns the distance between two points
     * @return The distance in meters
     */
    public static float distanceBetween(double startLatitude, double startLongitude,
            double endLatitude, double endLongitude) {
        // The provider name plays no part in distanceTo, which gives metres from the two latitude
        // and longitude pairs alone.
        Location location = new Location("");
        location.setLatitude(startLatitude);
        location.setLongitude(startLongitude);

        Location location1 = new Location("");
        location1.setLatitude(endLatitude);
        location1.setLongitude(endLongitude);

        return location.distanceTo(location1);
    }

    
    /**
     * Splits the passed latLng in the format "latitude,longitude" into a String
     * array.
     * <p>
     * If the passed <code>latLng</code> has no ',', the 0th index is assigned
     * the value and null is returned at 1st index.<br>
     * If the part before the first ',' is numeric, the value is split at the
     * second ','
     * </p>
     *
     * @param latLng
     *            The comma separated latitude and longitude coordinates
     * @return The String array containing the individual latitude and longitude
     *         as elements, or null for an empty value
     */
    public static String[] splitLatLng(String latLng) {
        // Stays null for a null or empty input, and the method then returns that null.
        String[] latLngs = null;

        // Empty check
        if (StringUtils.isNotEmpty(latLng)) {
            // Two elements
            latLngs = new String[2];

            // Split around the first comma only
            String[] splits = latLng.split(",", 2);

            // Only 1 split was possible
            if (splits.length == 1) {
                latLngs[0] = splits[0];
                latLngs[1] = null;
            } else {
                // splits has exactly two elements here because of the limit of 2, so it can take
                // the place of the fresh array.
                latLngs = splits;
                // When isNumeric accepts the text before the first comma, the value is split again
                // at the second comma: in "12,34,56" that comma is at index 5, giving ["12,34",
                // "56"].
                if (StringUtils.isNumeric(latLngs[0].trim())) {
                    int index = 0;
                    int sepCount = 0;
                    boolean sepFound = false;
                    for (; index < latLng.length(); index++) {
                        if (latLng.charAt(index) == ',') {
                            sepCount++;
                            // Stop at the second comma
                            if (sepCount == 2) {
                                sepFound = true;
                                break;
                            }
                        }
                    }

                    if (sepFound) {
                        latLngs[0] = latLng.subSequence(0, index).toString().trim();
                        latLngs[1] = latLng.subSequence(index + 1, latLng.length()).toString()
                                .trim();
                    } else {
                        // With only one comma, as in "12,34", index 0 gets the whole input
                        // untrimmed and index 1 is null.
                        latLngs[0] = latLng;
                        latLngs[1] = null;
                    }
                } else {
                    // Otherwise the first split stands with both parts trimmed, so "a , b" gives
                    // ["a", "b"].
                    latLngs[0] = latLngs[0].trim();
                    latLngs[1] = latLngs[1].trim();
                }
            }
        }

        return latLngs;
    }

    /**
     * Tells whether the device's current time lies in [start, end), with both bounds given as
     * 24-hour HH:mm:ss. The window passes midnight when end is earlier than start. Both arguments
     * must be non-null because matches is called on them directly.
     */
    public static boolean isTimeInRange(String startTimeMatch, String endTimeMatch) {

        boolean isTime = false;
        try {
            String currentDate = DateUtils.formatDate(Calendar.getInstance().getTime(), "HH:mm:ss");

            // Any string that is not in exactly this shape between 00:00:00 and 23:59:59 makes the
            // result false before anything is parsed.
            if(!(startTimeMatch.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$"))
                    || !(endTimeMatch.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$"))
                    || !(currentDate.matches("^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$"))){

                return false;
            }

            // Parsing a time alone puts all three values on the same base day, so they can be
            // compared as instants.
            Date start_date = new SimpleDateFormat("HH:mm:ss").parse(startTimeMatch);
            Calendar start_date_calendar = Calendar.getInstance();
            start_date_calendar.setTime(start_date);


            // Get current time
            Date current_time = new SimpleDateFormat("HH:mm:ss").parse(currentDate);
            Calendar current_calendar = Calendar.getInstance();
            current_calendar.setTime(current_time);

            // Get end_date_calendar time
            Date end_time = new SimpleDateFormat("HH:mm:ss").parse(endTimeMatch);
            Calendar end_date_calendar = Calendar.getInstance();
            end_date_calendar.setTime(end_time);

            // Handle the hour loop
            if(end_date_calendar.before(start_date_calendar)) {
                // Moving end to the next day puts an overnight window in order, for example start
                // 22:00:00 with end 02:00:00.
                end_date_calendar.add(Calendar.DATE, 1);
            }

            // A current time before start counts as the next day. In the 22:00 to 02:00 window,
            // 01:00:00 becomes next-day 01:00, which is before next-day 02:00, so the result is
            // true; 03:00:00 lands after end, so it is false.
            if(current_calendar.before(start_date_calendar)) {
                current_calendar.add(Calendar.DATE, 1);
            }

            Date x = current_calendar.getTime();
            // Start is inclusive and end exclusive, so equal start and end make an empty window
            // and the result is always false.
            if ((x.after(start_date_calendar.getTime()) || x.compareTo(start_date_calendar.getTime()) == 0) && x.before(end_date_calendar.getTime())) {
                isTime = true;
            }
        } catch (ParseException e) {
            // A ParseException is only printed and leaves the result false.
            e.printStackTrace();
        }

        return isTime;
    }

	public static String getAndroidId(Context context) {
        // Reads ANDROID_ID from the secure settings through the Context's content resolver on
        // every call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return manager.getConnectionInfo().getMacAddress();
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isRooted() {
        // The checks run from cheapest to costliest and stop at the first hit; only the last one
        // starts a process.
        return hasTestKeys() || hasSuBinary() || hasSuCommand();
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, hence the guard before contains.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        // Returns true as soon as any one of these fixed paths exists.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSuCommand() {
        Process process = null;
        try {
            // Runs "which su"; any line of output means su was found.
            process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
            return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
        } catch (Exception e) {
            // Any failure to start the command or read its output counts as not rooted.
            return false;
        } finally {
            if (process != null) {
                // Runs on every way out of the try, so the child process is destroyed after a
                // successful read as well.
                process.destroy();
            }
        }
    }
}
