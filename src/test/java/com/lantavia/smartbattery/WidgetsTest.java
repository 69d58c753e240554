/*
 * Checks the two home-screen widget providers against stored preferences and the running service.
 * Each test sends the standard widget update broadcast and drains the main looper so the
 * registered providers run. It then reads the provider instance's private remoteViews field and
 * applies it to a FrameLayout to inspect what would be shown. setUp seeds level 55 and charging so
 * the first update has known values; later steps change the level or send a battery broadcast and
 * look again.
 */
package com.lantavia.smartbattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavia.smartbattery.core.ServiceTest;
import com.lantavia.smartbattery.core.SmartBatteryService;
import com.lantavia.smartbattery.logic.Estimation;
import com.lantavia.smartbattery.logic.ProfileBatteryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import settings.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    final Application app = RuntimeEnvironment.getApplication();
    PreferenceStore prefs;

    @Before
    public void setUp() {
        prefs = new PreferenceStore(app);
        // The first test expects exactly these values back: the text "55" and a visible charging
        // icon.
        prefs.putInt("battery.level", 55);
        prefs.putBoolean("battery.charging", true);
    }

    /**
     * A missing id makes findViewById return null and throws NullPointerException, while a
     * non-text view throws ClassCastException; either one fails the test.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The widget provider that the manifest registers for the action, as the system delivers to it. */
    BroadcastReceiver provider(Class<?> type) {
        // Searches the receivers registered with the shadow application rather than building a new
        // provider, so the instance inspected is the one the broadcast reached; when nothing
        // matches it throws AssertionError naming the class.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (type.isInstance(w.broadcastReceiver))
                return w.broadcastReceiver;
        throw new AssertionError(type.getName());
    }

    /** What the home screen shows: the provider's views applied to a host. */
    View shown(Class<?> type) {
        // Reads the provider's private remoteViews by reflection, so shown must be called after
        // requestUpdate or a service refresh has filled it.
        RemoteViews views = ReflectionHelpers.getField(provider(type), "remoteViews");
        // apply inflates the layout and replays each recorded setter onto real views, giving a
        // tree that findViewById can search.
        return views.apply(app, new FrameLayout(app));
    }

    void requestUpdate() {
        // One widget id, 1, is enough for the providers; idling the main looper delivers the
        // broadcast before returning, so callers can assert straight away.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateStartsServiceAndShowsLevelChargingProfileAndEstimate() throws Exception {
        requestUpdate();
        assertEquals(SmartBatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        View view = shown(BatterySmallWidget.class);
        assertEquals("55", text(view, R.id.batteryLevelTxt));
        assertEquals(View.VISIBLE, view.findViewById(R.id.id_widget11_charging).getVisibility());
        // With an empty name argument the helper is expected to give the label the widget shows
        // before any profile is applied.
        assertEquals(ProfileBatteryHelper.getProfileDisplayName(app, ""), text(view, R.id.id_widget_profile_name));
        // The estimate is recomputed with the same helper at level 55, so the test does not
        // hardcode a number of hours.
        Estimation est = ProfileBatteryHelper.loadProfile(app, 55);
        assertEquals(String.valueOf(est.getHours()), text(view, R.id.id_widget_EstimationHours));

        // A service must exist before a profile is applied; settle waits for the applier so night
        // mode is active before the next update.
        Robolectric.buildService(SmartBatteryService.class).create();
        com.lantavia.smartbattery.ProfileManager.applyProfile(app, "bdt.profile.night.mode");
        ServiceTest.settle();
        // Moving to 56 lets the big widget's text prove it was redrawn after the profile switch
        // and not left over from the first update.
        prefs.putInt("battery.level", 56);
        requestUpdate();
        View bigView = shown(BatteryBigWidget.class);
        assertEquals(app.getString(R.string.str_bsMain_ProfileNightMode), text(bigView, R.id.id_widget41_profile_name));
        est = ProfileBatteryHelper.loadProfile(app, 56);
        assertEquals("56", text(bigView, R.id.batteryLevelTxt));
        assertEquals(String.valueOf(est.getMinutes()), text(bigView, R.id.id_widget41_EstimationMinutes));
        // getCreatedFromResId tells which drawable resource was set: the night mode icon must be
        // in its on state while the bs icon stays off.
        assertEquals(R.drawable.profile_widget_nm_on, shadowOf(((ImageView) bigView.findViewById(R.id.id_widget41_nm)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.profile_widget_bs_off, shadowOf(((ImageView) bigView.findViewById(R.id.id_widget41_bs)).getDrawable()).getCreatedFromResId());
        assertTrue(((ImageView) bigView.findViewById(R.id.id_widget41_smart_wifi)).getDrawable() != null);
    }

    @Test
    public void serviceRefreshRedrawsOnChangeAndTapOpensTheApp() throws Exception {
        requestUpdate();
        Robolectric.buildService(SmartBatteryService.class).create();
        // A discharging reading of 33 of 100 replaces the seeded 55 and charging; both widgets
        // must show it with no second update request.
        app.sendBroadcast(ServiceTest.battery(33, 100, false));
        ServiceTest.settle();
        View small = shown(BatterySmallWidget.class);
        assertEquals("33", text(small, R.id.batteryLevelTxt));
        // INVISIBLE, not GONE, is the state expected when not charging.
        assertEquals(View.INVISIBLE, small.findViewById(R.id.id_widget11_charging).getVisibility());
        View big = shown(BatteryBigWidget.class);
        assertEquals("33", text(big, R.id.batteryLevelTxt));

        // performClick fires the pending intent attached to the container, which Robolectric
        // records as a started activity; getNextStartedActivity consumes it, so the second check
        // sees only the big widget's launch.
        small.findViewById(R.id.widgetContainer).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        big.findViewById(R.id.bigWidgetContainer).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
