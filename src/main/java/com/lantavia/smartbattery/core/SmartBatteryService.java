/*
 * Runs as a sticky service that owns the app's battery features while it lives. onCreate loads
 * PreferenceStore, registers receivers for battery changes, status actions and profile actions,
 * and starts the profile manager and the smart modules. It then shows a foreground battery
 * notification, and onDestroy undoes these steps. Preference changes arrive through onKeyChanged,
 * and one settings store and one PowerSettingsController are shared by every module.
 */
package com.lantavia.smartbattery.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lantavia.smartbattery.MainActivity;
import com.lantavia.smartbattery.TuneupApplication;
import com.lantavia.smartbattery.logic.Estimation;
import com.lantavia.smartbattery.logic.ProfileBatteryHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import settings.BatteryNotifier;
import settings.Logger;
import settings.PreferenceListener;
import settings.PreferenceStore;

import java.util.Date;

public class SmartBatteryService extends Service implements PreferenceListener
{
	BatteryNotifier systrayNotifier;
	private Logger logger;

	private Tracker analyticsTracker;
	private GoogleAnalytics analyticsFactory;
	PreferenceStore settings;


	private boolean acraApproved = false;
	
	private SmartManager smartManager = null;

	private MobileDataManager mobDataManager = null;
	private SmartAppsManager appsManager = null;
	private SmartDisplayManager displayManager = null;
	private SmartSoundsManager soundsManager = null;
	
	ProfileManager profileSwitcher;
	/**
	 * True only after startForeground has succeeded. updateSystrayNotification uses it to choose
	 * between starting the notification and updating it, and stopNotification uses it to decide
	 * whether to leave the foreground.
	 */
	boolean foregroundActive;
	boolean lowBatteryWarningShown;
	
	@Override 
	public IBinder onBind(Intent intent) 
	{
	    // Not using IPC to send messages to service
	    return null;
	}
	

	/**
	 * Set only by initAnalytics once a tracker is obtained, and cleared by stopAnalytics.
	 * trackException sends nothing while it is false.
	 */
	private boolean analyticsEnabled = false;
	/**
	 * The order matters. settings must exist before everything that reads it, and smartController
	 * must exist before ProfileManager and initSmartModules receive it. The notification is shown
	 * last.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		logger =new Logger("Service");
		
		foregroundActive = false;
		

		settings = new PreferenceStore(this);
		settings.addListener(this);
		acraApproved = settings.getBoolean("acra.aprooved");
		
		TuneupApplication app = (TuneupApplication)getApplication();
		if (acraApproved)
		{
			startAnalytics();
		}
		
		smartController = new PowerSettingsController(this);
		
		systrayNotifier = new BatteryNotifier(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryChangedReceiver, filter);
		
		filter = new IntentFilter();
		filter.addAction("action.on.smart.status.changed");
		filter.addAction("action.show.systray.notification");
		registerReceiver(smartActionReceiver, filter);
		
		filter = new IntentFilter();
		filter.addAction("action.add.profile");
		filter.addAction("action.refresh.profile");
		filter.addAction("action.delete.profile");
		filter.addAction("action.apply.single.profile");
		filter.addAction("action.apply.profile");
		filter.addAction("action.remove.active.profile");
		registerReceiver(batteryLevelReceiver, filter);
		
		
		profileSwitcher = new ProfileManager(this, settings, smartController);
		profileSwitcher.start();
		
		instance = this;
		initSmartModules();

        updateNotification();
	}

    /**
     * Builds the foreground notification from the stored battery level and charging state, plus
     * the estimate ProfileBatteryHelper returns for that level.
     */
    private void updateNotification() {
        int bLevel = settings.getInt("battery.level");

        Estimation est = ProfileBatteryHelper.loadProfile(this, bLevel);

        boolean bCharging = settings.getBoolean("battery.charging");
        startForegroundNotification(bLevel,
                bCharging, est.getDisplayTime(),
                est.getDisplayTimeH(), est.getDisplayTimeM());
    }

	/**
	 * Uses notification id 1004, the same id that updateSystrayNotification cancels or refreshes.
	 * Any exception is swallowed and leaves foregroundActive false.
	 */
	private void startForegroundNotification(int batteryLevel, boolean charging, int displayTime, int displayTimeH, int displayTimeM)
	{
		boolean foregroundRunning = false;
		try {
			
			if(!settings.getBoolean("battery.systray.display"))
			{
				
			}
			startForeground(1004, BatteryNotifier.buildBatteryNotification(getApplicationContext(),batteryLevel, charging,  displayTime,  displayTimeH,  displayTimeM));
			foregroundRunning = true;
		} catch (Exception e) {
		}
		
		foregroundActive = foregroundRunning;
	}
	/**
	 * Leaves the foreground and removes the notification only if the foreground was started; the
	 * flag is cleared either way.
	 */
	private void stopNotification()
	{
		if(foregroundActive)
		{
			stopForeground(true);
		}
		
		foregroundActive = false;
	}
	private static SmartBatteryService instance;
	/**
	 * Despite its name, this field holds the ProfileActionReceiver that onCreate registers for the
	 * profile actions. All three receivers are built at construction, so they exist when onCreate
	 * registers them.
	 */
	private BroadcastReceiver batteryLevelReceiver = new ProfileActionReceiver(this);
	private BroadcastReceiver smartActionReceiver = new StatusActionReceiver(this);
	private BroadcastReceiver batteryChangedReceiver = new BatteryLevelReceiver(this);
	/**
	 * Unregisters the three receivers that onCreate registered, stops the profile manager and
	 * every module that was created, and detaches the preference listener.
	 */
	@Override
	public void onDestroy() 
	{
		unregisterReceiver(batteryChangedReceiver);
		unregisterReceiver(smartActionReceiver);
		unregisterReceiver(batteryLevelReceiver);
		
		profileSwitcher.stop();
		
		if(smartManager!=null)
			smartManager.stop();
		
		
			
		if(mobDataManager!=null)
			mobDataManager.stop();
		
		if(appsManager!=null)
			appsManager.shutdown();
		
		if(displayManager!=null)
			displayManager.stop();
		
		if(soundsManager!=null)
			soundsManager.stop();
	
	
		
		if(settings!=null)
			settings.removeListener(this);
		
		stopAnalytics();
		
		super.onDestroy();
		
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. The start intent
	 * and flags are not used.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    return START_STICKY;
	}
	

	/**
	 * Turning battery.autoeconomylow on clears autoEconomyLow, so updateAutoEconomy can apply the
	 * economy profile at once if the battery is already low. Turning it off keeps the flag, and
	 * then no profile changes, because both branches of updateAutoEconomy require the setting.
	 */
	@Override
	public void onKeyChanged(String key)
	{
		if(key.equals("battery.autoeconomylow"))
		{
			int batteryLevel = settings.getInt("battery.level");
			
			if(settings.getBoolean("battery.autoeconomylow"))
				autoEconomyLow = false;
			
			updateAutoEconomy(batteryLevel, settings.getBoolean("battery.charging"));
		}
		else if(key.equals("battery.autoeconomy"))
		{
			
		}
		else if(key.equals("battery.autoairplane"))
		{
			checkAirplaneSchedule();
		}
	}

	/**
	 * Records that the economy profile was applied because of low battery. This makes it apply
	 * once per low spell and be removed once when the battery recovers.
	 */
	private boolean autoEconomyLow;
	final void sendWidgetUpdate()
	{
		Intent smallWidgetIntent = new Intent();
        smallWidgetIntent.setAction("bd.ActionRecieverWidget");
        sendBroadcast(smallWidgetIntent);
        
        Intent bigWidgetIntent = new Intent();
        bigWidgetIntent.setAction("bd.ActionRecieverBigWidget");
        sendBroadcast(bigWidgetIntent);
	}
	
	/**
	 * Each module gets this service and the shared settings, and most also get smartController.
	 * smartManager must be started before updateSmartSettings, because that method calls
	 * smartManager without a null check.
	 */
	private void initSmartModules()
	{
		mobDataManager = new MobileDataManager();
		mobDataManager.setup(this, settings, smartController);
		
		appsManager = new SmartAppsManager();
		appsManager.init(this, settings);
		
		displayManager = new SmartDisplayManager();
		displayManager.setup(this, settings, smartController);
		
		soundsManager = new SmartSoundsManager();
		soundsManager.initialize(this, settings, smartController);
		
		
		smartManager = new SmartManager();
		smartManager.start(this);
		
		updateSmartSettings();
	}
	
	private PowerSettingsController smartController;
	

	/**
	 * Each update step starts a module only if it is not running and stops it only if it is, so a
	 * module is never started twice.
	 */
	final void updateSmartSettings()
	{
		if(settings.getBoolean("battery.smart.wifi.mode"))
			smartManager.activateComponent(SmartFeature.SMART_WIFI);
		else
			smartManager.deactivateComponent(SmartFeature.SMART_WIFI);
		
		if(settings.getBoolean("battery.smart.sync.main.check.mode"))
			smartManager.activateComponent(SmartFeature.SMART_SYNC);
		else
			smartManager.deactivateComponent(SmartFeature.SMART_SYNC);
		
		smartManager.restartSyncIfChanged();

        logger.log("UpdateSmartSettings");


        updateSmartMobDataState();
		
		
		updateSmartAppsState();
		
		
		updateSmartDisplayState();
		
		updateSmartSoundsState();
		

	}

	
	/**
	 * A deleted profile gets its own broadcast and every other action gets the changed broadcast.
	 * Widgets and the notification are refreshed in both cases.
	 */
	final void onProfileChanged(String actionPerformed)
	{
		if(actionPerformed.equals("action.delete.profile"))
		{
			Intent uIntent = new Intent();
	        uIntent.setAction("battery.saver.main.action.on.profile.deleted");
	        sendBroadcast(uIntent);
		}
		else
		{
			Intent uIntent = new Intent();
	        uIntent.setAction("battery.saver.main.action.on.profile.changed");
	        sendBroadcast(uIntent);
		}
		
		sendWidgetUpdate();
		updateSystrayNotification();
	}
	
	/**
	 * With the display preference off, the notification is cancelled and the service leaves the
	 * foreground. Otherwise a call made while not in the foreground starts the foreground
	 * notification, and later calls only update it. A null estimate or an exception leaves the
	 * notification unchanged.
	 */
	public void updateSystrayNotification()
	{
		if(systrayNotifier!=null)
		{
			if(!settings.getBoolean("battery.systray.display"))
			{
				systrayNotifier.cancelNotification(1004);
				stopNotification();
			}
			else
			{
				try {
						
						int bLevel = settings.getInt("battery.level");
						boolean bCharging = settings.getBoolean("battery.charging");
						
						Estimation est = ProfileBatteryHelper.loadProfile(this, bLevel);
						if(est!=null)
						{
							if(!foregroundActive)
								startForegroundNotification(bLevel,
										bCharging, est.getDisplayTime(),
										est.getDisplayTimeH(), est.getDisplayTimeM());
							else
								systrayNotifier.showBatteryNotification(
							        		1004,
							        		bLevel,
							        		est.getDisplayTime(),
							        		est.getDisplayTimeH(),
							        		est.getDisplayTimeM(),
							        		bCharging,
									 		MainActivity.class);
						}
					
				} catch (Exception e) {
				}
			}
		}
	}

	
	/**
	 * Example with battery.autoeconomy.level 15 and the setting on: at 12% and not charging, the
	 * flag is set and the economy profile applied, unless application.first.run is true. At 16% or
	 * on the charger, the flag clears and the profile is removed.
	 */
	final void updateAutoEconomy(int batteryLevel, boolean isCharging)
	{
		int minLevel = settings.getInt("battery.autoeconomy.level");
		 if(batteryLevel <=minLevel && !isCharging)
		 {
			
			 if(settings.getBoolean("battery.autoeconomylow") && !autoEconomyLow)
				{
					autoEconomyLow = true;
					
					if(!settings.getBoolean("application.first.run"))
					{
						com.lantavia.smartbattery.ProfileManager.applyProfile(this, "bdt.profile.economy");
					}
				}
			 
		 }
		 else
		 {
			 if(settings.getBoolean("battery.autoeconomylow") && autoEconomyLow)
			 {
				autoEconomyLow = false;
				com.lantavia.smartbattery.ProfileManager.removeActiveProfile(this, "bdt.profile.economy");
			 }
			 
		 }
		 
		 
		 if(isCharging || (minLevel < batteryLevel))
		 {
			 settings.putBoolean("battery.autoeconomy.low.delay.boolean", false);
		 }
		 
	}
	
	
	

	/**
	 * Compares whole hours only. If start is after end the window wraps past midnight, so start 23
	 * and end 6 match hours 23 through 5, and equal hours match nothing. Outside the window this
	 * method does nothing.
	 */
	private void checkAirplaneSchedule()
	{
		 Date dateNow = new Date();
		 int nowHour		= dateNow.getHours();
		 
		 int startHour		= settings.getInt("battery.airplane.start");
		 int endHour			= settings.getInt("battery.airplane.end");
		if(startHour <= endHour ? (nowHour >= startHour && nowHour< endHour) : (nowHour >= startHour || nowHour < endHour))
		{
			if(settings.getBoolean("battery.autoairplane"))
			{
				com.lantavia.smartbattery.ProfileManager.applySingleProfile(this, "bdt.profile.airplane.mode");
			}
			else
			{
				com.lantavia.smartbattery.ProfileManager.applySingleProfile(this, "bdt.profile.user");
			}
		}
	}
	private void updateSmartAppsState()
	{
		
		// Returns early if this is called before initSmartModules has created the module; the
		// display, sounds and mobile data helpers do the same.
		if(appsManager==null)
			return;
		
		if(settings.getBoolean("battery.smart.apps.maincheck"))
		{
			if(!appsManager.isRunning())
			{
				logger.log("UpdateSmartSettings: UpdateSmartAppsState: >>>start service");
				appsManager.start();
			}
		}
		else
		{
			if(appsManager.isRunning())
			{
				logger.log("UpdateSmartSettings: UpdateSmartAppsState: <<<stop service");
				appsManager.stop();
			}
		}
		
	}
	
	private void updateSmartSoundsState()
	{
		if(soundsManager==null)
			return;
		
		if(settings.getBoolean("battery.smart.sounds.mainckeck"))
		{
			if(!soundsManager.isRegistered())
			{
				logger.log("UpdateSmartSettings: UpdateSmartSoundsOption: >>>start service");
				soundsManager.start();
			}
				
			
			soundsManager.onProfileChanged();
		}
		else
		{
			if(soundsManager.isRegistered())
			{
				logger.log("UpdateSmartSettings: UpdateSmartSoundsOption: <<<stop service");
				soundsManager.deactivate();
			}
		}
	}
	private void updateSmartDisplayState()
	{
		if(displayManager==null)
			return;
		
		if(settings.getBoolean("battery.smart.disply.maincheck"))
		{
			if(!displayManager.isRunning())
			{
				logger.log("UpdateSmartSettings: UpdateSmartDisplayOption: >>>start service");
				displayManager.start();
			}
			
			displayManager.applySettings();
		}
		else
		{
			if(displayManager.isRunning())
			{
				logger.log("UpdateSmartSettings: UpdateSmartDisplayOption: <<<stop service");
				displayManager.stopMonitoring();
			}
		}
	}
	
	private void updateSmartMobDataState()
	{
		if(mobDataManager==null)
			return;
		if(settings.getBoolean("battery.smart.mob.data.mode"))
		{
			if(!mobDataManager.isRegistered())
			{
				logger.log("UpdateSmartSettings: UpdateSmartMobDataState: >>>start service");
				mobDataManager.start();
			}
		}
		else
		{
			if(mobDataManager.isRegistered())
			{
				logger.log("UpdateSmartSettings: UpdateSmartMobDataState: <<<stop service");
				mobDataManager.stopMonitoring();
			}
		}
	}
	
	private void startAnalytics()
	{
		initAnalytics();
	}
	
	private void stopAnalytics()
	{	
		this.analyticsEnabled = false;
	}
	/**
	 * Clears the flag first and sets it only when both the GoogleAnalytics instance and a tracker
	 * are obtained. Any exception leaves analytics off.
	 */
	private void initAnalytics()
	{
		try {
	          analyticsEnabled = false;
	            EasyTracker.getInstance().setContext(this);
	            analyticsFactory = GoogleAnalytics.getInstance(this);
	            if (analyticsFactory != null) 
	            {
	                analyticsTracker = analyticsFactory.getTracker("UA-00000000-0");
	                if (analyticsTracker != null) 
	                {
	                    analyticsEnabled = true;
	                }
	            }
		
		} catch (Exception e) {
			
		}
	}
	/**
	 * Sends the given text as the label of an event with category Exceptions, action NonActivity
	 * and value 0. Any failure is swallowed.
	 */
	public void trackException(String exception)
	{
		try {
			if(analyticsEnabled)
			{
				if(analyticsTracker!=null)
				{
					analyticsTracker.sendEvent("Exceptions", "NonActivity", exception,  0L);
				}
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
}
