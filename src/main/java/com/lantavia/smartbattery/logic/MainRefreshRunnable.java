package com.lantavia.smartbattery.logic;

/**
 * Wraps main.refreshBatteryStatus() so it can be posted or run as a Runnable.
 */
class MainRefreshRunnable implements Runnable {

    final BatterySaverMain main;

    MainRefreshRunnable(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public void run() {
        main.refreshBatteryStatus();
    }
}
