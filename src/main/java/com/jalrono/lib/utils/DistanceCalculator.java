/*
 * Computes great-circle distances with the haversine formula on a sphere of radius 6371 km and
 * scales them to the unit system chosen in default preferences. A single instance is created on
 * the first getInstance call and reads the unit labels and preferred unit only then, so it does
 * not see later preference changes.
 */
package com.jalrono.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DistanceCalculator {
	public static final String TAG = "f";

	private static DistanceCalculator instance;

	private String unitSystem;
	private String kmUnit, miUnit;

	/**
	 * get the shared DistanceCalculator, creating it on first use.
	 */
	public static DistanceCalculator getInstance(Context context) {
		if (instance == null) {
			instance = new DistanceCalculator(context);
		}
		return instance;
	}

	private DistanceCalculator(Context context) {
		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		kmUnit = context.getResources().getString(R.string.km);
		miUnit = context.getResources().getString(R.string.mi);

		// Falls back to the km label when the preference is unset.
		unitSystem = defaultPrefs.getString(
				context.getResources().getString(R.string.prefUnitSys), kmUnit);
	}

	/**
	 * get selected unit-system from preferences.
	 */
	public String getUnitSystem() {
		return unitSystem;
	}

	/**
	 * get unit-system multiplier.
	 */
	public float getUnitMultiplier() {
		// The comparison is case-insensitive against the localized labels. Miles give a multiplier
		// of about 0.6214, and any unrecognized value is treated as km.
		if (kmUnit.equalsIgnoreCase(getUnitSystem()))
			return 1F;
		else if (miUnit.equalsIgnoreCase(getUnitSystem()))
			return 1 / 1.60934F;
		else
			return 1F;
	}

	/**
	 * calculate distance between two geo-coordinates.
	 */
	public double calculateDistance(double latLeft, double lonLeft,
			double latRight, double lonRight) {
		double R = 6371; // radius of earth in km
		double latDistance = toRadians(latRight) - toRadians(latLeft);
		double lonDistance = toRadians(lonRight) - toRadians(lonLeft);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(toRadians(latLeft)) * Math.cos(toRadians(latRight))
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// Example: two points on the same meridian one degree of latitude apart give c = π/180,
		// which is about 111.19 km, or about 69.09 when miles are selected.
		double distance = R * c;
		return distance * getUnitMultiplier();
	}

	private double toRadians(double x) {
		return ((x * Math.PI) / 180);
	}
}
