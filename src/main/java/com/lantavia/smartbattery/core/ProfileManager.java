/*
 * Keeps a map of named setting stores (profiles) and an ordered list of active profile names, both
 * static and shared by every instance. init sorts setting codes by SDK support, builds the
 * default, custom and built-in profiles, then restores the active list saved in preferences.
 * activateProfile pushes a name to the front of the list and hands it to a ProfileApplier thread.
 * That thread applies the settings under applierLock and stateLock, then broadcasts the
 * profile-changed action. publishProfileList saves the list and marks each store active or
 * inactive. Device settings are backed up when deactivateProfile meets an empty list, and restored
 * when releaseProfile empties it.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Pair;

import com.lantavia.smartbattery.logic.ProfileBatteryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import settings.KeyedStore;
import settings.Logger;
import settings.PreferenceStore;

public class ProfileManager {
	PowerSettingsController callbacks;
	Context context;
	PreferenceStore prefs;
	/**
	 * Filled by classifySettings with codes 0 to 40; applySettingsFor only applies supported
	 * codes, and createDefaultProfile removes unsupported ones.
	 */
	List supportedSettings, unsupportedSettings;
	/**
	 * Static, so all instances share one map keyed by profile name; each constructor call replaces
	 * it with an empty map.
	 */
	static Map profiles;
	/**
	 * Most recent first; index 0 is what getActiveProfile reports and what publishProfileList
	 * writes first.
	 */
	static List activeProfiles;
	private PowerManager powerManager;
	
	/**
	 * Replaces the static map and active list, so building a second manager discards the profiles
	 * and active names of the first.
	 */
	public ProfileManager(Context _context, PreferenceStore _prefs, PowerSettingsController _callbacks) {
		prefs = _prefs;
		context = _context;
		callbacks = _callbacks;
		// Fully qualified because it shares this class's simple name; it reads and writes single
		// setting codes through getSetting and applySetting.
		settingsApplier = new com.lantavia.smartbattery.ProfileManager(_context, _callbacks);
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		supportedSettings = new ArrayList();
		supportedSettings.clear();
		unsupportedSettings = new ArrayList();
		unsupportedSettings.clear();
		activeProfiles = new ArrayList();
		activeProfiles.clear();
		profiles = new HashMap();
		profiles.clear();
	}
	
	com.lantavia.smartbattery.ProfileManager settingsApplier;
	/**
	 * True while a device-settings backup is held in preferences, so a second backupSettings call
	 * cannot overwrite the first backup.
	 */
	private boolean profilesApplied = false;
	private BroadcastReceiver profileReceiver = new ProfileChangeReceiver(this);
	/**
	 * Reused while alive so a new request only retargets it; a new thread is started once it has
	 * finished.
	 */
	ProfileApplier applierThread = null;
	/**
	 * Static and taken around each ProfileApplier loop, so two applier threads never apply at
	 * once.
	 */
	static Object applierLock = new Object();
	private Logger logger = new Logger("ProfileManager");
	
	/**
	 * Starts the manager and follows the profile-changed broadcast until stop() is called.
	 */
	public void start() {
		init();
		// Listens for the same action that applySettingsFor broadcasts after every apply.
		context.registerReceiver(profileReceiver, new IntentFilter("battery.saver.main.action.on.profile.changed"));
	}

	public void stop() {
		context.unregisterReceiver(profileReceiver);
	}

	public int init() {
		// Returns 0 after building and restoring profiles, or 2 when classifySettings reports
		// failure, in which case the map stays empty.
		profiles.clear();

		int is_success = 2;
		if (classifySettings() == 0) {
			KeyedStore a = createDefaultProfile("bdt.profile.economy");
			profiles.put("bdt.profile.economy", a);

			a = createDefaultProfile("bdt.profile.night.mode");
			profiles.put("bdt.profile.night.mode", a);

			a = createDefaultProfile("bdt.profile.airplane.mode");
			profiles.put("bdt.profile.airplane.mode", a);

			// Runs before the built-in checks, so a stored profile that already has a built-in
			// name is kept and not recreated.
			loadCustomProfiles();

			if (!profiles.containsKey("bdt.profile.work")) {
				createBuiltinProfile("bdt.profile.work");
			}
				
			if (!profiles.containsKey("bdt.profile.home")) {
				createBuiltinProfile("bdt.profile.home");
			}
			
			if (!profiles.containsKey("bdt.profile.weekend")) {
				createBuiltinProfile("bdt.profile.weekend");
			}
			
			if (!profiles.containsKey("bdt.profile.lantavia.mode")) {
				createBuiltinProfile("bdt.profile.lantavia.mode");
			}
			// Runs last, because activateProfile returns 5 for any name not yet in the map.
			restoreActiveProfiles();
			is_success = 0;
		}
		return is_success;
	}

	public boolean publishProfileList() {
		// Joins the active names with pipes, e.g. [work, bdt.profile.economy] is stored as
		// "work|bdt.profile.economy"; an empty list stores "".
		String s = "";
		if (!activeProfiles.isEmpty()) {
			int ap_size = activeProfiles.size();
			for (int i = 0; i < ap_size; ++i) {
				s +=((String) (activeProfiles.get(i))).toString();
				if (i < ap_size - 1) {						
					s += "|";
				}
			}
		}
		prefs.putString("bdt.current.profiles.list", s);

		// Every store's active flag is rewritten, so stores that dropped out of the list are
		// cleared as well.
		for (Map.Entry<String, KeyedStore> e : (Set<Map.Entry<String, KeyedStore>>)profiles.entrySet()) {
			if (activeProfiles.contains(e.getKey())) {
				e.getValue().setActive(true);
			}
			else {
				e.getValue().setActive(false);
			}
		}

		return true;
	}

	/**
	 * Despite its name, this moves the profile to the front of the active list and activates it.
	 */
	public void deactivateProfile(String toDeactivate) {
		// the economy profile is skipped while its low delay flag is set
		if (activeProfiles == null || (toDeactivate.equals("bdt.profile.economy") && prefs.getBoolean("battery.autoeconomy.low.delay.boolean")) ) return;

		// if this is the first profile that needs to be activated
		// we need to backup current settings
		if (activeProfiles.isEmpty()) {
			backupSettings();
		}
		
		// if profile already active, remove it. will be moved upper in the list
		if (activeProfiles.contains(toDeactivate)) {
			activeProfiles.remove(toDeactivate);
		}
		
		// The name was removed just above, so activateProfile cannot return 3 here; it fails only
		// when the name is not in the map (5).
		activateProfile(toDeactivate);
	}

	public void releaseProfile(String toRelease) {
		// When the list empties, the backed-up settings are restored and the user profile takes
		// over. Otherwise the next name is taken off and pushed back through activateProfile so
		// its settings are applied again. Example: releasing night mode from [night, economy]
		// leaves [economy], and economy is then re-applied.
		if (activeProfiles.contains(toRelease)) {
			activeProfiles.remove(toRelease);
		}

		if (activeProfiles.isEmpty()) {
			restoreSettings();		
			switchToProfile("bdt.profile.user");
		}
		else {
			String next = (String)activeProfiles.get(0);
			activeProfiles.remove(next);
			activateProfile(next);
		}
	}

	private void backupSettings() { // backup settings
		// Copies every code in KeyedStore.codes from the device into prefs, once per backup cycle.
		if (profilesApplied == false) {
			for (int curr : KeyedStore.codes) {
				Object o = settingsApplier.getSetting(curr);
				ProfileBatteryHelper.setProfileSetting(prefs, curr, o);
			}
			profilesApplied = true;
		}
	}
	
	private void restoreSettings(){
		for (int curr : KeyedStore.codes) {
			Object backup = ProfileBatteryHelper.getProfileSetting(prefs, curr);
			// Codes with no stored backup are left unchanged on the device.
			if (backup != null) {
				settingsApplier.applySetting(curr, backup);
			}
		}
		// Clearing the flag and the stored backup lets the next deactivateProfile on an empty list
		// take a fresh backup.
		profilesApplied = false;
		ProfileBatteryHelper.resetProfileSettings(prefs);
	}
	
	public void switchToProfile(String to) {
		// Leaving economy for another profile sets the low-delay flag, and with that flag set
		// deactivateProfile ignores later requests for economy.
		if (activeProfiles.contains("bdt.profile.economy") && !to.equals("bdt.profile.economy")) {
			prefs.putBoolean("battery.autoeconomy.low.delay.boolean", true);
		}
		if (activeProfiles.contains("bdt.profile.economy") || activeProfiles.contains("bdt.profile.night.mode")) {
			ProfileBatteryHelper.resetProfileSettings(prefs);
		}
		// After clearing, `to` is the only active profile; for the user profile the list stays
		// empty.
		activeProfiles.clear();
		activateProfile(to);
	}

	/**
	 * Called by ProfileApplier while it holds applierLock; stateLock keeps the apply from
	 * overlapping list changes made by activateProfile, removeProfile or loadCustomProfile.
	 */
	final int applyProfileSafely(String name) {
		synchronized (stateLock) {
			return applySettingsFor(name);
		}
	}

	/**
	 * Static, so getActiveProfile and all instances lock on the same object.
	 */
	private static Object stateLock = new Object();
	public int activateProfile(String name) {
		// Returns 1 if the collections are null, 5 for an unknown name and 3 if it is already
		// active. After queueing the apply it returns 2, because status changes only on the
		// user-profile branch. Settings are applied later on the applier thread, not before this
		// method returns.
		logger.log("{IMPORTANT} ApplyProfile: " + name);
		int status = 2;

		synchronized (stateLock) {

			if (name.equals("bdt.profile.user")) {
				status = activateUserProfile();
			}
			else {
				if (activeProfiles == null || profiles == null) {
					return 1;
				}

				if (!profiles.containsKey(name)) {
					return 5;
				}

				if (activeProfiles.contains(name)) {
					return 3;
				}

				// Newest first, so getActiveProfile now reports this name.
				activeProfiles.add(0, name);

				// A running applier re-applies with this name when its current pass ends, because
				// its loop compares the name it applied with the latest one.
				if (applierThread != null && applierThread.isAlive()) {
					applierThread.setProfileName(name);
				}
				else {
					applierThread = new ProfileApplier(this, name);
					applierThread.start();
				}

				publishProfileList();
			}

			return status;
		}

	}

	/**
	 * Drops the name from the active list and the map without re-applying settings or publishing
	 * the list.
	 */
	public void removeProfile(String which) {

		synchronized (stateLock) {

			if (activeProfiles.contains(which)) {
				activeProfiles.remove(which);
			}

			if (profiles.containsKey(which)) {
				profiles.remove(which);
			}

		}

	}

	/**
	 * Builds or updates a store from the pipe-separated string saved under "pt.profile.prefix."
	 * plus the name. With create, a new store is made and put in the map; without it, the store
	 * already in the map is updated in place.
	 */
	public void loadCustomProfile(String name, boolean create, boolean activate) {
		
		if (name == null || name.equals("")) {
			return;
		}
		
		synchronized(stateLock) {
			
			String custom_list = prefs.getString("pt.profile.custom.name");	

			boolean user_defined = true;
			// Built-in names are not user-defined, so they do not advance the profile counter;
			// only the default-settings profile is locked.
			if (name.equals("bdt.profile.home") || name.equals("bdt.profile.work") || name.equals("bdt.profile.weekend") || name.equals("bdt.profile.default.settings") || name.equals("bdt.profile.lantavia.mode")) {
				user_defined = false;
			}
			
			boolean is_default = false;
			if (name.equals("bdt.profile.default.settings")) is_default = true;
			
			// The name must appear in the stored custom list; the check is a substring test on the
			// pipe-joined string.
			if (custom_list.contains(name)) {
				String profPref = "pt.profile.prefix." + name;
				KeyedStore prof = null;
				int which = prefs.getInt("bdt.profile.number");
				if (create) {
					if (user_defined) {
						// The counter only moves for user-defined profiles and is saved only when
						// create is true.
						which++;
					}
					prof = new KeyedStore();
					prof.setLabel(name);
					prof.setLocked(is_default);
					prof.setDirty(true);
					prof.setUserDefined(user_defined);
				}
				else {
					prof = (KeyedStore)profiles.get(name);
				}

				if (prof != null) {
					String to_load = prefs.getString(profPref);

					// Each piece goes through parseSettingPair and pieces it rejects (null) are
					// skipped. An existing value is removed before the new one is put, so a later
					// piece with the same code wins.
					String[] pieces = to_load.split("\\|");
					for (String piece : pieces) {
						Pair<Integer, Object> p = ProfileBatteryHelper.parseSettingPair(piece);
						if (p != null) {
							if (prof.getValue(((Integer)p.first).intValue()) != null) {
								prof.removeValue(((Integer)p.first).intValue());
							}
							prof.putValue(((Integer)p.first).intValue(), p.second);
						}
					}

					if (prof != null) {
						if (create) {
							profiles.put(name, prof);
							prefs.putInt("bdt.profile.number", which);
						}
					}

					// When updating the profile that is on top of the active list and activate is
					// false, its settings are applied at once on the caller's thread, since
					// stateLock is already held.
					if (!create) {
						if(getActiveProfile().equals(prof.getLabel())) {
							if(!activate) {
								applySettingsFor(prof.getLabel());
							}
						}
					}

				}

			}
			
		}
	}
	
	private void loadCustomProfiles() {
		// Normalizes first, so only names that still have stored settings are loaded.
		normalizeCustomProfiles();
		String custom_list = prefs.getString("pt.profile.custom.name");	
		if (!custom_list.equals("")) {
			String[] pieces = custom_list.split("\\|");
			for (String piece : pieces) {

				if (piece.equals("")) continue;

				loadCustomProfile(piece, true, false);

			} 
		}
	}

	/**
	 * Rewrites the custom list, keeping only names whose stored string is longer than 4
	 * characters. Example: "a||b" with only b stored becomes "b". The counter is then reset to 0,
	 * and loadCustomProfiles raises it once for each user-defined profile it creates.
	 */
	private void normalizeCustomProfiles() {	
		String custom_list = prefs.getString("pt.profile.custom.name");
		String final_profile_list = "";
		if (!custom_list.equals("")) {			
			String[] pieces = custom_list.split("\\|");
			for (String piece : pieces) {				
				if (piece.equals("")) continue;
				// keep only the names that still have stored settings
				String stored = prefs.getString("pt.profile.prefix." + piece);
				if (stored != null && !stored.equals("") && stored.length() > 4) {
					if (!final_profile_list.equals("")) {
						final_profile_list += "|";
					}
					final_profile_list += piece;
				}
			}

			prefs.putString("pt.profile.custom.name", final_profile_list);
			prefs.putInt("bdt.profile.number", 0);
		} 
	}

	private boolean restoreActiveProfiles() {
		// The local string hides the static map of the same name. Custom names are switched to
		// first, so each switch clears the list and only the last of them stays. Economy is then
		// pushed on top: "work|home|bdt.profile.economy" ends as [economy, home].
		activeProfiles.clear();
		String profiles = prefs.getString("bdt.current.profiles.list");
		activateCustomProfiles(profiles);
		applyProfilesFromList(profiles);
		return true;
	}

	private void applyProfilesFromList(String profiles) {
		// Economy is re-activated through deactivateProfile, while night mode is only noted and
		// passed to NightAlarm.setAlarms. The loop stops once both have been seen.
		if (!profiles.equals("")) {
			String eco_profile = "bdt.profile.economy";
			String other_profile = "bdt.profile.night.mode";
			String[] profile_names = profiles.split("\\|");	
			if (profile_names.length != 0) {
				boolean deactivate_eco = false;
				boolean deactivate_other = false;
				for (String s : profile_names) {
					if (s.equals(eco_profile)) {
						deactivateProfile(eco_profile);
						deactivate_eco = true;
					}
					else if (s.equals(other_profile)) {
						deactivate_other = true;
					}

					if (deactivate_eco == true && deactivate_other == true) {
						break;
					}
				}	
				NightAlarm na = new NightAlarm();
				na.setAlarms(context, deactivate_other);
			}
		}
	}

	private void activateCustomProfiles(String profiles) {
		if (!profiles.equals("")) {
			String eco_profile = "bdt.profile.economy";
			String other_profile = "bdt.profile.night.mode";
			String[] profile_names = profiles.split("\\|");	
			if (profile_names.length != 0) {
				for (String s : profile_names) {
					// Economy and night mode are skipped here and handled by
					// applyProfilesFromList.
					if (s.equals(eco_profile)) {

					}
					else if (s.equals(other_profile)) {

					}
					else {
						switchToProfile(s); 
					}
				}
			}
		}
	}

	/**
	 * Clears the active list and holds a wake lock that also turns the screen on while it may
	 * apply code 13. It then publishes the now empty list. Returns 0, or 1 when the collections
	 * are null.
	 */
	private int activateUserProfile() {
		int is_success = 0;

		if (activeProfiles == null || profiles == null) {
			return 1;
		}

		activeProfiles.clear();

		PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "economy");
		wl.acquire();

		if (prefs.getInt("backup.settings.profile.airplane")==1) {
			Object obj = new Object(); 
			// The new Object is replaced at once by an autoboxed Integer 0.
			obj=0; // airplane mode off
			settingsApplier.applySetting(13, obj);
		}

		publishProfileList();
		wl.release();

	
		return is_success;
	}

	/**
	 * Applies each supported code that has a value in the named store, holding a wake lock, then
	 * broadcasts the profile-changed action. Returns 0, or 2 when supportedSettings is null.
	 */
	private int applySettingsFor(String which) {
		int is_ok = 0;

		KeyedStore keys = (KeyedStore)profiles.get(which);

		if (supportedSettings == null) {
			is_ok = 2;
		}
		else {
			PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "economy");
			wl.acquire();
			Iterator<Integer> it = supportedSettings.iterator();
			while (it.hasNext()) {
				int item = it.next().intValue();

				Object key = keys.getValue(item);

				if (key != null) {
					settingsApplier.applySetting(item, key);
				}
			}
			// For any profile but airplane mode, code 13 is reset to 0 after the profile's own
			// values when the airplane backup flag is 1.
			if(!which.equals("bdt.profile.airplane.mode")) {
				if (prefs.getInt("backup.settings.profile.airplane")==1) {
					Object obj = new Object(); 
					obj=0; // airplane mode off
					settingsApplier.applySetting(13, obj);
				}
			}

			wl.release();
			Intent i = new Intent();
			i.setAction("battery.saver.main.action.on.profile.changed");
			context.sendBroadcast(i);
		}

		return is_ok;
	}

	private int classifySettings() {
		int is_success = 0;

		if (supportedSettings == null || unsupportedSettings == null) {
			is_success = 1;
		}
		else {
			// Tests each code from 0 to 40 and appends it to one of the two lists.
			for (int i = 0; i < 41; ++i) {
				if (isSettingSupported(i)) {
					supportedSettings.add(Integer.valueOf(i));
				}
				else {
					unsupportedSettings.add(Integer.valueOf(i));
				}
			}
		}
		return is_success;
	}

	private boolean isSettingSupported(int key) {
		
		// If the SDK string does not parse, sdk stays -1 and every code counts as supported. Code
		// 12 is dropped above SDK 8 and code 2 below 9; for example, on SDK 16 only code 12 is
		// unsupported. The -1 check matters for code 2, since -1 is below 9.
		int sdk = -1;
		try { 
			sdk = Integer.valueOf(Build.VERSION.SDK);
		}
		catch (Exception e) {}
		
		if (key == 12) {
			if(sdk > 8 && sdk != -1) return false;
		}
		if (key == 2) {
			if(sdk < 9 && sdk != -1) return false;
		}
		
		return true;
		
	}

	private KeyedStore createDefaultProfile(String which_profile) {
		KeyedStore store = new KeyedStore();
		store.setLabel(which_profile);

		// Compared by reference, so callers must pass these same string constants; an equal string
		// built at runtime matches no branch and gets an empty store.
		if (which_profile == "bdt.profile.airplane.mode") {
			store.putValue(1, Integer.valueOf(0));	
			store.putValue(4, Integer.valueOf(125));
			store.putValue(5, Integer.valueOf(60000));
			store.putValue(9, Integer.valueOf(0));
			store.putValue(10, Integer.valueOf(0));
			store.putValue(12, Integer.valueOf(0));
			store.putValue(0, Integer.valueOf(0));
			store.putValue(2, Integer.valueOf(0));
			store.putValue(3, Integer.valueOf(0));
			store.putValue(40, Integer.valueOf(0));
			store.putValue(13, Integer.valueOf(1));
			
			// The airplane store is marked dirty only on SDK 16 or lower.
			boolean make_def = Integer.valueOf(Build.VERSION.SDK).intValue() <= 16;
			store.setLocked(true);
			store.setDirty(make_def);
			store.setUserDefined(false);
		}
		else if (which_profile == "bdt.profile.night.mode") {
			store.putValue(1, Integer.valueOf(0));	
			store.putValue(4, Integer.valueOf(40));
			store.putValue(5, Integer.valueOf(15000));
			store.putValue(9, Integer.valueOf(0));
			store.putValue(10, Integer.valueOf(2));
			store.putValue(12, Integer.valueOf(0));
			store.putValue(0, Integer.valueOf(0));
			store.putValue(2, Integer.valueOf(0));
			store.putValue(3, Integer.valueOf(0));
			store.putValue(40, Integer.valueOf(0));
			
			store.setLocked(true);
			store.setDirty(false);
			store.setUserDefined(false);
		}
		else if (which_profile == "bdt.profile.economy") {
			store.putValue(1, Integer.valueOf(0));
			store.putValue(4, Integer.valueOf(40));
			store.putValue(5, Integer.valueOf(15000));
			store.putValue(9, Integer.valueOf(0));
			store.putValue(10, Integer.valueOf(2));
			store.putValue(12, Integer.valueOf(0));
			store.putValue(0, Integer.valueOf(0));
			store.putValue(2, Integer.valueOf(0));
			store.putValue(3, Integer.valueOf(0));
			store.putValue(40, Integer.valueOf(0));

			store.setLocked(true);
			store.setDirty(false);
			store.setUserDefined(false);
		}

		// Removes unsupported codes; e.g. on SDK 16 code 12 is dropped from all three defaults.
		Iterator<Integer> i = unsupportedSettings.iterator();
		while (i.hasNext()) {
			int purge_code = i.next().intValue();
			if (store.hasKey(purge_code)) {
				store.removeValue(purge_code);
			}
		}

		return store;
	}

	/**
	 * Each built-in profile writes its settings to prefs through addProfile, then
	 * loadCustomProfile builds the store from prefs. The names are compared by reference, just as
	 * in createDefaultProfile.
	 */
	public void createBuiltinProfile(String which_builtin_profile) {

		if (which_builtin_profile == "bdt.profile.work") {
			com.lantavia.smartbattery.logic.ProfileManager manager = new com.lantavia.smartbattery.logic.ProfileManager();
			manager.settings.syncOn = true;
			manager.settings.bluetoothOn = false;
			manager.settings.autoRotateOn = true;
			manager.settings.mobileDataOn = true;
			manager.settings.wifiOn = false;
			manager.settings.brightness = 125;
			manager.settings.screenTimeout = 120000;
			manager.settings.modeLevel = 1;
			manager.settings.extraOn = false;
			manager.settings.soundsOn = false;
			
			manager.addProfile(context,prefs, "bdt.profile.work", false);
			loadCustomProfile("bdt.profile.work",true,false);
		}
		else if (which_builtin_profile == "bdt.profile.home") {
			com.lantavia.smartbattery.logic.ProfileManager manager = new com.lantavia.smartbattery.logic.ProfileManager();
			manager.settings.syncOn = true;
			manager.settings.bluetoothOn = false;
			manager.settings.autoRotateOn = true;
			manager.settings.mobileDataOn = false;
			manager.settings.wifiOn = true;
			manager.settings.brightness = 125;
			manager.settings.screenTimeout = 120000;
			manager.settings.modeLevel = 0;
			manager.settings.extraOn = false;
			manager.settings.soundsOn = true;
			manager.addProfile(context,prefs, "bdt.profile.home", false);
			loadCustomProfile("bdt.profile.home",true,false);
		}
		else if (which_builtin_profile == "bdt.profile.weekend") {			

			com.lantavia.smartbattery.logic.ProfileManager manager = new com.lantavia.smartbattery.logic.ProfileManager();
			manager.settings.syncOn = true;
			manager.settings.bluetoothOn = false;
			manager.settings.autoRotateOn = true;
			manager.settings.mobileDataOn = true;
			manager.settings.wifiOn = true;
			manager.settings.brightness = 125;
			manager.settings.screenTimeout = 15000;
			manager.settings.modeLevel = 0;
			manager.settings.extraOn = true;
			manager.settings.soundsOn = true;
			
			manager.addProfile(context,prefs, "bdt.profile.weekend", false);
			loadCustomProfile("bdt.profile.weekend",true,false);
		}
		else if (which_builtin_profile == "bdt.profile.lantavia.mode") {			

			com.lantavia.smartbattery.logic.ProfileManager manager = new com.lantavia.smartbattery.logic.ProfileManager();
			manager.settings.syncOn = true;
			manager.settings.bluetoothOn = false;
			manager.settings.autoRotateOn = true;
			manager.settings.mobileDataOn = false;
			manager.settings.wifiOn = false;
			manager.settings.brightness = 0;
			manager.settings.screenTimeout = 300000;
			manager.settings.modeLevel = 2;
			manager.settings.extraOn = false;
			manager.settings.soundsOn = false;
			
			manager.addProfile(context,prefs, "bdt.profile.lantavia.mode", false);
			loadCustomProfile("bdt.profile.lantavia.mode",true,false);
		}
	}

	/**
	 * Returns a new list each call, skipping null or empty keys; an empty list when the map is
	 * null or empty.
	 */
	public static List getProfileNames() {
		List names = new ArrayList();
		names.clear();
		if (profiles == null || profiles.isEmpty()) return names;
		Iterator it = profiles.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry)it.next();
			if (e.getKey() != null && !((String)e.getKey()).equals("")) {
				names.add(e.getKey());
			}
		}
		return names;
	}
	
	/**
	 * Returns "" when no profile is active, otherwise the most recently activated name.
	 */
	public static String getActiveProfile() {
		synchronized (stateLock) {
			if (activeProfiles == null || activeProfiles.isEmpty()) return "";
			return (String)activeProfiles.get(0);
		}
	}
	
	public static boolean isProfileActive(String profile) {
		if(activeProfiles == null) return false;
		return activeProfiles.contains(profile);
	}

	public static KeyedStore getProfile(String profile_name) {
		if(profiles!=null && profile_name!= null && !profile_name.equals("") ) {
			KeyedStore store = new KeyedStore();
			// Returns the store held in the map, not a copy, so changes to it affect the managed
			// profile; the new KeyedStore is discarded.
			store = (KeyedStore) profiles.get(profile_name);
			return store;
		}
		return null;
	}
}
