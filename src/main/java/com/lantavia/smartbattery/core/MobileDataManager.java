/*
 * Turns mobile data off while the screen is off. start registers a MobileDataScreenReceiver for
 * screen on, screen off and user-present broadcasts. That receiver sets screenState, dataDisabled
 * and idleCount, and starts or stops a one-second Timer whose task calls checkDownloadActivity.
 * The check compares total received bytes with the previous sample and, after more than five quiet
 * samples with the screen off, turns data off through PowerSettingsController. setup must run
 * before start, because start and stopMonitoring use the context it stores.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;

import settings.PreferenceStore;

import java.util.Timer;

public class MobileDataManager {
    private BroadcastReceiver screenReceiver = new MobileDataScreenReceiver(this);
    private Context context;
    PreferenceStore settings;
    PowerSettingsController battery;
    /**
     * Guards unregisterReceiver so that stopMonitoring can be called more than once.
     */
    private boolean registered = false;
    private Timer timer;
    /**
     * This value is not reset when the timer starts, so the first sample measures from 0 or from
     * the last value of an earlier run.
     */
    private long lastRxBytes;

    /**
     * The package-private fields below are shared with MobileDataScreenReceiver and
     * MobileDataCheckTask.
     */
    boolean timerRunning = false;
    boolean dataDisabled = false;
    int idleCount;

    /**
     * Stays 0 until the first broadcast; after that it is 1 for on, 3 for off and 2 for unlocked.
     */
    int screenState = 0;

    public void setup(Context context, PreferenceStore settings, PowerSettingsController battery) {
        this.context = context;
        this.settings = settings;
        this.battery = battery;
    }

    public void stop() {
        stopMonitoring();
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.context.registerReceiver(screenReceiver, filter);

        registered = true;
        return true;
    }

    public boolean stopMonitoring(){
        boolean retCode = false;

        if (registered){
            stopTimer();

            this.context.unregisterReceiver(screenReceiver);

            registered = false;
            return true;
        }

        return retCode;
    }

    /**
     * Synchronized with stopTimer on this object, so a tick never overlaps a cancel.
     */
    final synchronized boolean checkDownloadActivity() {

        // Returning false makes the task cancel itself, once data is off or after more than 10
        // quiet samples.
        if (dataDisabled || idleCount > 10)
            return false;

        long rxBytes = TrafficStats.getTotalRxBytes();
        long rx = rxBytes - lastRxBytes;

        // Example: 800 bytes since the last one-second sample counts as quiet and adds 1, while
        // 2048 bytes resets the count to 0.
        if (rx > 1*1024) {
            idleCount = 0;
        } else {
            idleCount += 1;
        }
        lastRxBytes = rxBytes;

        // check idle time out
        if (idleCount > 5) {
            // disable only if screen is off
            if (screenState == 3) {
                // Example: the sixth quiet sample while screenState is 3 turns data off, and the
                // next tick returns false. If the screen is not off, the count keeps rising until
                // it passes 10 and the task stops.
                battery.setDataNetworks( false );
                dataDisabled = true;
            }
        }
        return true;
    }

    /**
     * A cancelled Timer cannot be reused, so startTimer creates a new one each time.
     */
    final synchronized void stopTimer() {
        if (timerRunning) {
            timer.cancel();
            timerRunning = false;
        }
    }

    /**
     * The timerRunning flag stops a second Timer from being created while one already runs.
     */
    final void startTimer() {

        if (!timerRunning) {
            timerRunning = true;

            timer = new Timer();
            // A delay of 0 takes the first sample at once.
            timer.schedule(new MobileDataCheckTask(this), 0, 1000);
        }
    }
}
