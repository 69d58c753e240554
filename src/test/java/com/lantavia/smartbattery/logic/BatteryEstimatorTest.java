/*
 * Checks BatteryEstimator's arithmetic on plain JVM objects, with no Android runtime. A base
 * number of hours comes from the level, and each setting code adjusts hours passed in. estimate
 * folds a profile's stored code values over that base in turn. Results are wrapped as Estimation,
 * which can be compared and split into days, hours and minutes.
 */
package com.lantavia.smartbattery.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import settings.KeyedStore;

public class BatteryEstimatorTest {

    final BatteryEstimator estimator = new BatteryEstimator();

    @Test
    public void settingsOnNeverGiveMoreTime() {
        // Each code is compared at its on value against its off value over the same base for 80
        // percent, so only the direction of the change is checked, not its size.
        double base = estimator.getBaseHours(80);
        for (int code : new int[] {0, 1, 2, 3, 9, 12, 40})
            assertTrue("code " + code, estimator.applySetting(code, 1, base) < estimator.applySetting(code, 0, base));
        // Codes 4, 5 and 10 take ranges: the higher value (255 vs 40, 600000 vs 15000, 2 vs 0)
        // must give less time, and code 13 may leave the base unchanged.
        assertTrue(estimator.applySetting(4, 255, base) < estimator.applySetting(4, 40, base));
        assertTrue(estimator.applySetting(5, 600000, base) < estimator.applySetting(5, 15000, base));
        assertTrue(estimator.applySetting(10, 2, base) < estimator.applySetting(10, 0, base));
        assertTrue(estimator.applySetting(13, 1, base) <= base);
    }

    @Test
    public void moreLevelGivesMoreTime() {
        assertTrue(estimator.getBaseHours(30) < estimator.getBaseHours(31));
        assertTrue(estimator.getBaseHours(99) < estimator.getBaseHours(100));
        // A negative level gives exactly 0 hours.
        assertEquals(0.0, estimator.getBaseHours(-1), 0.0);
    }

    @Test
    public void estimateFoldsEveryValueOverTheBase() {
        // An empty KeyedStore and a null profile must both give the plain base estimate.
        KeyedStore profile = new KeyedStore();
        assertEquals(estimator.toEstimation(estimator.getBaseHours(60)).getTotalMinutes(),
                estimator.estimate(60, profile).getTotalMinutes());
        assertEquals(estimator.estimate(60, profile).getTotalMinutes(), estimator.estimate(60, null).getTotalMinutes());

        profile.putValue(0, 1);
        profile.putValue(4, 200);
        profile.putValue(5, 60000);
        // Applying codes 0, 4 and 5 in that order over the base must match estimate for the same
        // stored values.
        double hours = estimator.getBaseHours(60);
        hours = estimator.applySetting(0, 1, hours);
        hours = estimator.applySetting(4, 200, hours);
        hours = estimator.applySetting(5, 60000, hours);
        assertEquals(estimator.toEstimation(hours).getTotalMinutes(), estimator.estimate(60, profile).getTotalMinutes());
    }

    @Test
    public void compareTellsLongerShorterAndEqual() {
        Estimation longer = estimator.toEstimation(10.0);
        Estimation shorter = estimator.toEstimation(9.5);
        // compare returns 1, -1 or 0; 10 hours against 9.5 hours differ by 30 minutes.
        assertEquals(1, estimator.compare(longer, shorter));
        assertEquals(-1, estimator.compare(shorter, longer));
        assertEquals(0, estimator.compare(longer, estimator.toEstimation(10.0)));
    }

    @Test
    public void timeSplitsIntoDaysHoursMinutesAndTheDisplayValuesAgree() {
        // 26.5 hours splits as 1 day, 2 hours and 30 minutes, since 26.5 - 24 = 2.5.
        Estimation e = estimator.toEstimation(26.5);
        assertEquals(1, e.getDays());
        assertEquals(2, e.getHours());
        assertEquals(30, e.getMinutes());
        assertEquals(e.getDays(), e.getDisplayTime());
        assertEquals(e.getHours(), e.getDisplayTimeH());
        assertEquals(e.getMinutes(), e.getDisplayTimeM());
        // A negative number of hours gives 0 minutes.
        assertEquals(0, estimator.toEstimation(-3).getMinutes());
    }
}
