/*
 * Robolectric tests for the BatterySaverSettings screen, with a level of 70 seeded and
 * SmartBatteryService created. The service instance is kept so that its shadow can report whether
 * the foreground notification was stopped. Each test clicks a switch or row and checks the stored
 * preference flag, the dialog shown, or the activity that was started.
 */
package com.lantavia.smartbattery.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lantavia.smartbattery.AboutActivity;
import com.lantavia.smartbattery.EulaActivity;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.ServiceTest;
import com.lantavia.smartbattery.core.SmartBatteryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import settings.PreferenceStore;
import ui.autoeconomy.ProfileMessageDialog;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverSettingsTest {

    final Application app = RuntimeEnvironment.getApplication();
    PreferenceStore prefs;
    SmartBatteryService service;

    @Before
    public void setUp() throws Exception {
        prefs = new PreferenceStore(app);
        prefs.putInt("battery.level", 70);
        // The service instance is kept here, unlike in the other test classes, so
        // shadowOf(service) can check the foreground state.
        service = Robolectric.buildService(SmartBatteryService.class).create().get();
        ServiceTest.settle();
    }

    BatterySaverSettings open() {
        return Robolectric.buildActivity(BatterySaverSettings.class).setup().get();
    }

    @Test
    public void headerShowsLevelAndEstimate() {
        BatterySaverSettings screen = open();
        // The header text may carry a percent sign and spaces, which are removed before comparing
        // with the seeded 70.
        assertEquals("70", ((TextView) screen.findViewById(R.id.id_bsMain_percentmain)).getText().toString().replace("%", "").trim());
        // The expected estimate comes from ProfileBatteryHelper at the same level, and only the
        // hours field is compared.
        Estimation est = ProfileBatteryHelper.loadProfile(app, 70);
        assertEquals(String.valueOf(est.getHours()), ((TextView) screen.findViewById(R.id.id_bsMain_EstimationHours)).getText().toString());
    }

    @Test
    public void switchesStoreTheirFlags() {
        BatterySaverSettings screen = open();
        screen.findViewById(R.id.checkLowBattery).performClick();
        assertTrue(prefs.getBoolean("battery.discharged"));
        // The first click sets skip to true and the second clears it, so the confirmation box
        // starts checked.
        screen.findViewById(R.id.id_check_confirmation_dialog).performClick();
        assertTrue("unchecked confirmation is stored as skip", prefs.getBoolean("battery.profile.changing.confirmation.dialog.skip"));
        screen.findViewById(R.id.id_check_confirmation_dialog).performClick();
        assertFalse(prefs.getBoolean("battery.profile.changing.confirmation.dialog.skip"));
    }

    @Test
    public void turningTheNotificationOffAsksFirst() throws Exception {
        BatterySaverSettings screen = open();
        CheckBox box = (CheckBox) screen.findViewById(R.id.checkInfoBattery);
        // The notification box starts checked, and turning it off asks first. Cancel leaves both
        // the box and the stored flag on.
        assertTrue(box.isChecked());
        box.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof ProfileMessageDialog);
        ask.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(box.isChecked());
        assertTrue(prefs.getBoolean("battery.systray.display"));

        box.performClick();
        // OK clears the flag and stops the foreground notification. Turning the box back on asks
        // nothing and brings the notification back.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        ServiceTest.settle();
        assertFalse(prefs.getBoolean("battery.systray.display"));
        assertTrue("notification gone", shadowOf(service).isForegroundStopped());

        box.performClick();
        ServiceTest.settle();
        assertTrue(prefs.getBoolean("battery.systray.display"));
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void rowsOpenDefaultSettingsEulaAboutAndBackCloses() throws Exception {
        // The default-settings row opens ProfileDetails by that name, so the profile is added
        // first.
        new com.lantavia.smartbattery.logic.ProfileManager().addProfile(app, prefs, "bdt.profile.default.settings", true);
        ServiceTest.settle();
        BatterySaverSettings screen = open();
        screen.findViewById(R.id.default_settings).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("bdt.profile.default.settings", details.getStringExtra("extra.profile.details.name"));
        screen.findViewById(R.id.btn_Eula).performClick();
        assertEquals(EulaActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btn_About).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // On this screen the same button id finishes the activity instead of opening a chooser.
        screen.findViewById(R.id.id_bsMain_MainContainerProfileShowButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
