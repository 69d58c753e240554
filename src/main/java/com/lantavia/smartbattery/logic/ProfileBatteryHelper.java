/*
 * Maps numeric setting codes (0 wifi, 1 bluetooth, 2 mobile data, 3 auto sync, 4 brightness, 5
 * screen timeout, 9 auto rotate, 10 ringer, 12 gps, 40 sounds) to stored backup keys, next values
 * in a toggle cycle, button and profile drawables, labels and a "code:value|" text form. Backups
 * are ints in a PreferenceStore where -1 marks "no backup", and getProfileSetting turns that
 * marker into null, which getButtonDrawable draws as off. Profile names are internal
 * "bdt.profile.*" identifiers that getProfileDisplayName turns into localized text.
 * compareProfiles uses that text to sort the active profile first, then predefined ones, then the
 * rest by display label. loadProfile feeds the active profile, or the live device settings, to a
 * BatteryEstimator.
 */
package com.lantavia.smartbattery.logic;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.PowerSettingsController;
import com.lantavia.smartbattery.core.ProfileManager;

import settings.KeyedStore;
import settings.PreferenceStore;

public class ProfileBatteryHelper {
	/**
	 * Writes the -1 marker to each of the ten backup keys that getProfileSetting and
	 * setProfileSetting use, so a later getProfileSetting returns null for every code until a
	 * value is stored again.
	 */
	public static void resetProfileSettings(PreferenceStore settings) {
		// clear all stored profile setting backups
		settings.putInt("backup.settings.profile.wifi",-1);
		settings.putInt("backup.settings.profile.mobile.data",-1);
		settings.putInt("backup.settings.profile.autosync",-1);
		settings.putInt("backup.settings.profile.sounds", -1);
		settings.putInt("backup.settings.profile.brightness", -1);
		settings.putInt("backup.settings.profile.ringer",-1);
		settings.putInt("backup.settings.profile.bluetooth",-1);
		settings.putInt("backup.settings.profile.autorotate",-1);
		settings.putInt("backup.settings.profile.screen.timeout",-1);
		settings.putInt("backup.settings.profile.gps",-1);
	}
	
	/**
	 * Reads the backup int for a code and returns it boxed as an Integer, or null when it is
	 * negative; a code outside the switch leaves val at -1 and so also returns null.
	 */
	public static Object getProfileSetting( PreferenceStore settings , int code)
	{
		Object obj = new Object();
		int val = -1;
		switch(code)
		{
			case 2 : // mobile data
				val = settings.getInt("backup.settings.profile.mobile.data");
				break;
			case 1 : // bluetooth
				val = settings.getInt("backup.settings.profile.bluetooth");
				break;
			case 3 : // auto sync
				val = settings.getInt("backup.settings.profile.autosync");
				break;
			case 0 : // wifi
				val = settings.getInt("backup.settings.profile.wifi");
				break;
			case 10 : // ringer mode
				val = settings.getInt("backup.settings.profile.ringer");
				break;
			case 9 : // auto rotate
				val = settings.getInt("backup.settings.profile.autorotate");
				break;
			case 40 : // sounds
				val = settings.getInt("backup.settings.profile.sounds");
				break;
			case 12 : // gps
				val = settings.getInt("backup.settings.profile.gps");
				break;
			case 4 : // display brightness
				val = settings.getInt("backup.settings.profile.brightness");
				break;
			case 5 : // screen timeout
				val = settings.getInt("backup.settings.profile.screen.timeout");
				break;
		}

		// Zero is a real stored value (for example "off" or automatic brightness), so only
		// negative values count as missing.
		if( val > -1 )
		{
			return val;
		}
		else
		{
			return null;
		}
	}
		
		/**
		 * Counterpart of getProfileSetting that uses the same keys; val is cast to Integer, so any
		 * other type throws ClassCastException, and a code outside the switch writes nothing.
		 */
		public static void setProfileSetting(PreferenceStore settings, int code , Object val)
		{
			switch(code)
			{
				case 2 : // mobile data
					settings.putInt("backup.settings.profile.mobile.data", (Integer)val);
					break;
				case 1 : // bluetooth
					settings.putInt("backup.settings.profile.bluetooth", (Integer)val);
					break;
				case 3 : // auto sync
					settings.putInt("backup.settings.profile.autosync", (Integer)val);
					break;
				case 0 : // wifi
					settings.putInt("backup.settings.profile.wifi", (Integer)val);
					break;
				case 10 : // ringer mode
					settings.putInt("backup.settings.profile.ringer", (Integer)val);
					break;
				case 9 : // auto rotate
					settings.putInt("backup.settings.profile.autorotate", (Integer)val);
					break;
				case 40 : // sounds
					settings.putInt("backup.settings.profile.sounds", (Integer)val);
					break;
				case 12 : // gps
					settings.putInt("backup.settings.profile.gps", (Integer)val);
					break;
				case 4 : // display brightness
					settings.putInt("backup.settings.profile.brightness", (Integer)val);
					break;
				case 5 : // screen timeout
					settings.putInt("backup.settings.profile.screen.timeout", (Integer)val);
					break;
			}
		}
		
		/**
		 * Returns the value a setting takes on its next tap. A code outside the switch returns a
		 * plain new Object rather than an Integer, so callers must pass one of the handled codes.
		 */
		public static Object cycleSettingValue(int code, Object setting_val)
		{
			Object val = new Object();
			switch(code)
			{
			// Any nonzero value counts as on, so both 1 and 2 go to 0, and 0 goes to 1.
			case 9: // auto rotate
				if( (Integer)setting_val != 0) 
					val = 0;
				else
					val = 1;
				break;
			case 0: // wifi
			case 1: // bluetooth
			case 12: // gps
			case 3: // auto sync
			case 2: // mobile data
			case 40: // sounds
				if( (Integer)setting_val != 0) 
					val = 0;
				else
					val = 1;
				break;
			// Steps through 15 s, 30 s, 1 min, 2 min, 5 min and 10 min in milliseconds. After 10
			// min it goes to 30 min on API levels up to HONEYCOMB_MR2 and wraps to 15 s on newer
			// ones. Any value of 30 min or more wraps to 15 s. A value off the ladder, such as
			// 45000, is returned unchanged.
			case 5: // screen timeout
				val = (Integer)setting_val;
				// val holds a boxed Integer here, so equals(15000) compares it against an
				// autoboxed Integer and matches by value.
				if( val.equals(15000) )
				{
					val = 30000;
				}
				else if( val.equals(30000) )
				{
					val = 60000;
				}
				else if( val.equals(60000) )
				{
					val = 120000;
				}
				else if( val.equals(120000) )
				{
					val = 300000;
				}
				else if( val.equals(300000) )
				{
					val = 600000;
				}
				else if( val.equals(600000) )
				{
					val = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) ? 1800000 : 15000;
				}
				else if((Integer)val >= 1800000)
				{
					val = 15000;
				}
				break;
			// 0 (automatic) goes to 40, any value up to 40 goes to 125, and anything above 40 goes
			// back to 0. This gives the cycle auto, 40, 125, auto; a start value of 200 goes
			// straight to 0.
			case 4: // display brightness
				if( setting_val.equals(0) ) //AUTO
					val = 40;
				else if( (Integer)setting_val <= 40 ) //DARK
					val = 125;
				else
					val = 0;
				break;
			// Cycles 0, 1, 2, 0; any other value is returned unchanged and so never enters the
			// cycle.
			case 10: // ringer mode
				val = (Integer)setting_val;
				switch((Integer)val)
				{
					case 0: // silent -> vibrate
						val = 1;
						break;
					case 1: // vibrate -> normal
						val = 2;
						break;
					case 2: // normal -> silent
						val = 0;
						break;
					default:
						break;
				}
				break;
			
		}
		return val;
	}
	
	/**
	 * Picks the toggle-button background for a setting. A null value, which is what
	 * getProfileSetting returns for a missing backup, gives btn_off even when active is set. A
	 * non-null value with active set gives the highlight and skips the per-code logic. Otherwise
	 * on values give btn_on, or btn_on_inactive when disabled, and off values give btn_off, or
	 * btn_invisible when disabled. A code outside the switch keeps btn_off.
	 */
	public static int getButtonDrawable(int code, Object setting_val, SmartFlags smartFlags, boolean disabled, boolean active)
	{
		int val = R.drawable.btn_off;
		if( setting_val != null)
		{
			if(active)
			{
				// highlight
				val = R.drawable.btn_active; 
			}
				
			else
			{
				switch(code)
				{
					case 0: // wifi
						// Only exactly 1 counts as on here, unlike cycleSettingValue which treats
						// any nonzero value as on, so a stored 2 is drawn as off.
						if( ((Integer)setting_val) == 1 )
						{
							val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
							if (smartFlags.smartWifi) {
								val = disabled ? R.drawable.btn_on_smart_inactive : R.drawable.btn_on_smart;
							}
						}
						else
						{
							val = disabled ? R.drawable.btn_invisible : R.drawable.btn_off;
						}
						break;
					case 1: // bluetooth
						if( ((Integer)setting_val) == 1 )
						{
							val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
						}
						else
						{
							val = disabled ? R.drawable.btn_invisible : R.drawable.btn_off;
						}
						break;
					case 12: // gps
						if( ((Integer)setting_val) == 1 )
						{
							val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
						}
						else
						{
							val = disabled ? R.drawable.btn_invisible : R.drawable.btn_off;
						}
						break;
					case 3: // auto sync
						if( ((Integer)setting_val) == 1 )
						{
							val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
						}
						else
						{
							val = disabled ? R.drawable.btn_invisible : R.drawable.btn_off;
						}
						// For auto sync, smartSync replaces the drawable even when the setting is
						// off. Wifi, mobile data and sounds show the smart variant only when on.
						if (smartFlags.smartSync) {
							val = disabled ? R.drawable.btn_on_smart_inactive : R.drawable.btn_on_smart;
						}
						break;
					case 2: // mobile data
						if( ((Integer)setting_val) == 1 )
						{
							val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
							if (smartFlags.smartMobileData) {
								val = disabled ? R.drawable.btn_on_smart_inactive : R.drawable.btn_on_smart;
							}
						}
						else
						{
							val = disabled ? R.drawable.btn_invisible : R.drawable.btn_off;
						}
						break;
					case 40: // sounds
						if( ((Integer)setting_val) == 1 )
						{
							val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
							if (smartFlags.smartSounds) {
								val = disabled ? R.drawable.btn_on_smart_inactive : R.drawable.btn_on_smart;
							}
						}
						else
						{
							val = disabled ? R.drawable.btn_invisible : R.drawable.btn_off;
						}
						break;
					case 9: // auto rotate
						if( ((Integer)setting_val) == 1 )
						{
							val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
						}
						else
						{
							val = disabled ? R.drawable.btn_invisible : R.drawable.btn_off;
						}
						break;
					// Screen timeout has no off state, so every non-null value gets the on
					// background.
					case 5: // screen timeout
						val = disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
						break;
					// Values 1 to 40 (the dark step of cycleSettingValue) are drawn as off.
					// Automatic (0) and values above 40 are drawn as on; for example 125 gives
					// btn_on and 40 gives btn_off.
					case 4: // display brightness
						val =  disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
						if( ( (Integer)setting_val <= 40 ) && ((Integer)setting_val != 0) )
						{
							val = disabled ? R.drawable.btn_off : R.drawable.btn_off;
						}
						
						// Makes a disabled dark brightness button invisible, the same way a
						// disabled off state is drawn for the on/off codes.
						if(disabled && val == R.drawable.btn_off) {
							val = R.drawable.btn_invisible;
						}
						break;
					case 10: // ringer mode
						val =  disabled ? R.drawable.btn_on_inactive : R.drawable.btn_on;
						break;
				}
			}
		}
		return val;
	}
	
	
	 /**
	  * Returns the label shown under a setting's button. Only the ringer label depends on
	  * setting_val, and every other code ignores the value. A code outside the switch, or a ringer
	  * value other than 0, 1 or 2, gives an empty string.
	  */
	 public static String getSettingLabel(Context context, int code, Object setting_val)
	 {
		 String label_text = "";
		 double profile_setting_val = -1;
		 
		 switch(code)
			{
				case 0: // wifi
					label_text = context.getText(R.string.str_smartWifi).toString();
					break;
				case 1: // bluetooth
					label_text = context.getText(R.string.economy_bluetooth).toString();
					break;
				case 12: // gps
					label_text = context.getText(R.string.economy_GPS).toString();
					break;
				case 3: // auto sync
					label_text = context.getText(R.string.str_smartSync).toString();
					break;
				case 2: // mobile data
					label_text = context.getText(R.string.str_smartMobData).toString();
					break;
				case 40: // sounds
					label_text = context.getText(R.string.str_smartSounds).toString();
					break;
				case 9: // auto rotate
					label_text = context.getText(R.string.economy_autorotate).toString();
					break;
				case 5: // screen timeout
					label_text = context.getText(R.string.str_settings_text_screenTimeout).toString();
					break;
				case 4: // display brightness
					label_text = context.getText(R.string.str_smartDisplayBrigtness).toString();
					break;
				case 10: // ringer mode
					// Unboxes setting_val, so a null value for the ringer code throws
					// NullPointerException; int-to-double widening keeps the later comparisons
					// with 0, 1 and 2 exact.
					profile_setting_val = (Integer) setting_val;
				
					if(profile_setting_val == 2) // normal
					{
						label_text = context.getText(R.string.str_ringer_type_normal).toString();
					}
					else if(profile_setting_val == 1) // vibrate
					{
						label_text = context.getText(R.string.str_ringer_type_vibrate).toString();
					}
					else if(profile_setting_val == 0) // silent
					{
						label_text = context.getText(R.string.economy_ringer).toString();
					}
					break;	
			}
		 	
		 return label_text;
	 }
	 
	 /**
	  * Chooses the small profile-list icon for a setting. Every handled code unboxes setting_val,
	  * so it must be a non-null Integer. A code outside the switch falls back to the wifi-on icon.
	  */
	 public static int getProfileIconResource(int code, Object setting_val)
	 {
		 int res;
		 switch(code)
		 {
			 case 0: // wifi
				 res = (((Integer)setting_val).intValue() != 0) ? R.drawable.profile_wifi_on : R.drawable.profile_wifi_off;
				 break;
			 case 1: // bluetooth
				 res = (((Integer)setting_val).intValue() != 0) ? R.drawable.profile_bluetooth_on : R.drawable.profile_bluetooth_off;
				 break;
			 case 2: // mobile data
				 res = (((Integer)setting_val).intValue() != 0) ? R.drawable.profile_mobile_data_on : R.drawable.profile_mobile_data_off;
				 break;
			 case 3: // auto sync
				 res = (((Integer)setting_val).intValue() != 0) ? R.drawable.profile_sync_on : R.drawable.profile_sync_off;
				 break;
			 case 40: // sounds
				 res =  (((Integer)setting_val).intValue() != 0) ? R.drawable.profile_sound_on : R.drawable.profile_sound_off;
				 break;
			 case 10: // ringer mode
				 // Only 0 and 1 get their own icons; 2 and any other value show the sound-on icon.
				 if( ((Integer)setting_val).intValue() == 0 ) // silent
				 {
					 res = R.drawable.profile_silent_on;
				 }
				 else if( ((Integer)setting_val).intValue() == 1 ) // vibrate
				 {
					 res = R.drawable.profile_vibrate_on;
				 }
				 else
				 {
					 res = R.drawable.profile_sound_on;
				 }
				 break;
			 case 9: // auto rotate
				 res = (((Integer)setting_val).intValue() != 0) ? R.drawable.profile_autorotate_on : R.drawable.profile_autorotate_off;
				 break;
			 case 12: // gps
				 res = (((Integer)setting_val).intValue() != 0) ? R.drawable.profile_gps_on : R.drawable.profile_gps_off;
				 break;
			 // Uses the same bands as getButtonDrawable: 0 shows the automatic icon, 1 to 40 shows
			 // display-off, and above 40 shows display-on.
			 case 4: // display brightness
				 int profile_brightness = ((Integer)setting_val).intValue();
				 if(  profile_brightness == 0 ) //AUTO
				 {
					 res = R.drawable.profile_display_auto;
				 }
				 else
				 {
					 res = (profile_brightness <= 40 ) ? R.drawable.profile_display_off : R.drawable.profile_display_on;
				 }
				 break;
			 case 5: // screen timeout
				 int profile_screen_timeout = ((Integer)setting_val).intValue();
				 
				 // The "never" icon is the fallback, so any value not in the list below, such as
				 // 45000 or -1, shows it.
				 res = R.drawable.profile_screen_timeout_never;
				 
				 if( profile_screen_timeout == 15000 )
				 {
					 res = R.drawable.profile_screen_timeout_on_15s;
				 }
				 else if( profile_screen_timeout == 30000 )
				 {
					 res = R.drawable.profile_screen_timeout_on_30s;
				 }
				 else if( profile_screen_timeout == 60000)
				 {
					 res = R.drawable.profile_screen_timeout_on_1m;
				 }
				 else if( profile_screen_timeout == 120000 )
				 {
					 res = R.drawable.profile_screen_timeout_on_2m;
				 }
				 else if( profile_screen_timeout == 300000 )
				 {
					 res = R.drawable.profile_screen_timeout_on_5m;
				 }
				 else if( profile_screen_timeout == 600000 )
				 {
					 res = R.drawable.profile_screen_timeout_on_10m;
				 }
				 else if( profile_screen_timeout == 1800000 )
				 {
					 res = R.drawable.profile_screen_timeout_on_30m;
				 }
				 break;
			default:
				res = R.drawable.profile_wifi_on;
				break;
		}
		return res;
	}
	 
		/**
		 * Returns the empty-battery icon whenever charging, whatever the percentage. Otherwise 76
		 * to 100 gives full, 51 to 75 gives 75, 26 to 50 gives 50, and 11 to 25 gives 25. Anything
		 * else gives the empty icon, including 10, negatives and values above 100; for example 80
		 * gives battery100 and 101 gives battery0.
		 */
		public static int getBatteryIconResource(int battery_percentage, boolean isCharging)
		{
			int battery_icon;
			if( isCharging )
			{
				//render empty battery
				battery_icon = R.drawable.profile_battery0;
			}
			else
			{
				if( battery_percentage <= 100 && battery_percentage > 75)
				{
					battery_icon = R.drawable.profile_battery100;
				}
				else if( battery_percentage <= 75 && battery_percentage > 50)
				{
					battery_icon = R.drawable.profile_battery75;
				}
				else if( battery_percentage <= 50 && battery_percentage > 25)
				{
					battery_icon = R.drawable.profile_battery50;
				}
				else if( battery_percentage <= 25 && battery_percentage > 10)
				{
					battery_icon = R.drawable.profile_battery25;
				}
				else
				{
					battery_icon = R.drawable.profile_battery0;
				}
			}
			
			return battery_icon;
		}
		
		/**
		 * Encodes one setting as "code:value|", so code 5 with 30000 gives "5:30000|" and
		 * concatenated entries form a '|'-separated list. Codes 13 to 38 are encoded the same way.
		 * Any other unhandled code, such as 6, 39 or 41, gives an empty string and so drops out of
		 * a concatenated result.
		 */
		public static String serializeSetting(int code, Object setting_val)
		{
			String val = "";
			switch(code)
			 {
				 case 0: // wifi
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 1: // bluetooth
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 2: // mobile data
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 3: // auto sync
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 40: // sounds
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 10: // ringer mode
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 9: // auto rotate
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 12: // gps
					 val = code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 4: // display brightness
					 val =  code+":"+((Integer)setting_val).intValue()+"|";
					 break;
				 case 5: // screen timeout
					 val =  code+":"+((Integer)setting_val).intValue()+"|";
					 break;
					 case 13:
					 case 14:
					 case 15:
					 case 16:
					 case 17:
					 case 18:
					 case 19:
					 case 20:
					 case 21:
					 case 22:
					 case 23:
					 case 24:
					 case 25:
					 case 26:
					 case 27:
					 case 28:
					 case 29:
					 case 30:
					 case 31:
					 case 32:
					 case 33:
					 case 34:
					 case 35:
					 case 36:
					 case 37:
					 case 38:
						 val =  code+":"+((Integer)setting_val).intValue()+"|";
			}
			return val;
		}
		
		/**
		 * Parses one "code:value" entry into a Pair of Integers, for example "5:30000" into (5,
		 * 30000). The trailing '|' that serializeSetting adds must be split off first, because
		 * "30000|" fails Integer.valueOf and the method then returns null.
		 */
		public static Pair parseSettingPair(String temp)
		{
			Pair e = null;
			int key = 0;
			int value = 0;
			try
			{
				String[] entry = temp.split("\\:");
				// With no ':' the entry has a single part, parsing is skipped, and the result is
				// Pair(0, 0) rather than null. Parts after the second are ignored, so "1:2:3"
				// gives (1, 2).
				if( entry.length >= 2 )
				{
					String key_str, value_str;
					key_str = entry[0];
					value_str = entry[1];
					key = Integer.valueOf(key_str);
					value = Integer.valueOf(value_str);
				}
			}
			catch(Exception ex)
			{
				return null;
			}
			
			e = new Pair(key, value);
			
			return e;
		}
		
		/**
		 * Turns a stored profile name into display text. Null or empty becomes the default profile
		 * name. The eight internal "bdt.profile.*" ids map to their localized strings. Any other
		 * name is shown as stored.
		 */
		public static String getProfileDisplayName(Context context, String profileName)
		{
			String label = "";
			if( profileName == null || profileName.equals("") )
			{ 
				label = context.getString(R.string.str_bsMain_DefaultProfileName);
			}
			else
			{
				if( profileName.equals("bdt.profile.economy"))
				{
					label =  context.getString(R.string.str_bsMain_ProfileEconomy);
				}
				else if( profileName.equals("bdt.profile.night.mode"))
				{
					label = context.getString(R.string.str_bsMain_ProfileNightMode);
				}
				else if( profileName.equals("bdt.profile.airplane.mode"))
				{
					label = context.getString(R.string.str_bsMain_ProfileAirplane);
				}
				else if (profileName.equals("bdt.profile.work")) {
					label = context.getString(R.string.str_Profile_Work);
				}
				else if (profileName.equals("bdt.profile.home")) {
					label = context.getString(R.string.str_Profile_Home);
				}
				else if (profileName.equals("bdt.profile.weekend")) {
					label = context.getString(R.string.str_Profile_Weekend);
				}
				else if (profileName.equals("bdt.profile.default.settings"))
				{
					label = context.getString(R.string.str_bsMain_MyProfileName);
				}
				else if (profileName.equals("bdt.profile.lantavia.mode"))
				{
					label = context.getString(R.string.str_Profile_Lantavia);
				}
				else
				{
					label = profileName;
				}
			}
			return label;
		}
		
		/**
		 * Throws on null. Covers fewer names than isPredefinedProfile: work, home, weekend and
		 * lantavia mode are not included.
		 */
		public static boolean isDefaultProfile(String profileName)
		{
			return profileName.equals("bdt.profile.default.settings") || profileName.equals("bdt.profile.economy") || profileName.equals("bdt.profile.night.mode") || profileName.equals("bdt.profile.airplane.mode");
		}
		
		/**
		 * True only for a non-null, non-empty name that is none of the internal ids (this list
		 * also rejects "bdt.profile.user", which isPredefinedProfile does not contain). The name
		 * must also not match any predefined profile's localized display text, ignoring case, and
		 * must contain no '|'. The null check comes first, so a null name returns false before
		 * contains or equalsIgnoreCase can run.
		 */
		public static boolean isCustomProfile(Context context, String profileName) {
			return !(profileName == null
					|| profileName.equals("")
					|| profileName.equals("bdt.profile.user")
					|| profileName.equals("bdt.profile.economy")
					|| profileName.equals("bdt.profile.night.mode")
					|| profileName.equals("bdt.profile.airplane.mode")
					|| profileName.equals("bdt.profile.work")
					|| profileName.equals("bdt.profile.home")
					|| profileName.equals("bdt.profile.weekend")
					|| profileName.equals("bdt.profile.default.settings")
					|| profileName.equals("bdt.profile.lantavia.mode"))
					&&
					!(profileName.equalsIgnoreCase(context.getString(R.string.str_bsMain_ProfileEconomy))
							|| profileName.equalsIgnoreCase(context.getString(R.string.str_bsMain_ProfileNightMode))
							|| profileName.equalsIgnoreCase(context.getString(R.string.str_bsMain_DefaultProfileName))
							|| profileName.equalsIgnoreCase(context.getString(R.string.str_bsMain_ProfileAirplane))
							|| profileName.equalsIgnoreCase(context.getString(R.string.str_Profile_Lantavia))
							|| profileName.equalsIgnoreCase(context.getString(R.string.str_Profile_Work))
							|| profileName.equalsIgnoreCase(context.getString(R.string.str_Profile_Home))
							|| profileName.equalsIgnoreCase(context.getString(R.string.str_Profile_Weekend)))
					&&
					!profileName.contains("|");
		}
	   /**
	    * Orders profiles with the active one first, then predefined ids before other names, and
	    * among equals by display label. The label order uses String.compareTo, so it is
	    * case-sensitive and goes by character code: "Zeta" sorts before "alpha".
	    */
	   public static int compareProfiles(Context context, KeyedStore profile1, KeyedStore profile2)
		{
			String label1 = getProfileDisplayName(context, profile1.getLabel());
			String label2 = getProfileDisplayName(context, profile2.getLabel());
			int ret = -1;
			// The active-profile test on profile1 runs first, so profile1 wins if both labels
			// equal the active name.
			if(ProfileManager.getActiveProfile().equals(profile1.getLabel()))
			{
				ret = -1;
			}
			else if(ProfileManager.getActiveProfile().equals(profile2.getLabel()))
			{
				ret = 1;
			}
			else
			{
				if( isPredefinedProfile(profile1.getLabel()) && !isPredefinedProfile(profile2.getLabel()) )
				{
					ret = -1;
				}
				else if( !isPredefinedProfile(profile1.getLabel()) && isPredefinedProfile(profile2.getLabel()) )
				{
					ret = 1;
				}
				else
				{
					ret = label1.compareTo(label2);
				}
			}
			return ret;
	}
	   
	    /**
	     * Matches the eight internal ids that getProfileDisplayName localizes, but not
	     * "bdt.profile.user". It calls equals on profileName, so a null name throws
	     * NullPointerException.
	     */
	    public static boolean isPredefinedProfile( String profileName)
		{
			return profileName.equals("bdt.profile.economy") || profileName.equals("bdt.profile.night.mode") || profileName.equals("bdt.profile.airplane.mode")
				|| profileName.equals("bdt.profile.work")
				|| profileName.equals("bdt.profile.home")
				|| profileName.equals("bdt.profile.weekend")
				|| profileName.equals("bdt.profile.default.settings")
				|| profileName.equals("bdt.profile.lantavia.mode");
		}

	/**
	 * Below 30 gives red, 30 to 49 orange, 50 to 84 blue, and 85 and up green; for example 50
	 * gives blue and 85 gives green. getHeaderBandResource uses the same thresholds, so the two
	 * should change together.
	 */
	public static int getBackgroundResource(int batteryLevel){
		int result;
		if (batteryLevel < 30){
			result = R.drawable.bkg_red;
		} else if (batteryLevel < 50){
			result = R.drawable.bkg_orange;
		} else if (batteryLevel < 85){
			result = R.drawable.bkg_blue;
		} else {
			result = R.drawable.bkg_green;
		}

		return result;
	}

	public static int getHeaderBandResource(int batteryLevel){
		int result;
		if (batteryLevel < 30){
			result = R.drawable.header_band_red;
		} else if (batteryLevel < 50){
			result = R.drawable.header_band_orange;
		} else if (batteryLevel < 85){
			result = R.drawable.header_band_blue;
		} else {
			result = R.drawable.header_band_green;
		}

		return result;
	}
	
	/**
	 * Estimates from the battery level and the active profile's values. When no profile is stored
	 * under the active name, it reads each code in KeyedStore.codes from the live device settings
	 * into a local KeyedStore instead. Any exception in this path, including a ClassCastException
	 * when a setting is not an Integer, gives null, so callers must handle a null estimate.
	 */
	public static Estimation loadProfile( Context context , int batteryLevel )
	{
		Estimation t = null;
		try
    	{
    		BatteryEstimator batteryEstimator = new BatteryEstimator();
    		//load current settings
    		String currentProfile = ProfileManager.getActiveProfile();
    		
    		KeyedStore profile = ProfileManager.getProfile(currentProfile);
    		if(null == profile) {
 			  	// This ProfileManager is the class in com.lantavia.smartbattery, not the imported
 			  	// core.ProfileManager used above for the active profile. It is built with a
 			  	// PowerSettingsController to read current device values.
 			  	com.lantavia.smartbattery.ProfileManager settings = new com.lantavia.smartbattery.ProfileManager(context, new PowerSettingsController(context));
 			  	profile = new KeyedStore();
 			  	for (int code : KeyedStore.codes) {
 			  		profile.putValue(code, (Integer) settings.getSetting(code));
 			  	}
    		}
    	  	t = batteryEstimator.estimate( batteryLevel, profile );
    	}
    	catch(Exception e)
    	{
    		t = null;
    	}
    	return t;
	}
}
