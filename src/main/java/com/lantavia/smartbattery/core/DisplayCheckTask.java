/*
 * A Timer task that SmartDisplayManager runs each second; it calls checkIdleScreen and cancels
 * itself once that returns false.
 */
package com.lantavia.smartbattery.core;

import java.util.TimerTask;

class DisplayCheckTask extends TimerTask {

    final SmartDisplayManager manager;

    DisplayCheckTask(SmartDisplayManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (!manager.checkIdleScreen()) {
            cancel();
        }
    }
}
