/*
 * Tests NightAlarm's handling of the night window stored in preferences: whether a given time
 * falls inside it, and what an alarm delivery does to the night profile and to the next alarm. The
 * first test builds windows relative to the current clock hour so it holds whenever it runs, calls
 * the receiver directly and then settles the profile applier. The second test uses fixed times,
 * for a window that crosses midnight and for one within a single day, showing that the start is
 * inclusive and the end exclusive.
 */
package com.lantavia.smartbattery.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import settings.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class NightAlarmTest {

    final Application app = RuntimeEnvironment.getApplication();
    final PreferenceStore prefs = new PreferenceStore(app);

    /** Stores a night window that starts and ends the given number of hours from now. */
    void windowFromNow(int startOffset, int endOffset) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Adding 24 before the modulo keeps negative offsets in range: at 00:xx with offset -1, (0
        // + 24 - 1) % 24 gives 23 rather than -1.
        prefs.putInt("battery.autoeconomy.start_hour", (hour + 24 + startOffset) % 24);
        prefs.putInt("battery.autoeconomy.end_hour", (hour + 24 + endOffset) % 24);
        // Minutes are zeroed, so with offsets -1 and 2 at 14:20 the window runs from 13:00 to
        // 16:00 and the current time lies inside it.
        prefs.putInt("battery.autoeconomy.start_minute", 0);
        prefs.putInt("battery.autoeconomy.end_minute", 0);
    }

    long nextAlarm() {
        // Trigger time of the alarm the shadow alarm manager would fire next; throws
        // NullPointerException if nothing is scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void alarmEntersTheNightProfileInsideTheWindowAndLeavesOutside() throws Exception {
        // The automatic economy switch must be on and a service running before the alarm is
        // handled.
        prefs.putBoolean("battery.autoeconomy", true);
        Robolectric.buildService(SmartBatteryService.class).create();
        ServiceTest.settle();

        // A window from one hour ago to two hours ahead puts now inside it, so the alarm must
        // switch night mode on and store that the next alarm leaves the window.
        windowFromNow(-1, 2);
        new NightAlarm().onReceive(app, new Intent(app, NightAlarm.class));
        ServiceTest.settle();
        assertTrue(ProfileManager.isProfileActive("bdt.profile.night.mode"));
        assertFalse("next alarm leaves", prefs.getBoolean("battery.economy.alarm.enter"));
        assertTrue(nextAlarm() > System.currentTimeMillis());

        // A two-hour window starting three hours ahead always leaves now outside it, so the same
        // alarm must leave night mode and flag the next alarm as entering.
        windowFromNow(3, 5);
        new NightAlarm().onReceive(app, new Intent(app, NightAlarm.class));
        ServiceTest.settle();
        assertFalse(ProfileManager.isProfileActive("bdt.profile.night.mode"));
        assertTrue("next alarm enters", prefs.getBoolean("battery.economy.alarm.enter"));
    }

    @Test
    public void nightWindowCoversTheSameDayAndAcrossMidnight() {
        prefs.putInt("battery.autoeconomy.start_hour", 23);
        prefs.putInt("battery.autoeconomy.start_minute", 0);
        prefs.putInt("battery.autoeconomy.end_hour", 6);
        prefs.putInt("battery.autoeconomy.end_minute", 30);
        // 23:30 is after the 23:00 start and 6:29 is before the 6:30 end, so both are inside; 6:30
        // itself is outside, so the end is exclusive.
        assertTrue(NightAlarm.isInNightWindow(prefs, at(23, 30)));
        assertTrue(NightAlarm.isInNightWindow(prefs, at(6, 29)));
        assertFalse(NightAlarm.isInNightWindow(prefs, at(6, 30)));
        assertFalse(NightAlarm.isInNightWindow(prefs, at(12, 0)));

        // The start minute stays 0 from above, giving a same-day window from 1:00 to 5:00: 1:00 is
        // inside, while 5:00 and 0:59 are not.
        prefs.putInt("battery.autoeconomy.start_hour", 1);
        prefs.putInt("battery.autoeconomy.end_hour", 5);
        prefs.putInt("battery.autoeconomy.end_minute", 0);
        assertTrue(NightAlarm.isInNightWindow(prefs, at(1, 0)));
        assertFalse(NightAlarm.isInNightWindow(prefs, at(5, 0)));
        assertFalse(NightAlarm.isInNightWindow(prefs, at(0, 59)));
    }

    /**
     * Keeps today's date and the current seconds and milliseconds; only the hour and minute are
     * set, so at(6, 29) can be up to a minute past 6:29:00.
     */
    static Date at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }
}
