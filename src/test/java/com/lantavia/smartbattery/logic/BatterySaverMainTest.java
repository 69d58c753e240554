/*
 * Robolectric tests that drive the main battery screen, BatterySaverMain, against a preference
 * store seeded in setUp and a running SmartBatteryService. open applies one profile and then
 * builds the activity, and ServiceTest.settle runs after each step so that background work
 * finishes before any assertion. Each test clicks views and then checks the stored flags, the
 * active profile reported by the core ProfileManager, the shadow Wi-Fi state, the started intents
 * and the shown dialogs. Helpers find setting slots by code, count visible cells, lay out the
 * profile chooser and check the estimate colours. Some tests sleep for 1.3 or 2.3 seconds because
 * profile selection and the detection of outside changes only take effect after a delay.
 */
package com.lantavia.smartbattery.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.view.View;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavia.smartbattery.EolActivity;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.ProfileManager;
import com.lantavia.smartbattery.core.ServiceTest;
import com.lantavia.smartbattery.core.SmartBatteryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import settings.KeyedStore;
import settings.PreferenceStore;
import ui.autoeconomy.ConfirmDialog;
import ui.autoeconomy.ProfileMessageDialog;
import ui.autoeconomy.LockDialog;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverMainTest {

    final Application app = RuntimeEnvironment.getApplication();
    PreferenceStore prefs;
    WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // These values are stored before the service and any activity are created, so both read
        // them at startup. Level 80 is the number the header and estimate assertions expect.
        prefs = new PreferenceStore(app);
        prefs.putBoolean("eula.accepted", true);
        prefs.putBoolean("application.first.run", false);
        prefs.putInt("battery.level", 80);
        prefs.putBoolean("battery.autoeconomylow", false);
        prefs.putBoolean("battery.autoeconomy", false);
        // Robolectric shadows this manager, so setWifiEnabled and isWifiEnabled only change and
        // read the simulated device state.
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The service is built and created but never started, and no reference to it is kept. The
        // settle call lets the work it posts on creation finish.
        Robolectric.buildService(SmartBatteryService.class).create();
        ServiceTest.settle();
    }

    BatterySaverMain open(String profile) throws Exception {
        // This is the fully qualified com.lantavia.smartbattery.ProfileManager, because the
        // imported name refers to the core class. The profile is applied before the activity
        // exists, so the screen opens with that profile already active.
        com.lantavia.smartbattery.ProfileManager.applySingleProfile(app, profile);
        ServiceTest.settle();
        // setup() runs create, start and resume. The second settle lets work posted during startup
        // reach the views.
        BatterySaverMain main = Robolectric.buildActivity(BatterySaverMain.class).setup().get();
        ServiceTest.settle();
        return main;
    }

    static String text(BatterySaverMain main, int id) {
        // The cast throws if the id is not a TextView, and findViewById returning null gives a
        // NullPointerException.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsLevelEstimateProfileAndGrid() throws Exception {
        BatterySaverMain main = open("bdt.profile.work");
        assertEquals("80", text(main, R.id.id_bsMain_percentmain));
        // The expected figures come from the same estimator, fed the seeded level and the stored
        // profile. The test therefore checks how the screen is wired, not the estimate formula.
        Estimation expected = new BatteryEstimator().estimate(80, ProfileManager.getProfile("bdt.profile.work"));
        assertEquals(String.valueOf(expected.getDays()), text(main, R.id.id_bsMain_EstimationDays));
        assertEquals(String.valueOf(expected.getHours()), text(main, R.id.id_bsMain_EstimationHours));
        assertEquals(String.valueOf(expected.getMinutes()), text(main, R.id.id_bsMain_EstimationMinutes));
        assertEquals(main.getString(R.string.str_Profile_Work), text(main, R.id.id_bsMain_ProfileName));
        // The count matches the list size only when every slot's view is VISIBLE. The next
        // assertion keeps the check from passing when both are zero.
        assertEquals(main.settingItems.size(), countCells(main));
        assertTrue(main.settingItems.size() > 0);
        assertInWindow(main.findViewById(R.id.id_bsOnOfMain_Container));
        // Opening the chooser must not push the profile list out of the window, so it gets the
        // same layout check as the switch container.
        main.findViewById(R.id.id_bsMain_MainContainerProfileShowButton).performClick();
        ServiceTest.settle();
        assertInWindow(main.findViewById(R.id.id_bsMain_ProfileList));
    }

    /** Laid out whole inside the window, not squeezed out by the battery header. */
    static void assertInWindow(View view) {
        // getGlobalVisibleRect returns false when the view is clipped away entirely. Equal heights
        // rule out partial vertical clipping: a 300-pixel view that shows only 120 pixels fails
        // the last check.
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        assertTrue(view.getHeight() > 0);
        assertEquals(view.getHeight(), shown.height());
    }

    static int countCells(BatterySaverMain main) {
        // This counts only slots whose view is VISIBLE. A viewId that is missing from the layout
        // throws a NullPointerException.
        int cells = 0;
        for (Object o : main.settingItems)
            if (main.findViewById(((SettingSlot) o).viewId).getVisibility() == View.VISIBLE)
                cells++;
        return cells;
    }

    static SettingSlot slot(BatterySaverMain main, int code) {
        // This returns the first slot whose settingType equals code, or null when none matches,
        // and callers then fail with a NullPointerException. The tests use code 0 as the Wi-Fi
        // slot.
        for (Object o : main.settingItems)
            if (((SettingSlot) o).settingType == code)
                return (SettingSlot) o;
        return null;
    }

    @Test
    public void tappingACellChangesTheDeviceAndTheStoredProfile() throws Exception {
        // Wi-Fi starts on, so the click below can be checked as turning it off.
        wifi.setWifiEnabled(true);
        BatterySaverMain main = open("bdt.profile.home");
        SettingSlot wifiSlot = slot(main, 0);
        assertEquals(1, wifiSlot.settingValue);
        // One click changes the slot from 1 to 0 and also does three other things. It switches the
        // device radio off, writes serializeSetting(0, 0) into the home profile's stored string,
        // and changes the value that the core ProfileManager returns.
        main.findViewById(wifiSlot.viewId).performClick();
        ServiceTest.settle();
        assertEquals(0, wifiSlot.settingValue);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(prefs.getString("pt.profile.prefix.bdt.profile.home").contains(ProfileBatteryHelper.serializeSetting(0, 0)));
        assertEquals(0, ProfileManager.getProfile("bdt.profile.home").getValue(0));
    }

    @Test
    public void defaultProfileShowsTheLockAndRefusesEdits() throws Exception {
        wifi.setWifiEnabled(false);
        // The night-mode profile is locked, which shows the lock icon and makes cell clicks leave
        // both the slot value and the device unchanged.
        BatterySaverMain main = open("bdt.profile.night.mode");
        View lock = main.findViewById(R.id.id_bsMain_porfile_locked);
        assertEquals(View.VISIBLE, lock.getVisibility());
        SettingSlot wifiSlot = slot(main, 0);
        Object before = wifiSlot.settingValue;
        main.findViewById(wifiSlot.viewId).performClick();
        ServiceTest.settle();
        assertEquals(before, wifiSlot.settingValue);
        assertFalse(wifi.isWifiEnabled());
        // Clicking the lock icon opens LockDialog instead of editing anything.
        lock.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LockDialog);
    }

    @Test
    public void switchesAndRowsOfTheMainScreen() throws Exception {
        // The level of 20 sits below the threshold of 30. Turning the battery-saver switch on
        // therefore activates the economy profile at once, and turning it off brings back the work
        // profile.
        prefs.putInt("battery.level", 20);
        prefs.putInt("battery.autoeconomy.level", 30);
        BatterySaverMain main = open("bdt.profile.work");
        main.findViewById(R.id.id_bsProfileSettings_checkBatterySaver).performClick();
        ServiceTest.settle();
        assertTrue(prefs.getBoolean("battery.autoeconomylow"));
        assertEquals("bdt.profile.economy", ProfileManager.getActiveProfile());
        main.findViewById(R.id.id_bsProfileSettings_checkBatterySaver).performClick();
        ServiceTest.settle();
        assertFalse(prefs.getBoolean("battery.autoeconomylow"));
        assertEquals("bdt.profile.work", ProfileManager.getActiveProfile());

        // No settle follows this click, so the night flag must be written synchronously inside the
        // click handler.
        boolean night = prefs.getBoolean("battery.autoeconomy");
        main.findViewById(R.id.id_bsProfileSettings_checkNightTime).performClick();
        assertEquals(!night, prefs.getBoolean("battery.autoeconomy"));

        main.findViewById(R.id.id_bsMain_SmartContiner).performClick();
        // getNextStartedActivity removes each intent as it reads it, so the next call sees only
        // the intent started by the following click.
        assertEquals(SmartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.endOfLife).performClick();
        assertEquals(EolActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    static ListView showChooser(BatterySaverMain main) {
        // The click must make the chooser container visible before the list is used.
        main.findViewById(R.id.id_bsMain_MainContainerProfileShowButton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_bsMain_MainContainerProfileChoose).getVisibility());
        ListView list = (ListView) main.findViewById(R.id.id_bsMain_ProfileList);
        // Idling the main looper runs work the adapter posts. The exact 480 by 2000 measure and
        // layout then makes the ListView create its child rows, and with the first visible
        // position at 0 each child index equals its adapter position.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static int rowOf(ListView list, String name) {
        // This is a linear search over the adapter's profile labels and returns -1 when the name
        // is absent. It casts the adapter, so it only works with ProfileListAdapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((KeyedStore) ((ProfileListAdapter) list.getAdapter()).profiles.get(i)).getLabel().equals(name))
                return i;
        return -1;
    }

    @Test
    public void chooserListsActiveFirstColoursEstimatesAndAppliesTheSelectedRow() throws Exception {
        BatterySaverMain main = open("bdt.profile.home");
        ListView list = showChooser(main);
        ProfileListAdapter adapter = (ProfileListAdapter) list.getAdapter();
        // The active profile is always the first row.
        assertEquals("bdt.profile.home", ((KeyedStore) adapter.profiles.get(0)).getLabel());
        assertTrue(rowOf(list, "bdt.profile.work") > 0);
        assertTrue(list.getChildCount() > 1);

        int work = rowOf(list, "bdt.profile.work");
        // Selecting a row does not switch the profile straight away: home stays active until the
        // sleep of about 1.3 seconds and a settle have passed.
        selectAndCheckColours(main, list, work);
        assertEquals("bdt.profile.home", ProfileManager.getActiveProfile());
        Thread.sleep(1300);
        ServiceTest.settle();
        assertEquals("applied about a second later", "bdt.profile.work", ProfileManager.getActiveProfile());

        // Clicking the row itself, rather than its details container, opens ProfileDetails for
        // that row's profile.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(((KeyedStore) adapter.profiles.get(0)).getLabel(), details.getStringExtra("extra.profile.details.name"));

        // scrolled down, rows are still coloured by their own profile's estimate
        list.setSelection(adapter.getCount() - 1);
        // The shorter 250-pixel layout, combined with selecting the last row, makes the first
        // visible position greater than zero. Child indexes and adapter positions then differ, and
        // the colour check must use the adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 250);
        assertTrue(list.getFirstVisiblePosition() > 0);
        selectAndCheckColours(main, list, list.getFirstVisiblePosition());
        // The wait lets the delayed apply from this selection finish before the test ends.
        Thread.sleep(1300);
        ServiceTest.settle();
    }

    /** Selects the row at this position and checks every other visible row's estimate colour. */
    static void selectAndCheckColours(BatterySaverMain main, ListView list, int position) {
        ProfileListAdapter adapter = (ProfileListAdapter) list.getAdapter();
        // Child views are indexed from the first visible row, so adapter position p is child p
        // minus first.
        int first = list.getFirstVisiblePosition();
        ((ProfileViewHolder) list.getChildAt(position - first).getTag()).detailsContainer.performClick();
        assertEquals(((KeyedStore) adapter.profiles.get(position)).getLabel(), adapter.getSelectedName());
        BatteryEstimator estimator = new BatteryEstimator();
        // The level of 80 matches the seeded battery level.
        Estimation selected = estimator.estimate(80, (KeyedStore) adapter.profiles.get(position));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (first + i == position) continue;
            ProfileViewHolder other = (ProfileViewHolder) list.getChildAt(i).getTag();
            Estimation e = estimator.estimate(80, (KeyedStore) adapter.profiles.get(first + i));
            // A row whose estimate compares as 1 against the selected one is expected in the
            // mainView_battery_29 colour. Any other result expects mainView_battery_100.
            int colour = main.getResources().getColor(estimator.compare(selected, e) == 1 ? R.color.mainView_battery_29 : R.color.mainView_battery_100);
            assertEquals(colour, other.estimationView.getCurrentTextColor());
        }
    }

    @Test
    public void aPendingActivationAppliesTheProfileAndStillFillsTheChooser() throws Exception {
        // A pending activation name stored before opening makes the screen apply work over the
        // home profile it was opened with. The chooser must still be populated afterwards.
        prefs.putString("battery.smart.profile.name.for.activate", "bdt.profile.work");
        BatterySaverMain main = open("bdt.profile.home");
        assertEquals("bdt.profile.work", ProfileManager.getActiveProfile());
        ListView list = showChooser(main);
        assertNotNull(list.getAdapter());
        assertTrue(rowOf(list, "bdt.profile.home") >= 0);
    }

    @Test
    public void chooserMenuCreatesEditsDeletesResetsAndOpensSettings() throws Exception {
        // This is the fully qualified logic ProfileManager, which adds the profile to the store,
        // and the settle lets the service pick it up.
        new com.lantavia.smartbattery.logic.ProfileManager().addProfile(app, prefs, "Travel", true);
        ServiceTest.settle();
        BatterySaverMain main = open("bdt.profile.home");
        ListView list = showChooser(main);

        // With the profile count at 20, create is refused with a toast. At 1, create opens the
        // details screen with type 0.
        prefs.putInt("bdt.profile.number", 20);
        shadowOf(main).clickMenuItem(R.id.id_menu_create);
        assertEquals(main.getString(R.string.str_too_many_profiles), ShadowToast.getTextOfLatestToast());
        prefs.putInt("bdt.profile.number", 1);
        shadowOf(main).clickMenuItem(R.id.id_menu_create);
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("extra.profile.details.type", -1));

        // The selected row is still the built-in home profile, so delete is refused with the
        // read-only toast.
        shadowOf(main).clickMenuItem(R.id.id_menu_delete);
        assertEquals(main.getString(R.string.str_profile_delete_read_only), ShadowToast.getTextOfLatestToast());

        ((ProfileViewHolder) list.getChildAt(rowOf(list, "Travel")).getTag()).detailsContainer.performClick();
        Thread.sleep(1300);
        ServiceTest.settle();
        shadowOf(main).clickMenuItem(R.id.id_menu_edit);
        assertEquals("Travel", shadowOf(main).getNextStartedActivity().getStringExtra("extra.profile.details.name"));
        shadowOf(main).clickMenuItem(R.id.id_menu_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        // Confirming removes Travel from three places: the stored custom-name list, the
        // ProfileManager names, and the chooser list that is looked up again here.
        confirm.findViewById(R.id.dialog_ok).performClick();
        ServiceTest.settle();
        assertFalse(prefs.getString("pt.profile.custom.name").contains("Travel"));
        assertFalse(ProfileManager.getProfileNames().contains("Travel"));
        assertEquals(-1, rowOf((ListView) main.findViewById(R.id.id_bsMain_ProfileList), "Travel"));

        // Reset activates the default-settings profile, so that profile has to exist first.
        new com.lantavia.smartbattery.logic.ProfileManager().addProfile(app, prefs, "bdt.profile.default.settings", true);
        ServiceTest.settle();
        shadowOf(main).clickMenuItem(R.id.id_menu_reset);
        ServiceTest.settle();
        assertEquals("bdt.profile.default.settings", ProfileManager.getActiveProfile());
        shadowOf(main).clickMenuItem(R.id.id_menu_settings);
        assertEquals(BatterySaverSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    BatterySaverMain openWithWifiChangedOutside() throws Exception {
        // Wi-Fi is on when the home profile is applied and is switched off behind the app's back.
        // The sleep of 2.3 seconds plus a settle gives the screen time to notice the difference.
        wifi.setWifiEnabled(true);
        BatterySaverMain main = open("bdt.profile.home");
        wifi.setWifiEnabled(false);
        Thread.sleep(2300);
        ServiceTest.settle();
        return main;
    }

    @Test
    public void settingsChangedOutsideOpenTheMessageDialogWithBothChoices() throws Exception {
        openWithWifiChangedOutside();
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message instanceof ProfileMessageDialog);
        // The message dialog must name Wi-Fi as the setting that changed.
        assertTrue(((TextView) message.findViewById(R.id.dialog_text)).getText().toString()
                .contains(app.getString(R.string.str_smartWifi)));
        // OK re-applies the home profile, which turns Wi-Fi back on.
        message.findViewById(R.id.dialog_ok).performClick();
        ServiceTest.settle();
        assertEquals("re-applied", "bdt.profile.home", ProfileManager.getActiveProfile());
        assertTrue(wifi.isWifiEnabled());

        wifi.setWifiEnabled(false);
        // A fresh activity sees the new outside change and shows the dialog again. Cancel keeps
        // the device state and leaves no active profile, which reads as the empty string.
        BatterySaverMain again = Robolectric.buildActivity(BatterySaverMain.class).setup().get();
        Thread.sleep(2300);
        ServiceTest.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        ServiceTest.settle();
        assertEquals("device settings kept", "", ProfileManager.getActiveProfile());
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void withoutConfirmationTheUserProfileIsAppliedSilently() throws Exception {
        prefs.putBoolean("battery.profile.changing.confirmation.dialog.skip", true);
        BatterySaverMain main = openWithWifiChangedOutside();
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(((ContextWrapper) d.getContext()).getBaseContext() == main);
        assertEquals("", ProfileManager.getActiveProfile());
    }
}
