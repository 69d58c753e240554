/*
 * Handles the broadcasts that SmartAppsManager registers for. On screen off it starts a
 * CloseAppsThread with -1 when both smart-apps preferences are set, and on an ignore-list update
 * it reloads the list.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SmartAppsScreenReceiver extends BroadcastReceiver {
    final SmartAppsManager manager;

	SmartAppsScreenReceiver(SmartAppsManager m) {
    	manager = m;
    }
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	// Screen on and user present have empty branches, and the Wi-Fi state action matches no
    	// branch, so these broadcasts change nothing.
    	if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

    	}
    	
    	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { // close apps when the screen turns off
    		if(manager.prefs.getBoolean("battery.smart.apps.maincheck")) {
    			if(manager.prefs.getBoolean("battery.smart.apps.screen.is.off")) {
	    			CloseAppsThread sLThread = new CloseAppsThread(manager,-1);
	    			sLThread.start();
    			}
    		}
    	}
    	
    	if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

    	}
    	
    	if (intent.getAction().equals("smart.apps.manager.ignore.list.updated.action")) { // reload the ignore list when it is updated
    		manager.loadIgnoreList();
    	}
    }
    
}
