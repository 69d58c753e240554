/*
 * A plain mutable holder with no logic: code sharing the instance reads and writes the six
 * package-visible booleans directly, and main is fixed at construction.
 */
package com.lantavia.smartbattery.logic;

/**
 * Which smart options are on, one flag each, tied to one BatterySaverMain; all start false.
 */
class SmartFlags {

    final BatterySaverMain main;

    boolean smartWifi;
    boolean smartMobileData;
    boolean smartSync;
    boolean smartApps;
    boolean smartDisplay;
    boolean smartSounds;

    SmartFlags(BatterySaverMain _main) {
        main = _main;
    }
}
