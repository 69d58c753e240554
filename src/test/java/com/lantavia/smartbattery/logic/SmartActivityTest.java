/*
 * Robolectric tests drive SmartActivity and IgnoreListActivity through clicks on their views, then
 * check what lands in preferences, the main indicator icon and the broadcasts sent. Each test
 * builds a fresh SmartActivity and reads results back through a PreferenceStore on the same
 * Application. The ignore-list test works in three steps: it registers launcher apps with the
 * shadow package manager, follows the intent SmartActivity starts, and builds IgnoreListActivity
 * from that intent. The static helpers are shared across tests: SWITCHES and KEYS are parallel
 * tables, indicator reads which drawable the icon came from, and position finds an app's row in
 * the adapter.
 */
package com.lantavia.smartbattery.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavia.smartbattery.AppListAdapter;
import com.lantavia.smartbattery.IgnoreListActivity;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.AppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SmartActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    PreferenceStore prefs;

    @Before
    public void setUp() {
        // A new store is made for each test over the same Application, and the assertions rely on
        // it reading the values the activity writes.
        prefs = new PreferenceStore(app);
    }

    /**
     * Each row pairs a switch's checkbox with the text view that the switch enables. KEYS[i] is
     * the preference written by that switch, so the two arrays must keep the same order and
     * length.
     */
    static int[][] SWITCHES = {
            {R.id.id_smart_wifi_check, R.id.id_smart_wifi_text},
            {R.id.id_smart_Sync_check, R.id.id_smart_Sync_text},
            {R.id.id_smart_Sounds_check, R.id.id_smart_Sounds_text},
            {R.id.id_smart_DisableScrLock_check, R.id.id_smart_DisableScrLock_text},
    };
    static String[] KEYS = {"battery.smart.wifi.mode", "battery.smart.sync.main.check.mode",
            "battery.smart.sounds.mainckeck", "battery.smart.sounds.screen.lock"};

    /**
     * Compares by the resource id the drawable was created from, read through the shadow, because
     * two Drawable objects would not compare equal.
     */
    static int indicator(SmartActivity smart) {
        return shadowOf(((ImageView) smart.findViewById(R.id.id_smart_maincheck_icon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Scans every broadcast sent since the last clear, so callers clear first to tie a hit to the
     * click under test.
     */
    boolean smartChangedSent() {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("action.on.smart.status.changed".equals(i.getAction()))
                return true;
        return false;
    }

    @Test
    public void eachSwitchStoresDimsUpdatesIndicatorAndTellsTheService() {
        SmartActivity smart = Robolectric.buildActivity(SmartActivity.class).setup().get();
        // With nothing stored, the indicator starts off.
        assertEquals(R.drawable.smart_off, indicator(smart));
        // Each switch is turned on and then off again, so every round starts with all switches
        // off. That is how the indicator turning on proves that this one switch alone is enough.
        for (int i = 0; i < SWITCHES.length; i++) {
            shadowOf(app).clearBroadcastIntents();
            smart.findViewById(SWITCHES[i][0]).performClick();
            assertTrue(KEYS[i], prefs.getBoolean(KEYS[i]));
            assertTrue(smart.findViewById(SWITCHES[i][1]).isEnabled());
            assertEquals(R.drawable.smart_on, indicator(smart));
            assertTrue(smartChangedSent());
            smart.findViewById(SWITCHES[i][0]).performClick();
            assertFalse(prefs.getBoolean(KEYS[i]));
            assertFalse(smart.findViewById(SWITCHES[i][1]).isEnabled());
            assertEquals(R.drawable.smart_off, indicator(smart));
        }
    }

    @Test
    public void dialogsStoreTheirValueAndRewriteTheRow() {
        SmartActivity smart = Robolectric.buildActivity(SmartActivity.class).setup().get();
        smart.findViewById(R.id.btn_smart_Sync_open).performClick();
        ProfileDetailsTest.pick(5);
        // Item 5 of the sync-frequency dialog is stored as twelve hours in milliseconds:
        // 12*60*60*1000 = 43,200,000.
        assertEquals(12L * 60 * 60 * 1000, prefs.getLong("battery.smart.sync.frequency.interval").longValue());
        assertTrue(((TextView) smart.findViewById(R.id.id_smart_Sync_open_text)).getText().toString()
                .endsWith(app.getString(R.string.str_smartSyncInterval_12hours)));

        smart.findViewById(R.id.btn_smart_Sync_keep).performClick();
        ProfileDetailsTest.pick(0);
        // Item 0 of the keep-sync dialog is one minute, stored as 60,000 ms.
        assertEquals(60L * 1000, prefs.getLong("battery.smart.sync.duration.interval").longValue());

        smart.findViewById(R.id.btn_smart_DisplayClose).performClick();
        ProfileDetailsTest.pick(3);
        // Item 3 of the screen-timeout dialog is two minutes, stored as 120,000 ms.
        assertEquals(2L * 60 * 1000, prefs.getLong("battery.smart.display.not.used.screen.timeout").longValue());

        smart.findViewById(R.id.btn_smart_sounds_DisableHaptic).performClick();
        ProfileDetailsTest.pick(45);
        // The 45 picked here comes back both as the stored int and inside the formatted row text.
        assertEquals(45, prefs.getInt("battery.smart.sounds.when.close.haptic.battery.level"));
        assertEquals(String.format(app.getString(R.string.str_smartHapticInfo), 45),
                ((TextView) smart.findViewById(R.id.id_smart_sounds_DisableHaptic_text)).getText().toString());
    }

    @Test
    public void mainSwitchSetsEveryOption() {
        SmartActivity smart = Robolectric.buildActivity(SmartActivity.class).setup().get();
        // One click turns on every key in KEYS and also checks the apps option, which has no entry
        // in SWITCHES.
        smart.findViewById(R.id.id_smart_maincheck_check).performClick();
        for (String key : KEYS)
            assertTrue(key, prefs.getBoolean(key));
        assertTrue(((CheckBox) smart.findViewById(R.id.id_smart_Apps_check)).isChecked());
        assertTrue(SmartActivity.isAnySmartEnabled(prefs));
        // A second click clears everything, and both isAnySmartEnabled and the indicator report
        // that.
        smart.findViewById(R.id.id_smart_maincheck_check).performClick();
        assertFalse(SmartActivity.isAnySmartEnabled(prefs));
        assertEquals(R.drawable.smart_off, indicator(smart));
    }

    static void addLauncherApp(String pkg, int flags) {
        // Uses pkg + ".Main" as the activity name.
        addLauncherApp(pkg, pkg + ".Main", flags);
    }

    /**
     * Builds a ResolveInfo for a MAIN/LAUNCHER query. Flags such as FLAG_SYSTEM are set on the
     * ApplicationInfo.
     */
    static void addLauncherApp(String pkg, String activity, int flags) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.flags = flags;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Another call for the same intent adds a further result, which the last part of the
        // ignore-list test uses for a second icon.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    @Test
    public void appsToCloseListIsStoredOnOkAndCountedBack() throws Exception {
        addLauncherApp("org.example.game", 0);
        addLauncherApp("org.example.system", ApplicationInfo.FLAG_SYSTEM);
        // Starting from an empty list makes the later string comparisons exact.
        prefs.putString("smart.apps.ignore.list", "");
        SmartActivity smart = Robolectric.buildActivity(SmartActivity.class).setup().get();
        smart.findViewById(R.id.id_smart_activity_smartAppsToClose_container).performClick();
        // The click only records the started intent and does not launch anything, so the test
        // builds the list activity from that intent itself.
        Intent open = shadowOf(smart).getNextStartedActivity();
        assertEquals(IgnoreListActivity.class.getName(), open.getComponent().getClassName());

        IgnoreListActivity list = Robolectric.buildActivity(IgnoreListActivity.class, open).setup().get();
        // The 300 ms pause and the main-looper drain give the list time to fill before its adapter
        // is read. This is a fixed wait, not a point of synchronisation.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        AppListAdapter adapter = (AppListAdapter) ((ListView) list.findViewById(R.id.IngnoreProcesslist)).getAdapter();
        assertTrue(position(adapter, "org.example.game") >= 0);
        assertEquals("system apps are left out", -1, position(adapter, "org.example.system"));
        // Cancel must leave the stored list as the empty string set before the test.
        list.findViewById(R.id.btn_ignore_list_cancel).performClick();
        assertEquals("", prefs.getString("smart.apps.ignore.list"));

        list = Robolectric.buildActivity(IgnoreListActivity.class, open).setup().get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        ListView view = (ListView) list.findViewById(R.id.IngnoreProcesslist);
        // Measuring and laying out the list makes it create child views; without them getChildAt
        // returns null. Because nothing has scrolled, a child's index equals its adapter position.
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        int game = position((AppListAdapter) view.getAdapter(), "org.example.game");
        ((CheckBox) view.getChildAt(game).findViewById(R.id.checkToIgnore)).performClick();
        list.findViewById(R.id.btn_ignore_list_ok).performClick();
        // OK stores the checked package, and the ignore-list broadcast must be the last one sent.
        assertEquals("org.example.game", prefs.getString("smart.apps.ignore.list"));
        assertEquals("smart.apps.manager.ignore.list.updated.action",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertTrue(list.isFinishing());

        smart = Robolectric.buildActivity(SmartActivity.class).setup().get();
        // A fresh SmartActivity counts the stored list, so for one package its text starts with "1
        // ".
        assertTrue(((TextView) smart.findViewById(R.id.id_smartApps_ListOfApps_textNum)).getText().toString().startsWith("1 "));

        // an app with a second launcher icon shows both of its rows checked
        addLauncherApp("org.example.game", "org.example.game.Second", 0);
        list = Robolectric.buildActivity(IgnoreListActivity.class, open).setup().get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        adapter = (AppListAdapter) ((ListView) list.findViewById(R.id.IngnoreProcesslist)).getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getCount(); i++)
            if ("org.example.game".equals(((AppEntry) adapter.getItem(i)).getPackageName())) {
                assertTrue(((AppEntry) adapter.getItem(i)).isChecked());
                rows++;
            }
        // Two rows show that the second registration added a row rather than replacing the first,
        // and that the checked state is matched by package, not by activity.
        assertEquals(2, rows);
    }

    /**
     * Returns the first matching row, or -1 if there is none. When a package has several rows,
     * only the first is found.
     */
    static int position(AppListAdapter adapter, String pkg) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (pkg.equals(((AppEntry) adapter.getItem(i)).getPackageName()))
                return i;
        return -1;
    }
}
