/*
 * Builds and posts status-bar notifications that use custom RemoteViews layouts. showNotification
 * posts a general message that opens either a given activity or the wireless settings screen and
 * disappears when tapped. showBatteryNotification posts an ongoing battery status entry, and
 * buildBatteryNotification builds the same kind of entry without posting it, always targeting
 * MainActivity. The constructor first probes the title text color of a platform-styled
 * notification by inflating a sample one and searching its view tree, then stores the result in
 * textColor.
 */
package settings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lantavia.smartbattery.MainActivity;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.logic.ProfileBatteryHelper;

public class BatteryNotifier {
	
	private Context context;
	/**
	 * Stays null until the color probe runs; after initTextColor it is always non-null.
	 */
	private Integer textColor = null;
	/**
	 * Marker set as the sample notification's title, so captureTextColor can recognise that
	 * TextView by its text alone.
	 */
	private final String sampleText =  "SOME_SAMPLE_TEXT";
	
	public BatteryNotifier(Context context) {
		this.context = context;
		initTextColor();
	}

	/**
	 * Posting with an id already in use replaces that notification. When wirelessAction is true
	 * the activity argument is not used.
	 */
	public void showNotification(String title, String mesage, int id,
			Class activity, boolean wirelessAction) {

		NotificationManager notiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis(); // notification time
		Notification notif = new Notification(R.drawable.notification, title,
				when);

		// Add activity

		Intent intent;

		if (wirelessAction) {
			// start Wireless Settings
			intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			ComponentName cn = new ComponentName("com.android.phone",
					"com.android.phone.Settings");
			// The explicit component takes precedence over the action when the system resolves
			// this intent, so it launches that settings activity directly.
			intent.setComponent(cn);
		} else {
			intent = new Intent(context, activity);
			// With SINGLE_TOP, an activity already at the top of its task receives the intent in
			// onNewIntent, and no second instance is created.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		}

		// Request code 0 and no flags: an existing PendingIntent for an equal intent is reused as
		// it stands, since extras do not count toward equality.
		PendingIntent launchIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		// Position into the menu
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.custom_notification);

		views.setImageViewResource(R.id.custom_notification_image,
				R.drawable.icon);
		views.setTextViewText(R.id.custom_notification_title, title);
		views.setTextViewText(R.id.custom_notification_text, mesage);
		
		views.setTextColor(R.id.custom_notification_title, context.getResources().getColor(R.color.primary_text_white));
		views.setTextColor(R.id.custom_notification_text, context.getResources().getColor(R.color.primary_text_white));

		// Add extra data
		notif.contentView = views;
		notif.contentIntent = launchIntent;

		notif.flags |= Notification.FLAG_AUTO_CANCEL;

		notiManager.notify(id, notif);
	}

	
	public void showBatteryNotification(int notificationId, int batteryPercent, int hours ,int minutes ,int seconds,
			boolean isCharging, Class activity)
	{		
		String title = null;
		if(isCharging)
			title = context.getString(R.string.battery_status_charging);
		else
			title = context.getString(R.string.battery_status_discharging);
		
		// The string resource must take three integer arguments in the order hours, minutes,
		// seconds.
		String mesage = String.format(context.getString(R.string.economy_battery_time_left), hours, minutes, seconds);
		
		int iconResourceBackground = ProfileBatteryHelper.getBackgroundResource(batteryPercent);
		
		 NotificationManager notiManager = (NotificationManager)
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		long when = System.currentTimeMillis(); //notification time
		// drawable id for 1%, followed by one icon per percent
		Notification notif = new Notification(2130837543 + batteryPercent - 1, title, when);

		if (notif != null) {
			

		// Position into the menu

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.battery_notification);

		views.setImageViewResource(R.id.custom_notification_image, iconResourceBackground);
		// INVISIBLE keeps the status view's space in the layout, unlike GONE, so the text does not
		// shift when charging starts or stops.
		if(isCharging )
			views.setViewVisibility(R.id.custom_notification_battery_status, View.VISIBLE);
		else
			views.setViewVisibility(R.id.custom_notification_battery_status, View.INVISIBLE);
		views.setTextViewText(R.id.batteryLevelTxt, batteryPercent + "");
		views.setTextViewText(R.id.custom_notification_title, title);
		views.setTextViewText(R.id.custom_notification_text, mesage);
		// Keeps textColor non-null here; the two colors set below come from a fixed color
		// resource.
		ensureTextColor();
		views.setTextColor(R.id.custom_notification_title, context.getResources().getColor(R.color.primary_text_white));
		views.setTextColor(R.id.custom_notification_text, context.getResources().getColor(R.color.primary_text_white));

		// Add activity

		Intent intent = new Intent(context, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent launchIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		// Add extra data
		notif.contentView = views;
		notif.contentIntent = launchIntent;

		// Ongoing entries cannot be swiped away, and without AUTO_CANCEL they stay after a tap;
		// cancelNotification with the same id removes them.
		notif.flags |= Notification.FLAG_ONGOING_EVENT;

		notiManager.notify(notificationId, notif);

		}
	}
	

	/**
	 * Returns the notification without posting it, so the caller decides what to do with it. The
	 * small icon stays the generic one unless the percent is in range: 0 or 101 keep it, and 1 to
	 * 100 select a per-percent icon.
	 */
	public static Notification buildBatteryNotification(Context context,int batteryPercent, boolean isCharging, int hours ,int minutes ,int seconds)
	{
		Notification base = null;
		
		String title = null;
		if(isCharging)
			title = context.getString(R.string.battery_status_charging);
		else
			title = context.getString(R.string.battery_status_discharging);
		
		String mesage = String.format(context.getString(R.string.economy_battery_time_left), hours, minutes, seconds);
		
		int iconResource = R.drawable.notification;
		
		if(0 < batteryPercent && batteryPercent <= 100)
		{
			// drawable id for 1%, followed by one icon per percent
			iconResource = 2130837543 + batteryPercent - 1;
		}
		
		int iconResourceBackground = ProfileBatteryHelper.getBackgroundResource(batteryPercent);
		
		long when = System.currentTimeMillis(); //notification time
		base = new Notification(iconResource, title, when);

		if (base != null) {
			

		// Position into the menu

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.battery_notification);

		views.setImageViewResource(R.id.custom_notification_image, iconResourceBackground);
		if(isCharging )
			views.setViewVisibility(R.id.custom_notification_battery_status, View.VISIBLE);
		else
			views.setViewVisibility(R.id.custom_notification_battery_status, View.INVISIBLE);
		views.setTextViewText(R.id.batteryLevelTxt, batteryPercent + "");
		views.setTextViewText(R.id.custom_notification_title, title);
		views.setTextViewText(R.id.custom_notification_text, mesage);
		views.setTextColor(R.id.custom_notification_title, context.getResources().getColor(R.color.primary_text_white));
		views.setTextColor(R.id.custom_notification_text, context.getResources().getColor(R.color.primary_text_white));

		// Add activity

		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent launchIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		// Add extra data
		base.contentView = views;
		base.contentIntent = launchIntent;

		base.flags |= Notification.FLAG_ONGOING_EVENT;

		}
		return base;
	}
	
	/**
	 * Any exception from the service lookup or the cancel is swallowed, so an unknown id or a
	 * failure passes silently.
	 */
	public void cancelNotification(int notificationId)
	{
		try
		{
			NotificationManager notiManager = (NotificationManager)
			context.getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancel(notificationId);
		}
		catch(Exception ex)
		{
			
		}
	}
	

	/**
	 * Depth-first search for the TextView showing sampleText. On a match it stores that view's
	 * default text color and returns true. A nested ViewGroup without a match moves the search on
	 * to the siblings after it.
	 */
	private boolean captureTextColor(ViewGroup vg) {
		int childCount = vg.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			if (vg.getChildAt(i) instanceof TextView)
			{
				TextView ts = (TextView) vg.getChildAt(i);
				if(sampleText.equals(ts.getText().toString()))
				{
					// getDefaultColor takes the color for the default state from the view's
					// ColorStateList.
					textColor = ts.getTextColors().getDefaultColor();
					
					// the display metrics are read but not used
					DisplayMetrics dm = new DisplayMetrics();
					WindowManager wm = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(dm);
										
					return true;
				}
			}
			else if (vg.getChildAt(i) instanceof ViewGroup) {
				// A match deep in the tree returns true through every level, which ends the search
				// at once.
				if (captureTextColor((ViewGroup) vg.getChildAt(i)))
					return true;
			}
		}
		return false;
	}

	private void initTextColor() {
		if (textColor == null) {
			try {

				// inflate a sample notification and read the color of its title text
				Notification n = new Notification();
				// Fills contentView with the platform's standard layout and sampleText as the
				// title, so the probed color is the platform's own.
				n.setLatestEventInfo(context, sampleText, "Utest", null);
				LinearLayout l = new LinearLayout(context);
				// Inflates the RemoteViews into real views; the temporary LinearLayout serves only
				// as their parent.
				ViewGroup vg = (ViewGroup) n.contentView.apply(context, l);
				// If no view matches, textColor stays null here and the ensureTextColor call below
				// supplies the default.
				captureTextColor(vg);
				l.removeAllViews();

			} catch (Exception e) {
				textColor = android.R.color.black; // default
			}
			ensureTextColor();
		}
	}
	
	private void ensureTextColor() {
		if (textColor == null) {
			textColor = android.R.color.black; // default
		}
	}
}
