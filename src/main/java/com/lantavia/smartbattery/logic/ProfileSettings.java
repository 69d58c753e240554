/*
 * Mutable setting values of one ProfileManager, written by applySetting and read when encoding or
 * comparing profiles; resetDefaults turns every switch off, with timeout 60000, brightness 125 and
 * mode level 2.
 */
package com.lantavia.smartbattery.logic;

public class ProfileSettings {
    public boolean bluetoothOn;
    public int brightness;
    public boolean extraOn;
    public boolean mobileDataOn;
    public int modeLevel;
    public int screenTimeout;
    public boolean soundsOn;
    public boolean syncOn;
    public boolean autoRotateOn;
    public boolean wifiOn;
    final ProfileManager manager;

    public ProfileSettings(ProfileManager manager) {
        this.manager = manager;
    }

    public void resetDefaults() {
        this.wifiOn = false;
        this.mobileDataOn = false;
        this.syncOn = false;
        this.autoRotateOn = false;
        this.screenTimeout = 60000;
        this.brightness = 125;
        this.soundsOn = false;
        this.modeLevel = 2;
        this.bluetoothOn = false;
        this.extraOn = false;
    }
}
