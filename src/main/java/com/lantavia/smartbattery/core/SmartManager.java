/*
 * Runs smart battery rules as a broadcast receiver: a timed sync cycle, and Wi‑Fi handling when
 * the screen turns off or on. start must run first. It stores this object as the static forwarding
 * target, creates the settings and preference objects, and registers a WifiStateReceiver for
 * screen and Wi‑Fi broadcasts. Enabling the sync feature schedules a wake alarm (type 0). Each
 * alarm reaches handleAlarm, which opens or closes the sync window and then schedules the opposite
 * type, so the cycle alternates until setAlarm(-1). The syncModified flags record what a sync
 * window changed so that makeRevertSyncRoutine undoes only those changes.
 */
package com.lantavia.smartbattery.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import settings.Logger;
import settings.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

public class SmartManager extends BroadcastReceiver {

	Context context = null;
	boolean running;
    /**
     * Set by start. Alarm broadcasts are forwarded to this object because the object receiving
     * them may not be the started one, and then it has no context or settings.
     */
    private static SmartManager instance = null;
	
	/**
	 * Feature flags set by activateComponent and deactivateComponent; only wifi and sync have
	 * getters, and only sync triggers alarms when it changes.
	 */
	private boolean wifiActive;
	private boolean mobileDataActive;
	private boolean syncActive;
	private boolean appsActive;
	private boolean displayActive;
	private boolean soundsActive;

    // 1: screen on, 3: screen off
    int screenState = 0;
    
    private BroadcastReceiver screenReceiver;

    Logger logger;

	PowerSettingsController systemSettings = null;
	PreferenceStore preferences = null;
	
	/**
	 * Read by makeRevertSyncRoutine to choose whether Wi‑Fi turned on by sync goes off at once or
	 * only while the screen is off.
	 */
	boolean wifiOriginalState = false;
	
	/**
	 * True only while the current sync window has itself turned Wi‑Fi or autosync on, so that
	 * reverting leaves settings made by the user alone.
	 */
	boolean syncModifiedWifi = false;
	boolean syncModifiedSync = false;
	/**
	 * Milliseconds read at the last scheduling, kept so restartSyncIfChanged can tell whether the
	 * preferences have changed since.
	 */
	private long syncDurationInterval = 0;
	private long syncFrequencyInterval = 0;
	
	// 0: wake for sync, 1: close sync, -1: no alarm
	private int currentAlarmType = -1;
	
	/**
	 * wifiModifiedWifi marks that smart Wi‑Fi turned Wi‑Fi off, so the next screen-on turns it
	 * back on; wifiKeptOn is cleared before download protection starts and set on screen-on.
	 */
	boolean wifiModifiedWifi = false;
	boolean wifiKeptOn = false;
	
	public SmartManager() {
		screenReceiver = new WifiStateReceiver(this);
        logger = new Logger("NEW_SMART_MANAGER");
	}
	
	/**
	 * Must precede the sync and Wi‑Fi methods, which dereference the settings, preferences and
	 * context set here.
	 */
	public void start(Context appContext) {
        instance = this;

		context = appContext;
		
		systemSettings = new PowerSettingsController(context);
		preferences = new PreferenceStore(context);
		
		registerScreenReceiver();

		running = true;
	}
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * call this only once, after start.
	 */
	public void stop() {
		
		running = false;
		unregisterScreenReceiver();
		// Reset before cancelling so that a broadcast already delivered returns early in
		// handleAlarm; unlike setAlarm(-1), this does not revert an open sync window.
		currentAlarmType = -1;
		cancelAlarm((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
		
	}	
	
	/**
	 * Only SMART_SYNC does more than set a flag: it records autosync, turns it off and schedules
	 * the first wake alarm.
	 */
	public void activateComponent(SmartFeature feature) {
        logger.log("{MY_TAG}Activating component: " + feature);
		switch (feature) {
		case SMART_WIFI:
			setWifiActive(true);
			break;
		case SMART_SYNC:
			setSyncActive(true);
			break;
		case SMART_MOB_DATA:
			setMobileDataActive(true);
			break;
		case SMART_SOUNDS:
			setSoundsActive(true);
			break;
		case SMART_DISPLAY:
			setDisplayActive(true);
			break;
		case SMART_APPS:
			setAppsActive(true);
			break;
		}
	}
	
	public void deactivateComponent(SmartFeature feature) {
        logger.log("{MY_TAG}DeActivating component: " + feature);
		switch (feature) {
		case SMART_WIFI:
			setWifiActive(false);
			break;
		case SMART_SYNC:
			setSyncActive(false);
			break;
		case SMART_MOB_DATA:
			setMobileDataActive(false);
			break;
		case SMART_SOUNDS:
			setSoundsActive(false);
			break;
		case SMART_DISPLAY:
			setDisplayActive(false);
			break;
		case SMART_APPS:
			setAppsActive(false);
			break;
		}
	}
	
	/**
	 * If either stored interval differs from the preferences, the pending alarm is replaced by a
	 * wake step; for example, a frequency changed from 3600000 to 1800000 ms gives a new alarm 30
	 * minutes from now.
	 */
	public void restartSyncIfChanged() {
	    if (isSyncActive()) {
    		long newSyncDurationInterval = preferences.getLong("battery.smart.sync.duration.interval");
    		long newSyncFrequencyInterval = preferences.getLong("battery.smart.sync.frequency.interval");
    		if (syncDurationInterval != newSyncDurationInterval ||
    		        syncFrequencyInterval != newSyncFrequencyInterval) {
    		    setAlarm(0);
    		}
	    }
	}
	
	/**
	 * Undoes only changes flagged as made by sync, then clears each flag it acted on, so a second
	 * call changes nothing.
	 */
	private void makeRevertSyncRoutine() {
		
		logger.log("{MY_TAG}MakeRevertSyncRoutine: ==>");
		
		if (true == syncModifiedWifi) {
		
			logger.log("{MY_TAG}MakeRevertSyncRoutine: ==> m_bSmartSyncModifiedWifi = true");
			
			// If Wi‑Fi was on originally, it is turned off only with the screen off, and
			// wifiModifiedWifi makes the next screen-on restore it; with the screen on it stays
			// on.
			if (true == wifiOriginalState) {
			
				logger.log("{MY_TAG}MakeRevertSyncRoutine: ==> m_bWifiOriginalState = true");
				
				if (3 == screenState) {
				
					logger.log("{MY_TAG}MakeRevertSyncRoutine: ==> SCREEN_STATE_OFF");
					
					wifiModifiedWifi = true;
					systemSettings.setWireless(false);
				}
			}
			else {
				
				systemSettings.setWireless(false);
			}
			
			syncModifiedWifi = false;
		}
		
		if (true == syncModifiedSync) {
		
			logger.log("{MY_TAG}MakeRevertSyncRoutine: ==> m_bSmartSyncModifiedSync = true");
			systemSettings.setAutosync(false);
			syncModifiedSync = false;
		}
		
		logger.log("{MY_TAG}MakeRevertSyncRoutine: <==");
	}
	
	/**
	 * Uses the same component, request code 0 and no flags as setAlarm, so the system matches and
	 * removes that pending alarm.
	 */
	private void cancelAlarm(AlarmManager am) {
		Intent intentToFire = new Intent(context, SmartManager.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
		am.cancel(pendingIntent);
	}
	
	/**
	 * Always cancels first, so at most one alarm is pending. Type 0 fires after the frequency
	 * interval, type 1 after the duration interval, and -1 reverts the window and schedules
	 * nothing.
	 */
	private void setAlarm(int nType) {
		
		logger.log("{MY_TAG}SetAlarm: ==> nType = " + nType);
		
		currentAlarmType = nType;
		
		PendingIntent pendingIntent;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		cancelAlarm(am);
		
		if (currentAlarmType == -1) {
			
			makeRevertSyncRoutine();
			
			cancelAlarm(am);
			
			preferences.putBoolean("settings.smart.sync.enabled", false);
		} 
		else {
			Date now = new Date();
			Calendar cal = Calendar.getInstance();
			
			cal.setTime(now);
			
			long durationInterval = 0;
			long frequencyInteval = 0;
			// Stored here so that restartSyncIfChanged compares against the values actually used.
			syncDurationInterval = preferences.getLong("battery.smart.sync.duration.interval");
			syncFrequencyInterval = preferences.getLong("battery.smart.sync.frequency.interval");
			
			if (0 == nType) {
				frequencyInteval = syncFrequencyInterval;
			} 
			else if (1 == nType) {
				durationInterval = syncDurationInterval;
			} 
			else {
				
				// Any other type leaves the alarm cancelled with currentAlarmType set to it, so
				// handleAlarm then matches neither branch.
				return;
			}
			
			Intent intentToFire = new Intent(context, SmartManager.class);
			pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
			
			// Only one term is nonzero; with a frequency of 3600000 ms, a type 0 alarm is set for
			// now plus one hour.
			long durationAndFrequency = durationInterval + frequencyInteval;
			
			// The cast to int requires the interval to fit in int milliseconds, about 24.8 days.
			cal.add(Calendar.MILLISECOND, (int)durationAndFrequency);
			
			cal.getTime();
			
			// RTC_WAKEUP takes wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, cal.getTime().getTime(), pendingIntent);

			logger.log("{MY_TAG}SetAlarm: <==");
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Ignored until start has run.
        if (instance != null) {
            instance.handleAlarm(context, intent);
        }
	}

    /**
     * Runs the step named by currentAlarmType and then schedules the opposite step, which keeps
     * the cycle going.
     */
    public void handleAlarm(Context context, Intent intent) {
        logger.log("{MY_TAG}onReceive: ==>  m_nCurrentAlarmType: " +  currentAlarmType);
        
        if (currentAlarmType == -1) {
            logger.log("{MY_TAG}onReceive: ==> ALARM_TYPE_NO_ALARM");
            return;
        }
        
        // When autosync was turned off outside during an open window, dropping the flag stops the
        // close step from treating it as its own change.
        if (!systemSettings.getAutosync()) {
            if (syncModifiedSync) {
                logger.log("{MY_TAG}onReceive: ==> sync toggled outside");
                syncModifiedSync = false;
            }
        }
        
        Date now = new Date();
        boolean autoEco = preferences.getBoolean("battery.autoeconomy");
        boolean withinNight = NightAlarm.isInNightWindow(preferences, now);
        boolean isNm = ProfileManager.isProfileActive("bdt.profile.night.mode");
        boolean closeNm = preferences.getBoolean("battery.economy.alarm.enter");
        
        // Night mode counts only when auto economy is on, now falls in the night window, that
        // profile is active and battery.economy.alarm.enter is false.
        boolean nmCondition = autoEco && withinNight && isNm && !closeNm;
            
        boolean autoEconomyLow = preferences.getBoolean("battery.autoeconomylow");
        int batteryLevel = preferences.getInt("battery.level");
        int autoEconomyLevel = preferences.getInt("battery.autoeconomy.level");
        
        boolean isLb = ProfileManager.isProfileActive("bdt.profile.economy");
        
        // For example, autoeconomylow true, battery level 15, threshold 20 and the economy profile
        // active give true; neither branch then touches Wi‑Fi or autosync, but the next alarm is
        // still set.
        boolean lbCondition = autoEconomyLow && batteryLevel <= autoEconomyLevel && isLb;
        
        boolean nmOrLb = nmCondition || lbCondition;
        
        if (nmOrLb) {
            logger.log("{MY_TAG}onReceive: ==> is nm or bs");
        }
        
        if (0 == currentAlarmType) {
            logger.log("{MY_TAG}onReceive: ==> ALARM_TYPE_WAKE_FOR_SYNC");
            
            preferences.putBoolean("settings.smart.sync.enabled", true);
            
            if (null != systemSettings && !(nmOrLb)) {
                // A true flag means a previous wake already opened the window, so nothing is
                // turned on twice.
                if (!syncModifiedSync) {
                    if (!systemSettings.getWireless()) {
                        
                        logger.log("{MY_TAG}onReceive: ==> ALARM_TYPE_WAKE_FOR_SYNC: no wifi -> enabling");
                        
                        syncModifiedWifi = true;
                        systemSettings.setWireless(true);
                    }
                    
                    systemSettings.setAutosync(true);
                    syncModifiedSync = true;
                }
            }
            
            setAlarm(1);
        } 
        else if (1 == currentAlarmType) {

            logger.log("{MY_TAG}onReceive: ==> ALARM_TYPE_CLOSE_SYNC");
                
            preferences.putBoolean("settings.smart.sync.enabled", false);
            
            if (null != systemSettings && !(nmOrLb)) {
                // Recording autosync as on at close lets setSyncActive(false) turn it back on
                // later.
                if (systemSettings.getAutosync()) {
                    preferences.putBoolean("battery.smart.sync.was.modified.by.smart", true);
                    systemSettings.setAutosync(false);
                }
                
                makeRevertSyncRoutine();
            }
            
            setAlarm(0);
        }
        
        logger.log("{MY_TAG}onReceive: <==");
    }
	
	/**
	 * Acts only when the wifi feature and battery.smart.wifi.mode are both on. With the screen off
	 * and Wi‑Fi on, it turns Wi‑Fi off, or starts download protection instead, unless a sync
	 * window enabled autosync. With the screen on, it restores Wi‑Fi that it turned off.
	 */
	final void applySmartWifi() {
		
		logger.log("{MY_TAG}MakeSmartWifiRoutine: ==>");
		
		if (!(isWifiActive() && preferences.getBoolean("battery.smart.wifi.mode"))) {
		    return;
		}
		
		
		boolean wifiOn = systemSettings.getWireless();
		
		if (3 == screenState) {
		
			logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> SCREEN_STATE_OFF");
			
			if (true == wifiOn) {
				
				if (true == syncModifiedSync) {
					
					logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> m_bSmartSyncModifiedWifi do not do nothing");
				}
				else {
				
				    if (preferences.getBoolean("battery.smart.wifi.download.protection")) {
				        logger.log("{MY_TAG}MakeSmartWifiRoutine: "
				                 + "==> BATTERY_SMART_WIFI_DOWNLOAD_PROT");
				        wifiKeptOn = false;
				        new WifiDownloadProtectionThread(this).start();
				    } else {
				    
    					logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> m_bSmartWifiModifiedWifi = true");
    					wifiModifiedWifi = true;
    					systemSettings.setWireless(false);
				    }
				}
			}
		}
		else if (1 == screenState) {
		    
			logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> SCREEN_STATE_ON");
			
			// Under the economy or night mode profile the pending restore is dropped, so Wi‑Fi
			// stays off after screen-on.
			if (true == wifiModifiedWifi) {
			    boolean lb = ProfileManager.getActiveProfile().
			            equals("bdt.profile.economy");
			    boolean nm = ProfileManager.getActiveProfile().
			            equals("bdt.profile.night.mode");

			    if (lb || nm) {
			        logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> is nm or bs");
			        wifiModifiedWifi = false; 
			    }
			}
			wifiKeptOn = true;
			if (true == wifiModifiedWifi) {
				
				wifiModifiedWifi = false;
				systemSettings.setWireless(true);
			}
		}
	}
	
	/**
	 * ACTION_SCREEN_ON and ACTION_SCREEN_OFF reach only receivers registered in code, hence
	 * registerReceiver with the start context.
	 */
	private void registerScreenReceiver() {
		
		IntentFilter okReceiverFilter = new IntentFilter();
		
		okReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);
		okReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
		okReceiverFilter.addAction(Intent.ACTION_USER_PRESENT);
		okReceiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		context.registerReceiver(screenReceiver, okReceiverFilter);
	}
	
	private void unregisterScreenReceiver() {
		context.unregisterReceiver(screenReceiver);
	}
	
	private void setWifiActive(boolean state) {
		if (wifiActive != state) {
			wifiActive = state;
		}
	}
	
	private void setMobileDataActive(boolean state) {
		if (mobileDataActive != state) {
			mobileDataActive = state;
		}
	}
	
	/**
	 * On enable, the was.modified flag is reset and set again only if autosync was on and gets
	 * turned off here. On disable, setAlarm(-1) reverts the open window first, then that flag
	 * decides whether autosync is restored.
	 */
	private void setSyncActive(boolean state) {
		if (syncActive != state) {
			syncActive = state;
			if (syncActive) {
				preferences.putBoolean("battery.smart.sync.was.modified.by.smart", false);
				if (systemSettings.getAutosync()) {
					preferences.putBoolean("battery.smart.sync.was.modified.by.smart", true);
					systemSettings.setAutosync(false);
				}
				setAlarm(0);
			} else {
				setAlarm(-1);
				if (preferences.getBoolean("battery.smart.sync.was.modified.by.smart")) {
					preferences.putBoolean("battery.smart.sync.was.modified.by.smart", false);
					systemSettings.setAutosync(true);
				}
			}
			
		}
	}
	
	private void setAppsActive(boolean state) {
		if (appsActive != state) {
			appsActive = state;
		}
	}
	
	private void setDisplayActive(boolean state) {
		displayActive = state;
		if (!displayActive) {
		    displayActive = state;
		}
	}
	
	private void setSoundsActive(boolean state) {
		if (soundsActive != state) {
			soundsActive = state;
		}
	}
	
	public boolean isWifiActive() {
		return wifiActive;
	}
	
	public boolean isSyncActive() {
		return syncActive;
	}
}
