/*
 * Base class for the app's screens. onCreate builds the preference store, decodes the custom
 * background into a static bitmap that every activity in the process shares, prepares the
 * analytics tracker and locks smaller screens to portrait. Subclasses call applyBackground from
 * onResume to paint that bitmap. The track helpers all pass through sendEvent, which sends nothing
 * unless the static trackingEnabled flag has been set through setTrackingEnabled. sendEventStatic
 * offers the same for callers without an activity, such as the widgets, by looking up a tracker on
 * every call.
 */
package com.lantavia.smartbattery;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import settings.PreferenceStore;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class BaseActivity extends Activity {

	private GoogleAnalytics trackerManager;
	private Tracker tracker;
	/**
	 * True only after initTracker has obtained a tracker. sendEvent requires it, and stopTracking
	 * clears it until the next onResume.
	 */
	private boolean trackerReady = false;

	/**
	 * Static, so one setTrackingEnabled call affects every activity and sendEventStatic. It
	 * defaults to false, so nothing is sent until it is set.
	 */
	protected static boolean trackingEnabled;

	/**
	 * Stays null until onCreate runs, which is why applyBackground accepts a null store and builds
	 * its own.
	 */
	protected PreferenceStore settings = null;

	protected final String defaultBackgroundKey = "main_background_bs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new PreferenceStore(this);
		// Because the bitmap is static, only the first activity created while it is null decodes
		// it, and later activities reuse it. A background changed afterwards is not picked up here
		// unless loadBackground is called again.
		if (backgroundBitmap == null)
			loadBackground(settings);
		initTracker();
		// isTabletLayout is true for large and xlarge screens. Every other size is forced to
		// portrait.
		if (!isTabletLayout()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Runs on every resume so the tracker is bound to the activity now in front. This also
		// re-arms trackerReady after stopTracking cleared it.
		initTracker();
		super.onResume();
	}

	private void initTracker() {
		if (trackingEnabled) {
			// Cleared first, so a failed lookup leaves sendEvent disabled even if an older tracker
			// object is still in the field.
			trackerReady = false;
			EasyTracker.getInstance().setContext(this);
			trackerManager = GoogleAnalytics.getInstance(this);
			if (trackerManager != null) {
				tracker = trackerManager.getTracker("UA-XXXXXXX-XX");
				if (tracker != null)
					trackerReady = true;
			}
		}
	}

	protected int orientation = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The instance state is not saved
	}

	private static Bitmap backgroundBitmap = null;

	/**
	 * Returns early, leaving the current bitmap untouched, when the stored path is null, empty or
	 * contains "main_background_bs". Otherwise it recycles the old bitmap and decodes the file. On
	 * OutOfMemoryError it requests a GC and retries once. A second failure, or a file decodeFile
	 * cannot read, leaves the field null, so applyBackground falls back to the plain color.
	 */
	public static void loadBackground(PreferenceStore pref) {
		String backgroundPath = pref.getString("bdt.settings.background");
		if (backgroundPath == null || backgroundPath.equals("") || backgroundPath.length() <= 0
				|| backgroundPath.contains("main_background_bs")) {
			return;
		}

		if (backgroundBitmap != null)
			backgroundBitmap.recycle();

		try {
			backgroundBitmap = BitmapFactory.decodeFile(backgroundPath);
		} catch (OutOfMemoryError oom) {
			System.gc();
			try {
				backgroundBitmap = BitmapFactory.decodeFile(backgroundPath);
			} catch (OutOfMemoryError oom2) {
				backgroundBitmap = null;
			}
		}
	}

	/**
	 * Draws the shared bitmap only when the custom-background flag is on, the stored path is
	 * non-empty, the view exists and a bitmap is loaded. Every other case ends at the color
	 * resource, which dereferences bgView, so callers pass a non-null view.
	 */
	public static void applyBackground(Context context, PreferenceStore pref, View bgView) {
		if (pref == null)
			pref = new PreferenceStore(context);

		if (pref.getBoolean("bdt.settings.custom.background")) {
			String backgroundPath = pref.getString("bdt.settings.background");

			if (backgroundPath != null && !backgroundPath.equals("") && backgroundPath.length() > 0
					&& bgView != null && backgroundBitmap != null) {
				Drawable d = new BitmapDrawable(context.getResources(), backgroundBitmap);
				// Alpha runs from 0 to 255, so 60 draws the image at about 24% opacity over the
				// view.
				d.setAlpha(60);
				bgView.setBackgroundDrawable(d);
				return;
			}
		}
		bgView.setBackgroundResource(R.color.profile_bk_main);
	}

	protected String getPageUrl(String path) {
		return "file:///android_asset/" + path + "_en.html";
	}

	/**
	 * Returns false when no view with that id exists in the current layout.
	 */
	protected boolean isCheckBoxChecked(int resId) {
		CheckBox anon = (CheckBox) findViewById(resId);
		if (anon != null)
			return anon.isChecked();
		return false;
	}

	protected void startTracking() {
		if (trackingEnabled) {
			EasyTracker.getInstance().activityStart(this);
			// In this analytics API the dispatch period is given in seconds, so queued hits are
			// sent every 30 seconds.
			GAServiceManager.getInstance().setDispatchPeriod(30);
		}
	}

	protected void stopTracking() {
		if (trackingEnabled) {
			EasyTracker.getInstance().activityStop(this);
			trackerReady = false;
		}
	}

	/**
	 * Sends only when tracking is enabled, initTracker succeeded and the tracker is non-null. Any
	 * exception is swallowed, so analytics failures never reach the caller. The int value is
	 * widened to the long the API takes.
	 */
	protected void sendEvent(String category, String action, String opt_label, int opt_value) {
		try {
			if (trackingEnabled && trackerReady && tracker != null)
				tracker.sendEvent(category, action, opt_label, ((long) opt_value));
		} catch (Exception e) {

		}
	}

	protected void trackClick(String name) {
		sendEvent("Clicks", "Button", name, 0);
	}

	protected void trackSwitch(String name, boolean value) {
		// The switch state travels as the event value: true is sent as 1 and false as 0.
		sendEvent("Switch", "Button", name, value ? 1 : 0);
	}

	protected void trackException(String name) {
		sendEvent("Exceptions", "Activity", name, 0);
	}

	protected void trackProfile(String name, String profile) {
		try {
			sendEvent("Profiles", name, profile, 0);
		} catch (Exception e) {

		}
	}

	public void trackMainSetting(String name, int value) {
		try {
			sendEvent("MainSettings", "Switch", name, value);
		} catch (Exception e) {
		}
	}

	protected void trackSmartOptimization(String name, boolean value) {
		try {
			sendEvent("Smart Optimization", "Button", name, value ? 1 : 0);

		} catch (Exception e) {
		}
	}

	protected void sendEventSafely(String category, String action, String opt_label, int opt_value) {
		try {
			sendEvent(category, action, opt_label, opt_value);
		} catch (Exception e) {
		}
	}

	protected void trackMenuItem(String itemName) {
		try {
			sendEvent("Menu Usage", "Clicked On Menu Item", itemName, 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Has no cached tracker or readiness flag. Each call sets the EasyTracker context and fetches
	 * the tracker again, then sends the event and ignores any exception.
	 */
	public static void sendEventStatic(Context context, String category, String action,
			String opt_label, int opt_value) {
		if (trackingEnabled) {
			Tracker tracker = null;
			EasyTracker.getInstance().setContext(context);
			GoogleAnalytics trackerManager = GoogleAnalytics.getInstance(context);
			if (trackerManager != null) {
				tracker = trackerManager.getTracker("UA-XXXXXXX-XX");
				if (tracker != null) {
					try {
						tracker.sendEvent(category, action, opt_label, ((long) opt_value));
					} catch (Exception e) {
					}
				}
			}
		}
	}

	protected void setTrackingEnabled(boolean enabled) {
		trackingEnabled = enabled;
	}

	/**
	 * Masks the screen-size bits of the configuration. isLarge matches xlarge and isNormal matches
	 * large, so small and normal screens return false.
	 */
	private boolean isTabletLayout() {
		boolean bRet = false;

		boolean isLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isNormal = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (isLarge || isNormal)
			bRet = true;

		return bRet;

	}
}
