/*
 * Runs a one-time background check that the device's current settings still match the stored
 * active profile. After a two-second sleep, and only if the main screen is visible, it queues a
 * grid rebuild on the UI thread. Unless profileApplied asks it to skip, it then loads the live
 * settings and the stored profile into two logic ProfileManager objects and compares them. On a
 * mismatch it either applies the user profile, when the confirmation dialog is set to be skipped,
 * or posts a ProfileDialogRunnable describing the changed settings.
 */
package com.lantavia.smartbattery.logic;

import com.lantavia.smartbattery.core.ProfileManager;

import settings.KeyedStore;

import java.util.List;

class ProfileVerifyThread extends Thread {

    final BatterySaverMain main;

    ProfileVerifyThread(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public void run() {
        try {

            /***
             * Wait two seconds.
             */

            sleep(2000);

            /***
             * Verify the current state.
             */

            if (main.visible) {
                // The grid rebuild is queued before the comparison and runs whatever the outcome
                // below.
                main.runOnUiThread(new VerifyRefreshRunnable(this));

                // profileApplied suppresses exactly one check and is reset here.
                if (main.profileApplied) {
                    main.profileApplied = false;
                } else {
                    String profileName = ProfileManager.getActiveProfile();

                    /*
                     * Load the stored profile.
                     */

                    KeyedStore profile = ProfileManager.getProfile(profileName);

                    // If no stored profile exists under the active name, the check ends with no
                    // log entry and no dialog.
                    if (profile != null) {
                        // userProfile gets what the device reports now through loadSettingsInto,
                        // and activeProfile gets what was saved. compareSettings returns the
                        // differing entries, and an empty list means they agree.
                        com.lantavia.smartbattery.logic.ProfileManager userProfile = new com.lantavia.smartbattery.logic.ProfileManager();

                        /*
                         * Populate from the current state.
                         */

                        main.loadSettingsInto(userProfile);

                        /*
                         * Populate the reference data.
                         */

                        com.lantavia.smartbattery.logic.ProfileManager activeProfile = new com.lantavia.smartbattery.logic.ProfileManager();
                        activeProfile.applyProfile(profile);

                        /*
                         * Compare the data.
                         */

                        List failedSet = userProfile.compareSettings(
                                activeProfile,
                                main.preferences,
                                main.logger);

                        /*
                         * Log the message.
                         */

                        main.logger.log("{IMPORTANT} VerifyProfile: " +
                                (failedSet.isEmpty() ? "true" : "false"));

                        if (!failedSet.isEmpty()) {
                            // Example: with this preference true, a mismatch applies
                            // bdt.profile.user without asking the user.
                            final boolean skipDialog = main.preferences.getBoolean (
                                    "battery.profile.changing.confirmation.dialog.skip");

                            if (skipDialog) {
                                /*
                                 * Apply user profile.
                                 */

                                com.lantavia.smartbattery.ProfileManager.applySingleProfile(
                                        main,
                                        "bdt.profile.user");
                            } else {
                                /*
                                 * Compute the failure message.
                                 */

                                String failedMessage = main.buildModifiedMessage(
                                        failedSet,
                                        userProfile.settings);

                                /***
                                 * Show a dialog.
                                 */

                                final String messageCopy = failedMessage;

                                // The message goes to ProfileDialogRunnable, which builds the
                                // dialog on the UI thread from this thread's main context.
                                main.runOnUiThread(
                                        new ProfileDialogRunnable(
                                                this,
                                                messageCopy));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including an interrupt during the sleep, ends the check without action.
            e.getMessage();
        }

    }
}
