package com.lantavia.smartbattery.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import settings.Logger;
import settings.PreferenceStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Actually interacts with system power settings(i.e wifi, bluetooth, etc.) and
 * gives simple interface.
 */
public class PowerSettingsController {

    private Context context;
    private PreferenceStore helper;
    private AudioManager audioManager = null;
    private WifiManager wifiManager;
    private BluetoothAdapter bluetoothAdapter;
    private Logger logger;

    public PowerSettingsController(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        // May be null on devices without Bluetooth; isFeatureSupported(1) and the Bluetooth
        // methods check for this.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        helper = new PreferenceStore(context);
        logger = new Logger("POWERCORE");
    }

    /**
     * True only for AC or USB power; any other plug type, or a missing extra (-1), gives false.
     */
    public static boolean isCharging(Intent i) {
        int plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean accelerated = plugged == BatteryManager.BATTERY_PLUGGED_AC
                 || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        return accelerated;
    }

    /**
     * Returns -1 when the value cannot be read. Feature id 5 has no rule in isFeatureSupported.
     */
    public int getScreenTimeout() {
        int sleeptime = -1;
        try {
            if (isFeatureSupported(5)) {
                sleeptime = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_OFF_TIMEOUT);
            }
        } catch (Exception e) {
        }
        return sleeptime;
    }

    public void setScreenTimeout(int sleeptime) {
        try {
            if (isFeatureSupported(5)) {
                // Clamps to 15 s .. 30 min in milliseconds, e.g. 5000 becomes 15000 and 3600000
                // becomes 1800000.
                if (sleeptime < 15000)
                    sleeptime = 15000;
                if (sleeptime > 1800000)
                    sleeptime = 1800000;
                try {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
                            sleeptime);
                } catch (Exception e) {
                    logger.logError(e);
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean getAudibleTouchTones() {
        // Stays 0 when the read fails, so an unreadable setting reports false. The other boolean
        // getters follow the same rule.
        int value = 0;
        try {
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING);

        } catch (Exception e) {
            logger.logError(e);
        }

        logger.log("getAudibleTouchTones: %b", (boolean) (value == 1));

        return value == 1 ? true : false;
    }

    public void setAudibleTouchTones(boolean state) {
        logger.log("setAudibleTouchTones enabled = %b", state);

        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, state ? 1 : 0);

        } catch (Exception e) {
            logger.logError(e);
        }

    }

    public boolean getAudibleSelection() {
        int value = 0;
        try {
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED);

        } catch (Exception e) {
            logger.logError(e);
        }

        logger.log("getAudibleSelection: %b", (boolean) (value == 1));

        return value == 1 ? true : false;
    }

    public void setAudibleSelection(boolean state) {
        logger.log("setAudibleSelection enabled = %b", state);

        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, state ? 1 : 0);
        } catch (Exception e) {
            logger.logError(e);
        }
    }

    public boolean getHapticFeedback() {
        int value = 0;
        try {
            value = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED);
        } catch (Exception e) {
            logger.logError(e);
        }

        logger.log("getHapticFeedback: %b", (boolean) (value == 1));

        return value == 1 ? true : false;
    }

    public void setHapticFeedback(boolean state) {
        logger.log("setHapticFeedback enabled = %b", state);

        try {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, state ? 1 : 0);
        } catch (Exception e) {
            logger.logError(e);
        }
    }

    public boolean getAutorotate() {
        int value = 0;
        try {
            // Feature id 9 has no rule in isFeatureSupported, so in practice only the read itself
            // can fail here.
            if (isFeatureSupported(9))
                value = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION);
            else
                return false;
        } catch (Exception e) {
            logger.logError(e);
        }

        logger.log("getAutorotate: %b", (boolean) (value == 1));

        return value == 1 ? true : false;
    }

    public void setAutorotate(boolean state) {
        logger.log("setAutorotateState enabled = %b", state);

        try {
            if (isFeatureSupported(9))
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, state ? 1 : 0);

        } catch (Exception e) {
            logger.logError(e);
        }
    }

    /**
     * Parses the string SDK field. On failure it returns -1, which isFeatureSupported treats as
     * supported.
     */
    private int getOsVersion() {
        int version = -1;
        try {
            String ver = Build.VERSION.SDK;
            version = Integer.valueOf(ver);

        } catch (Exception e) {

            // This path requires the context to be a SmartBatteryService; any other Context throws
            // ClassCastException out of this catch.
            if (context != null)
                ((SmartBatteryService) context).trackException("PowerImplementation::getOSVeriosn:=" + e.getMessage());
        }

        return version;
    }

    public boolean isGpsEnabled() {
        boolean enabled = false;
        try {
            // Only reached on API level 8 or lower, or when the level is unknown.
            if (isFeatureSupported(12)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }

        } catch (Exception e) {
        }
        return enabled;
    }

    public void setGpsEnabled(boolean enabled) {
        try {
            // Exceptions from the widget broadcast, including a null provider list, are swallowed
            // here.
            if (isFeatureSupported(12)) {
                if (enabled)
                    enableGpsWidget();
                else
                    disableGpsWidget();

            }

        } catch (Exception e) {
        }
    }

    private boolean enableGpsWidget() {
        // Both enable and disable send this identical broadcast, so this check of the
        // allowed-provider list is the only thing that picks the direction. A null provider string
        // throws here, and setGpsEnabled's catch swallows it.
        boolean success = !Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps");
        if (success) {

            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory("android.intent.category.ALTERNATIVE");
            intent.setData(Uri.parse("3"));
            context.sendBroadcast(intent);

        }
        return success;
    }

    /**
     * Sends the broadcast only while "gps" is still in the allowed providers, so calling it when
     * GPS is already off does nothing.
     */
    private boolean disableGpsWidget() {
        boolean success = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps");
        if (success) {

            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory("android.intent.category.ALTERNATIVE");
            intent.setData(Uri.parse("3"));
            context.sendBroadcast(intent);

        }
        return success;
    }

    public void setRingerMode(int mode) {
        if (audioManager != null) {
            audioManager.setRingerMode(mode);
        }
    }

    public int getRingerMode() {
        // Normal is reported when there is no audio service.
        int mode = AudioManager.RINGER_MODE_NORMAL;
        if (audioManager != null)
            mode = audioManager.getRingerMode();
        return mode;
    }

    public boolean getAutosync() {
        boolean enabled = false;

        try {
            // Feature id 3 has no rule in isFeatureSupported, so the master sync call always runs.
            if (isFeatureSupported(3))
                enabled = android.content.ContentResolver.getMasterSyncAutomatically();
            else
                return false;
        } catch (Exception e) {
            logger.logError(e);
        }

        logger.log("getAutosync: %b", enabled);
        return enabled;
    }

    public void setAutosync(boolean state) {
        logger.log("setAutosync enabled = %b", state);

        try {
            if (isFeatureSupported(3))
                android.content.ContentResolver.setMasterSyncAutomatically(state);
        } catch (Exception e) {
            logger.logError(e);
        }
    }

    public boolean getBluetooth() {
        boolean enabled = false;

        try {
            if (isFeatureSupported(1)) {
                if (bluetoothAdapter != null) {
                    // STATE_TURNING_ON counts as enabled so that setBluetooth(true) does not call
                    // enable() again while the adapter is still starting.
                    if (bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON)
                        enabled = true;
                    else
                        enabled = false;
                } else {
                    enabled = false;
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            logger.logError(e);
            enabled = false;
        }

        logger.log("getBluetooth: %b", enabled);

        return enabled;
    }

    public void setBluetooth(boolean state) {
        logger.log("setBluetooth enabled = %b", state);

        try {
            if (isFeatureSupported(1) && bluetoothAdapter != null)
                if (state) {
                    // Reads the current state first so enable() and disable() are only called when
                    // they would change it.
                    if (getBluetooth() == false) {
                        bluetoothAdapter.enable();
                    }
                } else if (getBluetooth() == true) {
                    bluetoothAdapter.disable();
                }

        } catch (Exception e) {
            logger.logError(e);
        }
    }

    public void setWireless(boolean state) {
        logger.log("setWireless enabled = %b", state);

        try {
            if (isFeatureSupported(0) && wifiManager != null)
                wifiManager.setWifiEnabled(state);
        } catch (Exception e) {
            logger.logError(e);
        }
    }

    public boolean getWireless() {
        boolean enabled = false;

        try {
            if (isFeatureSupported(0)) {
                if (wifiManager != null) {
                    // WIFI_STATE_ENABLING counts as enabled, which matches the Bluetooth rule
                    // above.
                    if (wifiManager.isWifiEnabled()
                            || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                        enabled = true;
                    } else {
                        enabled = false;
                    }
                } else {
                    enabled = false;
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            logger.logError(e);
            enabled = false;
        }

        logger.log("getWireless: %b", enabled);

        return enabled;
    }

    public void setAutoBrightness(boolean state) {
        int brightness = state ? 1 : 0;

        try {
            // 1 is automatic and 0 is manual brightness. A literal key is used instead of the
            // Settings constant.
            Settings.System.putInt(context.getContentResolver(),
                    "screen_brightness_mode", brightness);

        } catch (Exception e) {

        }
    }

    public int getAutoBrightness() {
        // Reports 0 (manual) when the setting cannot be read.
        int value = 0;

        try {
            value = Settings.System.getInt(context.getContentResolver(),
                    "screen_brightness_mode");

        } catch (Exception e) {

        }
        return value;
    }

    public int getScreenBrightness() {
        // -1 means the brightness could not be read.
        int screenBrightness = -1;
        try {
            if (isFeatureSupported(4))
                screenBrightness = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);

        } catch (Exception e) {
        }
        return screenBrightness;
    }

    public void setScreenBrightness(int brightness) {
        try {
            if (isFeatureSupported(4)) {
                // The value is written as given, with no clamping to a range.
                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, brightness);
            }

        } catch (Exception e) {
        }
    }

    public boolean getDataNetworks() {
        boolean state = false;

        // Logging happens only when the feature is supported; otherwise false is returned
        // silently.
        if (isFeatureSupported(2)) {
            state = isMobileDataEnabled(context);

            logger.log("getDataNetworks: %b", state);
        }

        return state;
    }

    public void setDataNetworks(boolean state) {
        if (isFeatureSupported(2)) {
            logger.log("setDataNetworks: %b", state);
            setMobileDataEnabled(context, state);
        }
    }

    public void setAirplaneMode(boolean state)
    {
        try {
            if (isFeatureSupported(13)) {
                // The setting is written before the broadcast so that receivers reading it see the
                // new value. The "state" extra carries the same flag.
                Settings.System.putInt(
                        context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON,
                        state ? 1: 0);

                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", state);
                context.sendBroadcast(intent);
            }

        } catch (Exception e) {
        }
    }

    public boolean isAirplaneMode()
    {
        try{
            // Only a missing setting is caught; other exceptions propagate to the caller.
            int result = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON);
            if (1 == result)
                return true;
            else
                return false;
        }catch (Settings.SettingNotFoundException e) {return false;}
    }

    private boolean isMobileDataEnabled(Context context) {

        try {
            // Reaches the private "mService" field of ConnectivityManager and its
            // getMobileDataEnabled method by reflection. Throwable is caught so a missing field or
            // method, or a security error, reports false instead of escaping.
            final ConnectivityManager conman = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class conmanClass = Class.forName(conman.getClass().getName());
            final Field iConnectivityManagerField = conmanClass
                    .getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField
                    .get(conman);
            final Class iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            final Method getMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);

            return (Boolean) getMobileDataEnabledMethod
                    .invoke(iConnectivityManager);
        } catch (Throwable e) {
            logger.logError(e);
            e.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private void setMobileDataEnabled(Context context, boolean enabled) {

        // Same reflective path as isMobileDataEnabled. Any failure is logged and the call does
        // nothing.
        try {
            final ConnectivityManager conman = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class conmanClass = Class.forName(conman.getClass().getName());
            final Field iConnectivityManagerField = conmanClass
                    .getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField
                    .get(conman);
            final Class iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            // Boolean.TYPE is needed to match a primitive boolean parameter; Boolean.class would
            // not find the method.
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
        } catch (Throwable e) {
            logger.logError(e);
            e.printStackTrace();
        }
    }

    /**
     * Only ids 1, 2 and 12 have rules; any other id is always supported. Mobile data (2) is
     * refused on API levels below 9, GPS (12) is refused above 8, and Bluetooth (1) is refused
     * when the device has no adapter. An unknown API level (-1) counts as supported for both
     * version rules.
     */
    public boolean isFeatureSupported(int property) {
        int apiLevel = getOsVersion();
        // property ids: 1 bluetooth, 2 mobile data, 12 gps

        if (property == 2 && apiLevel < Build.VERSION_CODES.GINGERBREAD && apiLevel != -1)
            return false;

        else if (property == 1 &&
                (bluetoothAdapter == null))
            return false;

        else if (property == 12 && apiLevel > Build.VERSION_CODES.FROYO && apiLevel != -1)
            return false;

        return true;
    }
}
