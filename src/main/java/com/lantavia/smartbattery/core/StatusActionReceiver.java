/*
 * Passes two custom broadcast actions to the service: one refreshes the systray notification and
 * the other calls updateSmartSettings. Any other action is ignored.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StatusActionReceiver extends BroadcastReceiver {

    final SmartBatteryService service;

    StatusActionReceiver(SmartBatteryService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("action.show.systray.notification")) {
            service.updateSystrayNotification();
        } else if (intent.getAction().equals("action.on.smart.status.changed")) {
            service.updateSmartSettings();
        }
    }
}
