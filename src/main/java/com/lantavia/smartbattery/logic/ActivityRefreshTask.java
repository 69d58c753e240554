package com.lantavia.smartbattery.logic;

/**
 * Runnable that calls updateBatteryStatus on the activity, on whichever thread runs it.
 */
class ActivityRefreshTask implements Runnable {
    final SmartActivity activity;

    ActivityRefreshTask(SmartActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.updateBatteryStatus();
    }
}
