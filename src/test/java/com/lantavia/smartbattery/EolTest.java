/*
 * Robolectric tests for the end-of-life notice and for the EULA and about pages. The notification
 * test runs the application's onCreate several times against one shared preference store. It
 * checks that the notice appears only after the EULA is accepted and stops once the EOL activity
 * has been opened from it. The notification is looked up by the hash code of its tag string.
 */
package com.lantavia.smartbattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import settings.PreferenceStore;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EolTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eolNotificationIsPostedUntilOpenedFromIt() {
        // Casts the Robolectric application, so the application class must be TuneupApplication;
        // onCreate is then called directly to re-run the startup check.
        TuneupApplication tuneup = (TuneupApplication) app;
        tuneup.onCreate();
        assertNull("no notice before the EULA", shadowOf(notifications).getNotification("privacy_advisor_eol".hashCode()));

        PreferenceStore prefs = new PreferenceStore(app);
        prefs.putBoolean("eula.accepted", true);
        tuneup.onCreate();
        assertNotNull(shadowOf(notifications).getNotification("privacy_advisor_eol".hashCode()));

        // The start_from_notification extra is what sets EOL_NOTIFICATION_SHOWED; the next test
        // opens the activity without it, and the flag stays false.
        Intent fromNotification = new Intent(app, EolActivity.class).putExtra("start_from_notification", true);
        Robolectric.buildActivity(EolActivity.class, fromNotification).setup();
        assertTrue(prefs.getBoolean("EOL_NOTIFICATION_SHOWED"));

        // Cancelling first proves that the final onCreate posts nothing new, rather than the old
        // notice simply lingering.
        notifications.cancelAll();
        tuneup.onCreate();
        assertNull(shadowOf(notifications).getNotification("privacy_advisor_eol".hashCode()));
    }

    @Test
    public void eolActivityShowsOfferOpensStoreAndCloses() {
        ActivityController<EolActivity> controller = Robolectric.buildActivity(EolActivity.class).setup();
        EolActivity activity = controller.get();
        String message = ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString();
        assertTrue(message.contains(activity.getString(R.string.app_name)));
        assertFalse(new PreferenceStore(app).getBoolean("EOL_NOTIFICATION_SHOWED"));

        activity.findViewById(R.id.btnGetOffer).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The offer button must start an ACTION_VIEW intent on a market details URI.
        assertTrue(market.getDataString().startsWith("market://details?id=com.lantavia.security"));

        activity.findViewById(R.id.imgButtonClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eulaAndAboutLoadTheirPages() {
        assertPage(Robolectric.buildActivity(EulaActivity.class).setup().get(), R.id.eula_webView, "eula_en.html");
        assertPage(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.about_webView, "about_en.html");
    }

    private void assertPage(Activity activity, int webViewId, String asset) {
        WebView page = (WebView) activity.findViewById(webViewId);
        assertEquals("file:///android_asset/" + asset, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void batteryIconsKeepTheIdsTheNotifierComputes() {
        // Pins stat_battery_1 to a fixed id and requires the level icons to be consecutive, so the
        // id for level n is that id plus n − 1.
        assertEquals(2130837543, R.drawable.stat_battery_1);
        assertEquals(2130837543 + 99, R.drawable.stat_battery_100);
    }
}
