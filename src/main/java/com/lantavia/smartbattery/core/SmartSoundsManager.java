/*
 * Turns down the phone's sounds as the battery drains. When the level is at or below a per-feature
 * threshold read from the PreferenceStore, it switches the ringer to vibrate and turns off haptic
 * feedback, dialing key tones, touch sounds and lock-screen sounds; it turns each back on when the
 * level rises, the feature is unchecked, or the manager is deactivated. initialize must run before
 * start, which registers a SmartSoundsReceiver holding this manager for ringer-mode and battery
 * broadcasts. The saved values and replaced flags are static, so every instance shares them.
 * snapshotSystemSounds compares fresh system values with the saved ones to spot changes the user
 * made and switches off the matching feature.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.Settings;

import settings.PreferenceStore;

/**
 * Class for managing the 'Smart Sounds' feature
 */
public class SmartSoundsManager
{

  /**
   * Last value read from or written to each system setting, shared by all instances. -1 means not
   * read yet, missing on the device, or the last write failed, and snapshotSystemSounds never
   * treats a change from -1 as a user change.
   */
  static AudioManager	audioManager							= null;
  /**
   * Unlike the other saved values, this holds an AudioManager ringer-mode constant rather than 0
   * or 1, and snapshotSystemSounds treats any move away from vibrate as a user change.
   */
  private static int	savedRingerMode		= -1;
  private static int	savedHapticFeedback	= -1;
  private static int	savedDtmfTone			= -1;
  private static int	savedSoundEffects	= -1;
  private static int	savedLockscreenSounds	= -1;

  private Context				context;
  private PreferenceStore		settings;
  /**
   * Each instance builds its own receiver with a back reference; registered records whether it is
   * currently registered, so deactivate unregisters at most once per start.
   */
  private BroadcastReceiver	receiver						= new SmartSoundsReceiver(this);
  private boolean				registered										= false;
  /**
   * Package-private so it can be set from outside this class; applySoundRules does nothing while
   * it is below 0, so no rule runs before a real battery level arrives.
   */
  int								batteryLevel							= -1;

  /**
   * A flag is true only while this class has switched that setting off, so restoring touches only
   * settings it changed. A setting the user already had off is never turned on later.
   */
  private static boolean ringerReplaced		= false;
  private static boolean hapticReplaced		= false;
  private static boolean keytonesReplaced	= false;
  private static boolean touchSoundsReplaced	= false;
  private static boolean lockScreenReplaced	= false;

  /**
   * Initialization of the class
   */
  public void initialize(Context context, PreferenceStore settings, PowerSettingsController powerController)
  {
		this.context = context;
		this.settings = settings;
		// The static field is overwritten by each initialize call; snapshotSystemSounds reads the
		// ringer mode through it, so initialize has to come first.
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}

  public void stop()
  {
    // Same as deactivate, with the result dropped.
    deactivate();
  }

  public boolean isRegistered()
{
		return registered;
	}

  /**
   * Registers the receiver and reads the current sound settings
   */
  public boolean start()
  {
    IntentFilter filter = new IntentFilter();
    filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last battery
		// intent right after registering.
		context.registerReceiver(receiver, filter);
		// Snapshot before any rule runs, so the saved values hold the user's real settings and
		// later change detection compares against them rather than -1.
		snapshotSystemSounds(context, settings);

		registered = true;

    return true;
  }

  /**
   * Deactivate the feature and restore the changed sounds
   */
  public boolean deactivate()
  {
    boolean result = false;

    if (registered)
    {
      registered = false;
      context.unregisterReceiver(receiver);
      // Restoring here keeps the device from being left with sounds off after the feature stops.
      restoreAllSounds();
			result = true;
		}

		return result;
	}

  /**
   * Applies the sound rules unless the economy or the night mode profile is active
   */
  public void onProfileChanged()
  {
    // While either of these two profiles is active nothing is applied, and any changes already
    // made stay in place.
    if (!ProfileManager.getActiveProfile().equals("bdt.profile.economy") && !ProfileManager.getActiveProfile().equals("bdt.profile.night.mode"))
    {
      applySoundRules();
    }
  }

  /**
   * Method that applies all rules according to current battery level and 'Smart Sounds' settings
   */
  final void applySoundRules()
  {
    boolean active = false;

    if (batteryLevel >= 0)
		{
			// If the master switch is off, nothing is changed or restored here and the stored
			// enabled flag is left as it was.
			if (settings.getBoolean("battery.smart.sounds.mainckeck"))
			{
				// Snapshot first so that a setting the user has just turned back on clears its
				// feature checkbox and replaced flag before the rules below run; the rule then
				// leaves that setting alone.
				snapshotSystemSounds(context, settings);

				if (settings.getBoolean("battery.smart.sounds.replace.sounds.with.vibrations"))
				{
					// Every feature follows the same pattern. At or below its threshold it is
					// switched off once; above the threshold, or when unchecked, it is switched
					// back on if replaced. With a threshold of 20, level 20 replaces and level 21
					// restores.
					if (batteryLevel <= settings.getInt("battery.smart.sounds.replace.with.vibrations.battery.level"))
					{
						// If the ringer already vibrates, nothing is done and the flag stays
						// false, so a later restore will not change the user's vibrate mode.
						if (savedRingerMode != AudioManager.RINGER_MODE_VIBRATE && !ringerReplaced)
						{
							replaceWithVibration(true);
							ringerReplaced = true;
						}
					}
					else if (ringerReplaced)
					{
						replaceWithVibration(false);
						ringerReplaced = false;
					}
				}
				else if (ringerReplaced)
				{
					replaceWithVibration(false);
					ringerReplaced = false;
				}

				if (settings.getBoolean("battery.smart.sounds.haptic.feedback"))
				{
					if (batteryLevel <= settings.getInt("battery.smart.sounds.when.close.haptic.battery.level"))
					{
						// The test is also true for -1 (not read or last write failed), so a
						// setting in an unknown state still gets switched off.
						if (savedHapticFeedback != 0 && !hapticReplaced)
						{
							setHapticFeedback(false);
							hapticReplaced = true;
						}
					}
					else if (hapticReplaced)
					{
						setHapticFeedback(true);
						hapticReplaced = false;
					}
				}
				else if (hapticReplaced)
				{
					setHapticFeedback(true);
					hapticReplaced = false;
				}

				if (settings.getBoolean("battery.smart.sounds.keytones"))
				{
					if (batteryLevel <= settings.getInt("battery.smart.sounds.when.close.keytones.battery.level"))
					{
						if (savedDtmfTone != 0 && !keytonesReplaced)
						{
							setKeyTones(false);
							keytonesReplaced = true;
						}
					}
					else if (keytonesReplaced)
					{
						setKeyTones(true);
						keytonesReplaced = false;
					}
				}
				else if (keytonesReplaced)
				{
					setKeyTones(true);
					keytonesReplaced = false;
				}

				if (settings.getBoolean("battery.smart.sounds.touch.sounds"))
				{
					if (batteryLevel <= settings.getInt("battery.smart.sounds.when.close.touch.sounds.battery.level"))
					{
						if (savedSoundEffects != 0 && !touchSoundsReplaced)
						{
							setTouchSounds(false);
							touchSoundsReplaced = true;
						}
					}
					else if (touchSoundsReplaced)
					{
						setTouchSounds(true);
						touchSoundsReplaced = false;
					}
				}
				else if (touchSoundsReplaced)
				{
					setTouchSounds(true);
					touchSoundsReplaced = false;
				}

				if (settings.getBoolean("battery.smart.sounds.screen.lock"))
				{
					if (batteryLevel <= settings.getInt("battery.smart.sounds.when.close.screen.lock.sounds.battery.level"))
					{
						if (savedLockscreenSounds != 0 && !lockScreenReplaced)
						{
							setLockScreenSounds(false);
							lockScreenReplaced = true;
						}
					}
					else if (lockScreenReplaced)
					{
						setLockScreenSounds(true);
						lockScreenReplaced = false;
					}
				}
				else if (lockScreenReplaced)
				{
					setLockScreenSounds(true);
					lockScreenReplaced = false;
				}
				// The stored flag is true while any setting is replaced; the key is spelled as
				// shown, and readers must use the same spelling.
				active = ringerReplaced | hapticReplaced | keytonesReplaced | touchSoundsReplaced | lockScreenReplaced;

				settings.putBoolean("battery.samrt.sounds.was.enabled", active);
			}
		}
  }

  /***
   * Restore all system's sounds to their values before being changed by the 'Smart Sounds' feature;
   */
  public void restoreAllSounds()
  {
    boolean active = false;
    
    // Each flag is cleared after its restore, so calling this again does nothing.
    if (lockScreenReplaced)
    {
      setLockScreenSounds(true);
      lockScreenReplaced = false;
    }

    if (touchSoundsReplaced)
    {
      setTouchSounds(true);
      touchSoundsReplaced = false;
    }

    if (keytonesReplaced)
    {
      setKeyTones(true);
      keytonesReplaced = false;
    }

    if (hapticReplaced)
    {
      setHapticFeedback(true);
      hapticReplaced = false;
    }

    if (ringerReplaced)
    {
      replaceWithVibration(false);
      ringerReplaced = false;
    }

    // Every flag was cleared above, so this always stores false.
    active = ringerReplaced | hapticReplaced | keytonesReplaced | touchSoundsReplaced | lockScreenReplaced;
    settings.putBoolean("battery.samrt.sounds.was.enabled", active);
  }

  /**
   * Reads the current system sound settings into the saved values. A feature whose system setting
   * was turned back on since the last read gets switched off in the app settings.
   */
  public static void snapshotSystemSounds(Context context, PreferenceStore settings)
  {
		// Any failure, such as a setting missing on the device, is swallowed; the reads after it
		// keep their previous saved values.
		try
		{
			// The previous values are kept so each fresh read can be compared with them.
			int oldRingerMode = savedRingerMode;
			int oldHapticFeedback = savedHapticFeedback;
			int oldDtmfTone = savedDtmfTone;
			int oldSoundEffects = savedSoundEffects;
			int oldLockscreenSounds = savedLockscreenSounds;

			savedHapticFeedback = Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
			// A change counts as a user change only if the value differs, the previous value was
			// known (not -1) and the new value is on. For example, 0 (written by this class) to 1
			// disables the feature and drops the flag, while 1 to 0 does not count.
			if ((oldHapticFeedback != savedHapticFeedback) && (oldHapticFeedback > -1) && (savedHapticFeedback != 0))
			{
				settings.putBoolean("battery.smart.sounds.haptic.feedback", false);
				hapticReplaced = false;
			}
			savedDtmfTone = Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING);
			if ((oldDtmfTone != savedDtmfTone) && (oldDtmfTone > -1) && (savedDtmfTone != 0))
			{
				settings.putBoolean("battery.smart.sounds.keytones", false);
				keytonesReplaced = false;
			}
			savedSoundEffects = Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);
			if ((oldSoundEffects != savedSoundEffects) && (oldSoundEffects > -1) && (savedSoundEffects != 0))
			{
				settings.putBoolean("battery.smart.sounds.touch.sounds", false);
				touchSoundsReplaced = false;
			}
			// Read with a default of -1, so on a device without this setting the saved value stays
			// -1 and never triggers a user change.
			savedLockscreenSounds = Settings.System.getInt(context.getContentResolver(), "lockscreen_sounds_enabled", -1);
			if ((oldLockscreenSounds != savedLockscreenSounds) && (oldLockscreenSounds > -1) && (savedLockscreenSounds != 0))
			{
				settings.putBoolean("battery.smart.sounds.screen.lock", false);
				lockScreenReplaced = false;
			}
			savedRingerMode = audioManager.getRingerMode();
			// The ringer rule differs: any change from vibrate to another mode, such as normal or
			// silent, disables the feature.
			if ((oldRingerMode != savedRingerMode) && (oldRingerMode == AudioManager.RINGER_MODE_VIBRATE))
			{
				settings.putBoolean("battery.smart.sounds.replace.sounds.with.vibrations", false);
				ringerReplaced = false;
			}
		}
		catch (Exception exception)
		{
		}
	}

  /**
   * Method for modifying the value of Screen Lock Sound
   */
  private void setLockScreenSounds(boolean active)
  {
    // The saved value is set before writing, so the next snapshot sees this class's own write as
    // no change; on failure it becomes -1, which the snapshot never treats as a user change.
    int new_mode = 0;
    if (active)
    {
      new_mode = 1;
    }
    try
    {
      savedLockscreenSounds = new_mode;
      Settings.System.putInt(context.getContentResolver(), "lockscreen_sounds_enabled", savedLockscreenSounds);
    }
    catch (Exception exception)
    {
      // The failure is reported through the context, cast to the service.
      if (context != null)
      {
        ((SmartBatteryService) context).trackException("SmartSoundsManager::SetScreenLock::lockscreen_sounds_enabled:=" + exception.getMessage());
      }
      savedLockscreenSounds = -1;
    }
  }

  /**
   * Method for modifying the value of Touch Sounds
   */
  private void setTouchSounds(boolean active)
  {
    // Same pattern as setLockScreenSounds: 1 for on, 0 for off, -1 on failure.
    int new_mode = 0;
    if (active)
    {
      new_mode = 1;
    }
    try
    {
      savedSoundEffects = new_mode;
      Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, savedSoundEffects);
    }
    catch (Exception exception)
    {
      if (context != null)
      {
        ((SmartBatteryService) context).trackException("SmartSoundsManager::SetTouchSounds::SOUND_EFFECTS_ENABLED:=" + exception.getMessage());
      }
      savedSoundEffects = -1;
    }
	}

  /**
   * Method for modifying the value of KeyTones
   */
  private void setKeyTones(boolean active)
  {
    // Same pattern as setLockScreenSounds, for the dialing key tones setting.
    int new_mode = 0;
    if (active)
    {
      new_mode = 1;
    }
    try
    {
      savedDtmfTone = new_mode;
      Settings.System.putInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, savedDtmfTone);
    }
    catch (Exception exception)
    {
      if (context != null)
      {
        ((SmartBatteryService) context).trackException("SmartSoundsManager::SetKeyTones::DTMF_TONE_WHEN_DIALING:=" + exception.getMessage());
      }
      savedDtmfTone = -1;
    }
  }

  /**
   * Method for modifying the value of Haptic Feedback
   */
  private void setHapticFeedback(boolean active)
  {
    // Same pattern as setLockScreenSounds, for the haptic feedback setting.
    int new_mode = 0;
    if (active)
    {
      new_mode = 1;
    }
    try
    {
      savedHapticFeedback = new_mode;
      Settings.System.putInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, savedHapticFeedback);
    }
    catch (Exception exception)
    {
      if (context != null)
      {
        ((SmartBatteryService) context).trackException("SmartSoundsManager::SetHapticFeedback::HAPTIC_FEEDBACK_ENABLED:=" + exception.getMessage());
      }
      savedHapticFeedback = -1;
    }
  }

  /**
   * Switches the ringer to vibrate, saving the old mode, or restores the saved ringer mode
   */
  private void replaceWithVibration(boolean active)
  {
    if (active)
    {
      try
      {
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        int oldRingMode = am.getRingerMode();
        // The mode before switching is kept in the PreferenceStore for the restore branch.
        settings.putInt("battery.smart.sounds.old.mode.ring", oldRingMode);

        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Reading the mode back makes the saved value vibrate, so a later change by the user away
        // from vibrate disables the feature.
        savedRingerMode = am.getRingerMode();
      }
      catch (Exception exception1)
      {
        if (context != null)
        {
          ((SmartBatteryService) context).trackException("SmartSoundsManager::ReplaceWithVibRoutine::volumeControl:=" + exception1.getMessage());
        }
      }
    }
    else
    {
      try
      {
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int oldRingMode = settings.getInt("battery.smart.sounds.old.mode.ring");
        // A stored -1 means no saved mode, so it falls back to normal; after a restore the key is
        // reset to -1 so the old mode is used only once.
        if (oldRingMode >= 0)
        {
          am.setRingerMode(oldRingMode);
          settings.putInt("battery.smart.sounds.old.mode.ring", -1);
        }
        else
        {
          am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        // Read back so the next snapshot compares against the mode actually set.
        savedRingerMode = am.getRingerMode();
      }
      catch (Exception exception2)
      {
        if (context != null)
        {
          ((SmartBatteryService) context).trackException("SmartSoundsManager::ReplaceWithVibRoutine::volumeControl2:=" + exception2.getMessage());
        }
        savedRingerMode = -1;
      }
    }
  }
}
