/*
 * Wraps settings.updateBatteryStatus() as a Runnable so it can be posted or run on another thread.
 */
package com.lantavia.smartbattery.logic;

class SettingsRefreshRunnable implements Runnable {

    final BatterySaverSettings settings;

    SettingsRefreshRunnable(BatterySaverSettings _settings) {
        settings = _settings;
    }

    @Override
    public void run() {
        settings.updateBatteryStatus();
    }
}
