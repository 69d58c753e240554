/*
 * Turns a battery level and a profile's settings into an Estimation of the time left. estimate
 * starts from getBaseHours, then passes the running hours through applySetting once per numeric
 * profile value, each call keeping the fraction 1 − cost. toEstimation rounds the result to
 * minutes, and compare orders two results. Because costs multiply rather than add, the order of
 * the profile's entries does not change the outcome.
 */
package com.lantavia.smartbattery.logic;

import java.util.Iterator;
import java.util.Map;

import settings.KeyedStore;

/**
 * Estimates how long the battery lasts. A full charge lasts FULL_CHARGE_HOURS with every setting
 * off; each setting that is on, and a brighter screen, a longer screen timeout or a louder ringer,
 * takes a share of the time that is left.
 */
public class BatteryEstimator {

    private static final double FULL_CHARGE_HOURS = 48.0;
    // Longest screen timeout that still costs more; "never" counts as this.
    private static final int MAX_TIMEOUT_MS = 30 * 60 * 1000;
    // Automatic brightness (0) is costed as this manual level.
    private static final int AUTO_BRIGHTNESS_LEVEL = 100;

    /**
     * Hours a charge of level percent lasts with every setting off.
     */
    public double getBaseHours(int level) {
        // The level is clamped to 0..100 first: 50 gives 24.0 h, 150 gives 48.0 and -5 gives 0.
        return FULL_CHARGE_HOURS * Math.max(0, Math.min(level, 100)) / 100.0;
    }

    /**
     * Hours left once the setting with this code takes the given value. On/off codes take 1 or 0;
     * ringer mode 0..2, screen timeout in ms and brightness 0..255 take their raw values. Unknown
     * codes leave the hours as they are.
     */
    public double applySetting(int code, int value, double hours) {
        double cost;
        switch (code) {
            case 0: // wifi
                cost = value == 1 ? 0.15 : 0;
                break;
            case 1: // bluetooth
                cost = value == 1 ? 0.08 : 0;
                break;
            case 2: // mobile data
                cost = value == 1 ? 0.20 : 0;
                break;
            case 3: // sync
                cost = value == 1 ? 0.07 : 0;
                break;
            case 9: // auto-rotate
                cost = value == 1 ? 0.03 : 0;
                break;
            case 12: // gps
                cost = value == 1 ? 0.12 : 0;
                break;
            case 40: // touch sounds
                cost = value == 1 ? 0.03 : 0;
                break;
            case 10: // ringer mode, 0 silent .. 2 normal
                // Ringer costs 2% per step, so normal mode (2) removes 4% and silent (0) removes
                // nothing; values outside 0..2 are clamped.
                cost = 0.02 * Math.max(0, Math.min(value, 2));
                break;
            case 5: // screen timeout in ms
                // A negative timeout is costed as the maximum. For example, 60000 ms gives 0.25 ×
                // 60000 / 1800000 ≈ 0.0083, and anything from 30 minutes up gives the full 0.25.
                int timeout = value < 0 ? MAX_TIMEOUT_MS : Math.min(value, MAX_TIMEOUT_MS);
                cost = 0.25 * timeout / MAX_TIMEOUT_MS;
                break;
            case 4: // brightness 0..255, 0 is automatic
                // Automatic (0) costs 0.30 × 100 / 255 ≈ 0.118, and full manual brightness 255
                // costs 0.30.
                int level = value == 0 ? AUTO_BRIGHTNESS_LEVEL : Math.max(0, Math.min(value, 255));
                cost = 0.30 * level / 255.0;
                break;
            default:
                cost = 0;
                break;
        }
        // For example, 24 h with wifi on becomes 24 × 0.85 = 20.4 h; a cost of 0 returns the hours
        // unchanged.
        return hours * (1.0 - cost);
    }

    /**
     * Folds every value of the profile over the base time of the level. A profile with no values,
     * or none at all, gives the base time.
     */
    public Estimation estimate(int level, KeyedStore profile) {
        double hours = getBaseHours(level);
        Map values = profile == null ? null : profile.snapshot();
        if (values != null) {
            for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Non-numeric values are skipped, but every key is cast to Integer, so a profile
                // keyed with anything else throws ClassCastException.
                if (entry.getValue() instanceof Number)
                    hours = applySetting(((Integer) entry.getKey()).intValue(),
                            ((Number) entry.getValue()).intValue(), hours);
            }
        }
        return toEstimation(hours);
    }

    public Estimation toEstimation(double hours) {
        // Rounds to the nearest minute, so 20.4 h becomes 1224 minutes.
        return new Estimation((int) Math.round(hours * 60.0));
    }

    /**
     * 1 when a lasts longer than b, -1 when shorter, 0 when equal.
     */
    public int compare(Estimation a, Estimation b) {
        return Integer.compare(a.getTotalMinutes(), b.getTotalMinutes());
    }
}
