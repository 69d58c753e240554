/*
 * Maps screen broadcasts onto manager.screenState: 1 for screen on, 3 for screen off and 2 for
 * user present. On screen off it also writes back the system timeout that was saved before the
 * idle override.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DisplayScreenReceiver extends BroadcastReceiver {

    final SmartDisplayManager manager;

    DisplayScreenReceiver(SmartDisplayManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            manager.screenState = 1;
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            manager.screenState = 3;
            // The restore happens here so that the short idle timeout is not left in the system
            // setting after the screen turns off; clearing the flag stops a second restore by the
            // manager.
            if (manager.timeoutOverridden) {
                manager.setScreenTimeout(manager.savedScreenTimeout);
                manager.timeoutOverridden = false;
            }
        }
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            manager.screenState = 2;
        }
    }
}
