/*
 * Drives press highlighting for grid slots and shares main.pendingItem with the click listener. On
 * ACTION_DOWN it redraws any earlier selection normally, highlights the touched slot's button
 * (viewId×3) and stores a copy of that slot in pendingItem. On ACTION_MOVE with a selection, it
 * restores the matching button and clears pendingItem. While the default profile is active, a
 * down, or a move with a selection, returns true; every other path returns false so click handling
 * goes on.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.core.ProfileManager;

import java.util.List;

class ProfileGridTouchListener implements View.OnTouchListener {

    final BatterySaverMain main;

    ProfileGridTouchListener(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public boolean onTouch(
            View v,
            MotionEvent event) {

        // Any exception in the handling, such as a null from findViewById, is swallowed and the
        // method falls through to return false.
        try {

            // Example: with imageIdBase 10 and imageIdMax 15, ids 10–15, 20–30 and 30–45 all pass.
            if ((v.getId() >= main.imageIdBase &&

                        v.getId() <= main.imageIdMax) ||

                    (v.getId() >= main.imageIdBase * 3 &&

                        v.getId() <= main.imageIdMax * 3) ||

                    (v.getId() >= main.imageIdBase * 2 &&

                        v.getId() <= main.imageIdMax * 2)) {

                // Down and move are tested in separate ifs, but an event carries one action, so at
                // most one of them runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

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

                        return true;
                    }

                    if (main.pendingItem != null) {
                        // The earlier selection's button, found at its viewId×3, is redrawn with
                        // the normal flags and the selection is cleared before a new one is taken.
                        if (main.pendingItem.viewId != v.getId() ||

                                main.pendingItem.viewId * 3 != v.getId() ||

                                main.pendingItem.viewId * 2 != v.getId()) {

                            /***
                             * Remove illumination for selected slot.
                             */

                            int buttonDrawable = ProfileBatteryHelper.getButtonDrawable (
                                    main.pendingItem.settingType,
                                    main.pendingItem.settingValue,
                                    main.smartSettings,
                                    false,
                                    false);

                            View selectedButton = main.findViewById (
                                    main.pendingItem.viewId * 3);

                            selectedButton.setBackgroundResource(buttonDrawable);
                            main.pendingItem = null;
                        }
                    }

                    /***
                     * Select this slot.
                     */

                    for (SettingSlot slot : (List<SettingSlot>) main.settingItems) {
                        // Uses the same matching as the click listener: the icon id, twice it or
                        // three times it. For example, slot viewId 7 matches 7, 14 and 21.
                        if (slot.viewId == v.getId() ||

                                slot.viewId * 3 == v.getId() ||

                                slot.viewId * 2 == v.getId()) {

                            /***
                             * Highlight the touched slot.
                             */

                            int buttonDrawable = ProfileBatteryHelper.getButtonDrawable (
                                    slot.settingType,
                                    slot.settingValue,
                                    main.smartSettings,
                                    false,
                                    true);

                            // The last flag, true, picks the highlighted button background; the
                            // restoring calls pass false.
                            View changeButton = main.findViewById (
                                    slot.viewId * 3);

                            changeButton.setBackgroundResource(buttonDrawable);

                            /***
                             * Copy the selected slot data.
                             */

                            main.pendingItem = new SettingSlot(main);
                            // pendingItem is a separate SettingSlot copy, so when the click
                            // listener later assigns a new value to the original slot, the copy
                            // keeps the old one.
                            main.pendingItem.settingType = slot.settingType;
                            main.pendingItem.viewId = slot.viewId;
                            main.pendingItem.settingValue = slot.settingValue;
                        }
                    }
                }

                // A move acts only when a slot is selected. It then redraws the touched slot's
                // button normally and drops the selection.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (main.pendingItem != null) {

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

                            return true;
                        }

                        /***
                         * Remove illumination for selected slot.
                         */

                        for (SettingSlot slot : (List<SettingSlot>) main.settingItems) {

                            if (slot.viewId == v.getId() ||

                                    slot.viewId * 3 == v.getId() ||

                                    slot.viewId * 2 == v.getId()) {

                                int buttonDrawable = ProfileBatteryHelper.getButtonDrawable(
                                        slot.settingType,
                                        slot.settingValue,
                                        main.smartSettings,
                                        false,
                                        false);

                                View changeButton = main.findViewById(
                                        slot.viewId * 3);

                                changeButton.setBackgroundResource(buttonDrawable);
                                main.pendingItem = null;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {

        }

        /***
         * Do not consume the event.
         */

        return false;
    }
}
