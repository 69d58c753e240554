/*
 * Settings screen showing the battery level, a charging animation and a remaining-time estimate,
 * with checkboxes for the low-battery notification, the status bar notification and the
 * profile-change confirmation, plus links to the default-settings profile, EULA and About.
 * onCreate calls initViews, which wires the views and creates the PreferenceStore. onResume and
 * onPause add and remove this class as its listener, so onKeyChanged refreshes the screen only
 * while it is shown. Checkbox clicks write to the inherited settings store; unchecking the status
 * bar box opens a confirmation dialog whose answer arrives in onConfirmed or onCancelled.
 */
package com.lantavia.smartbattery.logic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantavia.smartbattery.AboutActivity;
import com.lantavia.smartbattery.BaseActivity;
import com.lantavia.smartbattery.EulaActivity;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.PowerSettingsController;
import com.lantavia.smartbattery.core.ProfileManager;

import ui.autoeconomy.ProfileMessageDialog;
import dialogs.ProfileStateListener;
import settings.KeyedStore;
import settings.PreferenceListener;
import settings.PreferenceStore;

/**
 * Settings screen of the application.
 */
public class BatterySaverSettings extends BaseActivity implements View.OnClickListener,ProfileStateListener,PreferenceListener
{
	private TextView									lowBatteryText					= null;
	private TextView									infoBatteryText				= null;
	private TextView									confirmationDialogText		= null;
	private CheckBox									lowBatteryCheckBox			= null;
	private CheckBox									infoBatteryCheckBox			= null;
	private CheckBox									confirmationDialogCheckBox	= null;

	private TextView									estimationDaysText			= null;
	private TextView									estimationHoursText			= null;
	private TextView									estimationMinutesText		= null;
	private BatteryEstimator							estimator					= null;
	
	private PreferenceStore								preferences					= null;
	private Button										mainContainerButton			= null;
	Button aboutDetailsButton;
	Button eulaDetailsButton;
	Button defaultSettingsMoreButton;
	LinearLayout defaultSettingsContainer = null;
	AnimationDrawable chargeAnimation;
	@Override
	public void onConfirmed()
	{
		// The setting is written only once the user confirms; showSystrayNotification is then
		// called with the new value stored.
		settings.putBoolean("battery.systray.display", false);
		com.lantavia.smartbattery.ProfileManager.showSystrayNotification(BatterySaverSettings.this);
		trackSwitch("Battery Status Bar disabling", true);
	}

	@Override
	public void onCancelled()
	{
		// The click handler already unchecked the box and disabled the text, so cancelling checks
		// it again; the setting itself was never changed.
		infoBatteryCheckBox.setChecked(true);
		infoBatteryText.setEnabled(true);
		trackSwitch("Battery Status Bar disabling", false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.battery_saver_settings);		
		initViews();		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		applyBackground(this, settings, findViewById(R.id.battery_saver_settings));
		// preferences is created in initViews during onCreate, so it exists by the time onResume
		// runs.
		preferences.addListener(this);
	}

	@Override
	protected void onPause()
	{
		preferences.removeListener(this);
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	public void onClick(View v)
	{
		boolean settingValue;
		switch (v.getId())
		{
			case R.id.id_bsMain_MainContainerProfileShowButton:				
				finish();
				break;
			case R.id.checkLowBattery:
				settingValue = lowBatteryCheckBox.isChecked();
				lowBatteryText.setEnabled(settingValue);
				settings.putBoolean("battery.discharged", settingValue);
				trackSwitch("Low battery notification", settingValue);
				break;
			case R.id.checkInfoBattery:
				settingValue = infoBatteryCheckBox.isChecked();
				infoBatteryText.setEnabled(settingValue);
				// Unchecking writes nothing here; only onConfirmed stores false.
				if (!settingValue)
				{
					// ask for confirmation before hiding the status bar notification
					ProfileMessageDialog dialog = new ProfileMessageDialog(BatterySaverSettings.this);
					dialog.setTitleText(getString(R.string.id_sab_confirmation_title));
					dialog.setBodyText(getString(R.string.id_sab_confirmation_body));
					dialog.setConfirmation(true);
					dialog.show();					
				}
				else
				{
					settings.putBoolean("battery.systray.display", settingValue);
					com.lantavia.smartbattery.ProfileManager.showSystrayNotification(BatterySaverSettings.this);
				}
				break;
			case R.id.id_check_confirmation_dialog:
				settingValue = confirmationDialogCheckBox.isChecked();
				confirmationDialogText.setEnabled(settingValue);
				// Stored inverted: a checked box means the dialog is shown, so the skip key gets
				// the opposite value, and initViews reads it back the same way.
				settings.putBoolean("battery.profile.changing.confirmation.dialog.skip", !settingValue);
				break;
			case R.id.default_settings:				
				// If no default-settings profile exists, the click does nothing.
				KeyedStore defaultProfile = ProfileManager.getProfile("bdt.profile.default.settings"); 
				
				if (defaultProfile != null)
				{
					Intent intent = new Intent(BatterySaverSettings.this, ProfileDetails.class);
					intent.putExtra("extra.profile.details.type", 1);
					intent.putExtra("extra.profile.is.special", defaultProfile.isLocked());
					intent.putExtra("extra.profile.details.name", defaultProfile.getLabel());
					intent.putExtra("extra.profile.is.deleteble", defaultProfile.isUserDefined());
					startActivity(intent);					
				}
				break;
			case R.id.btn_Eula:
				startActivity(new Intent(BatterySaverSettings.this, EulaActivity.class));
				break;
			case R.id.btn_About:
				startActivity(new Intent(BatterySaverSettings.this, AboutActivity.class));
				break;
		}
	}

	private void initViews()
	{		
		eulaDetailsButton = (Button) findViewById(R.id.btn_Eula_Details);
		LinearLayout eulaContainer = (LinearLayout) findViewById(R.id.btn_Eula);		
		eulaContainer.setOnClickListener(this);
		// Touch listeners only draw the pressed highlight; the click listener set above handles
		// the action.
		eulaContainer.setOnTouchListener(new SettingsFirstMoreTouchListener(this, eulaContainer));		
		
		aboutDetailsButton = (Button) findViewById(R.id.btn_About_Details);
		LinearLayout aboutContainer = (LinearLayout ) findViewById(R.id.btn_About);		
		aboutContainer.setOnClickListener(this);
		aboutContainer.setOnTouchListener(new SettingsSecondMoreTouchListener(this, aboutContainer));
				
		lowBatteryText = (TextView) findViewById(R.id.textLowBattery);
		infoBatteryText = (TextView) findViewById(R.id.textInfoBattery);
		confirmationDialogText = (TextView) findViewById(R.id.id_text_confirmation_dialog);
		lowBatteryCheckBox = (CheckBox) findViewById(R.id.checkLowBattery);
		lowBatteryCheckBox.setOnClickListener(this);
		infoBatteryCheckBox = (CheckBox) findViewById(R.id.checkInfoBattery);
		infoBatteryCheckBox.setOnClickListener(this);
		confirmationDialogCheckBox = (CheckBox) findViewById(R.id.id_check_confirmation_dialog);
		confirmationDialogCheckBox.setOnClickListener(this);
		// Only true values change these two boxes here, while the confirmation box below is set in
		// both cases.
		if (true == settings.getBoolean("battery.discharged"))
		{
			lowBatteryCheckBox.setChecked(true);
			lowBatteryText.setEnabled(true);
		}
		if (true == settings.getBoolean("battery.systray.display"))
		{
			infoBatteryCheckBox.setChecked(true);
			infoBatteryText.setEnabled(true);
		}
		if (!settings.getBoolean("battery.profile.changing.confirmation.dialog.skip"))
		{
			confirmationDialogCheckBox.setChecked(true);
			confirmationDialogText.setEnabled(true);
		}
		else
		{
			confirmationDialogCheckBox.setChecked(false);
			confirmationDialogText.setEnabled(false);
		}
		estimationDaysText = (TextView) findViewById(R.id.id_bsMain_EstimationDays);
		estimationHoursText = (TextView) findViewById(R.id.id_bsMain_EstimationHours);
		estimationMinutesText = (TextView) findViewById(R.id.id_bsMain_EstimationMinutes);
		mainContainerButton = (Button) findViewById(R.id.id_bsMain_MainContainerProfileShowButton);		
		mainContainerButton.setBackgroundResource(R.drawable.back);
		mainContainerButton.setOnClickListener(this);
		defaultSettingsMoreButton = (Button) findViewById(R.id.id_Settings_DefaultSettingsMore);
		defaultSettingsContainer = (LinearLayout) findViewById(R.id.default_settings);
		defaultSettingsContainer.setOnClickListener(this);
		defaultSettingsContainer.setOnTouchListener(new SettingsLayoutTouchListener(this));
		// Must be created before updateEstimation and updateBatteryStatus, which both read from
		// it.
		preferences = new PreferenceStore(this);
		estimator = new BatteryEstimator();
		com.lantavia.smartbattery.ProfileManager.showSystrayNotification(this);
		updateEstimation();
		updateBatteryStatus();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (Activity.RESULT_OK == resultCode)
		{
			applyBackground(this, settings, findViewById(R.id.battery_saver_settings));
		}		
	}

	@Override
	public void onKeyChanged(String key)
	{
		// Only these three keys trigger a refresh; runOnUiThread makes the view updates run on the
		// main thread whatever thread calls this method.
		if(key.equals("battery.estimated")  || key.equals("battery.level") || key.equals("battery.charging"))
		{
			runOnUiThread(new SettingsRefreshRunnable(BatterySaverSettings.this));
		}	
	}	
	
	protected void updateBatteryStatus()
	{
		boolean isCharging = preferences.getBoolean("battery.charging");
		int batteryLevel = preferences.getInt("battery.level");
		
		// A running animation is stopped before the icon is replaced; it is started again below if
		// still charging.
		if (null != chargeAnimation && chargeAnimation.isRunning())
		{
			chargeAnimation.stop();
		}		
		((ImageView) findViewById(R.id.id_bsMain_battPercent)).setImageResource(ProfileBatteryHelper.getBatteryIconResource(batteryLevel, isCharging));
		if (isCharging)
		{
			// Replaces the static icon set just above with the animated one.
			startChargeAnimation();
		}		
		((TextView) findViewById(R.id.id_bsMain_percentmain)).setText(String.valueOf(batteryLevel));
		findViewById(R.id.id_mainView_container_batteryStatus).setBackgroundResource(ProfileBatteryHelper.getHeaderBandResource(batteryLevel));
	}	
	
	private void startChargeAnimation()
	{		
		((ImageView) findViewById(R.id.id_bsMain_battPercent)).setImageResource(R.drawable.charge_animation);

		// The cast assumes the charge_animation resource is an animation drawable; the null check
		// skips starting it otherwise.
		chargeAnimation = ((AnimationDrawable) ((ImageView) findViewById(R.id.id_bsMain_battPercent)).getDrawable());

		if (null != chargeAnimation && !chargeAnimation.isRunning())
		{
			chargeAnimation.start();
		}
	}
	
	private void updateEstimation()
	{
		int batteryLevel = preferences.getInt("battery.level");		
		// The estimate uses the active profile's stored values when the profile exists.
		KeyedStore profile = ProfileManager.getProfile(ProfileManager.getActiveProfile());
		
		if (profile == null)
		{
			// no stored profile: build one from the current device settings
			profile = new KeyedStore();
			PowerSettingsController powerController = new PowerSettingsController(this);
			com.lantavia.smartbattery.ProfileManager profileManager = new com.lantavia.smartbattery.ProfileManager(this, powerController);
			
			// Only features the controller supports are copied, each with its current device
			// value, so unsupported features are left out of the estimate.
			for (int feature : KeyedStore.codes)
			{
				if (powerController.isFeatureSupported(feature))
				{
					int settingValue = (Integer) profileManager.getSetting(feature);					
					profile.putValue(feature, settingValue);
				}
			}
		}		
		
		// The estimator's result is shown split into days, hours and minutes.
		Estimation estimationData = estimator.estimate(batteryLevel, profile);
		estimationDaysText.setText(String.valueOf(estimationData.getDays()));
		estimationHoursText.setText(String.valueOf(estimationData.getHours()));
		estimationMinutesText.setText(String.valueOf(estimationData.getMinutes()));
	}
}
