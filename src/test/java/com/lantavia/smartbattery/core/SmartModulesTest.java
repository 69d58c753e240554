/*
 * Tests the optional smart modules of SmartBatteryService, each switched by a preference and
 * picked up when the action.on.smart.status.changed broadcast is sent. A test starts the service,
 * sets preferences, announces the change, then drives the device state that module watches: screen
 * on and off, SmartManager alarms or battery level. It then checks wifi, sync, system settings,
 * ringer mode, killed processes or which receivers are registered. A module that is switched off
 * must show as its receiver being gone from the application.
 */
package com.lantavia.smartbattery.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

import settings.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SmartModulesTest {

    final Application app = RuntimeEnvironment.getApplication();
    PreferenceStore prefs;

    @Before
    public void setUp() {
        prefs = new PreferenceStore(app);
    }

    SmartBatteryService startService() throws Exception {
        // Settling after create lets the service's startup work finish before the test changes any
        // preference.
        SmartBatteryService service = Robolectric.buildService(SmartBatteryService.class).create().get();
        ServiceTest.settle();
        return service;
    }

    void smartChanged() throws Exception {
        // The tests send this broadcast after each change to the module switches, so the service
        // rereads them.
        app.sendBroadcast(new Intent("action.on.smart.status.changed"));
        ServiceTest.settle();
    }

    /**
     * Matches by instance type among dynamically registered receivers, so a module that only
     * ignores events while still registered would fail the check.
     */
    boolean registered(Class<? extends BroadcastReceiver> type) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (type.isInstance(w.broadcastReceiver))
                return true;
        return false;
    }

    @Test
    public void smartWifiTurnsWifiOffWithTheScreenAndBackOn() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        startService();
        prefs.putBoolean("battery.smart.wifi.mode", true);
        smartChanged();
        // Screen broadcasts are sent by hand; wifi must go off at screen off and come back at
        // screen on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServiceTest.settle();
        assertFalse(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ServiceTest.settle();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void smartSyncClosesSyncAndOpensItOnItsAlarms() throws Exception {
        ContentResolver.setMasterSyncAutomatically(true);
        startService();
        prefs.putBoolean("battery.smart.sync.main.check.mode", true);
        smartChanged();
        // Turning the module on must close sync at once and schedule an alarm.
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.getNextScheduledAlarm());

        // Calling onReceive directly twice plays the next two alarms in order; the test relies on
        // them alternating between open and close.
        new SmartManager().onReceive(app, new Intent(app, SmartManager.class));
        assertTrue("opened on the wake alarm", ContentResolver.getMasterSyncAutomatically());
        new SmartManager().onReceive(app, new Intent(app, SmartManager.class));
        assertFalse("closed on the close alarm", ContentResolver.getMasterSyncAutomatically());

        prefs.putBoolean("battery.smart.sync.main.check.mode", false);
        smartChanged();
        assertTrue("restored when switched off", ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void smartSyncCycleEndsWhenTheServiceStops() throws Exception {
        // The module is already on when the service starts, so its cycle begins at create; after
        // destroy, sync is forced off so that only a late alarm could reopen it.
        prefs.putBoolean("battery.smart.sync.main.check.mode", true);
        ServiceController<SmartBatteryService> service = Robolectric.buildService(SmartBatteryService.class).create();
        ServiceTest.settle();
        service.destroy();
        ContentResolver.setMasterSyncAutomatically(false);
        new SmartManager().onReceive(app, new Intent(app, SmartManager.class));
        assertFalse("a late alarm opens nothing", ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void mobileDataModuleFollowsItsSwitch() throws Exception {
        startService();
        // The module is off by default, so its receiver must not be registered until the switch is
        // on and announced.
        assertFalse(registered(MobileDataScreenReceiver.class));
        prefs.putBoolean("battery.smart.mob.data.mode", true);
        smartChanged();
        assertTrue(registered(MobileDataScreenReceiver.class));
        prefs.putBoolean("battery.smart.mob.data.mode", false);
        smartChanged();
        assertFalse(registered(MobileDataScreenReceiver.class));
    }

    void runningApp(int pid) {
        // One cached process of a package on the ignore list, with the given pid, so
        // ShadowProcess.wasKilled(pid) tells whether it was closed; the second package in the list
        // is not running.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("org.example.game", pid, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        prefs.putString("smart.apps.ignore.list", "org.example.game|org.example.other");
        // The main apps switch must be on, together with the close trigger each test sets.
        prefs.putBoolean("battery.smart.apps.maincheck", true);
    }

    @Test
    public void appsOnTheIgnoreListAreClosedWhenTheLauncherComesToFront() throws Exception {
        runningApp(4343);
        prefs.putBoolean("battery.smart.apps.if.home.close.app", true);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        // A top task whose activity is the launcher puts the home screen in front.
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        startService();
        // No broadcast is sent, so the test waits 500 ms for the service to close the app by
        // itself.
        Thread.sleep(500);
        assertTrue(ShadowProcess.wasKilled(4343));
    }

    @Test
    public void appsOnTheIgnoreListAreClosedAtScreenOff() throws Exception {
        runningApp(4242);
        prefs.putBoolean("battery.smart.apps.screen.is.off", true);
        startService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServiceTest.settle();
        // The extra 300 ms after settling gives the close time to run off the main looper.
        Thread.sleep(300);
        assertTrue(ShadowProcess.wasKilled(4242));
        // Turning the main switch off and announcing it must unregister the screen receiver.
        prefs.putBoolean("battery.smart.apps.maincheck", false);
        smartChanged();
        assertFalse(registered(SmartAppsScreenReceiver.class));
    }

    /** Refuses the first kill, as a device does for an app it won't let this one close. */
    @Implements(ActivityManager.class)
    public static class RefusingActivityManager extends ShadowActivityManager {
        /**
         * Static, so it must be set before the service starts; it counts the kill calls still to
         * be refused.
         */
        static int refusals;

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // Post-decrement: starting from 1, the first call sees 1 and throws, leaving 0, so
            // every later call returns without doing anything.
            if (refusals-- > 0)
                throw new SecurityException("refused");
        }
    }

    @Test
    @Config(shadows = RefusingActivityManager.class)
    public void aRefusedCloseDoesNotStopLaterScreenOffPasses() throws Exception {
        // With one refusal, the first screen-off pass meets the SecurityException and kills
        // nothing; the second pass must still run and kill pid 4444.
        RefusingActivityManager.refusals = 1;
        runningApp(4444);
        prefs.putBoolean("battery.smart.apps.screen.is.off", true);
        startService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServiceTest.settle();
        Thread.sleep(300);
        assertFalse(ShadowProcess.wasKilled(4444));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServiceTest.settle();
        Thread.sleep(300);
        assertTrue(ShadowProcess.wasKilled(4444));
    }

    @Test
    public void smartDisplayAppliesRotationTimeoutAndBrightness() throws Exception {
        // Rotation starts on, so switching it off can be seen.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        startService();
        // The module is switched on and announced before its values are set, then announced again;
        // the second announcement must apply rotation off, a 30000 ms timeout and brightness 77.
        prefs.putBoolean("battery.smart.disply.maincheck", true);
        smartChanged();
        prefs.putBoolean("battery.smart.display.autorotate.checkbox", false);
        prefs.putLong("battery.smart.display.screen.timeout.data", 30000L);
        prefs.putInt("battery.smart.display.brightness", 77);
        smartChanged();
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(30000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(77, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void smartSoundsReduceBelowTheirLevelAndRestoreAbove() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A normal ringer and three sound settings turned on give the module something to reduce.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        for (String setting : new String[] {Settings.System.HAPTIC_FEEDBACK_ENABLED,
                Settings.System.DTMF_TONE_WHEN_DIALING, Settings.System.SOUND_EFFECTS_ENABLED})
            Settings.System.putInt(app.getContentResolver(), setting, 1);
        startService();
        prefs.putBoolean("battery.smart.sounds.mainckeck", true);
        prefs.putBoolean("battery.smart.sounds.replace.sounds.with.vibrations", true);
        smartChanged();
        // At 20 percent the ringer must switch to vibrate, and at 80 it must return to normal.
        app.sendBroadcast(ServiceTest.battery(20, 100, false));
        ServiceTest.settle();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        app.sendBroadcast(ServiceTest.battery(80, 100, false));
        ServiceTest.settle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Setting silent by hand before another 80 percent reading shows that a user change does
        // not clear the replace-with-vibrations option.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(ServiceTest.battery(80, 100, false));
        ServiceTest.settle();
        assertTrue("the user's own ringer change keeps the option",
                prefs.getBoolean("battery.smart.sounds.replace.sounds.with.vibrations"));
        // Turning the sounds switch off must unregister SmartSoundsReceiver.
        prefs.putBoolean("battery.smart.sounds.mainckeck", false);
        smartChanged();
        assertFalse(registered(SmartSoundsReceiver.class));
    }
}
