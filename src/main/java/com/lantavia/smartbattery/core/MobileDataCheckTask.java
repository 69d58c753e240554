/*
 * A Timer task that MobileDataManager runs every second; it calls checkDownloadActivity and
 * cancels itself once that returns false.
 */
package com.lantavia.smartbattery.core;

import java.util.TimerTask;

class MobileDataCheckTask extends TimerTask {
    final MobileDataManager manager;

    MobileDataCheckTask(MobileDataManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.checkDownloadActivity()) {
            cancel();
        }
    }
}
