/*
 * Handles a tap on any of the three views that make up a grid slot. The tapped id is
 * range-checked, then matched to a SettingSlot in main.settingItems. The new value is drawn on the
 * icon (id viewId) and the button (id viewId×3). It is also pushed to the stored active profile,
 * the profile list, the widgets and the systray notification. Taps do nothing while the default
 * profile is active.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;
import android.widget.ImageView;

import com.lantavia.smartbattery.core.NightAlarm;
import com.lantavia.smartbattery.core.ProfileManager;

import java.util.Iterator;

/**
 * On tap, cycles a slot's setting to its next value and redraws its icon and button. The value is
 * written to main.profileManager and, when a profile is active, saved into that stored profile.
 */
class ProfileGridClickListener implements View.OnClickListener {

    final BatterySaverMain main;

    ProfileGridClickListener(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public void onClick(
            View v) {

        // Example: with imageIdBase 100 and imageIdMax 110, ids 100–110, 200–220 and 300–330 pass.
        // These ranges are wider than the ids in use, so the exact match is made per slot below.
        if ((v.getId() >= main.imageIdBase &&

                v.getId() <= main.imageIdMax) ||

                (v.getId() >= main.imageIdBase * 3 &&

                    v.getId() <= main.imageIdMax * 3) ||

                (v.getId() >= main.imageIdBase * 2 &&

                    v.getId() <= main.imageIdMax * 2)) {

            // Raw iterator, with each element cast to SettingSlot. The loop has no break, so every
            // slot whose ids match the tap is handled.
            Iterator iterator = main.settingItems.iterator();

            while (iterator.hasNext()) {
                SettingSlot slot = (SettingSlot) iterator.next();

                // A slot matches when the tapped id is its icon id, twice it or three times it.
                // For example, slot viewId 104 matches taps on 104, 208 or 312.
                if (slot.viewId == v.getId() ||

                        slot.viewId * 3 == v.getId() ||

                        slot.viewId * 2 == v.getId()) {

                    /***
                     * Get active profile.
                     */

                    String activeProfile = ProfileManager.getActiveProfile();

                    /***
                     * Default profile.
                     */

                    if (ProfileBatteryHelper.isDefaultProfile(activeProfile)) {

                        /*
                         * Finished here.
                         */

                        return;
                    }

                    /***
                     * Track the setting change.
                     */

                    try {

                        // Tracking records the value from before the cycle. The cast to Integer
                        // throws for non-Integer values, and the empty catch lets the tap carry on
                        // untracked.
                        main.trackMainSetting (
                                "Settings_Type" + slot.settingType,
                                (Integer) slot.settingValue);

                    } catch (Exception e) {

                    }

                    /***
                     * Reset the selected slot.
                     */

                    main.pendingItem = null;

                    /***
                     * Move forward to next value.
                     */

                    slot.settingValue =
                            ProfileBatteryHelper.cycleSettingValue (
                                    slot.settingType,
                                    slot.settingValue);

                    /***
                     * Get the icon for the new value.
                     */

                    int iconResource = ProfileBatteryHelper.getProfileIconResource (
                            slot.settingType,
                            slot.settingValue);

                    /***
                     * Show the new icon.
                     */

                    ImageView settingIcon = (ImageView) main.findViewById (
                            slot.viewId);

                    // The icon is looked up by viewId itself, while the button below sits at
                    // viewId×3.
                    settingIcon.setImageResource(iconResource);

                    /***
                     * Reset the button background.
                     */

                    int buttonDrawable = ProfileBatteryHelper.getButtonDrawable (
                            slot.settingType,
                            slot.settingValue,
                            main.smartSettings,
                            false,
                            false);

                    // The false, false flags give the normal background, the same one the touch
                    // listener uses to remove its highlight, so a leftover press highlight is
                    // cleared here.
                    View changeButton = main.findViewById (
                            slot.viewId * 3);

                    changeButton.setBackgroundResource(buttonDrawable);

                    /***
                     * Copy to currently active profile.
                     */

                    main.profileManager.applySetting (
                            slot.settingType,
                            slot.settingValue);

                    /**
                     * Clear the smart sync flag.
                     */

                    if (slot.settingType == 3) {
                        // Only setting type 3 resets this preference; the other types leave it as
                        // it is.
                        main.preferences.putBoolean (
                                "battery.smart.sync.was.modified.by.smart",
                                false);
                    }

                    /***
                     * Check the state.
                     */

                    if ((activeProfile != null) &&
                            (activeProfile.equals("") == false)) {

                        // The stored profile is saved only when the active name is non-empty and a
                        // context exists. Otherwise the change lives only in main.profileManager.
                        if (main.appContext != null) {
                            // While the night-mode profile is active, NightAlarm.setAlarms is
                            // called with false before the save.
                            if (ProfileManager.isProfileActive(
                                    "bdt.profile.night.mode")) {
                                new NightAlarm().setAlarms(main.appContext, false);

                            } else {
                                if (activeProfile.equals(
                                        "bdt.profile.economy")) {
                                }
                            }

                            /***
                             * Apply the changed setting to the profile.
                             */

                            com.lantavia.smartbattery.logic.ProfileManager profile = new com.lantavia.smartbattery.logic.ProfileManager();
                            // A fresh logic ProfileManager is loaded from the stored active
                            // profile, then only this slot's setting is overwritten, so the other
                            // stored settings survive the save under activeProfile.
                            profile.applyProfile(ProfileManager.getProfile(activeProfile));
                            profile.applySetting(slot.settingType, slot.settingValue);
                            profile.saveProfile (
                                    main,
                                    main.preferences,
                                    activeProfile,
                                    true,
                                    true);
                        }
                    }

                    /***
                     * Refresh the profile.
                     */

                    main.refreshProfileList();
                    // The list, widget and notification refreshes run for every matched tap past
                    // the default-profile check, even when the save above was skipped.
                    main.notifyWidgets();

                    /***
                     * Update the systray notification.
                     */

                    com.lantavia.smartbattery.ProfileManager.showSystrayNotification(main);
                }
            }
        }
    }
}
