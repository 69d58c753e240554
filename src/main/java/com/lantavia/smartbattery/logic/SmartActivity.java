/*
 * Shows the smart battery options screen: a header with battery level, a charging animation and
 * the estimated time left, a main switch, sixteen option switches, and rows that open value
 * dialogs or the ignore-list screen. initViews creates the preference store and restores every
 * switch and label from it, so it must run before anything else reads preferences. Each switch
 * click writes its boolean key, greys or enables its label, re-derives the main indicator and
 * notifies ProfileManager. Dialog results come back through onSettingSelected by setting code,
 * where the index or percentage is stored and the row text redrawn. While resumed, the activity
 * listens for battery keys and refreshes on the UI thread.
 */
package com.lantavia.smartbattery.logic;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavia.smartbattery.BaseActivity;
import com.lantavia.smartbattery.ProfileManager;
import com.lantavia.smartbattery.IgnoreListActivity;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.PowerSettingsController;

import ui.autoeconomy.BatteryLevelListener;
import ui.autoeconomy.SettingsDialog;
import settings.KeyedStore;
import settings.PreferenceListener;
import settings.PreferenceStore;

/**
 * The same instance is passed to every SettingsDialog and registered with the preference store, so
 * dialog results and key changes both arrive in this class.
 */
public class SmartActivity extends BaseActivity implements View.OnClickListener, BatteryLevelListener, PreferenceListener {

	/**
	 * Main switch. initViews does not set its checked state from preferences; clicking it pushes
	 * its state to all sixteen options, while the label and icon beside it reflect whether any
	 * option is stored as on.
	 */
	CheckBox mainCheck;
	TextView mainCheckText;
	ImageView mainCheckIcon;
	
	CheckBox wifiCheck;
	TextView wifiText;
	
	CheckBox wifiDownloadCheck;
	TextView wifiDownloadText;
	
	CheckBox mobDataCheck;
	TextView mobDataText;
	
	CheckBox mobDataDownloadCheck;
	TextView mobDataDownloadText;
	
	CheckBox syncCheck;
	TextView syncText;
	Button syncOpenButton;
	Button syncKeepButton;

	View syncOpenContainer;
	View syncKeepContainer;
	
	TextView syncOpenText;
	TextView syncKeepText;
	
	CheckBox appsCheck;
	TextView appsText;
	Button appsMoreButton;
	/**
	 * Row that opens the ignore-list screen; appsListCountText beside it shows how many entries
	 * that list holds.
	 */
	View appsToCloseContainer;
	TextView appsListCountText;

	CheckBox closeAppsScreenCheck;
	TextView closeAppsScreenText;
	
	CheckBox closeAppsHomeCheck;
	TextView closeAppsHomeText;

	CheckBox displayCheck;
	TextView displayText;
	
	CheckBox displayCloseCheck;
	TextView displayCloseText;
	Button displayCloseTick;
	
	CheckBox soundsCheck;
	TextView soundsText;
	
	CheckBox replaceCallsCheck;
	TextView replaceCallsText;
	Button replaceCallsTick;
	
	CheckBox disableHapticCheck;
	TextView disableHapticText;
	Button disableHapticTick;
	
	CheckBox disableKeyTonesCheck;
	TextView disableKeyTonesText;
	Button disableKeyTonesTick;
	
	CheckBox disableTouchSoundsCheck;
	TextView disableTouchSoundsText;
	Button disableTouchSoundsTick;
	
	CheckBox disableScrLockCheck;
	TextView disableScrLockText;
	Button disableScrLockTick;
	
	/**
	 * Kept so updateBatteryStatus can stop a running animation before it replaces the icon; null
	 * until the first charging update.
	 */
	AnimationDrawable chargeAnimation;
	
	/**
	 * Created in initViews; null until onCreate runs it, and every handler below reads and writes
	 * through it.
	 */
	PreferenceStore preferences;
	/**
	 * Turns the battery level and a profile's settings into a days, hours and minutes estimate in
	 * updateEstimation.
	 */
	BatteryEstimator estimator;
	
	private Button backButton = null;
	

	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id. Every switch case follows one pattern: store the
		// new checked state under its key, enable or grey its label, refresh the main indicator
		// and service, then log the change. Dialog cases read the current value to preselect it in
		// the dialog and log an access.
		switch (view.getId()) {
		
		case R.id.id_smart_maincheck_check:
			onMainCheckClicked();
			return;

		case R.id.id_smart_wifi_check:
			preferences.putBoolean("battery.smart.wifi.mode", wifiCheck.isChecked());
			wifiText.setEnabled(wifiCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Wifi", wifiCheck.isChecked());
			return;
			
		case R.id.id_smart_wifiDonwload_check:
			preferences.putBoolean("battery.smart.wifi.download.protection", wifiDownloadCheck.isChecked());
			wifiDownloadText.setEnabled(wifiDownloadCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Wifi DP", wifiDownloadCheck.isChecked());
			return;
			
		case R.id.id_smart_MobData_check:
			preferences.putBoolean("battery.smart.mob.data.mode", mobDataCheck.isChecked());
			mobDataText.setEnabled(mobDataCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart MobData", mobDataCheck.isChecked());
			return;
			
		case R.id.id_smart_MobDataDownload_check:
			preferences.putBoolean("battery.smart.mob.data.download.protection", mobDataDownloadCheck.isChecked());
			mobDataDownloadText.setEnabled(mobDataDownloadCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart MobData DP", mobDataDownloadCheck.isChecked());
			return;
			
		case R.id.id_smart_Sync_check:
			preferences.putBoolean("battery.smart.sync.main.check.mode", syncCheck.isChecked());
			syncText.setEnabled(syncCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Sync", syncCheck.isChecked());
			return;
			
		// The first setup argument is the setting code that comes back in onSettingSelected
		// (case 2 there). The third is the dialog index, 0 to 5, derived from the stored millis.
		// For example, 3,600,000 ms gives index 1.
		case R.id.btn_smart_Sync_open: 	// Open access
			SettingsDialog d = new SettingsDialog(this);
			long interval = preferences.getLong("battery.smart.sync.frequency.interval").longValue();
			d.setup(2, 5, getSyncFrequencyLabel((int) interval, true));
			d.show();
			trackSmartOptimization("Smart Sync open access", true);
			return;
			
		case R.id.btn_smart_Sync_keep:	// Keep Syncing
			// Setting code 3 returns through onSettingSelected; the duration index runs 0 to 5,
			// e.g. 300,000 ms (five minutes) gives index 3.
			SettingsDialog sd = new SettingsDialog(this);
			long interval_sd = preferences.getLong("battery.smart.sync.duration.interval").longValue();
			sd.setup(3, 5, getSyncDurationLabel((int) interval_sd, true));
			sd.show();
			trackSmartOptimization("Smart Sync keep access", true);
			return;
			
		case R.id.id_smart_Apps_check:
			preferences.putBoolean("battery.smart.apps.maincheck", appsCheck.isChecked());
			appsText.setEnabled(appsCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Apps", appsCheck.isChecked());
			return;
			
		case R.id.id_smart_activity_smartAppsToClose_container:
			
			
			// The count shown in this row comes from the stored ignore list string, which onResume
			// re-reads when this screen comes back to the front.
			Intent intent = new Intent(this, IgnoreListActivity.class);
		    intent.putExtra("ignore.list.type.extra.value", 4);
		    startActivity(intent);
		    trackSmartOptimization("Smart Apps to Close list access", true);
					
			return;
			
		case R.id.id_smart_CloseAppsScreen_check:
			preferences.putBoolean("battery.smart.apps.screen.is.off", closeAppsScreenCheck.isChecked());
			closeAppsScreenText.setEnabled(closeAppsScreenCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Apps Screen off", closeAppsScreenCheck.isChecked());
			return;
			
		case R.id.id_smart_CloseAppsHome_check:
			preferences.putBoolean("battery.smart.apps.if.home.close.app", closeAppsHomeCheck.isChecked());
			closeAppsHomeText.setEnabled(closeAppsHomeCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Apps Home pressed", closeAppsHomeCheck.isChecked());
			return;
			
		case R.id.id_smart_Display_check:
			preferences.putBoolean("battery.smart.disply.maincheck", displayCheck.isChecked());
			displayText.setEnabled(displayCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Display", displayCheck.isChecked());
			return;
			
		case R.id.btn_smart_DisplayClose:
			// Code 11 returns through onSettingSelected; the screen timeout uses indexes 0 to 3,
			// e.g. 30,000 ms gives 1. The second argument is 3 here and 5 for the sync dialogs,
			// the highest index each mapping has.
			SettingsDialog displayClose = new SettingsDialog(this);
			long closeT = preferences.getLong("battery.smart.display.not.used.screen.timeout").longValue();
			displayClose.setup(11, 3, getScreenTimeoutLabel((int) closeT, true));
			displayClose.show();
			trackSmartOptimization("Smart DisplayClose access", true);
			return;
			
		case R.id.id_smart_DisplayClose_check:
			preferences.putBoolean("battery.smart.display.not.used.screen.off", displayCloseCheck.isChecked());
			displayCloseText.setEnabled(displayCloseCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Display Close when not used", displayCloseCheck.isChecked());
			return;
			
		case R.id.id_smart_Sounds_check:
			preferences.putBoolean("battery.smart.sounds.mainckeck", soundsCheck.isChecked());
			soundsText.setEnabled(soundsCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Sounds", soundsCheck.isChecked());
			return;
			
			
		case R.id.id_smart_ReplaceCallsNotif:
			
			SettingsDialog replaceCalls = new SettingsDialog(this);
			// Codes 6 to 10 pass the stored battery percentage straight to the dialog.
			// onSettingSelected stores the returned value as is, with no index mapping.
			replaceCalls.setup(6, 100, preferences.getInt("battery.smart.sounds.replace.with.vibrations.battery.level"));
			replaceCalls.show();
			trackSmartOptimization("Smart Sounds repl with vibration (changing % dialog access)", true);
			return;
		
		case R.id.id_smart_ReplaceCallsNotif_check:
			// Only the on/off switch for replacing sounds; the row above with its percentage opens
			// the dialog instead.
			preferences.putBoolean("battery.smart.sounds.replace.sounds.with.vibrations", replaceCallsCheck.isChecked());
			replaceCallsText.setEnabled(replaceCallsCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Sounds repl with vibration", replaceCallsCheck.isChecked());
			return;
			
		case R.id.btn_smart_sounds_DisableHaptic:
			// Same pattern as the replace-calls dialog: code 7 with the stored haptic percentage
			// preselected. Key tones, touch sounds and screen lock below use codes 8, 9 and 10.
			SettingsDialog disableHaptic = new SettingsDialog(this);
			disableHaptic.setup(7, 100, preferences.getInt("battery.smart.sounds.when.close.haptic.battery.level"));
			disableHaptic.show();
			trackSmartOptimization("Smart Sounds Disable Haptic (changing % dialog access)", true);
			return;
		
		case R.id.id_smart_sounds_DisableHaptic_check:
			preferences.putBoolean("battery.smart.sounds.haptic.feedback", disableHapticCheck.isChecked());
			disableHapticText.setEnabled(disableHapticCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Sounds Disable Haptic", disableHapticCheck.isChecked());
			return;		
			
		case R.id.btn_smart_DisableKeyTones:
			SettingsDialog DisableKeyTones = new SettingsDialog(this);
			DisableKeyTones.setup(8, 100, preferences.getInt("battery.smart.sounds.when.close.keytones.battery.level"));
			DisableKeyTones.show();
			trackSmartOptimization("Smart Sounds Disable Tones (changing % dialog access)", true);
			return;
			
		case R.id.id_smart_DisableKeyTones_check:
			preferences.putBoolean("battery.smart.sounds.keytones", disableKeyTonesCheck.isChecked());
			disableKeyTonesText.setEnabled(disableKeyTonesCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Sounds Disable Tones", disableKeyTonesCheck.isChecked());
			return;
		
		case R.id.btn_smart_DisableTouchSounds:
			SettingsDialog DisableTouchSounds = new SettingsDialog(this);
			DisableTouchSounds.setup(9, 100, preferences.getInt("battery.smart.sounds.when.close.touch.sounds.battery.level"));
			DisableTouchSounds.show();
			trackSmartOptimization("Smart Sounds Disable TouchSounds (changing % dialog access)", true);
			return;
			
		case R.id.id_smart_DisableTouchSounds_check:
			preferences.putBoolean("battery.smart.sounds.touch.sounds", disableTouchSoundsCheck.isChecked());
			disableTouchSoundsText.setEnabled(disableTouchSoundsCheck.isChecked());
			refreshState();
			trackSmartOptimization("Smart Sounds Disable TouchSounds", disableTouchSoundsCheck.isChecked());
			return;
		
		case R.id.btn_smart_DisableScrLock:
			SettingsDialog DisableScrLock = new SettingsDialog(this);
			DisableScrLock.setup(10, 100, preferences.getInt("battery.smart.sounds.when.close.screen.lock.sounds.battery.level"));
			DisableScrLock.show();
			trackSmartOptimization("Smart Sounds Disable ScrLock (changing % dialog access)", true);
			return;
			
		case R.id.id_smart_DisableScrLock_check:
			preferences.putBoolean("battery.smart.sounds.screen.lock", disableScrLockCheck.isChecked());
			disableScrLockText.setEnabled(disableScrLockCheck.isChecked());
			refreshState();
			refreshState();
			trackSmartOptimization("Smart Sounds Disable ScrLock", disableScrLockCheck.isChecked());
			return;
			
		// Both the header container and the back button close this screen; onPause then detaches
		// the listener and refreshes once more.
		case R.id.id_bsMain_MainContainerProfileShow:
		case R.id.id_bsMain_MainContainerProfileShowButton:
			
			this.finish();
			break;
		
		}
		
	}

	

	/**
	 * Maps dialog index 0 to 5 to a sync interval in ms, e.g. 4 gives 6*60*60*1000 = 21,600,000.
	 * onSettingSelected stores the result for code 2, and getSyncFrequencyLabel with dialog true
	 * maps it back to the same index.
	 */
	public int getSyncFrequencyMillis(int label){
		int half_hour = 30*60*1000;
		int one_hour = 60*60*1000;
		int two_hours =2*60*60*1000;
		int three_hours =3*60*60*1000;
		int six_hours = 6*60*60*1000;
		int twelve_hours = 12*60*60*1000;
		
		int defaultValue = 2;
		
		switch (label){
		
		
		case 0 :
			return half_hour;

		case 1 :
			return one_hour;

		case 2 :
			return two_hours;

		case 3 :
			return three_hours;

		case 4 :
			return six_hours;

		case 5 :
			return twelve_hours;

		}
		
		return defaultValue;
		
		
	}
	
	/**
	 * Maps dialog index 0 to 5 to a keep-syncing duration in ms for code 3, e.g. 3 gives 5*60*1000
	 * = 300,000; getSyncDurationLabel with dialog true maps it back.
	 */
	public int getSyncDurationMillis(int label){
		int one_minute = 1*60*1000;
		int two_minutes = 2*60*1000;
		int three_minutes =3*60*1000;
		int five_minutes = 5*60*1000;
		int ten_minutes = 10*60*1000;
		int fifteen_minutes =15*60*1000;
		
		int defaultValue = 2;
		
		
		switch (label){
		
		
		case 0 :
			return one_minute;

		case 1 :
			return two_minutes;

		case 2 :
			return three_minutes;

		case 3 :
			return five_minutes;

		case 4 :
			return ten_minutes;

		case 5 :
			return fifteen_minutes;

		}
		
		return defaultValue;
		
	}
	
	/**
	 * Maps index 0 to 3 to a screen timeout in ms for code 11, e.g. 1 gives 30,000;
	 * getScreenTimeoutLabel with dialog true maps it back.
	 */
	public int getScreenTimeoutMillis(int label){
		int fifteen_sec = 15*1000;
		int thirty_sec = 30*1000;
		int one_minute = 1*60*1000;
		int two_minutes =2*60*1000;

		
		int defaultValue = 2;
		
		
		switch (label){
			
			
			case 0 :
				return fifteen_sec;

			case 1 :
				return thirty_sec;

			case 2 :
				return one_minute;

			case 3 :
				return two_minutes;

			}
			
			return defaultValue;
		
		
	}
	
	/**
	 * With dialog true it returns the index used to preselect the dialog; with dialog false it
	 * returns the string resource shown in the row. Only the six exact values match, e.g.
	 * 7,200,000 gives index 2 or the two-hours string.
	 */
	public int getSyncFrequencyLabel(long millis, boolean dialog){
		
		// The constants are final so they can serve as case labels; the switch runs on an int, so
		// the long is narrowed first. All six values fit, the largest being 43,200,000.
		final int half_hour = 30*60*1000;
		final int one_hour = 60*60*1000;
		final int two_hours =2*60*60*1000;
		final int three_hours =3*60*60*1000;
		final int six_hours = 6*60*60*1000;
		final int twelve_hours = 12*60*60*1000;
		
		int defaultValue =R.string.str_smartSyncInterval_1hour;
		
		switch ((int)millis){
		
		case half_hour:
			return dialog ? 0 : R.string.str_smartSyncInterval_30min;
				
		case one_hour:
			return dialog ? 1 :R.string.str_smartSyncInterval_1hour;

		case two_hours:
			return dialog ? 2 :R.string.str_smartSyncInterval_2hours;
			

		case three_hours:
			return dialog ? 3 :R.string.str_smartSyncInterval_3hours;

		case six_hours:
			return dialog ? 4 :R.string.str_smartSyncInterval_6hours;

		case twelve_hours:
			return dialog ? 5 :R.string.str_smartSyncInterval_12hours;
		
		}
		
		return defaultValue;
	}
		
	/**
	 * Same scheme as getSyncFrequencyLabel for the keep-syncing durations; e.g. 600,000 ms gives
	 * index 4 or the ten-minutes string.
	 */
	public int getSyncDurationLabel(long millis, boolean dialog){
		
		final int one_minute = 1*60*1000;
		final int two_minutes = 2*60*1000;
		final int three_minutes =3*60*1000;
		final int five_minutes = 5*60*1000;
		final int ten_minutes = 10*60*1000;
		final int fifteen_minutes =15*60*1000;
		
		int defaultValue = R.string.str_smartSyncInterval_1min;
		
		switch ((int)millis){
		
		case one_minute:
			return dialog ? 0 : R.string.str_smartSyncInterval_1min;
				
		case two_minutes:
			return dialog ? 1 : R.string.str_smartSyncInterval_2mins;

		case three_minutes:
			return dialog ? 2 : R.string.str_smartSyncInterval_3mins;
			

		case five_minutes:
			return dialog ? 3 : R.string.str_smartSyncInterval_5mins;

		case ten_minutes:
			return dialog ? 4 : R.string.str_smartSyncInterval_10mins;

		case fifteen_minutes:
			return dialog ? 5 : R.string.str_smartSyncInterval_15mins;
		
		}
		
		return defaultValue;
		
		
	}
	
	/**
	 * Reuses the sync minute strings for the one- and two-minute timeouts; 60,000 ms gives index 2
	 * or the one-minute string.
	 */
	public int getScreenTimeoutLabel(long millis, boolean dialog){
		
		final int fifteen_sec = 15*1000;
		final int thirty_sec = 30*1000;
		final int one_minute = 1*60*1000;
		final int two_minutes =2*60*1000;
		
		int defaultValue = R.string.str_smartSyncInterval_1min;
		
		switch ((int)millis){
		
		case fifteen_sec:
			return dialog ? 0 : R.string.str_smartScreenTimeoutInterval_15sec;
				
		case thirty_sec:
			return dialog ? 1 : R.string.str_smartScreenTimeoutInterval_30sec;

		case one_minute:
			return dialog ? 2 : R.string.str_smartSyncInterval_1min;

		case two_minutes:
			return dialog ? 3 : R.string.str_smartSyncInterval_2mins;
		
		}
		
		return defaultValue;
		
		
	}
	
	
	/**
	 * initViews must run before updateBatteryStatus, since it creates the preferences and
	 * estimator that the header and estimate read.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smart_activity);

		initViews();
		updateBatteryStatus();
		
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so battery key changes reach
		// onKeyChanged only while the screen is in front.
		preferences.addListener(this);
		BaseActivity.applyBackground(this, settings, findViewById(R.id.id_Smart_MainView_container));
		// Re-read on every resume so the count follows edits made in the ignore-list screen.
		updateIgnoredAppsCount();
		// Re-syncs the indicator and notifies ProfileManager in case preferences changed while the
		// screen was away.
		refreshState();
		updateMainCheckState();
	


	}
	

	@Override
	protected void onPause() {
		// Removed before super.onPause, mirroring onResume; the refresh pushes the final option
		// state out as the screen leaves.
		preferences.removeListener(this);
		refreshState();
		super.onPause();
	}
	
	/**
	 * Reads charging state and level from the preference store rather than a system broadcast, so
	 * it shows whatever the store last recorded, then redraws icon, percentage, header band and
	 * estimate.
	 */
	protected void updateBatteryStatus() {
		boolean isCharging = preferences.getBoolean("battery.charging");
		int batteryLevel = preferences.getInt("battery.level");

		// stop animation if it's still in progress
		if(chargeAnimation != null && chargeAnimation.isRunning()) {
			chargeAnimation.stop();
		}
		
		ImageView batLevelImg = (ImageView) findViewById(R.id.id_bsMain_battPercent);
		// The static icon is set first; when charging, startChargeAnimation replaces it with the
		// animation, so the charging case ends up showing the animation.
		int resourceId = ProfileBatteryHelper.getBatteryIconResource(batteryLevel, isCharging);
		batLevelImg.setImageResource(resourceId);
		
		if(isCharging){
			startChargeAnimation();
		}

		TextView level = (TextView) findViewById(R.id.id_bsMain_percentmain);
		level.setText(String.valueOf(batteryLevel));
	
		View batteryView = findViewById(R.id.id_mainView_container_batteryStatus);

		// The header band resource is chosen from the level alone, independent of charging.
		batteryView.setBackgroundResource(ProfileBatteryHelper.getHeaderBandResource(batteryLevel));
			
		updateEstimation();
	}
	
	// shows the charging animation on the battery icon
	private void startChargeAnimation(){
		((ImageView) findViewById(R.id.id_bsMain_battPercent)).setImageResource(R.drawable.charge_animation);

		// The charge_animation resource must be an animation-list drawable, or this cast throws.
		// Reading the drawable back from the view gives the instance that is actually attached and
		// can be started.
		chargeAnimation = (AnimationDrawable) ((ImageView) findViewById(R.id.id_bsMain_battPercent)).getDrawable();

		// Keeps start from being called on an animation that is already running.
		if(chargeAnimation != null && !chargeAnimation.isRunning()) {
			chargeAnimation.start();
		}
	}
	
	/**
	 * Estimates from the active profile's stored settings; with no stored profile it builds the
	 * input from the device's current values.
	 */
	private void updateEstimation() {
		int batteryLevel = preferences.getInt("battery.level");
		// Profiles here come from the core ProfileManager, a different class from the imported
		// ProfileManager used below to read live settings.
		KeyedStore settings =  com.lantavia.smartbattery.core.ProfileManager.getProfile(com.lantavia.smartbattery.core.ProfileManager.getActiveProfile());
		if(settings==null){
			settings = new KeyedStore();
			PowerSettingsController controller = new PowerSettingsController(this);
			ProfileManager pm = new ProfileManager(this, controller);
			// Only codes the controller reports as supported are copied, so unsupported features
			// are simply absent from the estimate input.
			for (int i : KeyedStore.codes) {
				if(controller.isFeatureSupported(i)){
				settings.putValue(i, pm.getSetting(i));
				}
			}
		}
		// The estimate is split into days, hours and minutes, each shown as a plain number in its
		// own field.
		Estimation estimation = estimator.estimate(batteryLevel, settings);

		TextView view = (TextView) findViewById(R.id.id_bsMain_EstimationDays);
		view.setText(String.valueOf(estimation.getDays()));

		view = (TextView) findViewById(R.id.id_bsMain_EstimationHours);
		view.setText(String.valueOf(estimation.getHours()));
		
		view = (TextView) findViewById(R.id.id_bsMain_EstimationMinutes);
		view.setText(String.valueOf(estimation.getMinutes()));
	}
	
	/**
	 * preferences must be created first: every following read, and later onResume and onClick, rely
	 * on it.
	 */
	private void initViews(){
		
		
		preferences = new PreferenceStore(this);
		estimator = new BatteryEstimator();
		
		// Both the header container and the back button route to onClick, where they finish the
		// activity.
		View v = findViewById(R.id.id_bsMain_MainContainerProfileShow);
		v.setOnClickListener(this);
		
		backButton = (Button)findViewById(R.id.id_bsMain_MainContainerProfileShowButton); 
		backButton.setBackgroundResource(R.drawable.back_btn);
		backButton.setOnClickListener(this);
		
		
		mainCheck = (CheckBox) findViewById(R.id.id_smart_maincheck_check);
	
		mainCheck.setOnClickListener(this);
		
		mainCheckText = (TextView) findViewById(R.id.id_smart_maincheck_text);
		mainCheckIcon = (ImageView) findViewById(R.id.id_smart_maincheck_icon);
		
		// Each option row follows the same steps: find the switch and label, route clicks to
		// onClick, restore the checked state from its key, and grey the label when off. The key
		// here must match the one onClick writes and isAnySmartEnabled reads.
		wifiCheck = (CheckBox) findViewById(R.id.id_smart_wifi_check);
		wifiText = (TextView) findViewById(R.id.id_smart_wifi_text);
		wifiCheck.setOnClickListener(this);
		wifiCheck.setChecked(preferences.getBoolean("battery.smart.wifi.mode"));
		wifiText.setEnabled(wifiCheck.isChecked());
		
		wifiDownloadCheck = (CheckBox) findViewById(R.id.id_smart_wifiDonwload_check);
		wifiDownloadText = (TextView) findViewById(R.id.id_smart_wifiDonwload_text);
		wifiDownloadCheck.setOnClickListener(this);
		wifiDownloadCheck.setChecked(preferences.getBoolean("battery.smart.wifi.download.protection"));
		wifiDownloadText.setEnabled(wifiDownloadCheck.isChecked());
		
		mobDataCheck = (CheckBox) findViewById(R.id.id_smart_MobData_check);
		mobDataText = (TextView) findViewById(R.id.id_smart_MobData_text);
		mobDataCheck.setOnClickListener(this);
		mobDataCheck.setChecked(preferences.getBoolean("battery.smart.mob.data.mode"));
		mobDataText.setEnabled(mobDataCheck.isChecked());
		
		mobDataDownloadCheck = (CheckBox) findViewById(R.id.id_smart_MobDataDownload_check);
		mobDataDownloadText = (TextView) findViewById(R.id.id_smart_MobDataDownload_text);
		mobDataDownloadCheck.setOnClickListener(this);
		mobDataDownloadCheck.setChecked(preferences.getBoolean("battery.smart.mob.data.download.protection"));
		mobDataDownloadText.setEnabled(mobDataDownloadCheck.isChecked());
		
		syncCheck = (CheckBox) findViewById(R.id.id_smart_Sync_check);
		syncText = (TextView) findViewById(R.id.id_smart_Sync_text);
		syncCheck.setOnClickListener(this);
		syncCheck.setChecked(preferences.getBoolean("battery.smart.sync.main.check.mode"));
		syncText.setEnabled(syncCheck.isChecked());
		
		syncOpenButton = (Button) findViewById(R.id.id_smart_Sync_open);
		// The container with id btn_smart_Sync_open receives clicks and opens the frequency
		// dialog; syncOpenButton itself gets no listener here.
		syncOpenContainer = findViewById(R.id.btn_smart_Sync_open);
		syncOpenContainer.setOnClickListener(this);
		syncOpenContainer.setOnTouchListener(new SyncOpenTouchListener(this));
		syncOpenText = (TextView) findViewById(R.id.id_smart_Sync_open_text);
		// The row text is built from the stored millis; the same text is rebuilt in
		// onSettingSelected after a change.
		long interval = preferences.getLong("battery.smart.sync.frequency.interval").longValue();
		syncOpenText.setText(getText(R.string.str_smart_sync_open)+" "+getText(getSyncFrequencyLabel(interval, false)));
		
		syncKeepButton = (Button) findViewById(R.id.id_smart_Sync_keep);
		syncKeepContainer = findViewById(R.id.btn_smart_Sync_keep);
		syncKeepContainer.setOnClickListener(this);
		syncKeepContainer.setOnTouchListener(new SyncKeepTouchListener(this));
		syncKeepText = (TextView) findViewById(R.id.id_smart_Sync_keep_text);
		// Same pattern as the frequency row, with the duration key and the label method that
		// onSettingSelected code 3 also uses.
		long interval_sync = preferences.getLong("battery.smart.sync.duration.interval").longValue();
		syncKeepText.setText(getText(R.string.str_dialog_smart_KeepSyncText)+" "+getText(getSyncDurationLabel(interval_sync, false)));
		
		appsCheck = (CheckBox) findViewById(R.id.id_smart_Apps_check);
		appsText = (TextView) findViewById(R.id.id_smart_Apps_text);
		appsCheck.setOnClickListener(this);
		appsCheck.setChecked(preferences.getBoolean("battery.smart.apps.maincheck"));
		appsText.setEnabled(appsCheck.isChecked());
		
		
		appsMoreButton = (Button) findViewById(R.id.id_smart_smartAppsToClose_more);
		appsToCloseContainer = findViewById(R.id.id_smart_activity_smartAppsToClose_container);			
		// Tapping this container opens the ignore-list screen; appsListCountText is filled by
		// updateIgnoredAppsCount on resume, not here.
		appsToCloseContainer.setOnClickListener(this);
		appsToCloseContainer.setOnTouchListener(new AppsToCloseTouchListener(this));
		appsListCountText = (TextView) findViewById(R.id.id_smartApps_ListOfApps_textNum);
		
		closeAppsScreenCheck = (CheckBox) findViewById(R.id.id_smart_CloseAppsScreen_check);
		closeAppsScreenText = (TextView) findViewById(R.id.id_smart_CloseAppsScreen_text);
		closeAppsScreenCheck.setOnClickListener(this);
		closeAppsScreenCheck.setChecked(preferences.getBoolean("battery.smart.apps.screen.is.off"));
		closeAppsScreenText.setEnabled(closeAppsScreenCheck.isChecked());
		
		closeAppsHomeCheck = (CheckBox) findViewById(R.id.id_smart_CloseAppsHome_check);
		closeAppsHomeText = (TextView) findViewById(R.id.id_smart_CloseAppsHome_text);
		closeAppsHomeCheck.setOnClickListener(this);
		closeAppsHomeCheck.setChecked(preferences.getBoolean("battery.smart.apps.if.home.close.app"));
		closeAppsHomeText.setEnabled(closeAppsHomeCheck.isChecked());
		
		displayCheck = (CheckBox) findViewById(R.id.id_smart_Display_check);
		displayText = (TextView) findViewById(R.id.id_smart_Display_text);
		displayCheck.setOnClickListener(this);
		displayCheck.setChecked(preferences.getBoolean("battery.smart.disply.maincheck"));
		displayText.setEnabled(displayCheck.isChecked());
		
		displayCloseTick = (Button) findViewById(R.id.id_smart_DisplayClose_tik);
		// This layout opens the timeout dialog; the switch below it has its own id and its own
		// click case.
		LinearLayout displayCloseLayout = (LinearLayout) findViewById(R.id.btn_smart_DisplayClose);
		displayCloseLayout.setOnClickListener(this);
		displayCloseLayout.setOnTouchListener(new DisplayCloseTouchListener(this, displayCloseLayout));
		
		displayCloseCheck = (CheckBox) findViewById(R.id.id_smart_DisplayClose_check);
		displayCloseText = (TextView) findViewById(R.id.id_smart_DisplayClose_text);
		displayCloseCheck.setOnClickListener(this);
		displayCloseCheck.setChecked(preferences.getBoolean("battery.smart.display.not.used.screen.off"));
		displayCloseText.setEnabled(displayCloseCheck.isChecked());
		// The timeout label is looked up from the stored millis; onSettingSelected code 11
		// rebuilds the same text after a change.
		long timeout = preferences.getLong("battery.smart.display.not.used.screen.timeout").longValue();
		int smartDisplay = getScreenTimeoutLabel(timeout, false);
		displayCloseText.setText(getString(R.string.str_smartDisplayKeepScreen) + " " + getString(smartDisplay));
		
		soundsCheck = (CheckBox) findViewById(R.id.id_smart_Sounds_check);
		soundsText = (TextView) findViewById(R.id.id_smart_Sounds_text);
		soundsCheck.setOnClickListener(this);
		soundsCheck.setChecked(preferences.getBoolean("battery.smart.sounds.mainckeck"));
		soundsText.setEnabled(soundsCheck.isChecked());
		
		replaceCallsCheck = (CheckBox) findViewById(R.id.id_smart_ReplaceCallsNotif_check);
		replaceCallsText = (TextView) findViewById(R.id.id_smart_ReplaceCallsNotif_text);
		replaceCallsCheck.setOnClickListener(this);
		replaceCallsCheck.setChecked(preferences.getBoolean("battery.smart.sounds.replace.sounds.with.vibrations"));
		replaceCallsText.setEnabled(replaceCallsCheck.isChecked());
		
		int nrbatt = preferences.getInt("battery.smart.sounds.replace.with.vibrations.battery.level");
		// The format string is filled with the stored percentage. onSettingSelected uses the same
		// format when the value changes, and so do the haptic, key-tone, touch-sound and
		// screen-lock rows.
		replaceCallsText.setText(String.format(getString(R.string.str_smartReplNotifSoundsInfo),nrbatt));
		
		replaceCallsTick = (Button) findViewById(R.id.id_smart_ReplaceCallsNotif_tik);
		// The whole row layout opens the percentage dialog for code 6; the switch inside keeps its
		// own click case. The haptic, key-tone, touch-sound and screen-lock rows below repeat this
		// layout.
		LinearLayout replaceCallsLayout = (LinearLayout) findViewById(R.id.id_smart_ReplaceCallsNotif);
		replaceCallsLayout.setOnClickListener(this);
		replaceCallsLayout.setOnTouchListener(new ReplaceCallsTouchListener(this, replaceCallsLayout));
		
		
		disableHapticCheck = (CheckBox) findViewById(R.id.id_smart_sounds_DisableHaptic_check);
		disableHapticText = (TextView) findViewById(R.id.id_smart_sounds_DisableHaptic_text);
		disableHapticCheck.setOnClickListener(this);
		disableHapticCheck.setChecked(preferences.getBoolean("battery.smart.sounds.haptic.feedback"));
		disableHapticText.setEnabled(disableHapticCheck.isChecked());
		
		int nrBattHaptic = preferences.getInt("battery.smart.sounds.when.close.haptic.battery.level");
		disableHapticText.setText(String.format(getString(R.string.str_smartHapticInfo),nrBattHaptic));
		
		disableHapticTick = (Button) findViewById(R.id.id_smart_sounds_DisableHaptic_tik);
		LinearLayout disableHapticLayout = (LinearLayout) findViewById(R.id.btn_smart_sounds_DisableHaptic);
		disableHapticLayout.setOnClickListener(this);
		disableHapticLayout.setOnTouchListener(new DisableHapticTouchListener(this, disableHapticLayout));
	

		disableKeyTonesCheck = (CheckBox) findViewById(R.id.id_smart_DisableKeyTones_check);
		disableKeyTonesText = (TextView) findViewById(R.id.id_smart_DisableKeyTones_text);
		disableKeyTonesCheck.setOnClickListener(this);
		disableKeyTonesCheck.setChecked(preferences.getBoolean("battery.smart.sounds.keytones"));
		disableKeyTonesText.setEnabled(disableKeyTonesCheck.isChecked());
		
		int nrBattKeyTones = preferences.getInt("battery.smart.sounds.when.close.keytones.battery.level");
		disableKeyTonesText.setText(String.format(getString(R.string.str_smartKeyTonesInfo),nrBattKeyTones));
		
		disableKeyTonesTick = (Button) findViewById(R.id.id_smart_DisableKeyTones_tik);
		LinearLayout disableKeyTonesLayout = (LinearLayout) findViewById(R.id.btn_smart_DisableKeyTones);
		disableKeyTonesLayout.setOnClickListener(this);
		disableKeyTonesLayout.setOnTouchListener(new DisableKeyTonesTouchListener(this, disableKeyTonesLayout));
		
		disableTouchSoundsCheck = (CheckBox) findViewById(R.id.id_smart_DisableTouchSounds_check);
		disableTouchSoundsText = (TextView) findViewById(R.id.id_smart_DisableTouchSounds_text);
		disableTouchSoundsCheck.setOnClickListener(this);
		disableTouchSoundsCheck.setChecked(preferences.getBoolean("battery.smart.sounds.touch.sounds"));
		disableTouchSoundsText.setEnabled(disableTouchSoundsCheck.isChecked());
		
		int nrBattTouch = preferences.getInt("battery.smart.sounds.when.close.touch.sounds.battery.level");
		disableTouchSoundsText.setText(String.format(getString(R.string.str_smartTouchSoundsInfo),nrBattTouch));
		
		disableTouchSoundsTick = (Button) findViewById(R.id.id_smart_DisableTouchSounds_tik);
		LinearLayout disableTouchSoundsLayout = (LinearLayout) findViewById(R.id.btn_smart_DisableTouchSounds);
		disableTouchSoundsLayout.setOnClickListener(this);
		disableTouchSoundsLayout.setOnTouchListener(new DisableTouchSoundsTouchListener(this, disableTouchSoundsLayout));
		
		disableScrLockCheck = (CheckBox) findViewById(R.id.id_smart_DisableScrLock_check);
		disableScrLockText = (TextView) findViewById(R.id.id_smart_DisableScrLock_text);
		disableScrLockCheck.setOnClickListener(this);
		disableScrLockCheck.setChecked(preferences.getBoolean("battery.smart.sounds.screen.lock"));
		disableScrLockText.setEnabled(disableScrLockCheck.isChecked());
		
		int nrBattScrLock = preferences.getInt("battery.smart.sounds.when.close.screen.lock.sounds.battery.level");
		disableScrLockText.setText(String.format(getString(R.string.str_smartScreenLockSoundsInfo),nrBattScrLock));
		
		disableScrLockTick = (Button) findViewById(R.id.id_smart_DisableScrLock_tik);
		LinearLayout disableScrLockLayout = (LinearLayout) findViewById(R.id.btn_smart_DisableScrLock);
		disableScrLockLayout.setOnClickListener(this);
		disableScrLockLayout.setOnTouchListener(new DisableScrLockTouchListener(this, disableScrLockLayout));
}
	
	/**
	 * The meaning of selection depends on the setting code. For 2, 3 and 11 it is a dialog index,
	 * converted to millis before storing. For 6 to 10 it is a battery percentage, stored
	 * unchanged. Other codes are ignored.
	 */
	@Override
	public void onSettingSelected(int setting, int selection) {
		long value = 0;
		
		switch (setting){
		
		// Example: selection 1 gives 3,600,000 ms, which is stored and then mapped back to the
		// one-hour string for the row text.
		case 2:
			value = getSyncFrequencyMillis(selection);
			preferences.putLong("battery.smart.sync.frequency.interval", Long.valueOf(value));
			syncOpenText.setText(getText(R.string.str_smart_sync_open)+" "+getText(getSyncFrequencyLabel(value, false)));
			return;
			
		case 3:
			value = getSyncDurationMillis(selection);
			preferences.putLong("battery.smart.sync.duration.interval", Long.valueOf(value));
			syncKeepText.setText(getText(R.string.str_dialog_smart_KeepSyncText)+" "+getText(getSyncDurationLabel(value, false)));
			return;
			
		case 11:
			// Example: selection 0 gives 15,000 ms, stored, and the 15-second string in the row
			// text.
			value = getScreenTimeoutMillis(selection);
			preferences.putLong("battery.smart.display.not.used.screen.timeout", Long.valueOf(value));
			int stringID = getScreenTimeoutLabel(value, false);
			displayCloseText.setText(getString(R.string.str_smartDisplayKeepScreen) + " " + getString(stringID));
			return;
			
		case 6:
			preferences.putInt("battery.smart.sounds.replace.with.vibrations.battery.level", selection);
			// Uses the same format string as initViews, so the row reads the same as after a fresh
			// start.
			replaceCallsText.setText(String.format(getString(R.string.str_smartReplNotifSoundsInfo),selection));
			return;
			
		case 7:
			preferences.putInt("battery.smart.sounds.when.close.haptic.battery.level", selection);
			disableHapticText.setText(String.format(getString(R.string.str_smartHapticInfo),selection));
			return;
			
		case 8:
			preferences.putInt("battery.smart.sounds.when.close.keytones.battery.level", selection);
			disableKeyTonesText.setText(String.format(getString(R.string.str_smartKeyTonesInfo),selection));
			return;
			
		case 9:
			preferences.putInt("battery.smart.sounds.when.close.touch.sounds.battery.level", selection);
			disableTouchSoundsText.setText(String.format(getString(R.string.str_smartTouchSoundsInfo),selection));
			return;
			
		case 10:
			preferences.putInt("battery.smart.sounds.when.close.screen.lock.sounds.battery.level", selection);
			disableScrLockText.setText(String.format(getString(R.string.str_smartScreenLockSoundsInfo),selection));
			return;
			
			
		}
		
	}
	
	@Override
	public void onKeyChanged(final String key) {
		// Only the estimate, level and charging keys trigger a refresh; other keys, including the
		// option keys this screen writes itself, are ignored.
		if (key.equals("battery.estimated")
				|| key.equals("battery.level")|| key.equals("battery.charging")) {
			// runOnUiThread runs the task at once when already on the UI thread and posts it
			// otherwise, so view updates stay on the UI thread whichever thread the store notifies
			// from.
			runOnUiThread(new ActivityRefreshTask(this));
		}
	}
	

	private void updateIgnoredAppsCount(){
	
		// Guards against a call before initViews has set the store and the count view.
		if(preferences != null && appsListCountText != null) {
			String apps = preferences.getString("smart.apps.ignore.list");
			
			// The list is one string of entries joined by '|'; e.g. "a.b|c.d|e.f" splits into 3. A
			// string of three characters or fewer is shown as 0.
			if(apps.length() > 3){
				String[] appsToIgnore = apps.split("\\|");
				appsListCountText.setText(appsToIgnore.length +" " + getResources().getString(R.string.str_smartApps_DefNumApps));
			}else{
				appsListCountText.setText("0 " + getResources().getString(R.string.str_smartApps_DefNumApps));
			}
		}
	
	}
	
	
	/**
	 * Sets every smart option to the main switch's state, each through its own click handling so
	 * its key, label, the indicator and the service follow as for a single switch.
	 */
	private void onMainCheckClicked() {
		// The order and membership of this array must stay in step with the keys in
		// isAnySmartEnabled; an option left out here would not follow the main switch.
		CheckBox[] options = { wifiCheck, wifiDownloadCheck, mobDataCheck, mobDataDownloadCheck, syncCheck,
				appsCheck, closeAppsScreenCheck, closeAppsHomeCheck, displayCheck, displayCloseCheck, soundsCheck,
				replaceCallsCheck, disableHapticCheck, disableKeyTonesCheck, disableTouchSoundsCheck, disableScrLockCheck };
		for (CheckBox option : options) {
			option.setChecked(mainCheck.isChecked());
			// Passing the option itself works because each option's id matches its own case in
			// onClick. Each call also runs refreshState and tracking, so one main click causes
			// sixteen refreshes and sixteen tracking calls.
			onClick(option);
		}
	}
	
	/**
	 * The icon and label follow the stored option keys, not mainCheck's checked state.
	 */
	private void updateMainCheckState() {		
		boolean on = isAnySmartEnabled(preferences);
					
		mainCheckText.setEnabled(on);
		mainCheckIcon.setImageResource(on ? R.drawable.smart_on : R.drawable.smart_off);
	
		TextView info = (TextView) findViewById(R.id.id_smart_maincheck_text_info);
		info.setText(on ? R.string.str_profile_smart_info_maincheck_off : R.string.str_profile_smart_info_maincheck_on);
	}

	/**
	 * Called after each option change so the main indicator and ProfileManager see the new stored
	 * state.
	 */
	private void refreshState() {	
		isAnySmartEnabled(preferences);
		updateMainCheckState();
		refreshService();
	}
	
	/**
	 * Static so other code can test the stored options without this activity; ORs the sixteen
	 * option keys and stops at the first true one. A new option key must be added here as well as
	 * in onClick, initViews and onMainCheckClicked.
	 */
	public static boolean isAnySmartEnabled(PreferenceStore settings) {
		return settings.getBoolean("battery.smart.wifi.mode") ||
				settings.getBoolean("battery.smart.wifi.download.protection") ||
				settings.getBoolean("battery.smart.mob.data.mode") ||
				settings.getBoolean("battery.smart.mob.data.download.protection") ||
				settings.getBoolean("battery.smart.sync.main.check.mode") ||
				settings.getBoolean("battery.smart.apps.maincheck") ||
				settings.getBoolean("battery.smart.apps.screen.is.off") ||
				settings.getBoolean("battery.smart.apps.if.home.close.app") ||
				settings.getBoolean("battery.smart.disply.maincheck") ||
				settings.getBoolean("battery.smart.display.not.used.screen.off") ||
				settings.getBoolean("battery.smart.sounds.mainckeck") ||  
				settings.getBoolean("battery.smart.sounds.replace.sounds.with.vibrations") ||
				settings.getBoolean("battery.smart.sounds.haptic.feedback") ||
				settings.getBoolean("battery.smart.sounds.keytones") ||
				settings.getBoolean("battery.smart.sounds.touch.sounds") ||
				settings.getBoolean("battery.smart.sounds.screen.lock"); 
	}

	/**
	 * Tells the imported ProfileManager that the smart option state changed, with this activity as
	 * the context.
	 */
	private void refreshService() {
		ProfileManager.notifySmartStatusChanged(this);
	}



	

}
