/*
 * Turns any broadcast it receives into a call to the owning ProfileManager's publishProfileList;
 * the intent's action and extras are never read, so every delivery republishes the list.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Republishes the active profile list whenever a profile has been applied.
 */
class ProfileChangeReceiver extends BroadcastReceiver {

    final ProfileManager manager;

    ProfileChangeReceiver(ProfileManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        manager.publishProfileList();
    }
}
