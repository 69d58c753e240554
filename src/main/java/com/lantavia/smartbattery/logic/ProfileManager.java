/*
 * Manages named profiles of device settings stored in a PreferenceStore: the list of custom names
 * is kept pipe-separated under "pt.profile.custom.name", and each profile's settings are encoded
 * into one string under "pt.profile.prefix." plus its name. An instance holds one ProfileSettings,
 * filled from a KeyedStore through applyProfile and applySetting, then saved with saveProfile or
 * compared against another manager with compareSettings. Adding, deleting and alerting saves start
 * SmartBatteryService and then broadcast an action carrying the profile name.
 */
package com.lantavia.smartbattery.logic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lantavia.smartbattery.core.SmartBatteryService;

import settings.KeyedStore;
import settings.Logger;
import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProfileManager {

    /**
     * Public and changed in place by applySetting; encodeSettings and compareSettings read it, so
     * its state at call time is what gets saved or compared.
     */
    public ProfileSettings settings = new ProfileSettings(this);
    private Logger logger;

    public ProfileManager() {
        this.settings.resetDefaults();
        this.logger = new Logger("ProfileSaver");
    }

    /**
     * Static and works only on preferences; nothing happens unless the name is non-empty and
     * equals one of the pipe-separated entries.
     */
    public static void deleteProfile(Context ctx, PreferenceStore cPref, String profileName) {
        String pref = cPref.getString("pt.profile.custom.name");
        if (profileName != null && !profileName.equals("") && java.util.Arrays.asList(pref.split("\\|")).contains(profileName)) {
            String newProfiles = "";
            // Rebuilds the list without the name and with a trailing pipe, e.g. "Home|Work" minus
            // "Home" gives "Work|"; split drops the empty last part, so that trailing pipe is
            // harmless on later reads, and every entry equal to the name is dropped.
            for (String name : pref.split("\\|")) {
                if (!name.equals(profileName)) {
                    newProfiles = newProfiles + name;
                    newProfiles = newProfiles + "|";
                }
            }
            cPref.putString("pt.profile.custom.name", newProfiles);
            cPref.remove("pt.profile.prefix." + profileName);
            // The stored profile count falls by one per call, however many entries were removed.
            cPref.putInt("bdt.profile.number", cPref.getInt("bdt.profile.number") - 1);
            // The service is started before the delete broadcast goes out.
            ctx.startService(new Intent(ctx, SmartBatteryService.class));
            Intent intent = new Intent();
            intent.setAction("action.delete.profile");
            intent.putExtra("extra.profile.name", profileName);
            ctx.sendBroadcast(intent);
        }
    }

    public void addProfile(Context ctx, PreferenceStore cPreferences, String profileName,
            boolean shouldAlert) {
        // Does nothing if any argument is null or the name is empty.
        if (ctx != null && cPreferences != null && profileName != null && !profileName.equals("")) {
            String value = cPreferences.getString("pt.profile.custom.name");
            // A pipe is added only when names already exist, so "Home" plus "Work" becomes
            // "Home|Work"; a name already in the list is appended again.
            if (!value.equals("")) {
                value = value + "|";
            }
            Logger logger = this.logger;
            logger.log("New Profile: %s", profileName);
            cPreferences.putString("pt.profile.custom.name", value + profileName);
            // Saved without its own alert, so at most this method's "action.add.profile" broadcast
            // is sent.
            saveProfile(ctx, cPreferences, profileName, false, true);
            if (shouldAlert) {
                ctx.startService(new Intent(ctx, SmartBatteryService.class));
                Intent intent = new Intent();
                intent.setAction("action.add.profile");
                intent.putExtra("extra.profile.name", profileName);
                ctx.sendBroadcast(intent);
            }
        }
    }

    /**
     * Snapshot keys must be Integer setting ids and values Integers; ids applySetting does not
     * know are ignored.
     */
    public void applyProfile(KeyedStore profile) {
        for (Map.Entry entry : (Set<Map.Entry>) profile.snapshot().entrySet()) {
            applySetting(((Integer) entry.getKey()).intValue(), entry.getValue());
        }
    }

    /**
     * Overwrites any earlier settings stored under this name; customSettings only travels as the
     * "extra.profile.refresh" extra.
     */
    public void saveProfile(Context ctx, PreferenceStore cPreferences, String profileName, boolean shouldAlert, boolean customSettings) {
        cPreferences.putString("pt.profile.prefix." + profileName, encodeSettings());
        this.logger.log("Profile: %s", profileName + " has the settings -> " + encodeSettings());
        if (shouldAlert) {
            ctx.startService(new Intent(ctx, SmartBatteryService.class));
            Intent intent = new Intent();
            intent.setAction("action.refresh.profile");
            intent.putExtra("extra.profile.name", profileName);
            intent.putExtra("extra.profile.refresh", customSettings);
            ctx.sendBroadcast(intent);
        }
    }


    /**
     * Boolean settings become true only when the value is 1, so any other number means off; the
     * value must be an Integer or the cast throws, and ids outside the listed cases change
     * nothing.
     */
    public void applySetting(int settingId, Object value) {
        switch (settingId) {
            case 0:
                this.settings.wifiOn = ((Integer) value).intValue() == 1;
                return;
            case 1:
                this.settings.bluetoothOn = ((Integer) value).intValue() == 1;
                return;
            case 2:
                this.settings.mobileDataOn = ((Integer) value).intValue() == 1;
                return;
            case 3:
                this.settings.syncOn = ((Integer) value).intValue() == 1;
                return;
            case 4:
                this.settings.brightness = ((Integer) value).intValue();
                return;
            case 5:
                this.settings.screenTimeout = ((Integer) value).intValue();
                return;
            case 9:
                this.settings.autoRotateOn = ((Integer) value).intValue() == 1;
                return;
            case 10:
                this.settings.modeLevel = ((Integer) value).intValue();
                return;
            case 12:
                this.settings.extraOn = ((Integer) value).intValue() == 1;
                return;
            case 40:
                this.settings.soundsOn = ((Integer) value).intValue() == 1;
                return;
            default:
                return;
        }
    }

    // Returns the ids of the settings that differ from the given template.
    public List compareSettings(ProfileManager templateSettings, PreferenceStore cPreferences, Logger logger) {
        List rt = new ArrayList();
        rt.clear();
        // These flags suppress certain differences: wifi when "settings.smart.sync.enabled" is
        // set, sync when the check-mode flag is set, screen timeout when its flag is set, and
        // sounds when "battery.samrt.sounds.was.enabled" is set.
        boolean settingsSyncCheck = cPreferences.getBoolean("battery.smart.sync.main.check.mode");
        boolean syncEnabled = cPreferences.getBoolean("settings.smart.sync.enabled");
        boolean soundsSet = cPreferences.getBoolean("battery.samrt.sounds.was.enabled");
        // Ids are added in the order 0, 2, 3, 9, 5, 1, 40, 4; modeLevel and extraOn are never
        // compared.
        if (this.settings.wifiOn != templateSettings.settings.wifiOn) {
            Log.d("TEMP_BATTSAVER", "bWifi");
            if (!syncEnabled) {
                logger.log("{IMPORTANT} wifi NOT equal");
                rt.add(Integer.valueOf(0));
            }
        }
        if (this.settings.mobileDataOn != templateSettings.settings.mobileDataOn) {
            Log.d("TEMP_BATTSAVER", "bMobData");
            logger.log("{IMPORTANT} bMobData NOT equal");
            rt.add(Integer.valueOf(2));
        }
        if (this.settings.syncOn != templateSettings.settings.syncOn) {
            Log.d("TEMP_BATTSAVER", "bSync");
            if (!settingsSyncCheck) {
                logger.log("{IMPORTANT} bSync NOT equal");
                rt.add(Integer.valueOf(3));
            }
        }
        if (this.settings.autoRotateOn != templateSettings.settings.autoRotateOn) {
            Log.d("TEMP_BATTSAVER", "bDisplayAutorotate");
            logger.log("{IMPORTANT} bDisplayAutorotate NOT equal");
            rt.add(Integer.valueOf(9));
        }
        if (this.settings.screenTimeout != templateSettings.settings.screenTimeout && !cPreferences.getBoolean("battery.smart.display.not.used.screen.off")) {
            Log.d("TEMP_BATTSAVER", "nDisplayScreenTimeout");
            logger.log("{IMPORTANT} nDisplayScreenTimeout NOT equal");
            rt.add(Integer.valueOf(5));
        }
        if (this.settings.bluetoothOn != templateSettings.settings.bluetoothOn) {
            Log.d("TEMP_BATTSAVER", "bBluetoothCheck: " + this.settings.bluetoothOn + "::" + templateSettings.settings.bluetoothOn);
            logger.log("{IMPORTANT} bBluetoothCheck NOT equal");
            rt.add(Integer.valueOf(1));
        }
        if (this.settings.soundsOn != templateSettings.settings.soundsOn && !soundsSet) {
            Log.d("TEMP_BATTSAVER", "bSoundsMain");
            logger.log("{IMPORTANT} bSoundsMain NOT equal {one of modified haptic|touchsounds|keytones|scrlocksounds}");
            rt.add(Integer.valueOf(40));
        }
        // Brightness is compared by the icon resource each value maps to, so two values mapped to
        // the same icon count as equal.
        if (ProfileBatteryHelper.getProfileIconResource(4, Integer.valueOf(this.settings.brightness)) != ProfileBatteryHelper.getProfileIconResource(4, Integer.valueOf(templateSettings.settings.brightness))) {
            Log.d("TEMP_BATTSAVER", "nDisplayBrightness");
            logger.log("{IMPORTANT} nDisplayBrightness NOT equal");
            rt.add(Integer.valueOf(4));
        }
        return rt;
    }

    /**
     * Concatenates serializeSetting output for ten ids in the fixed order 0, 2, 3, 9, 5, 4, 40,
     * 10, 1, 12, with booleans written as 1 or 0 to match applySetting's reading.
     */
    private String encodeSettings() {
        String out = ProfileBatteryHelper.serializeSetting(0, Integer.valueOf(this.settings.wifiOn ? 1 : 0));
        out = out + ProfileBatteryHelper.serializeSetting(2, Integer.valueOf(this.settings.mobileDataOn ? 1 : 0));
        out = out + ProfileBatteryHelper.serializeSetting(3, Integer.valueOf(this.settings.syncOn ? 1 : 0));
        out = out + ProfileBatteryHelper.serializeSetting(9, Integer.valueOf(this.settings.autoRotateOn ? 1 : 0));
        out = out + ProfileBatteryHelper.serializeSetting(5, Integer.valueOf(this.settings.screenTimeout));
        out = out + ProfileBatteryHelper.serializeSetting(4, Integer.valueOf(this.settings.brightness));
        out = out + ProfileBatteryHelper.serializeSetting(40, Integer.valueOf(this.settings.soundsOn ? 1 : 0));
        out = out + ProfileBatteryHelper.serializeSetting(10, Integer.valueOf(this.settings.modeLevel));
        out = out + ProfileBatteryHelper.serializeSetting(1, Integer.valueOf(this.settings.bluetoothOn ? 1 : 0));
        return out + ProfileBatteryHelper.serializeSetting(12, Integer.valueOf(this.settings.extraOn ? 1 : 0));
    }
}
