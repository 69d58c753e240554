/*
 * A timer task that runs SmartAppsManager.checkForegroundApp on each tick of the manager's poll
 * timer.
 */
package com.lantavia.smartbattery.core;

import java.util.TimerTask;

class SmartAppsPollTask extends TimerTask {
	final SmartAppsManager manager;
	
	SmartAppsPollTask(SmartAppsManager m) {
		manager = m;
	}
	
    @Override
    public void run() {
        manager.checkForegroundApp();
    }
}
