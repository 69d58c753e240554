/*
 * Exercises SmartBatteryService end to end under Robolectric. Battery broadcasts are sent to the
 * application, and the results are read back from preferences, notifications, system settings,
 * wifi state and ProfileManager. settle, which the other test classes also call, waits out work
 * the service hands to the profile applier. battery builds the ACTION_BATTERY_CHANGED intents they
 * all share. Most tests follow the same order: create the service, settle, broadcast, settle, then
 * assert.
 */
package com.lantavia.smartbattery.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;

import settings.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    PreferenceStore prefs;

    @Before
    public void setUp() {
        prefs = new PreferenceStore(app);
    }

    /**
     * Temperature 300 and voltage 4100 are fixed; status and plugged both follow charging, so the
     * intent describes one consistent charging or discharging state.
     */
    public static Intent battery(int level, int scale, boolean charging) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
    }

    /** Runs the profile applier's thread and the main looper until both are done. */
    public static void settle() throws InterruptedException {
        // Each of five rounds idles the main looper, sleeps 50 ms and then enters an empty block
        // on ProfileManager.applierLock, which waits until no other thread holds that lock; the
        // final idle delivers anything the last round posted.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            synchronized (ProfileManager.applierLock) {
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startLoadsBuiltInProfilesAndPostsForegroundNotification() throws Exception {
        ServiceController<SmartBatteryService> controller = Robolectric.buildService(SmartBatteryService.class).create();
        // Every built-in profile name must be present right after create, before any settle.
        List names = ProfileManager.getProfileNames();
        for (String name : new String[] {"bdt.profile.economy", "bdt.profile.night.mode", "bdt.profile.airplane.mode",
                "bdt.profile.work", "bdt.profile.home", "bdt.profile.weekend", "bdt.profile.lantavia.mode"})
            assertTrue(name, names.contains(name));
        assertEquals(1004, shadowOf(controller.get()).getLastForegroundNotificationId());
        controller.destroy();
    }

    @Test
    public void batteryBroadcastStoresLevelAndRefreshesWidgets() throws Exception {
        Robolectric.buildService(SmartBatteryService.class).create();
        // Level 45 on a scale of 50 is stored as a percentage: 45 * 100 / 50 = 90.
        app.sendBroadcast(battery(45, 50, true));
        settle();
        assertEquals(90, prefs.getInt("battery.level"));
        assertTrue(prefs.getBoolean("battery.charging"));
        // After a single reading, both the stored maximum and minimum temperature equal its 300,
        // and the voltage 4100 is found under extra.totalcapacity.
        assertEquals(300, prefs.getInt("extra.maxtemperature"));
        assertEquals(300, prefs.getInt("extra.mintemperature"));
        assertEquals(4100, prefs.getInt("extra.totalcapacity"));
        // getBroadcastIntents lists every intent sent through the application, including the
        // battery one, so the loop only looks for the two widget actions, whose spelling must
        // match exactly.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        boolean small = false, big = false;
        for (Intent i : sent) {
            small |= "bd.ActionRecieverWidget".equals(i.getAction());
            big |= "bd.ActionRecieverBigWidget".equals(i.getAction());
        }
        assertTrue(small && big);
    }

    WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void lowBatteryWarningIsPostedOnceAndCancelledAbove30() throws Exception {
        // The discharged warning is on and battery.autoeconomylow off, so at low levels only the
        // warning is checked.
        prefs.putBoolean("battery.discharged", true);
        prefs.putBoolean("battery.autoeconomylow", false);
        Robolectric.buildService(SmartBatteryService.class).create();
        app.sendBroadcast(battery(25, 100, false));
        settle();
        // 25 percent is low enough for notification 1002 to be posted.
        assertNotNull(shadowOf(notifications()).getNotification(1002));
        // After a manual cancel, a further drop to 24 must not repost it while the level stays
        // low.
        notifications().cancel(1002);
        app.sendBroadcast(battery(24, 100, false));
        settle();
        assertNull("posted only once per drop", shadowOf(notifications()).getNotification(1002));
        // Going above 30 re-arms the warning, so the next drop to 29 posts it again, and 40
        // cancels it.
        app.sendBroadcast(battery(31, 100, false));
        settle();
        app.sendBroadcast(battery(29, 100, false));
        settle();
        assertNotNull(shadowOf(notifications()).getNotification(1002));
        app.sendBroadcast(battery(40, 100, false));
        settle();
        assertNull(shadowOf(notifications()).getNotification(1002));
    }

    @Test
    public void batterySaverAppliesEconomyAtLowLevelAndRestoresWhenCharging() throws Exception {
        prefs.putBoolean("application.first.run", false);
        // Wifi on and a 60000 ms screen timeout are the values expected back once charging ends
        // economy.
        wifi().setWifiEnabled(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Robolectric.buildService(SmartBatteryService.class).create();
        settle();
        // At 20 percent and discharging, economy must become active: wifi off, a 15000 ms timeout
        // and brightness 40.
        app.sendBroadcast(battery(20, 100, false));
        settle();
        assertEquals("bdt.profile.economy", ProfileManager.getActiveProfile());
        assertFalse(wifi().isWifiEnabled());
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(40, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // A charging reading, even at only 21, must leave economy and bring back wifi and the
        // 60000 ms timeout; brightness is not checked on restore.
        app.sendBroadcast(battery(21, 100, true));
        settle();
        assertFalse(ProfileManager.isProfileActive("bdt.profile.economy"));
        assertTrue(wifi().isWifiEnabled());
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void profileBroadcastsSwitchApplyAndAreRestoredByANewService() throws Exception {
        wifi().setWifiEnabled(true);
        ServiceController<SmartBatteryService> first = Robolectric.buildService(SmartBatteryService.class).create();
        settle();
        // The profile is applied through com.lantavia.smartbattery.ProfileManager and read back
        // through the core ProfileManager; applySingleProfile leaves work as the only stored
        // profile.
        com.lantavia.smartbattery.ProfileManager.applySingleProfile(app, "bdt.profile.work");
        settle();
        assertEquals("bdt.profile.work", ProfileManager.getActiveProfile());
        assertFalse("work turns wifi off", wifi().isWifiEnabled());
        assertEquals("bdt.profile.work", prefs.getString("bdt.current.profiles.list"));

        // applyProfile adds night mode on top, and the stored list puts the newest first, joined
        // by |.
        com.lantavia.smartbattery.ProfileManager.applyProfile(app, "bdt.profile.night.mode");
        settle();
        assertEquals("bdt.profile.night.mode|bdt.profile.work", prefs.getString("bdt.current.profiles.list"));
        // Removing night mode falls back to work.
        com.lantavia.smartbattery.ProfileManager.removeActiveProfile(app, "bdt.profile.night.mode");
        settle();
        assertEquals("bdt.profile.work", ProfileManager.getActiveProfile());

        // A second service, created after the first is destroyed, must make work active again from
        // the stored list.
        first.destroy();
        Robolectric.buildService(SmartBatteryService.class).create();
        settle();
        assertEquals("bdt.profile.work", ProfileManager.getActiveProfile());
    }

    @Test
    public void airplaneScheduleAcrossMidnightAppliesTheAirplaneProfile() throws Exception {
        Robolectric.buildService(SmartBatteryService.class).create();
        settle();
        int hour = new Date().getHours();
        // a range that wraps past midnight and holds the current hour, e.g. 22 to 0 at 22:30
        prefs.putInt("battery.airplane.start", hour == 0 ? 23 : hour);
        // Hour 0 cannot start a range that ends at 0, so 23 to 1 is used instead, which still
        // wraps and holds 0.
        prefs.putInt("battery.airplane.end", hour == 0 ? 1 : 0);
        // The switch is set last, after both hours, and no broadcast follows, so the service must
        // pick up the preference change by itself.
        prefs.putBoolean("battery.autoairplane", true);
        settle();
        assertEquals("bdt.profile.airplane.mode", ProfileManager.getActiveProfile());
    }

    @Test
    public void bootStartsTheService() {
        // The receiver is called directly with a boot intent and must start SmartBatteryService.
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmartBatteryService.class.getName(), started.getComponent().getClassName());
    }
}
