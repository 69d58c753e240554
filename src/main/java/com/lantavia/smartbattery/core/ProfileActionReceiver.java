/*
 * Sends profile broadcasts to service.profileSwitcher by action string, taking the profile name
 * from "extra.profile.name" and ignoring an empty name. Add calls loadCustomProfile with (true,
 * false), and refresh calls it with false plus the "extra.profile.refresh" flag. The other actions
 * call switchToProfile, deactivateProfile or releaseProfile. Every branch except add then calls
 * service.onProfileChanged with its action string. Unknown actions do nothing.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ProfileActionReceiver extends BroadcastReceiver {

    final SmartBatteryService service;

    ProfileActionReceiver(SmartBatteryService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String profileName ;
        if (intent.getAction().equals("action.add.profile")) {
            profileName = intent.getStringExtra("extra.profile.name");
            // Senders must include the name extra, because getStringExtra returns null when it is
            // absent.
            if (!profileName.equals("")) {
                // Unlike the other branches, add does not call onProfileChanged.
                service.profileSwitcher.loadCustomProfile(profileName, true, false);
            }
        } else if (intent.getAction().equals("action.delete.profile")) {
            profileName = intent.getStringExtra("extra.profile.name");
            if (!profileName.equals("")) {
                service.profileSwitcher.removeProfile(profileName);
                service.onProfileChanged("action.delete.profile");
            }
        } else if (intent.getAction().equals("action.refresh.profile")) {
            profileName = intent.getStringExtra("extra.profile.name");
            if (!profileName.equals("")) {
                // Defaults to false when the extra is absent.
                boolean backup = intent.getBooleanExtra("extra.profile.refresh", false);
                service.profileSwitcher.loadCustomProfile(profileName, false, backup);
                service.onProfileChanged("action.refresh.profile");
            }
        } else if (intent.getAction().equals("action.apply.single.profile")) {
            profileName = intent.getStringExtra("extra.profile.name");
            if (!profileName.equals("")) {
                service.profileSwitcher.switchToProfile(profileName);
                service.onProfileChanged("action.apply.single.profile");
            }
        } else if (intent.getAction().equals("action.apply.profile")) {
            profileName = intent.getStringExtra("extra.profile.name");
            if (!profileName.equals("")) {
                // deactivateProfile moves the named profile to the top of the active list and
                // applies it.
                service.profileSwitcher.deactivateProfile(profileName);
                service.onProfileChanged("action.apply.profile");
            }
        } else if (intent.getAction().equals("action.remove.active.profile")) {
            profileName = intent.getStringExtra("extra.profile.name");
            if (!profileName.equals("")) {
                service.profileSwitcher.releaseProfile(profileName);
                service.onProfileChanged("action.remove.active.profile");
            }
        }
    }
}
