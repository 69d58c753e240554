/*
 * Maps numeric profile setting ids and integer values onto a PowerSettingsController, and reads
 * them back in the same encoding. On/off settings use 1 and 0, and brightness 0 means automatic.
 * The five static helpers each start SmartBatteryService and then send a broadcast that carries
 * only an action string. Three of them also carry the profile name. Airplane mode is the one
 * setting also written to preferences when applied.
 */
package com.lantavia.smartbattery;

import android.content.Context;
import android.content.Intent;

import com.lantavia.smartbattery.core.PowerSettingsController;
import com.lantavia.smartbattery.core.SmartBatteryService;

import settings.Logger;
import settings.PreferenceStore;

public class ProfileManager{

	private PowerSettingsController batterySettings;
	private Context context;
	private PreferenceStore preferences;
	/**
	 * Used only to log wifi changes.
	 */
	Logger profileSettings = new Logger("PROFILE_SETTINGS");

	public ProfileManager(Context context, PowerSettingsController objSettings){
		this.context = context;
		// Used only to record the airplane-mode value that applySetting sets.
		preferences = new PreferenceStore(this.context);
		batterySettings = objSettings;
	}

	/**
	 * Applies one profile setting. On/off settings take 1 for on; brightness 0 means automatic.
	 */
	public void applySetting(int setting, Object value){
		// Unmatched ids, such as 6 or 11, are ignored. A value that is not an Integer throws
		// ClassCastException, and a null value throws NullPointerException on unboxing. For on/off
		// settings any value other than 1 turns the feature off, so 2 turns wifi off.
		switch (setting) {
		case 0: // wifi
			int wifiValue = ((Integer) value).intValue();
			profileSettings.log("ApplySettings2: {set wifi with value = }" + wifiValue);
			batterySettings.setWireless(wifiValue == 1 ? true : false);
			break;

		case 1: // bluetooth
			int bluetoothValue = (Integer) value;
			batterySettings.setBluetooth(bluetoothValue == 1 ? true : false);
			break;

		case 2: // mobile data
			int dataValue = (Integer) value;
			batterySettings.setDataNetworks(dataValue == 1 ? true : false);
			break;

		case 3: // autosync
			int autosyncValue = (Integer) value;
			batterySettings.setAutosync(autosyncValue == 1 ? true : false);
			break;

		case 4: // brightness
			int brightnessValue = (Integer) value;
			// For example, 120 turns automatic brightness off first and then sets 120 as the
			// manual level; 0 only turns automatic on.
			if(brightnessValue == 0) {
				batterySettings.setAutoBrightness(true);
			} else {
				batterySettings.setAutoBrightness(false);
				batterySettings.setScreenBrightness(brightnessValue);
			}
			break;

		case 5: // screen timeout
			int timeoutValue = (Integer) value;
			// Timeout and ringer values are passed through unchanged, with no range check here.
			batterySettings.setScreenTimeout(timeoutValue);
			break;

		case 9: // auto rotation
			int rotationValue = (Integer) value;
			batterySettings.setAutorotate(rotationValue == 1 ? true : false);
			break;

        case 10: // ringer mode
            int ringerValue = (Integer)value;
            batterySettings.setRingerMode(ringerValue);
            break;

		case 12: // gps
			int gpsValue = (Integer) value;
			batterySettings.setGpsEnabled(gpsValue == 1 ? true : false);
			break;

		case 13: // airplane mode
			int airModeValue = (Integer) value;
			batterySettings.setAirplaneMode(airModeValue == 1);
			// Stores 1 or 0 under the backup key, matching what was just applied.
			preferences.putInt("backup.settings.profile.airplane", airModeValue == 1 ? 1 : 0);
			break;

        case 40: // touch feedback
            int feedbackValue = (Integer) value;
            // One value switches touch tones, haptic feedback and selection sounds together.
            batterySettings.setAudibleTouchTones(feedbackValue == 1);
            batterySettings.setHapticFeedback(feedbackValue == 1);
            batterySettings.setAudibleSelection(feedbackValue == 1);
            break;
		}
	}

	public Object getSetting (int setting) {

		// An unknown id returns this plain Object rather than an Integer, so a caller that casts
		// the result will fail.
		Object o = new Object();

		switch(setting) {
		case 0:
			o = batterySettings.getWireless() ? 1 : 0;
			break;
		case 1:
			o = batterySettings.getBluetooth() ? 1 : 0;
			break;
		case 2:
			o = batterySettings.getDataNetworks() ? 1 : 0;
			break;
		case 3:
			o = batterySettings.getAutosync() ? 1 : 0;
			break;
		case 4:
			// Automatic mode reads back as 0, matching the encoding in applySetting; otherwise the
			// current manual level is returned.
			o = batterySettings.getAutoBrightness() == 1 ? 0 : batterySettings.getScreenBrightness();
			break;
		case 9:
			o = batterySettings.getAutorotate() ? 1 : 0;
			break;
		case 5:
			o = batterySettings.getScreenTimeout();
			break;
        case 10:
            o = batterySettings.getRingerMode();
            break;
		case 12:
			o = batterySettings.isGpsEnabled() ? 1 : 0;
			break;
		case 13:
			o = batterySettings.isAirplaneMode() ? 1 : 0;
			break;
        case 40:
            boolean touchSounds = batterySettings.getAudibleTouchTones();
            boolean hapticFeedback = batterySettings.getHapticFeedback();
            boolean selectionSounds = batterySettings.getAudibleSelection();

            // Reads 1 only when all three are on. A mixed state reads 0, and applying that 0 turns
            // all three off.
            o =  (touchSounds && hapticFeedback && selectionSounds) ? 1 : 0;
            break;
		}

		return o;
	}

  public static void showSystrayNotification(Context ctx){
    // The service is started before each broadcast. Each broadcast sets only an action and names
    // no target component.
    ctx.startService(new Intent(ctx, SmartBatteryService.class));

    Intent applyProfileAction = new Intent();
    applyProfileAction.setAction("action.show.systray.notification");
    ctx.sendBroadcast(applyProfileAction);
  }

  public static void applySingleProfile(Context ctx, String profileName){
    ctx.startService(new Intent(ctx, SmartBatteryService.class));

    Intent applyProfileAction = new Intent();
    applyProfileAction.setAction("action.apply.single.profile");
    // The profile name travels under the "extra.profile.name" extra; applyProfile and
    // removeActiveProfile use the same key.
    applyProfileAction.putExtra("extra.profile.name",profileName);
    ctx.sendBroadcast(applyProfileAction);
  }

	public static void applyProfile(Context ctx, String profileName){
		ctx.startService(new Intent(ctx, SmartBatteryService.class));

		Intent applyProfileAction = new Intent();
		applyProfileAction.setAction("action.apply.profile");
		applyProfileAction.putExtra("extra.profile.name",profileName);
		ctx.sendBroadcast(applyProfileAction);
	}

    public static void removeActiveProfile(Context ctx, String profileName){
         ctx.startService(new Intent(ctx, SmartBatteryService.class));

        Intent applyProfileAction = new Intent();
        applyProfileAction.setAction("action.remove.active.profile");
        applyProfileAction.putExtra("extra.profile.name",profileName);
        ctx.sendBroadcast(applyProfileAction);
    }

    public static void notifySmartStatusChanged(Context ctx){
        ctx.startService(new Intent(ctx, SmartBatteryService.class));

        Intent applyProfileAction = new Intent();
        applyProfileAction.setAction("action.on.smart.status.changed");
        ctx.sendBroadcast(applyProfileAction);
    }
}
