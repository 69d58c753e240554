/*
 * Drives a 4x1 home-screen widget showing the battery level, a charging icon, a remaining-time
 * estimate for the active profile and icons for that profile's settings. Refreshes arrive through
 * onUpdate, which also starts SmartBatteryService, or through the "bd.ActionRecieverBigWidget"
 * broadcast. Both call updateWidget, which reads level and charging from the preference store and
 * pushes the views only when updateBatteryInformation reports a change against lastLevel and
 * lastCharging.
 */
package com.lantavia.smartbattery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.lantavia.smartbattery.core.PowerSettingsController;
import com.lantavia.smartbattery.core.ProfileManager;
import com.lantavia.smartbattery.core.SmartBatteryService;
import com.lantavia.smartbattery.logic.BatteryEstimator;
import com.lantavia.smartbattery.logic.Estimation;
import com.lantavia.smartbattery.logic.ProfileBatteryHelper;
import settings.KeyedStore;
import settings.Logger;
import settings.PreferenceStore;

public class BatteryBigWidget extends AppWidgetProvider {

	/**
	 * These hold the values last pushed. When the system creates a fresh receiver for a broadcast
	 * they start at 0 and false, so that first comparison is made against those defaults.
	 */
	private int lastLevel;
	private boolean lastCharging;

	/**
	 * Built once per provider instance and changed in place. Values set by earlier calls stay in
	 * it and are resent with the next push.
	 */
	private RemoteViews remoteViews = new RemoteViews("com.lantavia.smartbattery",
			R.layout.widget4x1);
	private Logger logger = new Logger("WIDGET");

	@Override
	public void onEnabled(Context context) {
		BaseActivity.sendEventStatic(context, "Widgets", "BigWidget", "onEnabled", 0);
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only this custom action triggers a refresh here. Every intent still reaches
		// super.onReceive, which dispatches the standard widget callbacks such as onUpdate and
		// onEnabled.
		if (intent.getAction().equals("bd.ActionRecieverBigWidget")) {
			logger.log("onReceive");
			AppWidgetManager widgetman = null;
			try {
				widgetman = AppWidgetManager.getInstance(context.getApplicationContext());
			} catch (Exception exc) {
				logger.logError(exc);
			}

			if (widgetman != null) {
				updateWidget(context, widgetman);
			}
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager widgetman, int[] appWidgetIds) {
		logger.log("onUpdate");
		context.startService(new Intent(context, SmartBatteryService.class));
		updateWidget(context, widgetman);
	}

	public void updateWidget(Context context, AppWidgetManager widgetman) {

		try {
			logger.log("onUpdate");
			PreferenceStore pref = new PreferenceStore(context);

			// lEstimated is used only in the log line below. The estimate shown on the widget
			// comes from BatteryEstimator.
			long lEstimated = pref.getLong("battery.estimated");
			int lLeft = pref.getInt("battery.level");
			boolean bCharging = pref.getBoolean("battery.charging");

			logger.log("onUpdate lEstimated = %d, lLeft = %d, bCharging = %b", lEstimated, lLeft, bCharging);

			ComponentName cmp = new ComponentName(context, BatteryBigWidget.class);
			remoteViews.setTextViewText(R.id.batteryLevelTxt, "" + lLeft);

			// Nothing reaches the home screen unless level or charging changed. For example, a
			// stored 57% and not charging, against a last 57 and false, returns false and no
			// update is sent.
			if (updateBatteryInformation(context, remoteViews, lLeft, bCharging)) {

				Intent i = new Intent(context, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for every
				// push and refreshes its contents.
				PendingIntent pi = PendingIntent.getActivity(context, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.bigWidgetContainer, pi);

				widgetman.updateAppWidget(cmp, remoteViews);
			}
		} catch (Exception exc) {

		}
	}

	protected boolean updateBatteryInformation(Context context, RemoteViews remoteViews, int level,
			boolean charging) {
		logger.log("updateBatteryInformation lastLevel = %d, nowLevel = %d", lastLevel, level);
		logger.log("updateBatteryInformation lastCharging = %b, nowCharging = %b", lastCharging,
				charging);

		boolean doUpdate = false;

		// Visibility is set on every call, but it reaches the widget only when the change check
		// returns true.
		if (charging) {
			remoteViews.setViewVisibility(R.id.id_widget41_charging, ImageView.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.id_widget41_charging, ImageView.INVISIBLE);
		}

		if (charging != lastCharging) {
			doUpdate = true;
			lastCharging = charging;
		}

		if (level != lastLevel) {
			doUpdate = true;
			lastLevel = level;
		}

		if (doUpdate) {
			remoteViews.setImageViewResource(R.id.id_widget41_background,
					ProfileBatteryHelper.getBackgroundResource(level));
			String activeProfileId = ProfileManager.getActiveProfile();

			if (context != null) {
				remoteViews.setTextViewText(R.id.id_widget41_profile_name, ProfileBatteryHelper
						.getProfileDisplayName(context, activeProfileId));

				KeyedStore activeProfile = ProfileManager.getProfile(ProfileManager
						.getActiveProfile());

				// If ProfileManager holds no profile for the active id, a profile is built from
				// the device's current settings. Each code in KeyedStore.codes is read through
				// this package's ProfileManager and PowerSettingsController, and each value must
				// be an Integer for the cast to hold.
				if (activeProfile == null) {
					com.lantavia.smartbattery.ProfileManager pa = new com.lantavia.smartbattery.ProfileManager(context, new PowerSettingsController(
							context));
					activeProfile = new KeyedStore();

					for (int keyCode : KeyedStore.codes) {
						activeProfile.putValue(keyCode, (Integer) pa.getSetting(keyCode));
					}
				}

				BatteryEstimator estimator = new BatteryEstimator();
				// The estimate for the current level under that profile is shown split into days,
				// hours and minutes.
				Estimation estimation = estimator.estimate(level, activeProfile);

				remoteViews.setTextViewText(R.id.id_widget41_EstimationDays,
						String.valueOf(estimation.getDays()));
				remoteViews.setTextViewText(R.id.id_widget41_EstimationHours,
						String.valueOf(estimation.getHours()));
				remoteViews.setTextViewText(R.id.id_widget41_EstimationMinutes,
						String.valueOf(estimation.getMinutes()));
				// Each icon uses one numeric code both to choose its icon and to read the profile
				// value: 0 feeds smart_wifi, 2 mobdata, 3 sync, 1 apps, 4 display and 10 sounds.
				remoteViews.setImageViewResource(R.id.id_widget41_smart_wifi, ProfileBatteryHelper
						.getProfileIconResource(0, activeProfile.getValue(0)));
				remoteViews.setImageViewResource(R.id.id_widget41_smart_mobdata, ProfileBatteryHelper
						.getProfileIconResource(2, activeProfile.getValue(2)));
				remoteViews.setImageViewResource(R.id.id_widget41_smart_sync, ProfileBatteryHelper
						.getProfileIconResource(3, activeProfile.getValue(3)));
				remoteViews.setImageViewResource(R.id.id_widget41_smart_apps, ProfileBatteryHelper
						.getProfileIconResource(1, activeProfile.getValue(1)));
				remoteViews.setImageViewResource(R.id.id_widget41_smart_display, ProfileBatteryHelper
						.getProfileIconResource(4, activeProfile.getValue(4)));
				remoteViews.setImageViewResource(R.id.id_widget41_smart_sounds, ProfileBatteryHelper
						.getProfileIconResource(10, activeProfile.getValue(10)));
			}

			// Update night mode and economy status images
			if (ProfileManager.isProfileActive("bdt.profile.night.mode")) {
				remoteViews.setImageViewResource(R.id.id_widget41_nm,
						R.drawable.profile_widget_nm_on);
			} else {
				remoteViews.setImageViewResource(R.id.id_widget41_nm,
						R.drawable.profile_widget_nm_off);
			}

			// Like the night-mode image above, this is refreshed even when context is null, since
			// it depends only on ProfileManager.
			if (ProfileManager.isProfileActive("bdt.profile.economy")) {
				remoteViews.setImageViewResource(R.id.id_widget41_bs,
						R.drawable.profile_widget_bs_on);
			} else {
				remoteViews.setImageViewResource(R.id.id_widget41_bs,
						R.drawable.profile_widget_bs_off);
			}
		}

		// The caller uses this result to decide whether to attach the click intent and push the
		// views.
		return doUpdate;
	}
}
