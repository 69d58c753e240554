/*
 * Starts SmartBatteryService on every broadcast this receiver gets, whatever the intent's action,
 * so the service runs without the app being opened.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		startSmartService(context);
	}

	private void startSmartService(Context context)
	{
		context.startService(new Intent(context, SmartBatteryService.class));
	}
}
