/*
 * Checks that DistanceCalculator reports miles when the default shared preference prefUnitSys is
 * mi.
 */
package com.jalrono.lib.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistanceCalculatorTest {

    @Test
    public void milesAreFewerThanKilometres() {
        Context app = RuntimeEnvironment.getApplication();
        // Uses commit rather than apply, so the unit is already written when the calculator is
        // asked; 69.1 miles is then checked within 0.1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUnitSys", "mi").commit();
        // One degree of latitude: 111.2 km, 69.1 miles.
        assertEquals(69.1, DistanceCalculator.getInstance(app).calculateDistance(28.0, 77.0, 29.0, 77.0), 0.1);
    }
}
