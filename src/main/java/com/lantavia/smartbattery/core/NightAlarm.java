/*
 * Keeps a night economy window by chaining one-shot wake-up alarms that broadcast back to this
 * receiver. isInNightWindow compares the current minute of the day with start and end times read
 * from PreferenceStore. Inside the window the night profile is applied and an alarm is set for the
 * window's end. Outside it the profile is removed and an alarm is set for the next start.
 * setAlarms arms the chain and onReceive continues it, and all alarms share one PendingIntent
 * identity, so each new alarm replaces the last.
 */
package com.lantavia.smartbattery.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;


import settings.Logger;
import settings.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

public class NightAlarm extends BroadcastReceiver 
{
	private PreferenceStore settings;
	/**
	 * Schedules the end-of-window alarm at the end time on today's date, with seconds zeroed. It
	 * moves to tomorrow if that minute has passed, or one hour on if it is the current minute.
	 * Example: end 07:00 is minute 420, so at 23:30 (minute 1410) the alarm lands at 07:00
	 * tomorrow.
	 */
	private void setAlarmWhenLeaving(AlarmManager alarmManager, Context context)
	{
		try {
			int endHour	= settings.getInt("battery.autoeconomy.end_hour");
			int endMinute = settings.getInt("battery.autoeconomy.end_minute");
			
			Date dateNow = new Date();
			int currentMinute = dateNow.getHours()*60+dateNow.getMinutes();
			int endMi = endHour*60+endMinute;
			
			dateNow.setHours(endHour);
			dateNow.setMinutes(endMinute);
			dateNow.setSeconds(0);
			
			if(endHour>currentMinute)
			{
				//ok, same day
			}
			else if(endMi<currentMinute)
			{
				//ok next day
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateNow);
				cal.add(Calendar.DAY_OF_YEAR, 1);
				dateNow = cal.getTime();
			}
			else if(endMi==currentMinute)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateNow);	
				cal.add(Calendar.HOUR_OF_DAY, 1);
				dateNow = cal.getTime();
			}
			
			// Uses the same component and request code 0 as cancelAlarm and setNightAlarm, so this
			// replaces any pending alarm instead of adding one.
			final Intent i = new Intent(context, NightAlarm.class);
            final PendingIntent activity = PendingIntent.getBroadcast(context, 0, i, 0);
			logger.log("SetAlarmWhenLeaving: %s", dateNow.toLocaleString());
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateNow.getTime(), activity);
           
            settings.putBoolean("battery.economy.alarm.enter", false);
		} catch (Exception e) {
			logger.log("SetAlarmWhenLeaving failed: %s", e.getMessage());
		}
	}
	
	/**
	 * Works like setAlarmWhenLeaving but for the window start, except that a start equal to the
	 * current minute also moves to tomorrow. Example: start 22:00 checked at 23:00 gives 22:00
	 * tomorrow.
	 */
	private void setNightAlarm(AlarmManager alarmManager, Context context)
	{
		try {
			int startHour= settings.getInt("battery.autoeconomy.start_hour");
			int startMinute = settings.getInt("battery.autoeconomy.start_minute");
			
			Date dateNow = new Date();
			int currentMinute = dateNow.getHours()*60+dateNow.getMinutes();
			int startMi = startHour*60+startMinute;
			dateNow.setHours(startHour);
			dateNow.setMinutes(startMinute);
			dateNow.setSeconds(0);
			
			if(startHour>currentMinute)
			{
				//ok, same day
			}
			else if(startMi<=currentMinute)
			{
				//ok next day
				Calendar cal = Calendar.getInstance();
				cal.setTime(dateNow);
				cal.add(Calendar.DAY_OF_YEAR, 1);
				dateNow = cal.getTime();
			}
			
			final Intent i = new Intent(context, NightAlarm.class);
            final PendingIntent activity = PendingIntent.getBroadcast(context, 0, i, 0);
			logger.log("setNightAlarm: %s", dateNow.toLocaleString());
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateNow.getTime(), activity);
            settings.putBoolean("battery.economy.alarm.enter", true);
		} catch (Exception e) {
			logger.log("SetAlarmWhenEnter failed: %s", e.getMessage());
		}
	}
	
	/**
	 * Compares whole minutes since midnight, so seconds are ignored. A start before end is a
	 * same-day window that includes start and excludes end. An end before start wraps past
	 * midnight, and equal values match only that one minute.
	 */
	public static boolean isInNightWindow(PreferenceStore settings, Date dateNow)
	{
		boolean returnValue = true;
		int nowHour		= dateNow.getHours();
		int nowMinute	= dateNow.getMinutes();
		
		int startHour		= settings.getInt("battery.autoeconomy.start_hour");
		int endHour			= settings.getInt("battery.autoeconomy.end_hour");
		int endMinute		= settings.getInt("battery.autoeconomy.end_minute");
		int startMinute		= settings.getInt("battery.autoeconomy.start_minute");
		
		int now = nowHour*60+nowMinute;
		int start = startHour*60+startMinute;
		
		int end = endHour*60+endMinute;
		
		if(start < end) //same day
		{
			if(now<start)
				returnValue = false;
			else if(now>=end)
				returnValue = false;
		}
		else if(end < start) //next day
		{
			// For a wrapping window the time is outside only when it is at or after end and also
			// before start. With 22:00 to 07:00, noon is outside while 23:30 and 06:00 are inside.
			if((now<0 || now>=end) && (now<start || now>LAST_MINUTE_OF_DAY))
				returnValue = false;
		}
		else if(end == start)
		{
			if(start != now)
				returnValue = false;
		}
		else
			returnValue = false;
		
		return returnValue;
	}
	
	/**
	 * Cancels the pending alarm, then enters night mode only when the time is in the window,
	 * startService is true and battery.autoeconomy is on. If the time is in the window but auto
	 * economy is off, nothing is rescheduled. In every other case the start alarm is set, whatever
	 * battery.autoeconomy holds.
	 */
	public void setAlarms(Context context, boolean startService)
	{
		try {
			final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if ((alarmManager != null) && (context != null))
			{
				cancelAlarm(alarmManager, context);
				if(settings==null)
					settings = new PreferenceStore(context);
				
				Date dateNow = new Date();
				boolean inWindow = isInNightWindow(settings, dateNow);

				
				if(inWindow && startService)
				{
					if(settings.getBoolean("battery.autoeconomy"))
					{
						settings = new PreferenceStore(context);
						com.lantavia.smartbattery.ProfileManager.applyProfile(context, "bdt.profile.night.mode");
						setAlarmWhenLeaving(alarmManager, context);
					}
					
				}	
				else
				{
					setNightAlarm(alarmManager, context);	
				}
			}
		} catch (Exception e) {
			logger.log("setAlarms failed: %s",e.getMessage());
		}
	}
	
	private static final int LAST_MINUTE_OF_DAY = (23*60 + 59);
	private Logger logger = new Logger("NIGHTALARM");
	private void cancelAlarm(AlarmManager alarmManager, Context context)
	{	 
		try {

	         alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, NightAlarm.class), 0));
		} catch (Exception e) {
			logger.log("cancelAlarm failed:" + e.getMessage());
		}
      
      }
      
	/**
	 * Recreates the store on each broadcast because the alarm helpers read it. With
	 * battery.autoeconomy off nothing is scheduled, so the chain stops until setAlarms runs again.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		logger.log("onReceive");
		try {
			settings = new PreferenceStore(context);
			
			if(settings.getBoolean("battery.autoeconomy"))
			{
				Date dateNow = new Date();
				logger.log("onReceive: %s", dateNow.toLocaleString());
				
				final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	            
				if(isInNightWindow(settings, dateNow))
				{

					com.lantavia.smartbattery.ProfileManager.applyProfile(context, "bdt.profile.night.mode");
					setAlarmWhenLeaving(alarmManager, context);
				}	
				else
				{
					com.lantavia.smartbattery.ProfileManager.removeActiveProfile(context, "bdt.profile.night.mode");
					setNightAlarm(alarmManager, context);	
				}
			}
			
		} catch (Exception e) {
			logger.log("onReceive failed:" + e.getMessage());
		}
		
	}
}
