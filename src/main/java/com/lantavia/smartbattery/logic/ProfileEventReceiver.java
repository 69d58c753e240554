/*
 * Reacts to three profile broadcasts. A profile change refreshes the main screen now or marks a
 * deferred refresh. A deletion reapplies the profile and rebuilds the list. A change made from the
 * service opens a ConfirmDialog for that profile's name. An action string matches at most one of
 * the three checks.
 */
package com.lantavia.smartbattery.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

import ui.autoeconomy.ConfirmDialog;

class ProfileEventReceiver extends BroadcastReceiver {

    final BatterySaverMain main;

    ProfileEventReceiver(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public void onReceive(
            Context context,
            Intent intent) {

        // getAction() is dereferenced directly, so an intent without an action throws here.
        if (intent.getAction().equals (
                "battery.saver.main.action.on.profile.changed")) {

            // While firstRun is set, a change broadcast only clears the flag, both in preferences
            // and in memory, and runs the night alarm check. It returns without refreshing the
            // screen.
            if (main.firstRun) {
                main.preferences.putBoolean(
                        "application.first.run",
                        false);

                main.firstRun = false;
                main.checkNightAlarm();

                return;
            }

            // While the screen is not resumed, the refresh is deferred through pendingRefresh
            // instead of touching views.
            if (main.mainShown) {
                main.applyProfile(false);

            } else {
                main.pendingRefresh = true;
            }
        }

        if (intent.getAction().equals (
                "battery.saver.main.action.on.profile.deleted")) {

            // Unlike the change branch, a deletion applies and refreshes right away, whether or
            // not the main screen is shown.
            main.applyProfile(false);

            main.refreshProfileList();
        }

        if (intent.getAction().equals (
                "battery.saver.main.action.on.profile.modified.from.service")) {
            // If the extra is absent, profileName is null and is handed to the dialog as is.
            String profileName = intent.getStringExtra(
                    "battery.saver.extra.action.profile.name.key");
            ConfirmDialog confirmDialog = new ConfirmDialog(main);
            confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            confirmDialog.setProfileName(profileName);
            confirmDialog.show();
        }
    }
}
