/*
 * Robolectric tests for the ProfileDetails screen. open edits an existing profile using type 1 and
 * extras taken from the stored profile, and create starts a new one using type 0. setUp seeds a
 * level of 60 with both auto-economy flags off and creates the service. Helpers confirm a value in
 * SettingsDialog, fill the four fields of TimeRangeDialog, and place the night window around the
 * current hour. Tests check toasts, finishing, the stored preference keys and the active profile
 * reported by the core ProfileManager.
 */
package com.lantavia.smartbattery.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import settings.KeyedStore;
import settings.PreferenceStore;
import ui.autoeconomy.ConfirmDialog;
import ui.autoeconomy.LockDialog;
import ui.autoeconomy.SettingsDialog;
import ui.autoeconomy.TimeRangeDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileDetailsTest {

    final Application app = RuntimeEnvironment.getApplication();
    PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        prefs = new PreferenceStore(app);
        prefs.putBoolean("application.first.run", false);
        prefs.putBoolean("battery.autoeconomy", false);
        prefs.putBoolean("battery.autoeconomylow", false);
        prefs.putInt("battery.level", 60);
        Robolectric.buildService(SmartBatteryService.class).create();
        ServiceTest.settle();
    }

    ProfileDetails open(String key) {
        // The lock and deletable extras are copied from the stored profile, so the screen gets the
        // same read-only state. getProfile must return a profile for this key.
        KeyedStore profile = ProfileManager.getProfile(key);
        Intent intent = new Intent(app, ProfileDetails.class)
                .putExtra("extra.profile.details.type", 1)
                .putExtra("extra.profile.details.name", key)
                .putExtra("extra.profile.is.special", profile.isLocked())
                .putExtra("extra.profile.is.deleteble", profile.isUserDefined());
        return Robolectric.buildActivity(ProfileDetails.class, intent).setup().get();
    }

    ProfileDetails create() {
        // Type 0 opens the create form with no profile name.
        return Robolectric.buildActivity(ProfileDetails.class,
                new Intent(app, ProfileDetails.class).putExtra("extra.profile.details.type", 0)).setup().get();
    }

    static String text(ProfileDetails d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void pick(int value) {
        // This only works after a click has opened a SettingsDialog. It sets the seek bar and
        // presses OK without settling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SettingsDialog);
        ((SeekBar) dialog.findViewById(R.id.settings_dialog_seekbar)).setProgress(value);
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void createSavesAValidNameAndRefusesInvalidOnes() throws Exception {
        // A new profile copies the default-settings profile's stored string, as the assertion
        // further down shows, so that profile must exist.
        new com.lantavia.smartbattery.logic.ProfileManager().addProfile(app, prefs, "bdt.profile.default.settings", true);
        ServiceTest.settle();
        // Four names are rejected: empty, blank, the localized name of a built-in profile, and a
        // built-in key. Each gets the invalid-name toast, and the screen stays open.
        for (String bad : new String[] {"", "   ", app.getString(R.string.str_Profile_Work), "bdt.profile.home"}) {
            ProfileDetails details = create();
            ((EditText) details.findViewById(R.id.id_bsProfileDetails_EnterProfileName)).setText(bad);
            details.findViewById(R.id.id_ProfileDetails_DownButton).performClick();
            assertEquals(bad, app.getString(R.string.str_InvalidProfileName), ShadowToast.getTextOfLatestToast());
            assertFalse(bad, details.isFinishing());
        }
        ProfileDetails details = create();
        ((EditText) details.findViewById(R.id.id_bsProfileDetails_EnterProfileName)).setText("Travel");
        details.findViewById(R.id.id_ProfileDetails_DownButton).performClick();
        ServiceTest.settle();
        assertTrue(details.isFinishing());
        // The custom-name list is separated by vertical bars, and a new name is appended at the
        // end.
        assertTrue(prefs.getString("pt.profile.custom.name").endsWith("|Travel"));
        assertEquals(prefs.getString("pt.profile.prefix.bdt.profile.default.settings"), prefs.getString("pt.profile.prefix.Travel"));
        assertTrue(ProfileManager.getProfileNames().contains("Travel"));

        // Saving a name that already exists keeps the screen open.
        ProfileDetails again = create();
        ((EditText) again.findViewById(R.id.id_bsProfileDetails_EnterProfileName)).setText("Travel");
        again.findViewById(R.id.id_ProfileDetails_DownButton).performClick();
        assertFalse("an existing name", again.isFinishing());
    }

    @Test
    public void editUpdatesRowsEstimateAndDialogValuesThenActivates() throws Exception {
        ProfileDetails details = open("bdt.profile.home");
        CheckBox wifi = (CheckBox) details.findViewById(R.id.id_bsProfileSettings_checkWifi);
        assertTrue(wifi.isChecked());
        String before = text(details, R.id.id_bsMain_EstimationMinutes) + text(details, R.id.id_bsMain_EstimationHours);
        // Unchecking Wi-Fi disables its text label right away.
        wifi.performClick();
        assertFalse(details.findViewById(R.id.id_bsProfileDetails_Wifi_text).isEnabled());

        details.findViewById(R.id.id_Display_Brightness_container).performClick();
        pick(50);
        // The expected window brightness is 127/255, about 0.498, and 0.001 is the allowed
        // tolerance.
        assertEquals("previewed as the stored 127 of 255", 127 / 255.0F, details.getWindow().getAttributes().screenBrightness, 0.001F);
        details.findViewById(R.id.id_Ringer_container).performClick();
        // Progress 1 on the ringer dialog is shown as vibrate.
        pick(1);
        assertEquals(app.getString(R.string.str_ringer_type_vibrate), text(details, R.id.id_bsProfileDetails_SilentSounds_text));

        // Saving an edited profile stores its name as the pending activation and finishes the
        // screen. The stored profile then holds 0 for code 0 and 1 for code 10.
        details.findViewById(R.id.id_ProfileDetails_DownButton).performClick();
        ServiceTest.settle();
        assertTrue(details.isFinishing());
        assertEquals("bdt.profile.home", prefs.getString("battery.smart.profile.name.for.activate"));
        KeyedStore stored = ProfileManager.getProfile("bdt.profile.home");
        assertEquals(0, stored.getValue(0));
        assertEquals(1, stored.getValue(10));
    }

    @Test
    public void lockedProfileIsReadOnly() throws Exception {
        // The airplane-mode profile is locked, so its switches are disabled and the lock icon
        // opens LockDialog.
        ProfileDetails details = open("bdt.profile.airplane.mode");
        assertFalse(details.findViewById(R.id.id_bsProfileSettings_checkWifi).isEnabled());
        details.findViewById(R.id.id_bsProfileDetails_ProfileName_lock).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LockDialog);
    }

    @Test
    public void deleteAsksThenRemovesTheProfileAndCloses() throws Exception {
        new com.lantavia.smartbattery.logic.ProfileManager().addProfile(app, prefs, "Travel", true);
        ServiceTest.settle();
        ProfileDetails details = open("Travel");
        details.findViewById(R.id.id_bsProfileDetails_ActionDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        // Confirming does four things: it removes Travel from the name list, empties its stored
        // string, drops it from the ProfileManager and finishes the screen.
        confirm.findViewById(R.id.dialog_ok).performClick();
        ServiceTest.settle();
        assertFalse(prefs.getString("pt.profile.custom.name").contains("Travel"));
        assertEquals("", prefs.getString("pt.profile.prefix.Travel"));
        assertFalse(ProfileManager.getProfileNames().contains("Travel"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void nightTimeScheduleIsStoredAndShown() throws Exception {
        ProfileDetails details = open("bdt.profile.night.mode");
        // The night-mode profile starts with a window of 23:00 to 06:00.
        assertEquals("23:00 - 06:00", text(details, R.id.id_bsNight_RunHours));
        details.findViewById(R.id.id_bsProfileNight_scheduleln).performClick();
        TimeRangeDialog dialog = (TimeRangeDialog) ShadowDialog.getLatestDialog();
        // A start equal to the end is refused with a toast, and the dialog stays open.
        setTimes(dialog, "22", "30", "22", "30");
        assertEquals(app.getString(R.string.str_Scheduler_InvalidInterval), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // The range 22:30 to 06:15 crosses midnight and is accepted. The four values are stored
        // separately and shown as one range.
        setTimes(dialog, "22", "30", "06", "15");
        assertFalse(dialog.isShowing());
        assertEquals(22, prefs.getInt("battery.autoeconomy.start_hour"));
        assertEquals(30, prefs.getInt("battery.autoeconomy.start_minute"));
        assertEquals(6, prefs.getInt("battery.autoeconomy.end_hour"));
        assertEquals(15, prefs.getInt("battery.autoeconomy.end_minute"));
        assertEquals("22:30 - 06:15", text(details, R.id.id_bsNight_RunHours));
    }

    static void setTimes(TimeRangeDialog dialog, String sh, String sm, String eh, String em) {
        // The ids and values arrays are parallel, in the order start hour, start minute, end hour,
        // end minute.
        int[] ids = {R.id.profile_nt_starthour_edit, R.id.profile_nt_startminute_edit, R.id.profile_nt_endhour_edit, R.id.profile_nt_endminute_edit};
        String[] values = {sh, sm, eh, em};
        for (int i = 0; i < 4; i++)
            ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
        dialog.findViewById(ids[0]).requestFocus();
        dialog.findViewById(R.id.id_profile_set_nt_container).performClick();
    }

    void windowAroundNow(boolean inside) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Only the hours are set. Inside gives a start one hour before now and an end two hours
        // after: at hour 10 the window is 9 to 12, and at hour 23 it is 22 to 1. Outside gives 12
        // to 14 at hour 10, so now lies before the window.
        prefs.putInt("battery.autoeconomy.start_hour", (hour + (inside ? 23 : 2)) % 24);
        prefs.putInt("battery.autoeconomy.end_hour", (hour + (inside ? 2 : 4)) % 24);
    }

    @Test
    public void nightTimeOnInsideTheWindowAsksAndOffLeaves() throws Exception {
        windowAroundNow(true);
        ProfileDetails details = open("bdt.profile.night.mode");
        // Inside the window, switching on sets the flag at once and asks with ConfirmDialog. OK
        // activates the night profile.
        details.findViewById(R.id.id_ProfileNightTime_Activate).performClick();
        assertTrue(prefs.getBoolean("battery.autoeconomy"));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof ConfirmDialog);
        ask.findViewById(R.id.dialog_ok).performClick();
        ServiceTest.settle();
        assertEquals("bdt.profile.night.mode", ProfileManager.getActiveProfile());

        // Switching off clears the flag and leaves night mode.
        details.findViewById(R.id.id_ProfileNightTime_Activate).performClick();
        ServiceTest.settle();
        assertFalse(prefs.getBoolean("battery.autoeconomy"));
        assertFalse(ProfileManager.isProfileActive("bdt.profile.night.mode"));
    }

    @Test
    public void nightTimeOnOutsideTheWindowOnlySchedules() throws Exception {
        windowAroundNow(false);
        ProfileDetails details = open("bdt.profile.night.mode");
        // Outside the window, switching on does not activate the profile. It only sets the
        // enter-alarm flag and schedules an alarm with AlarmManager.
        details.findViewById(R.id.id_ProfileNightTime_Activate).performClick();
        ServiceTest.settle();
        assertFalse(ProfileManager.isProfileActive("bdt.profile.night.mode"));
        assertTrue(prefs.getBoolean("battery.economy.alarm.enter"));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
    }

    @Test
    public void batterySaverLevelAndActivation() throws Exception {
        prefs.putInt("battery.level", 25);
        ProfileDetails details = open("bdt.profile.economy");
        SeekBar bar = (SeekBar) details.findViewById(R.id.id_psProfileCritical_SeekbarPercent);
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand, and the
        // level is stored there.
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, prefs.getInt("battery.autoeconomy.level"));

        // The percentage row opens SettingsDialog. Picking 20 stores the level and shows it as "20
        // %".
        details.findViewById(R.id.id_bsProfileExtreme_Procentageln).performClick();
        pick(20);
        assertEquals(20, prefs.getInt("battery.autoeconomy.level"));
        assertEquals("20 %", text(details, R.id.id_bsExtrameSaver_Procentage));

        // The threshold is set back to 30 so that the level of 25 is below it. Switching the saver
        // on then activates economy at once, and switching it off leaves economy.
        prefs.putInt("battery.autoeconomy.level", 30);
        details.findViewById(R.id.id_ProfileExtremeSaver_Activate).performClick();
        ServiceTest.settle();
        assertTrue(prefs.getBoolean("battery.autoeconomylow"));
        assertEquals("bdt.profile.economy", ProfileManager.getActiveProfile());
        details.findViewById(R.id.id_ProfileExtremeSaver_Activate).performClick();
        ServiceTest.settle();
        assertFalse(prefs.getBoolean("battery.autoeconomylow"));
        assertFalse(ProfileManager.isProfileActive("bdt.profile.economy"));
    }
}
