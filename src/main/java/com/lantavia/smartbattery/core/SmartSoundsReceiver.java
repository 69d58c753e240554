/*
 * Feeds battery and ringer broadcasts into a SmartSoundsManager. A battery change updates the
 * manager's batteryLevel field before the rules run, so applySoundRules sees the newest
 * percentage. A ringer change re-runs the rules with the stored level unchanged.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;

/**
 * Keeps the sounds manager's battery level current and re-runs its rules on every battery or
 * ringer mode change.
 */
class SmartSoundsReceiver extends BroadcastReceiver {

    final SmartSoundsManager manager;

    SmartSoundsReceiver(SmartSoundsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Missing extras arrive as -1 and a zero scale would divide by zero, so such intents
            // keep the old level. For example, level 45 of scale 50 stores 90, and 1 of 3
            // truncates to 33.
            if (rawLevel >= 0 && scale > 0)
                manager.batteryLevel = rawLevel * 100 / scale;
            manager.applySoundRules();
        } else if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            manager.applySoundRules();
        }
    }
}
