/*
 * Records Wi-Fi state changes and screen broadcasts for SmartManager. Screen on and screen off set
 * screenState to 1 and 3 and call applySmartWifi, while user present only sets 2.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

class WifiStateReceiver extends BroadcastReceiver {
    final SmartManager manager;

    WifiStateReceiver(SmartManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Wi-Fi changes are not recorded while wifiModifiedWifi is set, as it is before the
            // download-protection thread turns Wi-Fi off.
            if (manager.wifiModifiedWifi == false) {
                if (manager.syncModifiedWifi == false) {
                    manager.wifiOriginalState = manager.systemSettings.getWireless();
                } else {
                    // syncModifiedWifi takes the current wireless state, so once Wi-Fi reads off
                    // the flag clears and later changes update wifiOriginalState again.
                    manager.syncModifiedWifi = manager.systemSettings.getWireless();
                }
            }
            manager.logger.log("{MY_TAG}" + "wifiState = " + manager.wifiOriginalState + "screen state: " + manager.screenState );
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            manager.screenState = 1;
            manager.applySmartWifi();
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            manager.screenState = 3;
            manager.applySmartWifi();
        }
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            manager.screenState = 2;
        }
    }
}
