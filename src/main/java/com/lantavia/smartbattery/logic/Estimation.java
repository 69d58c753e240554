/*
 * Holds one minute count and derives each part on demand with integer division and remainder, so
 * days, hours and minutes always add back to the total.
 */
package com.lantavia.smartbattery.logic;

/**
 * A time left on the battery, kept in whole minutes and split into days, hours and minutes. The
 * display values are the same split, in the order the status notification's text takes them.
 */
public class Estimation {

    private final int totalMinutes;

    Estimation(int totalMinutes) {
        // Negative totals become 0. For example, 1530 minutes reads as 1 day, 1 hour and 30
        // minutes.
        this.totalMinutes = Math.max(0, totalMinutes);
    }

    int getTotalMinutes() {
        return totalMinutes;
    }

    public int getDays() {
        return totalMinutes / (24 * 60);
    }

    public int getHours() {
        return (totalMinutes / 60) % 24;
    }

    public int getMinutes() {
        return totalMinutes % 60;
    }

    public int getDisplayTime() {
        return getDays();
    }

    public int getDisplayTimeH() {
        return getHours();
    }

    public int getDisplayTimeM() {
        return getMinutes();
    }
}
