/*
 * Cycles sync with alarms: a type 0 alarm turns on autosync, plus Wi‑Fi if it is off, and
 * schedules type 1 after the duration interval. A type 1 alarm turns them off again and schedules
 * type 0 after the frequency interval. onReceive reads and changes the static instance's state,
 * not the receiving object's. syncModifiedSync and syncModifiedWifi record what the cycle changed,
 * so closing or setAlarm(-1) undoes only those changes.
 */
package com.lantavia.smartbattery.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import settings.Logger;
import settings.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

public class SmartSyncManager extends BroadcastReceiver {
    
    /**
     * Holds the alarm state used by onReceive; while it is null, every broadcast is ignored.
     */
    private static SmartSyncManager instance;
    
    // 0: wake for sync, 1: close sync, -1: no alarm
    private int alarmType;
    private boolean started = false;
    
    private Context context = null;
    private PreferenceStore preferences = null;
    private PowerSettingsController systemSettings = null;
    
    /**
     * Milliseconds, reloaded from preferences each time an alarm is scheduled.
     */
    public long syncDurationInterval = 0;
    public long syncFrequencyInterval = 0;
    
    private boolean syncModifiedSync = false;
    private boolean syncModifiedWifi = false;
    
    Logger logger;
    
    public SmartSyncManager() {
        logger = new Logger("SMART_SYNC_MANAGER");
    }
    
    @Override
    public void onReceive(Context cntx, Intent intent) {
        
        // Type -1 means no cycle is running, so broadcasts arriving after cancellation do nothing.
        if (instance == null || instance.alarmType == -1) {
            return;
        }
        
        if (!instance.systemSettings.getAutosync()) {
            if (instance.syncModifiedSync) {
                instance.syncModifiedSync = false;
            }
        }
        
        // Created on the first broadcast from its context and reused by the same object
        // afterwards.
        if (preferences == null) {
            preferences = new PreferenceStore(cntx);
        }
        
        Date now = new Date();
        boolean autoEco = preferences.getBoolean("battery.autoeconomy");
        boolean withinNight = NightAlarm.isInNightWindow(preferences, now);
        boolean isNm = ProfileManager.isProfileActive("bdt.profile.night.mode");
        boolean closeNm = preferences.getBoolean("battery.economy.alarm.enter");
        
        boolean nmCondition = autoEco && withinNight && isNm && !closeNm;
            
        boolean autoEconomyLow = preferences.getBoolean("battery.autoeconomylow");
        int batteryLevel = preferences.getInt("battery.level");
        int autoEconomyLevel = preferences.getInt("battery.autoeconomy.level");
        
        boolean isLb = ProfileManager.isProfileActive("bdt.profile.economy");
        
        boolean lbCondition = autoEconomyLow && batteryLevel <= autoEconomyLevel && isLb;
        
        // When true, Wi‑Fi and autosync are left as they are, but the next alarm is still
        // scheduled.
        boolean nmOrLb = nmCondition || lbCondition;
        
        if (instance.alarmType == 0) {
            
            preferences.putBoolean("settings.smart.sync.enabled", true);
            Log.d("test_log","Sync: open");
            
            if (instance.systemSettings != null && !(nmOrLb)) {
                // Only a window not already opened by sync turns Wi‑Fi and autosync on, and each
                // change is flagged for the close step.
                if (!instance.syncModifiedSync) {
                    if (!instance.systemSettings.getWireless()) {
                        logger.log("onReceive: wifi is off going to close wifi");
                        instance.systemSettings.setWireless(true);
                        instance.syncModifiedWifi = true;
                    }
                    instance.systemSettings.setAutosync(true);
                    instance.syncModifiedSync = true;
                }
            }
            instance.setAlarm(1);
        } 
        else if (instance.alarmType == 1) {
                
            preferences.putBoolean("settings.smart.sync.enabled", false);
            Log.d("test_log","Sync: close");
            
            if (instance.systemSettings != null && !(nmOrLb)) {
                if (instance.systemSettings.getAutosync()) {
                    preferences.putBoolean("battery.smart.sync.was.modified.by.smart", true);
                    instance.systemSettings.setAutosync(false);
                }
                
                if (instance.syncModifiedSync) {
                    instance.systemSettings.setAutosync(false);
                    instance.syncModifiedSync = false;
                }
                
                // Wi‑Fi enabled by sync is turned off here whatever the screen state.
                if (instance.syncModifiedWifi) {
                    logger.log("onReceive: wifi was enabled by sync going to disable wifi");
                    instance.systemSettings.setWireless(false);
                    instance.syncModifiedWifi = false;
                }
            }
            
            instance.setAlarm(0);
        }
    }
    
    /**
     * Stores the type and cancels any pending alarm, then either undoes flagged changes for -1 or
     * schedules the next alarm; for example, a 300000 ms duration makes a type 1 alarm fire five
     * minutes from now.
     */
    private void setAlarm(int alarmType) {
        
        this.alarmType = alarmType;
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        cancelAlarm(am);
        if (alarmType == -1) {
            if (syncModifiedWifi) {
                logger.log("SetAlarm: wifi was enabled by sync going to disable wifi");
                systemSettings.setWireless(false);
                syncModifiedWifi = false;
            }
            
            if (syncModifiedSync) {
                systemSettings.setAutosync(false);
                syncModifiedSync = false;
            }
            preferences.putBoolean("settings.smart.sync.enabled", false);
            cancelAlarm(am);
        }
        else {
            
            if (preferences == null) {
                preferences = new PreferenceStore(context);
            }
            
            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            String name = "";
            if (alarmType == 0) {
                name = "battery.smart.sync.frequency.interval";
            } else if (alarmType == 1) {
                name = "battery.smart.sync.duration.interval";
            }
            
            long interval = preferences.getLong(name);
            syncDurationInterval = preferences.getLong("battery.smart.sync.duration.interval");
            syncFrequencyInterval = preferences.getLong("battery.smart.sync.frequency.interval");
            PendingIntent pe = PendingIntent.getBroadcast(context, 0, new Intent(context, SmartSyncManager.class), 0);
            // The cast to int requires the interval to fit in int milliseconds, about 24.8 days.
            cal.add(Calendar.MILLISECOND, (int)interval);
            cal.getTime();
            am.set(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pe);
        }
    }
    
    /**
     * Builds the same intent, request code and flags as setAlarm, so the pending alarm is matched
     * and cancelled.
     */
    private void cancelAlarm(AlarmManager am) {
        Intent intentToFire = new Intent(context, SmartSyncManager.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
        am.cancel(pendingIntent);
    }
}
