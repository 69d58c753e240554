package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.core.ProfileManager;

import java.util.List;

/**
 * Highlights a setting slot on press and removes the highlight when the finger moves. A slot is
 * matched by viewId, viewId*2 or viewId*3, and its button background is always drawn on viewId*3.
 */
class ProfileGridTouchListener implements View.OnTouchListener {

    final BatterySaverMain main;

    ProfileGridTouchListener(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public boolean onTouch(
            View v,
            MotionEvent event) {

        // Any exception during lookup or redraw is swallowed, and the event still falls through as
        // unconsumed.
        try {

            // Example: with firstViewId 10 and lastViewId 15, ids 10–15, 20–30 and 30–45 all pass.
            if ((v.getId() >= main.firstViewId &&

                        v.getId() <= main.lastViewId) ||

                    (v.getId() >= main.firstViewId * 3 &&

                        v.getId() <= main.lastViewId * 3) ||

                    (v.getId() >= main.firstViewId * 2 &&

                        v.getId() <= main.lastViewId * 2)) {

                // While the default profile is active, the press is consumed by returning true.
                // The click listener then never fires, so slots cannot be changed.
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

                    // The previous selection is redrawn unhighlighted and cleared before the
                    // touched slot is selected.
                    if (main.selectedSlot != null) {
                        if (main.selectedSlot.viewId != v.getId() ||

                                main.selectedSlot.viewId * 3 != v.getId() ||

                                main.selectedSlot.viewId * 2 != v.getId()) {

                            /***
                             * Remove illumination for selected slot.
                             */

                            int buttonDrawable = ProfileBatteryHelper.getButtonDrawable (
                                    main.selectedSlot.settingType,
                                    main.selectedSlot.settingValue,
                                    main.flags,
                                    false,
                                    false);

                            View selectedButton = main.findViewById (
                                    main.selectedSlot.viewId * 3);

                            selectedButton.setBackgroundResource(buttonDrawable);
                            main.selectedSlot = null;
                        }
                    }

                    /***
                     * Select this slot.
                     */

                    for (SettingSlot slot : (List<SettingSlot>) main.settingSlots) {
                        // The selection is a fresh SettingSlot holding copied fields, so cycling
                        // the original slot's value later does not change it.
                        if (slot.viewId == v.getId() ||

                                slot.viewId * 3 == v.getId() ||

                                slot.viewId * 2 == v.getId()) {

                            /***
                             * Highlight the touched slot.
                             */

                            int buttonDrawable = ProfileBatteryHelper.getButtonDrawable (
                                    slot.settingType,
                                    slot.settingValue,
                                    main.flags,
                                    false,
                                    true);

                            View changeButton = main.findViewById (
                                    slot.viewId * 3);

                            changeButton.setBackgroundResource(buttonDrawable);

                            /***
                             * Copy the selected slot data.
                             */

                            main.selectedSlot = new SettingSlot(main);
                            main.selectedSlot.settingType = slot.settingType;
                            main.selectedSlot.viewId = slot.viewId;
                            main.selectedSlot.settingValue = slot.settingValue;
                        }
                    }
                }

                // Moving drops the selection and redraws the button under the touch unhighlighted,
                // so a drag cancels the pressed look.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (main.selectedSlot != null) {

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

                        for (SettingSlot slot : (List<SettingSlot>) main.settingSlots) {

                            if (slot.viewId == v.getId() ||

                                    slot.viewId * 3 == v.getId() ||

                                    slot.viewId * 2 == v.getId()) {

                                int buttonDrawable = ProfileBatteryHelper.getButtonDrawable(
                                        slot.settingType,
                                        slot.settingValue,
                                        main.flags,
                                        false,
                                        false);

                                View changeButton = main.findViewById(
                                        slot.viewId * 3);

                                changeButton.setBackgroundResource(buttonDrawable);
                                main.selectedSlot = null;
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
