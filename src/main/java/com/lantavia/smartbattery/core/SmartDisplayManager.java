/*
 * Applies auto-rotate, screen timeout and brightness to the system settings, and shortens the
 * timeout while a launcher stays in front. start gets the ActivityManager, registers
 * DisplayScreenReceiver, copies the current system values into the preference store, and caches
 * them with loadState, which also starts or stops a one-second idle-check Timer. applySettings
 * writes only the values that differ from that cache. Each tick runs checkIdleScreen, which saves
 * the system timeout and sets a short one after two launcher ticks. savedScreenTimeout and
 * timeoutOverridden are shared with the receiver, and setup must come before start.
 */
package com.lantavia.smartbattery.core;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import settings.PreferenceStore;

import java.util.List;
import java.util.Timer;

public class SmartDisplayManager {
    private BroadcastReceiver screenReceiver = new DisplayScreenReceiver(this);
    private PreferenceStore settings;
    private Context context;
    private boolean registered = false;
    /**
     * Stays null until start; while it is null, getForegroundPackage returns "" and no idle
     * counting happens.
     */
    private ActivityManager activityManager = null;
    /**
     * These three fields cache the last values written; applySettings compares the preferences
     * against them to skip writes that change nothing.
     */
    private boolean autoRotateState = false;
    private long screenTimeoutData = 15 * 1000;
    private int screenBrightness = 30;
    private Timer timer;

    /**
     * True while an idle Timer exists. It makes startTimer and stopTimer idempotent, and its being
     * false makes checkIdleScreen return false so the task cancels itself.
     */
    boolean idleScreenActive = false;
    /**
     * Counts consecutive launcher ticks while the screen is not off and no override is active.
     */
    int idleCount = 0;
    /**
     * Holds the system timeout from before the idle override. It is restored when another app
     * comes to the front, the screen turns off or the polling stops.
     */
    int savedScreenTimeout = 0;
    /**
     * True while the short idle timeout is in force; it ensures that savedScreenTimeout is written
     * back only once.
     */
    boolean timeoutOverridden = false;

    /**
     * 0 until the first broadcast; after that it is 1 for on, 3 for off and 2 for user present.
     */
    int screenState = 0;

    public void setup(Context context, PreferenceStore settings, PowerSettingsController battery) {
        this.context = context;
        this.settings = settings;
    }

    public void stop() {
        stopMonitoring();
    }

    public boolean isRunning() {
        return this.registered;
    }

    public boolean start() {
        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        this.context.registerReceiver(screenReceiver, filter);

        // The order matters: loadSystemSettings overwrites the stored display preferences with the
        // current system values, and only then does loadState cache them and possibly start the
        // Timer.
        loadSystemSettings(this.context, this.settings);
        loadState();

        this.registered = true;
        return true;
    }

    /**
     * stopTimer also restores the saved timeout if the override is active.
     */
    public boolean stopMonitoring() {
        boolean retCode = false;

        if (registered){
            stopTimer();

            this.context.unregisterReceiver(screenReceiver);

            this.registered = false;
            return true;
        }

        return retCode;
    }

    /**
     * Example: a stored timeout of 30000 against a cached 15000 calls setScreenTimeout(30000),
     * which updates the cache. The long preference is cast to int.
     */
    public void applySettings() {
        boolean am = this.settings.getBoolean("battery.smart.display.autorotate.checkbox");
        long st = this.settings.getLong("battery.smart.display.screen.timeout.data");
        int f = this.settings.getInt("battery.smart.display.brightness");

        if (am != autoRotateState) {
            setAutoRotate(am);
        }

        // A value outside the 15 s to 30 min range is skipped by setScreenTimeout and leaves the
        // cache unchanged, so every later applySettings tries it again.
        if (st != screenTimeoutData) {
            setScreenTimeout((int) st);
        }

        if (f != screenBrightness){
            setScreenBrightness(f);
        }

        if (settings.getBoolean("battery.smart.display.not.used.screen.off"))
            startTimer();
        else
            stopTimer();
    }

    /**
     * Returns false only when the feature is off or the timer is inactive, which cancels
     * DisplayCheckTask. Every other path, including caught exceptions, returns true and keeps the
     * task running.
     */
    final boolean checkIdleScreen() {
        try {
            if (!settings.getBoolean("battery.smart.display.not.used.screen.off") || !idleScreenActive)
                return false;

            String foregroundApp = getForegroundPackage();
            // An empty name means the foreground lookup was not possible, so the tick counts
            // nothing.
            if (!foregroundApp.equals("")) {
                if (foregroundApp.equals("com.android.launcher") || foregroundApp.equals("com.sec.android.app.twlauncher") ||
                    foregroundApp.equals("com.sec.android.app.launcher")) {
                    // While the override is active the count is held at 0, so the short timeout is
                    // not saved and applied again on every tick.
                    if (!timeoutOverridden) {
                        // don't change idle count when screen is off
                        if (screenState != 3)
                            idleCount += 1;
                    } else
                        idleCount = 0;
                }
                else {
                    // Any other app in front ends idle counting and writes back the saved timeout.
                    idleCount = 0;
                    if (timeoutOverridden) {
                        setScreenTimeout(savedScreenTimeout);
                        timeoutOverridden = false;
                    }
                }

                // Example: two launcher ticks with the screen on bring idleCount to 2 and apply
                // the override. On the next tick timeoutOverridden is true, so the count drops
                // back to 0.
                if (idleCount >= 2) {
                    try {
                        // The current system timeout is read just before it is replaced, so that
                        // value is what later gets restored.
                        savedScreenTimeout = android.provider.Settings.System.getInt(this.context.getContentResolver(),
                                android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
                        long newTimeout = settings.getLong("battery.smart.display.not.used.screen.timeout");

                        // The preference is clamped to 15 s to 2 min: 5000 becomes 15000 and
                        // 300000 becomes 120000. The clamped value fits in an int and lies inside
                        // setScreenTimeout's accepted range.
                        if (newTimeout < 15 * 1000)
                            newTimeout = 15 * 1000;

                        setScreenTimeout((int) (newTimeout > 2 * 60 * 1000 ? 2 * 60 * 1000 : newTimeout));

                        // The flag is set even when setScreenTimeout's write failed, because that
                        // method catches its own errors.
                        timeoutOverridden = true;
                    } catch (Exception ex) {
                        if (this.context != null) {
                            ((SmartBatteryService)this.context).trackException("SmartDisplayManager::UpdateData::m_nOldScreenTimeout:=" + ex.getMessage());
                        }
                    }
                }
            }
        }
        catch (Exception ex2) {
            if (this.context != null) {
                ((SmartBatteryService)this.context).trackException("SmartDisplayManager::UpdateData::mainTry:=" + ex2.getMessage());
            }
        }
        return true;
    }

    /**
     * Each active period creates a new Timer, and a delay of 0 runs the first check at once.
     */
    private void startTimer() {
        if (!idleScreenActive) {
            idleScreenActive = true;

            timer = new Timer();
            timer.schedule(new DisplayCheckTask(this), 0, 1000);
        }
    }

    /**
     * Stopping also writes back the saved timeout, so the short idle timeout does not outlive the
     * polling.
     */
    private void stopTimer() {
        if (idleScreenActive) {
            timer.cancel();
            idleScreenActive = false;
            if (timeoutOverridden) {
                setScreenTimeout(savedScreenTimeout);
                timeoutOverridden = false;
            }
        }
    }

    /**
     * Reads the three display settings in order and stops at the first one that is missing, so the
     * later values keep their defaults of rotation 0, timeout 15000 and brightness 0. The 15 s
     * floor is applied only when all three reads succeed. The results are always written to the
     * preference store.
     */
    public static void loadSystemSettings(Context context, PreferenceStore settings) {
        int nAutoRotate = 0;
        int nTimeout = 15000;
        int f = 0;
        try {
            nAutoRotate = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION);
            nTimeout = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
            f = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            if (nTimeout < 15000) {
                nTimeout = 15000;
            }
        } catch (android.provider.Settings.SettingNotFoundException e) {}

        // Auto-rotate counts as enabled only when the system value is exactly 1.
        settings.putBoolean("battery.smart.display.autorotate.checkbox", (nAutoRotate == 1));
        settings.putLong("battery.smart.display.screen.timeout.data", Long.valueOf(nTimeout));
        settings.putInt("battery.smart.display.brightness", f);
        return;
    }

    /**
     * Caches the stored preferences as the values currently in effect, then starts or stops idle
     * polling to match the preference.
     */
    private void loadState() {
        this.autoRotateState = settings.getBoolean("battery.smart.display.autorotate.checkbox");
        this.screenTimeoutData = settings.getLong("battery.smart.display.screen.timeout.data");
        this.screenBrightness = settings.getInt("battery.smart.display.brightness");

        if (settings.getBoolean("battery.smart.display.not.used.screen.off"))
            startTimer();
        else
            stopTimer();
    }

    /**
     * The cache is updated only after a successful write, so a failed write is tried again by the
     * next applySettings.
     */
    private void setAutoRotate(boolean autoRotate){
        try {
            android.provider.Settings.System.putInt(this.context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, (autoRotate ? 1:0));
            this.autoRotateState = autoRotate;
        }  catch (Exception ex) {
            if (this.context != null) {
                ((SmartBatteryService)this.context).trackException("SmartDisplayManager::UpdateAutorotateState::ACCELEROMETER_ROTATION:="+ex.getMessage());
            }
        }
    }

    /**
     * Called from applySettings, checkIdleScreen, stopTimer and DisplayScreenReceiver. Values out
     * of range are ignored without an error, and screenTimeoutData changes only after a successful
     * write.
     */
    void setScreenTimeout(int value){
        // only timeouts between 15 seconds and 30 minutes are applied
        if ((value >= 15000) && (value <= (30 * 60 * 1000))) {
            try {
                android.provider.Settings.System.putInt(this.context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, value);
                this.screenTimeoutData = value;
            }  catch (Exception ex) {
                if (this.context != null) {
                    ((SmartBatteryService)this.context).trackException("SmartDisplayManager::UpdateScreenTimeoutState::SCREEN_OFF_TIMEOUT:="+ex.getMessage());
                }
            }
        }
    }

    /**
     * No range check is made here; the value goes straight to SCREEN_BRIGHTNESS, and the cache
     * changes only on success.
     */
    private void setScreenBrightness(int value){
        try {
            android.provider.Settings.System.putInt(this.context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, value);
            this.screenBrightness = value;
        }  catch (Exception ex) {
            if (this.context != null) {
                ((SmartBatteryService)this.context).trackException("SmartDisplayManager::UpdateScreenBrightnessState::SCREEN_BRIGHTNESS:="+ex.getMessage());
            }
        }
    }

    /**
     * getRunningTasks(1) asks for the top task only. An empty list makes get(0) throw, which is
     * caught, reported and turned into "".
     */
    private String getForegroundPackage() {
        String packageName = "";
        try {
            if (activityManager == null) {
                packageName = "";
            } else {
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                if (taskInfo != null) {
                    ComponentName componentInfo = taskInfo.get(0).topActivity;
                    packageName = componentInfo.getPackageName();
                }
            }
        } catch (Exception ex) {
            if (this.context != null) {
                ((SmartBatteryService)this.context).trackException("SmartDisplayManager::GetCurrentActivity::taskInfo:=" + ex.getMessage());
            }
            packageName = "";
        }
        return packageName;
    }
}
