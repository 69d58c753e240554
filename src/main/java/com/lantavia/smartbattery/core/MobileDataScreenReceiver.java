/*
 * Reacts to screen broadcasts for MobileDataManager. On screen off, if data is on and smart
 * mobile-data mode is enabled, it either starts the download-watch timer or turns data off at
 * once. On screen on it stops the timer and turns data back on if this manager had turned it off.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MobileDataScreenReceiver extends BroadcastReceiver {
    final MobileDataManager manager;

    MobileDataScreenReceiver(MobileDataManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // In these two profiles dataDisabled is cleared first, so the block below never turns
            // data back on under them.
            if (ProfileManager.getActiveProfile().equals("bdt.profile.economy") ||
                    ProfileManager.getActiveProfile().equals("bdt.profile.night.mode")) {

                manager.dataDisabled = false;
            }

            manager.screenState = 1; // on
            // Stopping the timer here means idle sampling runs only while the screen is off.
            manager.stopTimer();

            if (manager.settings.getBoolean("battery.smart.mob.data.mode")) {
                if (manager.dataDisabled) {
                    manager.battery.setDataNetworks( true );
                }
                manager.dataDisabled = false;
            }

        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            manager.screenState = 3; // off

            if (manager.battery.getDataNetworks() &&
                    manager.settings.getBoolean("battery.smart.mob.data.mode")) {

                // With download protection on, the timer decides when to cut data, counting from
                // an idleCount of 0. Without it, data goes off immediately and dataDisabled
                // records that.
                if (manager.settings.getBoolean("battery.smart.mob.data.download.protection") &&
                        !manager.dataDisabled) {
                    manager.idleCount = 0;
                    manager.startTimer();
                }
                else {
                    manager.battery.setDataNetworks( false );
                    manager.dataDisabled = true;
                }
            } else {
                // Clearing the flag here means the next screen-on does not turn data on for a
                // change this manager did not make.
                manager.dataDisabled = false;
            }

        }
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            manager.screenState = 2; // unlocked
        }
    }
}
