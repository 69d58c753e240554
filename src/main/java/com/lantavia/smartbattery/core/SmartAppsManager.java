/*
 * Watches which app is in the foreground and starts a CloseAppsThread when a known home launcher
 * comes to the front, or when the screen turns off via SmartAppsScreenReceiver. init must run
 * before start. start registers the receiver, loads the ignore list and schedules a
 * SmartAppsPollTask every 7 seconds; stop cancels the timer and unregisters. The running flag
 * gates polling and foreground checks, while started gates stop.
 */
package com.lantavia.smartbattery.core;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Semaphore;

public class SmartAppsManager {
	ActivityManager activityManager;
	Semaphore checkSemaphore = new Semaphore(0);
	PreferenceStore prefs;
	Context context;
	private BroadcastReceiver screenReceiver = new SmartAppsScreenReceiver(this);
	boolean running = false;
	List ignoredApps;
	final Object checkLock = new Object();
	boolean foregroundChecked = false;
	private String lastForegroundPackage = "";
	long lastCheckTime = 0;
	private boolean started = false;
	private Timer pollTimer;
	
	public void init(Context context, PreferenceStore prefs) {
		this.context = context;
		this.prefs = prefs;
		
		try{			
			activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
		} 
		catch(Exception e) {
			// Errors are reported through the context, which must be a SmartBatteryService for
			// this cast to succeed.
			if(this.context != null) {
				((SmartBatteryService)this.context).trackException("SmartAppsManager::init::m_servMgr:="+e.getMessage());
			}
			activityManager = null;
		}

		ignoredApps = new ArrayList();
		ignoredApps.clear();
	}
      
	public void shutdown() {
		// Cleared before stopping, so any poll still running reads "" as the foreground package.
		activityManager = null;
		stop();
	}	
	  
	public boolean start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("smart.apps.manager.ignore.list.updated.action");
		
		context.registerReceiver(screenReceiver, filter);
		loadIgnoreList();
		startPolling();
		started = true;
		return true;
	}
	
	public boolean stop() {
		if (started) {
			stopPolling();
			context.unregisterReceiver(screenReceiver);
			started = false;
			return true;
		}
		
		return false;
	}

	public boolean isRunning() {
		return started;
	}
	
	final void loadIgnoreList() {
		// Strings of 3 characters or fewer leave the list empty; otherwise it is split on pipes,
		// e.g. "a.b|c.d" gives two entries.
		ignoredApps.clear();
		String tmp = prefs.getString("smart.apps.ignore.list");
		
		if(tmp.length() > 3) {
			String[] apps = tmp.split("\\|");
			
			for(String app : apps) {
				ignoredApps.add(app);
			}
		}
	}
	
	final boolean isProtectedApp(String app) {
		if(app.equals("com.lantavia.tuneup")) return true;
		if(app.equals("com.lantavia.parental2013")) return true;
		if(app.equals("com.lantavia.security")) return true;
		// Any package whose name contains this substring counts as protected.
		if(app.contains("lantavia")) return true;
		
		return false;
	}
	
	final boolean checkForegroundApp() {
		try {
			// Always returns true; exceptions are reported, not rethrown, so the timer keeps
			// running.
			if(!prefs.getBoolean("battery.smart.apps.if.home.close.app")) return true;
		
			if(running == false) return true;
			
			try {
				String thisApp= "";
				synchronized(checkLock) {
					thisApp = getForegroundPackage();
				}

				// Only a change of foreground package triggers action, so staying on the launcher
				// does not start a new thread on every poll.
				if(thisApp.equals(lastForegroundPackage) == false) {
					boolean isHome = false;
					if(!thisApp.equals("") &&
							(thisApp.equals("com.android.launcher") || thisApp.equals("com.sec.android.app.twlauncher") ||
							 thisApp.equals("com.sec.android.app.launcher"))) {
						isHome = true;
					}
					
					if(isHome) {
						Log.d("test_log","start run proc");
						CloseAppsThread thr = new CloseAppsThread(this,1);
						thr.start();	
					} else {
						Log.d("test_log","!start curr:" + thisApp);
					}
					
					lastForegroundPackage = thisApp;
				}
			}
			catch(Exception e) {
				if(context != null) {
					((SmartBatteryService)context).trackException("SmartAppsManager::UpdateData::do-while:="+e.getMessage());
				}
			}
		}
		catch(Exception e) {
			if(context != null) {
				((SmartBatteryService)context).trackException("SmartAppsManager::UpdateData::mainTry:="+e.getMessage());
			}
		}
		
		return true;
	}
	
	private String getForegroundPackage() {
		String currApp = "";
		try {
			if(activityManager == null) {
				currApp = "";
			} else {
				// Takes the top task only; an empty result throws, is reported, and yields "".
				List foreground = activityManager.getRunningTasks(1);
				if(foreground != null) {
					currApp = ((ActivityManager.RunningTaskInfo)foreground.get(0)).topActivity.getPackageName();
				}
			}
		} 
		catch(Exception e) {
			if(context != null) {
				((SmartBatteryService)context).trackException("SmartAppsManager::GetCurrentActivity::taskInfo:="+e.getMessage());
			}
			currApp = "";
		}
		
		return currApp;
	}
	
	private void startPolling() {
		if (running == false) {
			running = true;
			pollTimer = new Timer();
			SmartAppsPollTask smPoll = new SmartAppsPollTask(this);
			// The first check runs at once, then every 7000 ms.
			pollTimer.schedule(smPoll, 0, 7000);
		}
	}

	private void stopPolling() {
		if (running == true) {		
			// A cancelled Timer cannot be rescheduled, which is why startPolling creates a new
			// one.
			pollTimer.cancel();
			running = false;
		}
	}
}
