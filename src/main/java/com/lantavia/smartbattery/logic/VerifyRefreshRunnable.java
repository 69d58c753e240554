package com.lantavia.smartbattery.logic;

/**
 * Runs on the UI thread; exceptions from buildSettingGrid are swallowed.
 */
class VerifyRefreshRunnable implements Runnable {

    final ProfileVerifyThread owner;

    VerifyRefreshRunnable(ProfileVerifyThread _owner) {
        owner = _owner;
    }

    @Override
    public void run() {
        try {

            owner.main.buildSettingGrid();

        } catch (Exception f) {

        }
    }

}
