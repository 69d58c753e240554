/*
 * Shows one power profile's settings and lets the user create, edit, activate or delete it, with
 * separate layouts for the night-time and battery-saver profiles. onCreate reads the intent
 * extras, binds views, picks one of three layouts from the profile key, loads the stored profile
 * into a ProfileManager and fills the estimate and consumption texts. Checkbox and dialog
 * callbacks write into profileManager.settings and redraw the rows, and the down button saves or
 * applies the result before finishing. A PreferenceStore listener, added in onResume and removed
 * in onPause, keeps the battery header current. The two static methods switch night mode and
 * battery saver from stored thresholds and use no instance state.
 */
package com.lantavia.smartbattery.logic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavia.smartbattery.BaseActivity;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.NightAlarm;
import com.lantavia.smartbattery.core.PowerSettingsController;

import java.util.Date;

import ui.autoeconomy.BatteryLevelListener;
import ui.autoeconomy.ConfirmDialog;
import ui.autoeconomy.LockDialog;
import ui.autoeconomy.NightTimeListener;
import ui.autoeconomy.SettingsDialog;
import ui.autoeconomy.TimeSetListener;
import settings.KeyedStore;
import settings.PreferenceListener;
import settings.PreferenceStore;

/**
 * Acts as its own click, time, battery-level and preference listener; the night and critical click
 * listeners below are separate objects built with this activity.
 */
public class ProfileDetails extends BaseActivity implements
        View.OnClickListener, NightTimeListener, BatteryLevelListener,
        TimeSetListener, PreferenceListener {

    /**
     * Shared by the night enable checkbox, the night lock and schedule rows and the night activate
     * button; it is built with this activity, so all of them route back to this instance rather
     * than to onClick.
     */
    View.OnClickListener nightClickListener = new ProfileDetailsClickListener(
            this);
    /**
     * Attached only to the battery-saver enable checkbox in bindViews, so that checkbox's clicks
     * never reach onClick.
     */
    View.OnClickListener criticalClickListener = new BatteryCriticalClickListener(
            this);
    /**
     * Created fresh in loadProfile; its settings object is the working copy that every checkbox
     * and dialog callback edits and that saveProfile or addProfile is handed. Anything that reads
     * profileManager.settings must run after loadProfile.
     */
    private ProfileManager profileManager;
    private EditText nameInput;
    private View nameContainer;
    private TextView nameText;
    private Button extremeActivateButton;
    private ImageButton showButton, cancelButton;
    /**
     * Captured in onCreate so the brightness picker can preview the chosen level through this
     * window's attributes.
     */
    private Window window;
    /* Settings Controls */

    AnimationDrawable chargeAnimation;

    CheckBox wifiCheck;
    CheckBox mobileDataCheck;
    CheckBox syncCheck;
    CheckBox bluetoothCheck;
    CheckBox gpsCheck;
    CheckBox autorotateCheck;
    CheckBox soundsCheck;
    View screenTimeoutContainer;
    TextView screenTimeoutText;
    Button screenTimeoutButton;
    View brightnessContainer;
    TextView brightnessText;
    Button brightnessButton;
    View ringerContainer;
    /* Night controls */
    int nightStartHour = 0, nightStartMinute = 0, nightEndMinute = 0,
            nightEndHour = 6;
    /**
     * Set by onTimeSet and cleared by applyNightMode and applyNightModeLayout; the down button
     * only calls applyNightMode while it is true.
     */
    boolean nightChanged = false;
    /**
     * Read from the system clock format in bindViews.
     */
    boolean is24HourFormat = false;
    /**
     * Cleared in applyBatterySaverLayout and applyBatterySaverMode; the down button only reapplies
     * battery saver while it is true.
     */
    boolean economyChanged = false;

    /**
     * Set to this activity in onCreate and used to build the lock and percentage dialogs.
     */
    Context context = null;
    PreferenceStore prefs = null;
    BatteryEstimator estimator = null;
    /**
     * Overwritten in readIntentExtras: 0 is the create flow (name input, addProfile), 1 the edit
     * flow (key from the intent, saveProfile), and -1 when the extra is missing, in which case
     * none of the type-specific layout, load or save branches runs.
     */
    private int profileType = 1;
    /**
     * From the intent; when true every settings control is disabled, a lock is shown and the
     * delete button is hidden.
     */
    private boolean isSpecial = false;
    private boolean isDeletable = true;
    /**
     * Display name; for type 1 it is derived from the key in readIntentExtras, for other types it
     * is refreshed from the name input on each getProfileName call.
     */
    private String profileName = "";
    /**
     * Stays empty on the create flow, since readIntentExtras sets it only for type 1; save paths
     * fall back to the typed name when it is empty, and onCreate compares it with the night and
     * economy keys to choose the layout.
     */
    private String profileKey = "";
    private Button downButton = null;
    TextView estimationDays = null;
    TextView estimationHours = null;
    TextView estimationMinutes = null;
    TextView topHintText = null;
    /* Night views */
    View nightSection = null;
    CheckBox nightEnableCheck = null;
    TextView nightNameText = null;
    TextView nightRunHours = null;
    LinearLayout nightLockLayout = null;
    Button smartDetailsButton = null;
    LinearLayout nightScheduleLayout = null;
    Button nightActivateButton = null;
    View criticalSection = null;
    CheckBox criticalEnableCheck = null;
    TextView criticalNameText = null;
    TextView criticalPercentText = null;
    TextView batteryPercentText = null;
    SeekBar criticalSeekBar = null;
    LinearLayout extremeLockLayout = null;
    LinearLayout extremePercentLayout = null;
    Button extremeActivateButtonRef = null;
    Button extremeMoreButton = null;
    TextView silentSoundsText = null;
    Button ringerMoreButton = null;

    /**
     * Only the three battery keys trigger a redraw; every other preference change is ignored. The
     * update is posted with runOnUiThread so the view changes run on the UI thread whichever
     * thread reports the change. It fires only between onResume and onPause, while this activity
     * is registered.
     */
    @Override
    public void onKeyChanged(String key) {
        if (key.equals("battery.estimated")
                || key.equals("battery.level") || key.equals("battery.charging")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProfileDetails.this.updateBatteryStatus();
                }
            });
        }
    }

    /**
     * Redraws the header from the stored charging flag and level: battery icon, percent text and a
     * background band chosen by level. When charging, startChargeAnimation then replaces the
     * static icon just set with the running animation.
     */
    protected void updateBatteryStatus() {
        boolean isCharging;
        int percent;
        isCharging = prefs.getBoolean("battery.charging");
        percent = prefs.getInt("battery.level");

        int battIcon = R.id.id_bsMain_battPercent;

        // Stopping first keeps an earlier animation from running on after the icon is swapped to a
        // static level image.
        if (chargeAnimation != null && chargeAnimation.isRunning()) {
            chargeAnimation.stop();
        }

        ImageView imageView = (ImageView) this.findViewById(battIcon);
        imageView.setImageResource(ProfileBatteryHelper
                .getBatteryIconResource(percent, isCharging));
        if (isCharging)
            startChargeAnimation();

        ((TextView) findViewById(R.id.id_bsMain_percentmain))
                .setText(String.valueOf(percent));
        findViewById(R.id.id_mainView_container_batteryStatus)
                .setBackgroundResource(
                        ProfileBatteryHelper.getHeaderBandResource(percent));

    }

    /**
     * Sets the animation drawable on the battery icon and starts it only if it is not already
     * running; the cast relies on charge_animation being an animation-list drawable.
     */
    private void startChargeAnimation() {
        int battIcon = R.id.id_bsMain_battPercent;
        ((ImageView) findViewById(battIcon))
                .setImageResource(R.drawable.charge_animation);

        chargeAnimation = (AnimationDrawable) ((ImageView) findViewById(battIcon))
                .getDrawable();
        if (chargeAnimation != null && !chargeAnimation.isRunning()) {
            chargeAnimation.start();
        }
    }

    /**
     * Deletes the profile named by getProfileName, then closes the screen.
     */
    @Override
    public void onProfileAction(String parametrString, int settingType) {
        deleteProfile();
        finish();
    }

    /**
     * Stores the new schedule in both the fields and the preferences before calling
     * setNightModeEnabled, because that static method reads the hours back from the preferences,
     * not from these fields. Marks nightChanged so the down button reapplies night mode, and
     * refreshes the time text, which needs the night layout's nightRunHours view.
     */
    @Override
    public void onTimeSet(int startHour, int startMinute, int endHour,
                          int endMinute) {
        nightStartHour = startHour;
        nightEndHour = endHour;
        nightStartMinute = startMinute;
        nightEndMinute = endMinute;
        nightChanged = true;
        prefs.putInt(
                "battery.autoeconomy.start_hour",
                nightStartHour);
        prefs.putInt(
                "battery.autoeconomy.end_hour", nightEndHour);
        prefs.putInt(
                "battery.autoeconomy.start_minute",
                nightStartMinute);
        prefs.putInt(
                "battery.autoeconomy.end_minute",
                nightEndMinute);

        showNightTimeText(nightStartHour, nightStartMinute, nightEndHour,
                nightEndMinute);
        // Re-evaluates night mode with its current stored on/off state so the new window takes
        // effect at once; a window that now covers the current time can raise the confirm dialog.
        setNightModeEnabled(
                prefs.getBoolean("battery.autoeconomy"),
                prefs, this);
        // Two events, one per boundary hour; the minutes are not sent.
        sendEventSafely("Night Time",
                "Changing Hours",
                "Start Hour", nightStartHour);
        sendEventSafely("Night Time",
                "Changing Hours",
                "End Hour", nightEndHour);
    }

    /**
     * Receives the value picked in a SettingsDialog; settingType matches the first argument
     * onClick passes to setup (5 battery-saver percent, 1 screen timeout, 4 brightness, 12
     * ringer). Any other type does nothing.
     */
    @Override
    public void onSettingSelected(final int settingType, final int value) {

        // Only reachable from the battery-saver layout, which binds batteryPercentText. The
        // threshold goes straight to preferences, while the other branches only edit
        // profileManager.settings until a save call runs.
        if (settingType == 5) {
            batteryPercentText.setText(value + " %");

            prefs.putInt(
                    "battery.autoeconomy.level", value);
            sendEventSafely("Battery Saver",
                    "Changing Percentage",
                    "Progress",
                    value);
        } else if (settingType == 1) {

            // The value is a dialog index: 3 becomes 120000 ms through toScreenTimeoutMillis and
            // is then shown with the matching label.
            profileManager.settings.screenTimeout = toScreenTimeoutMillis(value);

            screenTimeoutText.setText(getText(R.string.str_settings_text_screenTimeout)
                    + ": "
                    + getText(getScreenTimeoutLabel(
                    profileManager.settings.screenTimeout, false)));

        } else if (settingType == 4) {
            // Converts the 0-100 dialog value to the stored 0-255 scale with integer division: 50
            // gives 12750/100 = 127. Anything under 40, such as 10 giving 25, is forced to 0,
            // which is stored and shown as automatic brightness.
            int newValue = value * 255 / 100;
            if (newValue < 40)
                newValue = 0;

            profileManager.settings.brightness = newValue;

            int newValueToShow = value;

            if (newValue == 0) {
                brightnessText.setText(getString(R.string.str_profile_set_brightness)
                        + ": " + getString(R.string.str_brightness_auto));
                // While auto is chosen, the preview sets this window to a fixed brightness; the
                // null check covers a window that was never captured.
                if (window != null) {
                    WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                    windowLayoutParams.screenBrightness = 0.3137255F;
                    window.setAttributes(windowLayoutParams);
                }
            } else {
                // Caps the label at 100 if the dialog delivers a larger value.
                if (newValueToShow > 100)
                    newValueToShow = 100;
                brightnessText.setText(getString(R.string.str_profile_set_brightness) + ": "
                        + newValueToShow + "%");
                if (window != null) {
                    WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
                    // Scales 0-255 into the 0-1 range that window brightness uses: 127 gives about
                    // 0.498.
                    windowLayoutParams.screenBrightness = newValue / 255.0F;
                    window.setAttributes(windowLayoutParams);

                }

            }
        } else if (settingType == 12) {
            // Ringer level from the picker; getRingerLabel and getRingerIcon recognise 0, 1 and 2,
            // and refreshSettingsViews redraws the ringer row with them.
            profileManager.settings.modeLevel = value;

            refreshSettingsViews();
        }
    }

    /**
     * Order matters: readIntentExtras must precede bindViews, which checks profileKey to mark the
     * active profile; bindViews creates prefs and the estimator that the layouts read; loadProfile
     * creates profileManager, which updateRemainingTime dereferences, so the estimate calls come
     * after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_details);

        window = getWindow();

        context = this;

        readIntentExtras();

        bindViews();

        setupDownButton();

        // Layout chosen by exact key; any other key, including the empty key of a new profile,
        // gets the standard editor.
        if (profileKey.equals("bdt.profile.night.mode")) {
            applyNightModeLayout();
        } else if (profileKey.equals("bdt.profile.economy")) {
            applyBatterySaverLayout();
        } else {
            applyStandardLayout();
        }

        loadProfile();
        updateEstimates();
        updateRemainingTime();
        updateConsumptionTexts();

        // Draws the initial battery state; later changes arrive through onKeyChanged once onResume
        // registers the listener.
        updateBatteryStatus();
    }

    @Override
    protected void onPause() {
        // Unregisters before super so no battery update reaches this activity while paused;
        // onResume adds it back.
        prefs.removeListener(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // settings is inherited from BaseActivity.
        BaseActivity.applyBackground(this, settings, findViewById(R.id.id_ProfileDetails_MainView_container));

        prefs.addListener(this);
    }

    /**
     * Dispatcher for every view that registered this activity as its click listener; views wired
     * to nightClickListener or criticalClickListener never reach it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_bsMain_MainContainerProfileShow:
            case R.id.id_bsMain_MainContainerProfileShowButton:
                // Only an existing profile is saved before closing; on the create flow this button
                // just closes without saving.
                if (profileType == 1) {

                    String valueSaved;
                    // The key is preferred; the display name is only a fallback when no key came
                    // with the intent.
                    if (!profileKey.equals(""))
                        valueSaved = profileKey;
                    else
                        valueSaved = getProfileName();

                    profileManager.saveProfile(this, prefs, valueSaved, true, false);
                }
                finish();
                break;

            case R.id.id_ProfileExtremeSaver_Activate:
                // Toggles the stored battery-saver flag: reads the current value and passes its
                // negation, and the static method stores it and applies or removes the economy
                // profile. The button is then redrawn from the new stored value.
                setBatterySaverEnabled(
                        !prefs
                                .getBoolean("battery.autoeconomylow"),
                        prefs, this);
                updateBatterySaverButton();
                break;

            // Both lock rows open the same LockDialog.
            case R.id.id_bsProfileExtremeSaver_lockln:
            case R.id.id_bsProfileDetails_ProfileName_lock:
            {
                LockDialog dialog = new LockDialog(context);
                dialog.show();
            }
            break;

            case R.id.id_bsProfileExtreme_Procentageln: {
                SettingsDialog confirmProfileDialog = new SettingsDialog(context);
                // Opens the percentage picker seeded with the stored threshold; the chosen value
                // comes back through onSettingSelected as type 5.
                confirmProfileDialog
                        .setup(5,
                                100,
                                prefs
                                        .getInt("battery.autoeconomy.level"));
                confirmProfileDialog.show();
            }

            break;

            case R.id.id_bsProfileDetails_ActionDelete: {

                // Opens a confirmation dialog given the profile's name and key; this case deletes
                // nothing itself.
                ConfirmDialog confirmProfileDialog = new ConfirmDialog(this);
                confirmProfileDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmProfileDialog.setProfileName(getProfileName());
                confirmProfileDialog.setProfileKey(profileKey);
                confirmProfileDialog.show();

            }
            break;

            case R.id.id_bsProfileDetails_ActionCancel:
                finish();
                break;

            // Main action button; its meaning depends on the layout, checked in the same order as
            // onCreate so the night and economy keys win over profileType.
            case R.id.id_ProfileDetails_DownButton:
                if (profileKey.equals("bdt.profile.night.mode")) {
                    // Night mode is only reapplied when the schedule changed during this visit;
                    // otherwise the button just closes.
                    if (nightChanged)
                        applyNightMode();
                    finish();

                } else if (profileKey.equals("bdt.profile.economy")) {
                    if (economyChanged)
                        applyBatterySaverMode();
                    finish();

                } else if (profileType == 0) {
                    // A rejected name keeps the screen open; Toast duration 0 is
                    // Toast.LENGTH_SHORT.
                    if (!isValidProfileName(getProfileName())) {
                        Toast.makeText(this,
                                getString(R.string.str_InvalidProfileName),
                                0).show();
                        break;
                    }
                    String valueSaved;

                    if (!profileKey.equals(""))
                        valueSaved = profileKey;
                    else
                        valueSaved = getProfileName();

                    // A null name from an empty input adds nothing and leaves the screen open.
                    if (valueSaved != null && !valueSaved.equals("")) {
                        // On the create flow profileKey is always empty, so the profile is added
                        // under the typed name.
                        profileManager.addProfile(this, prefs, valueSaved,
                                true);
                        trackProfile("Created",
                                "User Creates New Profile");
                        prefs.putString(
                                "battery.smart.profile.name.modified",
                                valueSaved);
                        finish();
                    }
                } else if (profileType == 1) {


                    // Edit flow: saves the edited settings under the key and also writes it under
                    // the activate preference before closing, which the top button does not do.
                    String valueSaved;

                    if (!profileKey.equals(""))
                        valueSaved = profileKey;
                    else
                        valueSaved = getProfileName();

                    profileManager
                            .saveProfile(this, prefs, valueSaved, true, false);


                    prefs.putString(
                            "battery.smart.profile.name.for.activate",
                            valueSaved);
                    finish();
                }
                break;

            // Each toggle copies the checkbox into the working settings, redraws every row from
            // those settings and recomputes the header estimate; the save calls in this method are
            // what hand the settings to ProfileManager.
            case R.id.id_bsProfileSettings_checkWifi:
                profileManager.settings.wifiOn = wifiCheck
                        .isChecked();
                refreshSettingsViews();
                updateRemainingTime();
                break;

            case R.id.id_bsProfileSettings_checkMobData:
                profileManager.settings.mobileDataOn = mobileDataCheck
                        .isChecked();
                refreshSettingsViews();
                updateRemainingTime();
                break;

            case R.id.id_bsProfileSettings_checkSync:
                profileManager.settings.syncOn = syncCheck
                        .isChecked();
                refreshSettingsViews();
                updateRemainingTime();
                break;

            case R.id.id_bsProfileSettings_checkAutorotate:
                profileManager.settings.autoRotateOn = autorotateCheck.isChecked();
                refreshSettingsViews();
                updateRemainingTime();

                break;

            case R.id.id_bsProfileSettings_checkSounds:
                profileManager.settings.soundsOn = soundsCheck.isChecked();
                refreshSettingsViews();
                updateRemainingTime();

                break;

            case R.id.id_bsProfileSettings_checkBluetooth:
                profileManager.settings.bluetoothOn = bluetoothCheck
                        .isChecked();
                refreshSettingsViews();
                updateRemainingTime();
                break;

            // The GPS checkbox maps to the settings field extraOn.
            case R.id.id_bsProfileSettings_checkGPS:
                profileManager.settings.extraOn = gpsCheck
                        .isChecked();
                refreshSettingsViews();
                updateRemainingTime();
                break;

            case R.id.id_Display_Brightness_container:
                SettingsDialog settingsDialog = new SettingsDialog(this);
                // Converts the stored 0-255 level back with integer division and adds 1 to offset
                // the truncation: 127 gives 12700/255 = 49, plus 1 is 50, which round-trips the 50
                // that produced 127 in onSettingSelected.
                int value = profileManager.settings.brightness;
                settingsDialog.setup(
                        4,
                        100,
                        ((value * 100) / 255) + 1); // progress is passed in the 1-100 range

                settingsDialog.show();
                break;

            case R.id.id_Display_Screentimeout_container:
                SettingsDialog settingsDialogScreenTimeout = new SettingsDialog(this);
                // Passes 6 on API levels up to HONEYCOMB_MR2 and 5 on later ones, in the same
                // setup slot that carries 100 for the percentage pickers.
                int minValue = Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2 ? 6 : 5;
                // The current timeout becomes a dialog index through getScreenTimeoutLabel in
                // index mode, e.g. 60000 becomes 2.
                int timeout = profileManager.settings.screenTimeout;
                settingsDialogScreenTimeout
                        .setup(1, minValue,
                                getScreenTimeoutLabel(timeout, true));
                settingsDialogScreenTimeout.show();
                break;

            case R.id.id_Ringer_container: {

                // Ringer picker seeded with the current level; the result comes back through
                // onSettingSelected as type 12.
                SettingsDialog dialog = new SettingsDialog(this);
                dialog.setup(12, 2,
                        profileManager.settings.modeLevel);
                dialog.show();

            }
            break;
            default:
                break;
        }
    }

    /**
     * For an existing profile returns the name fixed in readIntentExtras; otherwise rereads the
     * input field on every call and caches it in profileName. An empty result comes back as null,
     * so callers must handle null, as isValidProfileName and the save branches do.
     */
    public String getProfileName() {
        String returnValue;
        if (profileType == 1)
            returnValue = profileName;
        else {
            profileName = nameInput.getText().toString();
            returnValue = profileName;
        }
        if (returnValue.equals("")) {
            return null;
        }

        return returnValue;
    }

    /**
     * Reads the flow type first, since the key and display name are only read for type 1; a
     * missing type yields -1. isSpecial defaults to false and isDeletable to true when their
     * extras are absent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();

        profileType = intent.getIntExtra("extra.profile.details.type",
                -1);

        if (profileType == 1) {
            profileKey = intent.getStringExtra("extra.profile.details.name");
            profileName = ProfileBatteryHelper.getProfileDisplayName(this, profileKey);
        }

        isSpecial = intent.getBooleanExtra("extra.profile.is.special", false);
        isDeletable = intent.getBooleanExtra("extra.profile.is.deleteble", true);

    }

    /**
     * Besides finding views, creates the PreferenceStore and BatteryEstimator that every later
     * step uses, so it must precede the layout methods and loadProfile. It binds only the views
     * shared by all three layouts; the night and battery-saver views are bound in their own layout
     * methods.
     */
    private void bindViews() {
        prefs = new PreferenceStore(this);

        estimator = new BatteryEstimator();

        nameInput = (EditText) findViewById(R.id.id_bsProfileDetails_EnterProfileName);
        nameContainer = findViewById(R.id.id_bsProfileDetails_ProfileName_container);
        nameText = (TextView) findViewById(R.id.id_bsProfileDetails_ProfileName);
        topHintText = (TextView) findViewById(R.id.id_profileDetails_TopPageName_estimation_mod);
        findViewById(R.id.id_bsMain_MainContainerProfileShow)
                .setOnClickListener(this);
        extremeActivateButton = (Button) findViewById(R.id.id_bsMain_MainContainerProfileShowButton);
        extremeActivateButton.setOnClickListener(this);

        cancelButton = (ImageButton) findViewById(R.id.id_bsProfileDetails_ActionCancel);
        cancelButton.setOnClickListener(this);
        showButton = (ImageButton) findViewById(R.id.id_bsProfileDetails_ActionDelete);
        showButton.setOnClickListener(this);

        // When this key is the active profile, shows the radio marker and the selected colour on
        // the name; otherwise the radio is removed and the name is white.
        if (com.lantavia.smartbattery.core.ProfileManager.isProfileActive(profileKey)) {
            findViewById(R.id.id_bsProfileDetails_ProfileName_radio)
                    .setVisibility(View.VISIBLE);
            nameText.setTextColor(getResources().getColor(
                    R.color.primary_text_selected_list));
        } else {
            findViewById(R.id.id_bsProfileDetails_ProfileName_radio)
                    .setVisibility(View.GONE);
            nameText.setTextColor(getResources().getColor(
                    R.color.primary_text_white));
        }

        findViewById(R.id.id_bsMain_MainContainerProfileShowButton)
                .setBackgroundResource(R.drawable.back_btn);

        // Hides the soft keyboard on entry unless the window already has a soft input mode set.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        bluetoothCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkBluetooth);
        bluetoothCheck.setOnClickListener(this);
        gpsCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkGPS);
        gpsCheck.setOnClickListener(this);
        wifiCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkWifi);
        wifiCheck.setOnClickListener(this);
        mobileDataCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkMobData);
        mobileDataCheck.setOnClickListener(this);
        syncCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkSync);
        syncCheck.setOnClickListener(this);
        autorotateCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkAutorotate);
        autorotateCheck.setOnClickListener(this);
        soundsCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkSounds);
        soundsCheck.setOnClickListener(this);
        ringerMoreButton = (Button) findViewById(R.id.id_Ringer_btn_more);
        ringerContainer = findViewById(R.id.id_Ringer_container);
        ringerContainer.setOnClickListener(this);
        // The expandable rows also get a touch listener built with this activity next to the click
        // handler.
        ringerContainer.setOnTouchListener(new ProfileMoreIconTouchListener(this));

        silentSoundsText = (TextView) findViewById(R.id.id_bsProfileDetails_SilentSounds_text);

        screenTimeoutButton = (Button) findViewById(R.id.id_Display_Screentimeout_btn);
        screenTimeoutContainer = findViewById(R.id.id_Display_Screentimeout_container);
        screenTimeoutContainer.setOnClickListener(this);
        screenTimeoutContainer.setOnTouchListener(new ProfileExpandTouchListener(this));
        screenTimeoutText = (TextView) findViewById(R.id.id_Display_Screentimeout_text);

        brightnessButton = (Button) findViewById(R.id.id_Display_Brightness_btn);
        brightnessContainer = findViewById(R.id.id_Display_Brightness_container);
        brightnessContainer.setOnClickListener(this);
        brightnessContainer.setOnTouchListener(new ProfileSwitchTouchListener(this));
        brightnessText = (TextView) findViewById(R.id.id_Display_Brightness_text);

        // The night and critical checkboxes use their own listeners, so their clicks never reach
        // onClick.
        nightEnableCheck = (CheckBox) findViewById(R.id.id_bsProfileDetails_checkEnableNight);
        nightEnableCheck.setOnClickListener(nightClickListener);
        nightSection = findViewById(R.id.id_bsProfileDetails_BsNight);
        nightNameText = (TextView) findViewById(R.id.id_bsProfileNight_ProfileName);
        is24HourFormat = DateFormat.is24HourFormat(this);
        criticalEnableCheck = (CheckBox) findViewById(R.id.id_bsProfileDetails_checkEnableBatteryCritical);
        criticalEnableCheck.setOnClickListener(criticalClickListener);
        criticalSection = findViewById(R.id.id_bsProfileDetails_BsCritical);
        criticalNameText = (TextView) findViewById(R.id.id_bsProfileCritical_ProfileName);
        criticalPercentText = (TextView) findViewById(R.id.id_bsProfileCritical_PrecentText);
        criticalSeekBar = (SeekBar) findViewById(R.id.id_psProfileCritical_SeekbarPercent);
        // Range 0-100, matching the percentage stored under battery.autoeconomy.level.
        criticalSeekBar.setMax(100);

        estimationDays = (TextView) findViewById(R.id.id_bsMain_EstimationDays);
        estimationHours = (TextView) findViewById(R.id.id_bsMain_EstimationHours);
        estimationMinutes = (TextView) findViewById(R.id.id_bsMain_EstimationMinutes);
    }

    /**
     * Hides the name input, name row and delete button, then reveals only what the flow needs: the
     * input and a create title for type 0, the name row and delete button for type 1. The night
     * and critical sections are always hidden here.
     */
    private void applyStandardLayout() {
        nameInput.setVisibility(View.GONE);
        nameContainer.setVisibility(View.GONE);
        showButton.setVisibility(View.GONE);

        if (profileType == 0) {

            nameInput.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.id_profileDetails_TopPageName_text))
                    .setText(getString(R.string.str_profile_details_create));

        } else if (profileType == 1) {

            nameContainer.setVisibility(View.VISIBLE);
            showButton.setVisibility(View.VISIBLE);
        }

        nameText.setText(profileName);

        // A special profile shows a lock that opens LockDialog through onClick and swaps the info
        // text to the locked wording.
        if (isSpecial) {
            findViewById(R.id.id_bsProfileDetails_ProfileName_lock).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.id_bsProfileDetails_ProfileName_lock)
                    .setOnClickListener(this);
            ((TextView) findViewById(R.id.id_str_profile_details_text_info)).setText(getString(R.string.str_profile_details_text_info_locked));
        } else {

            findViewById(R.id.id_bsProfileDetails_ProfileName_lock).setVisibility(
                    View.GONE);

        }

        nightEnableCheck.setVisibility(View.GONE);
        nightSection.setVisibility(View.GONE);

        criticalEnableCheck.setVisibility(View.GONE);
        criticalSection.setVisibility(View.GONE);

        // A special profile is read-only: every setting control is disabled and the delete button
        // hidden again, overriding the type 1 reveal above.
        if (isSpecial) {
            bluetoothCheck.setEnabled(false);
            gpsCheck.setEnabled(false);
            wifiCheck.setEnabled(false);
            mobileDataCheck.setEnabled(false);
            syncCheck.setEnabled(false);
            autorotateCheck.setEnabled(false);
            soundsCheck.setEnabled(false);

            brightnessContainer.setEnabled(false);
            screenTimeoutContainer.setEnabled(false);
            ringerContainer.setEnabled(false);

            showButton.setVisibility(View.GONE);
        }

        // Applied last so an undeletable profile loses the delete button whatever the branches
        // above set.
        if (!isDeletable) {
            showButton.setVisibility(View.GONE);
        }

    }

    /**
     * Binds the night-only views here, so nightRunHours and nightActivateButton stay null in the
     * other layouts; updateNightButton, showNightTimeText and onTimeSet therefore work only after
     * this has run. It then loads the schedule from preferences, clears nightChanged and hides the
     * down button row and the settings scroll.
     */
    private void applyNightModeLayout() {
        nameInput.setVisibility(View.GONE);
        nameContainer.setVisibility(View.GONE);
        showButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        criticalEnableCheck.setVisibility(View.GONE);
        criticalSection.setVisibility(View.GONE);

        nightEnableCheck.setVisibility(View.VISIBLE);
        nightSection.setVisibility(View.VISIBLE);

        nightLockLayout = (LinearLayout) findViewById(R.id.id_bsProfileNight_lockln);
        nightLockLayout.setOnClickListener(nightClickListener);
        nightScheduleLayout = (LinearLayout) findViewById(R.id.id_bsProfileNight_scheduleln);
        nightScheduleLayout.setOnClickListener(nightClickListener);
        smartDetailsButton = (Button) findViewById(R.id.id_bsMain_SmartDetails);
        nightScheduleLayout.setOnTouchListener(new ProfileRowTouchListener(this));
        nightActivateButton = (Button) findViewById(R.id.id_ProfileNightTime_Activate);
        nightActivateButton.setOnClickListener(nightClickListener);
        nightRunHours = (TextView) findViewById(R.id.id_bsNight_RunHours);
        findViewById(R.id.id_str_profile_details_text_info).setVisibility(View.GONE);
        findViewById(R.id.id_bsNight_ExplainText_container).setVisibility(View.VISIBLE);

        if (isSpecial) {
            bluetoothCheck.setEnabled(false);
            gpsCheck.setEnabled(false);
            wifiCheck.setEnabled(false);
            mobileDataCheck.setEnabled(false);
            syncCheck.setEnabled(false);
            autorotateCheck.setEnabled(false);
            soundsCheck.setEnabled(false);

            brightnessContainer.setEnabled(false);
            screenTimeoutContainer.setEnabled(false);
            ringerContainer.setEnabled(false);
        }

        // The checkbox reflects the stored night flag, not the profile's settings.
        nightEnableCheck.setChecked(prefs
                .getBoolean("battery.autoeconomy"));
        nightNameText.setText(profileName);

        // Replaces the 0:00-6:00 field defaults with the stored schedule.
        nightStartHour = prefs
                .getInt("battery.autoeconomy.start_hour");
        nightEndHour = prefs
                .getInt("battery.autoeconomy.end_hour");
        nightStartMinute = prefs
                .getInt("battery.autoeconomy.start_minute");
        nightEndMinute = prefs
                .getInt("battery.autoeconomy.end_minute");
        // Loading must not count as a change, or the down button would reapply night mode even
        // when nothing was edited.
        nightChanged = false;

        ((TextView) findViewById(R.id.id_profileDetails_TopPageName_text))
                .setText(getString(R.string.str_smart_container_title));

        updateNightButton();

        // INVISIBLE rather than GONE keeps the space these views take in the layout.
        findViewById(R.id.id_ProfileDetails_DownButtonln).setVisibility(View.INVISIBLE);
        findViewById(R.id.id_profile_details_scroll_settings).setVisibility(View.INVISIBLE);

        showNightTimeText(nightStartHour, nightStartMinute, nightEndHour,
                nightEndMinute);

        updateNightEstimate();

    }

    /**
     * Redraws the hint text, icon, name colour and activate button from the stored night flag:
     * when on, the button offers to turn it off on grey; when off, to turn it on on green. Needs
     * the night layout's nightActivateButton.
     */
    final void updateNightButton() {

        if (prefs
                .getBoolean("battery.autoeconomy")) {
            topHintText.setText(R.string.str_MainView_HintText_on);
            ((ImageView) findViewById(R.id.id_nightTime_icon))
                    .setImageResource(R.drawable.profile_mode_n_on);

            ((TextView) findViewById(R.id.id_bsProfileNight_ProfileName)).setTextColor(getResources().getColor(R.color.primary_text_selected_list));
            nightActivateButton.setText(R.string.str_profile_turn_off_night_time);
            nightActivateButton.setBackgroundResource(R.drawable.btn_grey);
        } else {
            topHintText.setText(R.string.str_MainView_HintText_off);
            ((ImageView) findViewById(R.id.id_nightTime_icon))
                    .setImageResource(R.drawable.profile_mode_n_off);
            ((TextView) findViewById(R.id.id_bsProfileNight_ProfileName)).setTextColor(getResources().getColor(R.color.primary_text_white));
            nightActivateButton.setText(R.string.str_profile_turn_on_night_time);
            nightActivateButton.setBackgroundResource(R.drawable.btn_green);
        }
    }

    /**
     * Estimates remaining time at the current level with the night profile's stored settings; days
     * 1, hours 4 and minutes 30 are shown as " 1d 4h 30m" with a leading space.
     */
    private void updateNightEstimate() {
        TextView timeText = (TextView) findViewById(R.id.id_bsNight_increases_time_value);
        KeyedStore profileStore = com.lantavia.smartbattery.core.ProfileManager.getProfile("bdt.profile.night.mode");

        Estimation estimation = estimator
                .estimate(prefs.getInt("battery.level"), profileStore);

        timeText.setText(" " + estimation.getDays()
                + "d " + estimation.getHours()
                + "h " + estimation.getMinutes()
                + "m");
    }

    /**
     * Same as updateNightEstimate, but with the economy profile and its own text view.
     */
    private void updateEconomyEstimate() {
        TextView timeText = (TextView) findViewById(R.id.id_bsExtreme_increases_time_value);
        KeyedStore profileStore = com.lantavia.smartbattery.core.ProfileManager.getProfile("bdt.profile.economy");

        Estimation estimation = estimator
                .estimate(prefs.getInt("battery.level"), profileStore);

        timeText.setText(" " + estimation.getDays()
                + "d " + estimation.getHours()
                + "h " + estimation.getMinutes()
                + "m");
    }

    /**
     * Counterpart of applyNightModeLayout for the economy key: binds the lock row, percentage row,
     * activate button and percentage text used only here, so updateBatterySaverButton and the type
     * 5 branch of onSettingSelected need this layout. The enable checkbox and seek bar are seeded
     * from the stored flag and threshold.
     */
    private void applyBatterySaverLayout() {
        nameInput.setVisibility(View.GONE);
        nameContainer.setVisibility(View.GONE);
        showButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        nightEnableCheck.setVisibility(View.GONE);
        nightSection.setVisibility(View.GONE);

        findViewById(R.id.id_str_profile_details_text_info).setVisibility(View.GONE);

        if (isSpecial) {
            bluetoothCheck.setEnabled(false);
            gpsCheck.setEnabled(false);
            wifiCheck.setEnabled(false);
            mobileDataCheck.setEnabled(false);
            syncCheck.setEnabled(false);
            autorotateCheck.setEnabled(false);
            soundsCheck.setEnabled(false);

            brightnessContainer.setEnabled(false);
            screenTimeoutContainer.setEnabled(false);
            ringerContainer.setEnabled(false);
        }

        extremeLockLayout = (LinearLayout) findViewById(R.id.id_bsProfileExtremeSaver_lockln);
        extremeLockLayout.setOnClickListener(this);

        extremeMoreButton = (Button) findViewById(R.id.id_bsMain_ExtremeButton_more);

        extremePercentLayout = (LinearLayout) findViewById(R.id.id_bsProfileExtreme_Procentageln);
        extremePercentLayout.setOnClickListener(this);
        extremePercentLayout.setOnTouchListener(new ProfileHighlightTouchListener(this));

        extremeActivateButtonRef = (Button) findViewById(R.id.id_ProfileExtremeSaver_Activate);
        extremeActivateButtonRef.setOnClickListener(this);

        criticalEnableCheck.setVisibility(View.VISIBLE);
        criticalSection.setVisibility(View.VISIBLE);
        criticalNameText.setText(profileName);

        // A stored threshold of 15 shows as "15 %" and sets the seek bar to 15 of 100.
        int prcnt = prefs
                .getInt("battery.autoeconomy.level");
        // Reset after seeding so the loaded values don't count as a user change.
        economyChanged = false;

        batteryPercentText = (TextView) findViewById(R.id.id_bsExtrameSaver_Procentage);

        String prcntValue = Integer.toString(prcnt) + " %";
        batteryPercentText.setText(prcntValue);
        criticalSeekBar.setProgress(prcnt);
        criticalSeekBar
                .setOnSeekBarChangeListener(new AutoEconomyLevelSeekListener(
                        this));

        criticalEnableCheck.setChecked(prefs
                .getBoolean("battery.autoeconomylow"));

        ((TextView) findViewById(R.id.id_profileDetails_TopPageName_text))
                .setText(getString(R.string.str_smart_container_title));

        // Disables the run label and percent text while showing the explanation block.
        findViewById(R.id.id_bsProfileCritical_Runs_text).setEnabled(false);
        criticalPercentText.setEnabled(false);
        findViewById(R.id.id_bsBatteryCritical_Explain_container).setVisibility(View.VISIBLE);
        findViewById(R.id.id_profile_details_scroll_settings).setVisibility(View.INVISIBLE);

        updateBatterySaverButton();

        updateEconomyEstimate();
    }

    /**
     * Same pattern as updateNightButton, driven by the stored battery-saver flag; called after
     * each toggle so the button matches what setBatterySaverEnabled stored.
     */
    private void updateBatterySaverButton() {
        if (prefs
                .getBoolean("battery.autoeconomylow")) {
            topHintText.setText(R.string.str_MainView_HintText_on);

            ((ImageView) findViewById(R.id.id_battery_saver_icon))
                    .setImageResource(R.drawable.profile_mode_bs_on);
            ((TextView) findViewById(R.id.id_bsProfileCritical_ProfileName)).setTextColor(getResources().getColor(R.color.primary_text_selected_list));
            extremeActivateButtonRef
                    .setText(R.string.str_profile_turn_off_battery_saver);
            extremeActivateButtonRef.setBackgroundResource(R.drawable.btn_grey);
        } else {
            topHintText.setText(R.string.str_MainView_HintText_off);
            ((ImageView) findViewById(R.id.id_battery_saver_icon))
                    .setImageResource(R.drawable.profile_mode_bs_off);
            ((TextView) findViewById(R.id.id_bsProfileCritical_ProfileName)).setTextColor(getResources().getColor(R.color.primary_text_white));
            extremeActivateButtonRef
                    .setText(R.string.str_profile_turn_on_battery_saver);
            extremeActivateButtonRef.setBackgroundResource(R.drawable.btn_green);
        }
    }

    /**
     * Always creates a new ProfileManager, then fills its settings from the stored profile for an
     * existing key or from the default-settings profile for a new one. When nothing is found, the
     * rows are not refreshed and the unsupported rows are not hidden.
     */
    private void loadProfile() {
        profileManager = new ProfileManager();
        KeyedStore storedPref = null;

        if (profileType == 1) {

            if (profileKey != null || !profileKey.equals(""))
                storedPref = com.lantavia.smartbattery.core.ProfileManager.getProfile(profileKey);

        } else if (profileType == 0) {
            // A new profile starts from the stored default settings.
            storedPref = com.lantavia.smartbattery.core.ProfileManager.getProfile("bdt.profile.default.settings");
        }
        if (storedPref != null) {
            profileManager.applyProfile(storedPref);
            refreshSettingsViews();
            hideUnavailableRadios();
        }
    }

    /**
     * Hides the main button when this profile is already active; its label is save for type 0 and
     * activate for every other type, including the special layouts.
     */
    public void setupDownButton() {
        downButton = (Button) findViewById(R.id.id_ProfileDetails_DownButton);

        if (com.lantavia.smartbattery.core.ProfileManager.isProfileActive(profileKey)) {
            downButton.setVisibility(View.GONE);
        }

        downButton.setOnClickListener(this);
        downButton
                .setText(profileType == 0 ? getText(R.string.str_profile_details_save_profile)
                        : getText(R.string.str_profile_details_activate_profile));
    }

    /**
     * Removes the Bluetooth row when feature code 1 is unsupported and the GPS row when code 12
     * is; only called once a profile has been loaded.
     */
    private void hideUnavailableRadios() {
        PowerSettingsController settingsController = new PowerSettingsController(this);

        if (!settingsController.isFeatureSupported(1))
            findViewById(R.id.id_ProfileDetails_BlueTooth_container).setVisibility(View.GONE);

        if (!settingsController.isFeatureSupported(12))
            findViewById(R.id.id_ProfileDetails_GPS_container).setVisibility(View.GONE);
    }

    /**
     * Pushes profileManager.settings into every row. Each toggle row repeats one pattern: checkbox
     * state, on/off icon, enabled label, a hint title switching between the increase and decrease
     * strings, and the matching colour on the consumption text. The checkbox is set before
     * isChecked is read, so the icon follows the settings, not the last tap.
     */
    void refreshSettingsViews() {
        bluetoothCheck.setChecked(profileManager.settings.bluetoothOn);
        ((ImageView) findViewById(R.id.id_bsProfileDetails_BlueToothIcon))
                .setImageResource(bluetoothCheck.isChecked() ? R.drawable.profile_bluetooth_on
                        : R.drawable.profile_bluetooth_off);
        findViewById(R.id.id_bsProfileDetails_BlueTooth_text).setEnabled(bluetoothCheck.isChecked());

        ((TextView) findViewById(R.id.id_bsProfileDetails_BlueTooth_consumes_title)).setText(
                bluetoothCheck.isChecked() ? getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_BlueTooth_consumes)).setTextColor(
                bluetoothCheck.isChecked() ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        gpsCheck.setChecked(profileManager.settings.extraOn);
        ((ImageView) findViewById(R.id.id_bsProfileDetails_GPSIcon))
                .setImageResource(gpsCheck.isChecked() ? R.drawable.profile_gps_on
                        : R.drawable.profile_gps_off);
        findViewById(R.id.id_bsProfileDetails_GPS_text).setEnabled(gpsCheck.isChecked());

        ((TextView) findViewById(R.id.id_bsProfileDetails_GPS_consumes_title)).setText(
                gpsCheck.isChecked() ? getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_GPS_consumes)).setTextColor(
                gpsCheck.isChecked() ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        wifiCheck.setChecked(profileManager.settings.wifiOn);
        ((ImageView) findViewById(R.id.id_bsProfileDetails_Wifi_icon))
                .setImageResource(wifiCheck.isChecked() ? R.drawable.profile_wifi_on
                        : R.drawable.profile_wifi_off);
        findViewById(R.id.id_bsProfileDetails_Wifi_text).setEnabled(wifiCheck.isChecked());

        ((TextView) findViewById(R.id.id_bsProfileDetails_Wifi_consumes_title)).setText(
                wifiCheck.isChecked() ? getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_Wifi_consumes)).setTextColor(
                wifiCheck.isChecked() ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        mobileDataCheck.setChecked(profileManager.settings.mobileDataOn);
        ((ImageView) findViewById(R.id.id_bsProfileDetails_MobData_icon))
                .setImageResource(mobileDataCheck.isChecked() ? R.drawable.profile_mobile_data_on
                        : R.drawable.profile_mobile_data_off);
        findViewById(R.id.id_bsProfileDetails_MobData_text).setEnabled(mobileDataCheck.isChecked());

        ((TextView) findViewById(R.id.id_bsProfileDetails_MobData_consumes_title)).setText(
                mobileDataCheck.isChecked() ? getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_MobData_consumes)).setTextColor(
                mobileDataCheck.isChecked() ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        syncCheck.setChecked(profileManager.settings.syncOn);
        ((ImageView) findViewById(R.id.id_bsProfileDetails_Sync_icon))
                .setImageResource(syncCheck.isChecked() ? R.drawable.profile_sync_on
                        : R.drawable.profile_sync_off);
        findViewById(R.id.id_bsProfileDetails_Sync_text).setEnabled(syncCheck.isChecked());

        ((TextView) findViewById(R.id.id_bsProfileDetails_Sync_consumes_title)).setText(
                syncCheck.isChecked() ? getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_Sync_consumes)).setTextColor(
                syncCheck.isChecked() ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        autorotateCheck.setChecked(profileManager.settings.autoRotateOn);
        ((ImageView) findViewById(R.id.id_bsProfileDetails_Autorotate_icon))
                .setImageResource(autorotateCheck.isChecked() ? R.drawable.profile_autorotate_on
                        : R.drawable.profile_autorotate_off);
        findViewById(R.id.id_bsProfileDetails_Autorotate_text).setEnabled(autorotateCheck.isChecked());

        ((TextView) findViewById(R.id.id_bsProfileDetails_Autorotate_consumes_title)).setText(
                autorotateCheck.isChecked() ? getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_Autorotate_consumes)).setTextColor(
                autorotateCheck.isChecked() ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        soundsCheck.setChecked(profileManager.settings.soundsOn);
        ((ImageView) findViewById(R.id.id_bsProfileDetails_Sounds_icon))
                .setImageResource(soundsCheck.isChecked() ? R.drawable.opt_soundeffects_on
                        : R.drawable.opt_soundeffects_off);
        findViewById(R.id.id_bsProfileDetails_Sounds_text).setEnabled(soundsCheck.isChecked());

        ((TextView) findViewById(R.id.id_bsProfileDetails_Sounds_consumes_title)).setText(
                soundsCheck.isChecked() ? getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_Sounds_consumes)).setTextColor(
                soundsCheck.isChecked() ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        // Ringer row: level 0 takes the decrease hint and colour, any other level the increase
        // ones.
        silentSoundsText.setText(getRingerLabel(profileManager.settings.modeLevel));
        ((ImageView) findViewById(R.id.id_bsProfileDetails_SilentSounds))
                .setImageResource(getRingerIcon(profileManager.settings.modeLevel));

        ((TextView) findViewById(R.id.id_bsProfileDetails_SilentSounds_consumes_title)).setText(
                profileManager.settings.modeLevel != 0 ?
                        getText(R.string.str_profile_details_settings_hint) :
                        getText(R.string.str_profile_details_settings_hint_decrese));
        ((TextView) findViewById(R.id.id_bsProfileDetails_SilentSounds_consumes)).setTextColor(
                profileManager.settings.modeLevel != 0 ?
                        getResources().getColor(R.color.increse_estimation_list) :
                        getResources().getColor(R.color.decrese_estimation_list));

        // A timeout outside the listed values takes the default label from getScreenTimeoutLabel.
        screenTimeoutText.setText(getText(R.string.str_settings_text_screenTimeout) + " :"
                + getText(getScreenTimeoutLabel(profileManager.settings.screenTimeout, false)));

        // Same rule as onSettingSelected: stored values under 40 show as automatic. Otherwise 200
        // shows as 20000/255 = 78, plus 1 is 79%, and 255 is capped from 101 to 100.
        int newValue = profileManager.settings.brightness;
        if (newValue < 40) {
            newValue = 0;
        }

        if (newValue != 0) {
            newValue = profileManager.settings.brightness;
            newValue = (newValue * 100) / 255 + 1;

            if (newValue > 100)
                newValue = 100;
            brightnessText.setText(
                    getString(R.string.str_profile_set_brightness) + ": " + newValue + "%");
        } else {
            brightnessText.setText(
                    getString(R.string.str_profile_set_brightness) + " : " + getString(R.string.str_brightness_auto));
        }
    }

    /**
     * Maps levels 0, 1 and 2 to their labels; any other level yields an empty string.
     */
    private String getRingerLabel(int ringerLevel) {
        String result = "";
        if (ringerLevel == 0) {
            result = getString(R.string.economy_ringer);
        } else if (ringerLevel == 1) {
            result = getString(R.string.str_ringer_type_vibrate);
        } else if (ringerLevel == 2) {
            result = getString(R.string.str_ringer_type_normal);
        }
        return result;
    }

    /**
     * Levels 0 and 1 get their own icons; 2 and every other value share the sound-on icon.
     */
    private int getRingerIcon(int ringerLevel) {
        int result = R.drawable.profile_sound_on;
        if (ringerLevel == 0) {
            result = R.drawable.profile_silent_on;
        } else if (ringerLevel == 1) {
            result = R.drawable.profile_vibrate_on;
        }
        return result;
    }

    /**
     * Dialog index to milliseconds: 1 is 30000 and 6 is 1800000; index 0 and any unlisted value
     * fall to the 15000 default.
     */
    private int toScreenTimeoutMillis(int displayMilis) {
        int ret = 15000;
        switch (displayMilis) {
            case 1:
                ret = 30000;
                break;
            case 2:
                ret = 60000;
                break;
            case 3:
                ret = 120000;
                break;
            case 4:
                ret = 300000;
                break;
            case 5:
                ret = 600000;
                break;
            case 6:
                ret = 1800000;
                break;
        }
        return ret;
    }

    /**
     * Inverse of toScreenTimeoutMillis: with setingsDialog true it returns the dialog index (60000
     * gives 2), otherwise the label string resource. Timeouts outside the seven listed values take
     * the default branch.
     */
    public int getScreenTimeoutLabel(int miliseconds, boolean setingsDialog) {
        int ret = 0;
        switch (miliseconds) {
            case 15000:
                ret = setingsDialog ? 0 : R.string.str_smartScreenTimeoutInterval_15sec;
                break;
            case 30000:
                ret = setingsDialog ? 1 : R.string.str_smartScreenTimeoutInterval_30sec;
                break;
            case 60000:
                ret = setingsDialog ? 2 : R.string.str_smartScreenTimeoutInterval_1min;
                break;
            case 120000:
                ret = setingsDialog ? 3 : R.string.str_smartScreenTimeoutInterval_2min;
                break;
            case 300000:
                ret = setingsDialog ? 4 : R.string.str_smartScreenTimeoutInterval_5min;
                break;
            case 600000:
                ret = setingsDialog ? 5 : R.string.str_smartScreenTimeoutInterval_10min;
                break;
            case 1800000:
                ret = setingsDialog ? 6 : R.string.str_smartScreenTimeoutInterval_30min;
                break;
            default:
                ret = R.string.str_smartSyncInterval_1min;
        }
        return ret;
    }

    /**
     * Deletes the profile named by getProfileName. That name may be null
     * when the input is empty.
     */
    private void deleteProfile() {
        ProfileManager.deleteProfile(this, prefs, getProfileName());
    }

    // Rejects blank names and names already in the custom profile list
    private boolean isValidProfileName(String newName) {
        // A null name comes from getProfileName when the field is empty, and it is rejected.
        if (newName != null) {
            // Only names containing a space are scanned; the byte loop rejects a name made of
            // spaces alone, such as "   ", while "My phone" passes at its first non-space byte.
            if (newName.contains(" ")) {
                byte[] bytes = newName.getBytes();
                boolean containspacesonly = true;
                for (byte b : bytes) {
                    if (b != ' ') {
                        containspacesonly = false;
                        break;
                    }
                }
                if (containspacesonly) {
                    return false;
                }
            }

            // The name is accepted only when ProfileBatteryHelper.isCustomProfile reports true and
            // the name is absent from the stored list; a false result from that check falls
            // through to rejection.
            if (ProfileBatteryHelper.isCustomProfile(this, newName)) {
                String customName = prefs.getString("pt.profile.custom.name");

                if (!customName.equals("")) {
                    // Stored names are pipe-separated; with "Work|Home" the name "Home" is
                    // rejected but "home" is accepted, since the comparison is exact and
                    // case-sensitive.
                    String[] list = customName.split("\\|");
                    for (String s : list) {
                        if (newName.equals(s)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Zero-pads each part to two digits, so 7 and 5 become "07" and "05", and passes start hour,
     * start minute, end hour and end minute in that order to the str_profile_nt_time format.
     * Writes to nightRunHours, so it needs the night layout.
     */
    private void showNightTimeText(int startHour, int startMinute, int endHour,
                                   int endMinute) {
        String startHourString = Integer.toString(startHour);
        String startMinuteString = Integer.toString(startMinute);
        String endHourString = Integer.toString(endHour);
        String endMinuteString = Integer.toString(endMinute);

        if (1 == startHourString.length()) {
            startHourString = "0" + startHourString;
        }

        if (1 == startMinuteString.length()) {
            startMinuteString = "0" + startMinuteString;
        }

        if (1 == endHourString.length()) {
            endHourString = "0" + endHourString;
        }

        if (1 == endMinuteString.length()) {
            endMinuteString = "0" + endMinuteString;
        }

        String nightTimeString = String.format(
                getString(R.string.str_profile_nt_time), startHourString,
                startMinuteString, endHourString, endMinuteString);
        nightRunHours.setText(nightTimeString);
    }

    /**
     * Fills the header with the estimate for the active profile at the stored level and returns
     * it. When no store is found for the active profile, builds one from the device's current
     * value for each supported setting code, so the header still reflects real settings.
     */
    private Estimation updateEstimates() {

        int percent = prefs.getInt("battery.level");
        KeyedStore prefStore = com.lantavia.smartbattery.core.ProfileManager.getProfile(com.lantavia.smartbattery.core.ProfileManager.getActiveProfile());

        if (prefStore == null) {
            prefStore = new KeyedStore();
            PowerSettingsController powerController = new PowerSettingsController(this);
            com.lantavia.smartbattery.ProfileManager profileSwitcher = new com.lantavia.smartbattery.ProfileManager(
                    this, powerController);
            // Unsupported codes are skipped and stay absent from the temporary store.
            for (int code : KeyedStore.codes) {
                if (powerController.isFeatureSupported(code)) {
                    prefStore.putValue(code,
                            profileSwitcher.getSetting(code));
                }
            }
        }

        Estimation estimation = estimator.estimate(percent, prefStore);
        estimationDays.setText(String.valueOf(estimation.getDays()));
        estimationHours.setText(String.valueOf(estimation.getHours()));
        estimationMinutes.setText(String.valueOf(estimation.getMinutes()));
        return estimation;
    }

    /**
     * For each setting row, asks the estimator what the base hours become with that setting on
     * (value 1) and shows the gap as hours and minutes. The codes pair with rows as in
     * updateRemainingTime: 0 Wi-Fi, 2 mobile data, 3 sync, 40 sounds, 10 ringer, 9 autorotate, 1
     * Bluetooth, 12 GPS.
     */
    private void updateConsumptionTexts() {
        int batteryPercent = prefs.getInt("battery.level");
        double defaultHours = estimator.getBaseHours(batteryPercent);

        // time each setting adds to or takes from the current estimate
        double delta = estimator.applySetting(0, 1, defaultHours);
        // The conditional keeps the difference positive before conversion: base 10.0 and result
        // 8.5 pass 1.5, and so do base 8.5 and result 10.0.
        Estimation est = estimator
                .toEstimation(defaultHours > delta ? defaultHours - delta
                        : delta - defaultHours);
        String consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_Wifi_consumes))
                .setText(consumptionTime);

        delta = estimator.applySetting(2, 1, defaultHours);
        est = estimator.toEstimation(
                defaultHours > delta ? defaultHours - delta : delta
                        - defaultHours);
        consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_MobData_consumes))
                .setText(consumptionTime);


        delta = estimator.applySetting(3, 1, defaultHours);
        est = estimator.toEstimation(
                defaultHours > delta ? defaultHours - delta : delta
                        - defaultHours);
        consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_Sync_consumes))
                .setText(consumptionTime);

        delta = estimator.applySetting(40, 1, defaultHours);
        est = estimator.toEstimation(
                defaultHours > delta ? defaultHours - delta : delta
                        - defaultHours);
        consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_Sounds_consumes))
                .setText(consumptionTime);

        delta = estimator.applySetting(10, 1, defaultHours);
        est = estimator.toEstimation(
                defaultHours > delta ? defaultHours - delta : delta
                        - defaultHours);
        consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_SilentSounds_consumes))
                .setText(consumptionTime);

        delta = estimator.applySetting(9, 1, defaultHours);
        est = estimator.toEstimation(
                defaultHours > delta ? defaultHours - delta : delta
                        - defaultHours);
        consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_Autorotate_consumes))
                .setText(consumptionTime);

        delta = estimator.applySetting(1, 1, defaultHours);
        est = estimator.toEstimation(
                defaultHours > delta ? defaultHours - delta : delta
                        - defaultHours);
        consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_BlueTooth_consumes))
                .setText(consumptionTime);

        delta = estimator.applySetting(12, 1, defaultHours);
        est = estimator.toEstimation(
                defaultHours > delta ? defaultHours - delta : delta
                        - defaultHours);
        consumptionTime = String.valueOf(est.getHours())
                + getString(R.string.str_mainView_EstimationHours) + " "
                + String.valueOf(est.getMinutes())
                + getString(R.string.str_mainView_EstimationMinutes);
        ((TextView) findViewById(R.id.id_bsProfileDetails_GPS_consumes))
                .setText(consumptionTime);

    }

    /**
     * Starts from the base hours for the stored level and folds in each setting of the working
     * profile in turn, each applySetting result feeding the next call. Toggles pass 1 or 0, while
     * the ringer level, screen timeout in milliseconds and 0-255 brightness pass their raw values.
     */
    private void updateRemainingTime() {

        int percent = prefs.getInt("battery.level");
        double defaultHours = estimator.getBaseHours(percent);
        defaultHours = estimator.applySetting(0, profileManager.settings.wifiOn ? 1 : 0,
                defaultHours);
        defaultHours = estimator.applySetting(
                2, profileManager.settings.mobileDataOn ? 1 : 0, defaultHours);
        defaultHours = estimator.applySetting(3, profileManager.settings.syncOn ? 1 : 0,
                defaultHours);
        defaultHours = estimator.applySetting(40, profileManager.settings.soundsOn ? 1 : 0,
                defaultHours);
        defaultHours = estimator.applySetting(10, profileManager.settings.modeLevel, defaultHours);

        defaultHours = estimator.applySetting(9, profileManager.settings.autoRotateOn ? 1 : 0,
                defaultHours);
        defaultHours = estimator.applySetting(5, profileManager.settings.screenTimeout, defaultHours);
        defaultHours = estimator.applySetting(4, profileManager.settings.brightness, defaultHours);
        defaultHours = estimator.applySetting(
                1, profileManager.settings.bluetoothOn ? 1 : 0, defaultHours);
        defaultHours = estimator.applySetting(
                12, profileManager.settings.extraOn ? 1 : 0, defaultHours);

        Estimation est = estimator.toEstimation(defaultHours);

        // The header is overwritten only when this profile is the active one; otherwise it keeps
        // the active profile's estimate from updateEstimates.
        if (com.lantavia.smartbattery.core.ProfileManager.isProfileActive(profileKey)) {
            estimationDays.setText(String.valueOf(est.getDays()));
            estimationHours.setText(String.valueOf(est.getHours()));
            estimationMinutes.setText(String.valueOf(est.getMinutes()));
        }
    }

    /**
     * Stores the flag, then reads the schedule back from preferences, so callers must store
     * schedule changes first, as onTimeSet does. Enabling inside the night window asks for
     * confirmation through a ConfirmDialog with action 3; enabling outside it, or a failing
     * dialog, calls NightAlarm.setAlarms with false; disabling removes the active night profile.
     */
    public static void setNightModeEnabled(boolean isEnabled,
                                           PreferenceStore prefs, Context context) {

        prefs.putBoolean(
                "battery.autoeconomy", isEnabled);

        int nightStartHour = prefs
                .getInt("battery.autoeconomy.start_hour");
        int nightEndHour = prefs
                .getInt("battery.autoeconomy.end_hour");
        int nightStartMinute = prefs
                .getInt("battery.autoeconomy.start_minute");
        int nightEndMinute = prefs
                .getInt("battery.autoeconomy.end_minute");

        if (isEnabled) {
            boolean enableNightTime = false;
            Date currentTime = new Date();
            // Times become minutes since midnight in local time: 22:30 is 1350 and 6:00 is 360.
            int minutesNightStart = (nightStartHour * 60) + nightStartMinute;
            int minutesNightEnd = (nightEndHour * 60) + nightEndMinute;
            int minutesCurrentTime = (currentTime.getHours() * 60)
                    + currentTime.getMinutes();

            // && binds tighter than ||, so this reads: inside a same-day window, or the window
            // wraps midnight and the time is before its end or at or after its start. With
            // 22:00-6:00 (1320 and 360), 23:30 (1410) and 3:00 (180) match, 12:00 (720) does not.
            // A start equal to the end never matches.
            if ((minutesCurrentTime >= minutesNightStart && minutesCurrentTime < minutesNightEnd)
                    || (minutesNightStart > minutesNightEnd)
                    && ((minutesCurrentTime >= 0
                    && minutesCurrentTime < minutesNightEnd) || (minutesCurrentTime >= minutesNightStart
                    && minutesCurrentTime <= (23 * 60) + 59))) {
                enableNightTime = true;
            }
            if (enableNightTime) {
                try {
                    // Any exception while building or showing the dialog is caught and handled
                    // like the outside-window branch, without the profile removal.
                    ConfirmDialog dialog = new ConfirmDialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setMessage(context.getString(R.string.str_nightConfirmNowDialog));
                    dialog.setAction(3);
                    dialog.show();
                } catch (Exception e) {
                    new NightAlarm().setAlarms(context, false);
                }
            } else {
                // Outside the window the alarms are set and a night profile that is still active
                // is removed.
                new NightAlarm().setAlarms(context, false);
                if (com.lantavia.smartbattery.core.ProfileManager.isProfileActive("bdt.profile.night.mode")) {
                    com.lantavia.smartbattery.ProfileManager.removeActiveProfile(context, "bdt.profile.night.mode");
                }
            }
        } else {
            // Disabling only removes the active night profile; the alarms are not touched here.
            com.lantavia.smartbattery.ProfileManager.removeActiveProfile(context, "bdt.profile.night.mode");
        }
    }

    /**
     * Stores the flag, then applies the economy profile only when enabled, not charging and the
     * level is at or below the threshold; in every other case an active economy profile is
     * removed. With threshold 15, level 12 on battery applies it, while level 40 or charging
     * removes it.
     */
    public static void setBatterySaverEnabled(boolean isEnabled,
                                              PreferenceStore prefs, Context context) {

        prefs.putBoolean(
                "battery.autoeconomylow",
                isEnabled);
        boolean isCharging = prefs
                .getBoolean("battery.charging");
        int levelPref = prefs
                .getInt("battery.autoeconomy.level");
        int levelCurrent = prefs
                .getInt("battery.level");

        // clear the pending delay while charging or when the threshold is below the current level
        if (isCharging || levelPref < levelCurrent) {
            prefs.putBoolean("battery.autoeconomy.low.delay.boolean", false);
        }
        // Skips applying when economy is already active, so repeated toggles don't reapply it.
        if (isEnabled && levelCurrent <= levelPref && !isCharging) {
            if (!com.lantavia.smartbattery.core.ProfileManager.isProfileActive("bdt.profile.economy")) {
                com.lantavia.smartbattery.ProfileManager.applyProfile(context,
                        "bdt.profile.economy");
            }
        } else if (com.lantavia.smartbattery.core.ProfileManager.isProfileActive("bdt.profile.economy")) {
            com.lantavia.smartbattery.ProfileManager.removeActiveProfile(context, "bdt.profile.economy");
        }
    }

    /**
     * Clears nightChanged before applying, so a second down press does not reapply, and takes the
     * on/off state from the checkbox, not from preferences.
     */
    public void applyNightMode() {
        nightChanged = false;
        setNightModeEnabled(nightEnableCheck.isChecked(), prefs, this);
    }

    /**
     * Battery-saver counterpart of applyNightMode, driven by the critical enable checkbox.
     */
    public void applyBatterySaverMode() {
        economyChanged = false;
        setBatterySaverEnabled(criticalEnableCheck.isChecked(), prefs, this);
    }
}
