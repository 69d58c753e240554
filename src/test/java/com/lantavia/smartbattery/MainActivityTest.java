/*
 * Robolectric tests of the launch path. On a fresh install, MainActivity shows the EULA; refusing
 * finishes it without consent. Accepting stores consent, starts SmartBatteryService, and starts
 * WelcomeDialog before BatterySaverMain. With consent already stored and first run off, it goes
 * straight to the service and the main screen.
 */
package com.lantavia.smartbattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.lantavia.smartbattery.core.SmartBatteryService;
import com.lantavia.smartbattery.logic.BatterySaverMain;
import com.lantavia.smartbattery.logic.WelcomeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import settings.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallShowsEulaAndRefuseCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) activity.findViewById(R.id.eula_webView);
        assertEquals("file:///android_asset/eula_en.html", shadowOf(page).getLastLoadedUrl());
        activity.findViewById(R.id.btn_refuseEula).performClick();
        assertTrue(activity.isFinishing());
        // Refusing leaves eula.accepted false, the same value a fresh install reads.
        assertEquals(false, new PreferenceStore(app).getBoolean("eula.accepted"));
    }

    @Test
    public void acceptStoresConsentStartsServiceMainScreenAndWelcome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.anonimousCheck)).setChecked(true);
        activity.findViewById(R.id.btn_acceptEula).performClick();

        PreferenceStore prefs = new PreferenceStore(app);
        assertTrue(prefs.getBoolean("eula.accepted"));
        assertTrue(prefs.getBoolean("acra.aprooved"));
        assertEquals(SmartBatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity returns starts in order, so the welcome page must be started
        // before the main screen.
        Intent welcome = shadow.getNextStartedActivity();
        assertEquals(WelcomeDialog.class.getName(), welcome.getComponent().getClassName());
        assertEquals(BatterySaverMain.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The captured intent is replayed to build the welcome page, and its next button alone
        // must finish it.
        WelcomeDialog page = Robolectric.buildActivity(WelcomeDialog.class, welcome).setup().get();
        page.findViewById(R.id.welcome_btn_next).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToServiceAndMainScreen() {
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.putBoolean("eula.accepted", true);
        // Setting first run to false is what suppresses the welcome page, which the empty queue
        // below confirms.
        prefs.putBoolean("application.first.run", false);
        // Only create is run, so the service start and the redirect must both happen in onCreate.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(SmartBatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BatterySaverMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
