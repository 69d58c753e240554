/*
 * Handles battery broadcasts by turning the level extras into a percentage and keeping running
 * temperature and voltage extremes in the service's settings. It stores the charging state and
 * level, refreshes the systray notification on every broadcast, and requests a widget update only
 * when one of those two values changed. It then shows or cancels low-battery warning 1002 and
 * passes level and charging state to service.updateAutoEconomy. It reads and writes the shared
 * service settings and the service's lowBatteryWarningShown flag.
 */
package com.lantavia.smartbattery.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.lantavia.smartbattery.MainActivity;
import com.lantavia.smartbattery.R;

class BatteryLevelReceiver extends BroadcastReceiver {

    final SmartBatteryService service;

    BatteryLevelReceiver(SmartBatteryService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set only when a stored value actually changes, so broadcasts that repeat the same
        // charging state and level trigger no widget update.
        boolean refreshWidget = false;
        if (intent != null) {
            int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            int batteryLevel;
            // Example: level 45 on scale 50 gives 45*100/50 = 90, and level 1 on scale 3 truncates
            // to 33. A missing extra (-1) or a zero scale gives -1 instead of dividing by zero.
            if (rawLevel >= 0 && scale > 0) {
                batteryLevel = rawLevel * 100 / scale;
            } else {
                batteryLevel = -1;
            }

            int batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int batteryMinTemperature = service.settings.getInt("extra.mintemperature");
            int batteryMaxTemperature = service.settings.getInt("extra.maxtemperature");

            int batteryTotalCapacity = service.settings.getInt("extra.totalcapacity");
            // The -1 test keeps a missing temperature extra out of the extremes. The stored
            // minimum only falls and the stored maximum only rises, in the broadcast's unit of
            // tenths of a degree Celsius.
            if (batteryTemperature != -1 && batteryMinTemperature > batteryTemperature)
                service.settings.putInt("extra.mintemperature", batteryTemperature);

            if (batteryTemperature != -1 && batteryMaxTemperature < batteryTemperature)
                service.settings.putInt("extra.maxtemperature", batteryTemperature);

            int batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // The running maximum of the voltage extra is kept under the totalcapacity key, with
            // no -1 test; a missing voltage (-1) never raises it.
            if (batteryTotalCapacity < batteryVoltage)
                service.settings.putInt("extra.totalcapacity", batteryVoltage);

            boolean isCharging = PowerSettingsController.isCharging(intent);

            // Each value is compared before writing, so the settings are written and refreshWidget
            // is set only on a real change.
            if (service.settings.getBoolean("battery.charging") != isCharging) {
                refreshWidget = true;
                service.settings.putBoolean("battery.charging", isCharging);
            }
            if (service.settings.getInt("battery.level") != batteryLevel) {
                refreshWidget = true;
                service.settings.putInt("battery.level", batteryLevel);
            }

            // Runs on every non-null broadcast, before the widget update.
            service.updateSystrayNotification();
            if (refreshWidget)
                service.sendWidgetUpdate();

            // Warning 1002 is shown once per drop to 30% or below. lowBatteryWarningShown blocks
            // repeats until the level rises above 30, which also dismisses it. An unknown level
            // (-1) counts as low here.
            if (batteryLevel <= 30 && !service.lowBatteryWarningShown  &&
                    service.settings.getBoolean("battery.discharged") &&
                    !service.settings.getBoolean("battery.autoeconomylow")) {

                String notificationTitle = service.getString(R.string.economy_notification);
                String notificationMessage = service.getString(R.string.economy_discharged_warning_message);
                service.systrayNotifier.showNotification(notificationTitle, notificationMessage, 1002, MainActivity.class, false);

                service.lowBatteryWarningShown = true;
            } else if (batteryLevel > 30) {
                service.systrayNotifier.cancelNotification(1002);
                service.lowBatteryWarningShown = false;
            }

            // Called on every non-null broadcast, including those whose level came out as -1.
            service.updateAutoEconomy(batteryLevel, isCharging);
        }
    }
}
