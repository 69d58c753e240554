/*
 * Drives the 1x1 battery widget and follows the same flow as the big widget, triggered by
 * "bd.ActionRecieverWidget" or onUpdate. Here updateBatteryInformation writes the background,
 * profile name and estimate on every call and uses the change check only to decide whether to
 * push. The estimate comes from ProfileBatteryHelper.loadProfile, and there are no setting icons
 * or night and economy images.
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

import com.lantavia.smartbattery.core.ProfileManager;
import com.lantavia.smartbattery.core.SmartBatteryService;
import com.lantavia.smartbattery.logic.Estimation;
import com.lantavia.smartbattery.logic.ProfileBatteryHelper;
import settings.Logger;
import settings.PreferenceStore;

public class BatterySmallWidget extends AppWidgetProvider {

	/**
	 * These hold the last level and charging state pushed to the widget and are compared in
	 * updateBatteryInformation.
	 */
	private int lastLevel;
	private boolean lastCharging;

	/**
	 * Reused across calls on this instance, so views set earlier stay set.
	 */
	private RemoteViews remoteViews = new RemoteViews("com.lantavia.smartbattery",
			R.layout.widget1x1);
	private Logger logger = new Logger("WIDGET");

	@Override
	public void onEnabled(Context context) {
		BaseActivity.sendEventStatic(context, "Widgets", "SmallWidget", "onEnabled", 0);
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("bd.ActionRecieverWidget")) {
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
		// Every system update request starts SmartBatteryService before the widget is refreshed
		// from the stored values.
		context.startService(new Intent(context, SmartBatteryService.class));
		updateWidget(context, widgetman);
	}

	public void updateWidget(Context context, AppWidgetManager widgetman) {

		try {
			logger.log("onUpdate");
			PreferenceStore pref = new PreferenceStore(context);

			// Used only for logging. The displayed estimate is computed in
			// updateBatteryInformation.
			long lEstimated = pref.getLong("battery.estimated");
			int lLeft = pref.getInt("battery.level");
			boolean bCharging = pref.getBoolean("battery.charging");

			logger.log("onUpdate lEstimated = %d, lLeft = %d, bCharging = %b", lEstimated, lLeft, bCharging);

			ComponentName cmp = new ComponentName(context, BatterySmallWidget.class);
			remoteViews.setTextViewText(R.id.batteryLevelTxt, "" + lLeft);

			// The click target and updateAppWidget run only when level or charging changed since
			// the last push.
			if (updateBatteryInformation(context, remoteViews, lLeft, bCharging)) {

				Intent i = new Intent(context, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				PendingIntent pi = PendingIntent.getActivity(context, 0, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.widgetContainer, pi);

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

		if (charging) {
			remoteViews.setViewVisibility(R.id.id_widget11_charging, ImageView.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.id_widget11_charging, ImageView.INVISIBLE);
		}

		// The background, name and estimate are written to remoteViews on every call. They reach
		// the widget only if the change check below returns true.
		remoteViews.setImageViewResource(R.id.id_widget11_background,
				ProfileBatteryHelper.getBackgroundResource(level));
		String activeProfileId = ProfileManager.getActiveProfile();

		if (context != null) {
			remoteViews.setTextViewText(R.id.id_widget_profile_name,
					ProfileBatteryHelper.getProfileDisplayName(context, activeProfileId));
			// The estimate comes from ProfileBatteryHelper.loadProfile for the current level.
			Estimation estimation = ProfileBatteryHelper.loadProfile(context, level);
			remoteViews.setTextViewText(R.id.id_widget_EstimationDays,
					String.valueOf(estimation.getDays()));
			remoteViews.setTextViewText(R.id.id_widget_EstimationHours,
					String.valueOf(estimation.getHours()));
			remoteViews.setTextViewText(R.id.id_widget_EstimationMinutes,
					String.valueOf(estimation.getMinutes()));
		}

		// The change checks run after the views are filled, and they update the stored last values
		// for the next call.
		if (charging != lastCharging) {
			doUpdate = true;
			lastCharging = charging;
		}

		if (level != lastLevel) {
			doUpdate = true;
			lastLevel = level;
		}

		return doUpdate;
	}
}
