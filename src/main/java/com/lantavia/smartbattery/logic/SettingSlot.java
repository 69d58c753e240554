/*
 * Plain holder for one grid slot: its base view id, its setting type and its current value, tied
 * to the main screen.
 */
package com.lantavia.smartbattery.logic;

class SettingSlot {

    final BatterySaverMain main;

    SettingSlot(BatterySaverMain _main) {
        main = _main;
    }

    public int viewId;
    public int settingType;
    public Object settingValue;
}
