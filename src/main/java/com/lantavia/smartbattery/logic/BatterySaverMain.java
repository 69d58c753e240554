/*
 * Drives the main battery screen. It shows the battery level with a charging animation, an
 * estimated time left, the active profile's settings as a four-column grid of cells, and switches
 * for night mode and the low-battery saver, and it can flip to a list of profiles for choosing,
 * editing or deleting. onCreate installs the crash handler, preference store and layout. Each
 * onResume runs initState (preference listener, controllers, views, broadcast receiver,
 * applyProfile), then handlePendingProfile, the pane toggle and a battery refresh, and onPause
 * undoes the listener and receiver. The preference store is the shared source for battery level,
 * charging state, thresholds and night-window times, while settingItems, filled by
 * loadSettingItems, feeds both buildSettingGrid and refreshEstimate; many fields are
 * package-private, and helper listeners, threads and receivers are constructed with this activity.
 */
package com.lantavia.smartbattery.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavia.smartbattery.BaseActivity;
import com.lantavia.smartbattery.EolActivity;
import com.lantavia.smartbattery.ProfileManager;
import com.lantavia.smartbattery.R;
import com.lantavia.smartbattery.core.NightAlarm;
import com.lantavia.smartbattery.core.PowerSettingsController;

import ui.autoeconomy.ConfirmDialog;
import ui.autoeconomy.LockDialog;
import ui.autoeconomy.NightTimeListener;
import ui.autoeconomy.ProfileActionListener;
import settings.CrashLogger;
import settings.KeyedStore;
import settings.Logger;
import settings.PreferenceListener;
import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BatterySaverMain
        extends BaseActivity
        implements
        View.OnClickListener,
        View.OnTouchListener,
        ProfileCallbacks,
        ProfileActionListener,
        NightTimeListener,
        PreferenceListener {

    /**
     * Worker for profile selection; onProfileSelected keeps at most one alive at a time and hands
     * later names to the running one.
     */
    PendingNameThread profileWorker = null;
    /**
     * Registered in initState on every resume and unregistered in onPause, so the two calls must
     * stay paired across the lifecycle.
     */
    private BroadcastReceiver changeReceiver = new ProfileEventReceiver(this);

    /**
     * Raw list of SettingSlot entries, one per supported setting code; rebuilt by loadSettingItems
     * and read by buildSettingGrid, refreshEstimate and the grid listeners.
     */
    List settingItems;
    /**
     * Grid cell currently under a finger; onTouch restores its normal background on a move and
     * clears this field.
     */
    SettingSlot pendingItem = null;
    /**
     * One touch listener instance and one click listener instance are shared by every cell's icon,
     * label and container view.
     */
    View.OnTouchListener itemTouchListener = new ProfileGridTouchListener(this);
    View.OnClickListener itemClickListener = new ProfileGridClickListener(this);
    /**
     * Monitor held only while the verify thread is created and started in startSyncTask.
     */
    private final Object lock = new Object();
    /**
     * Cleared at the start of applyProfile; when set, returning to the status pane through
     * setMainShown(true) reruns applyProfile without a sync.
     */
    boolean pendingRefresh = false;
    /**
     * While true, onClick ignores every click and the back key in the status pane does not finish
     * the activity.
     */
    boolean inputLocked = false;
    /**
     * True shows the status pane, false the profile chooser; onPrepareOptionsMenu and onKeyDown
     * branch on it too.
     */
    boolean mainShown = true;
    Context appContext = null;
    private boolean charging = false;

    /**
     * Stays -1 until refreshBatteryStatus copies the stored battery level in.
     */
    int batteryLevel = -1;

    private Window window;

    PreferenceStore preferences = null;
    private PowerSettingsController featureSupport = null;
    ProfileManager profileManager = null;

    private View profileShowView = null;
    private View profileChooseView = null;
    private ListView profileList = null;

    private TextView percentText = null;
    private TextView daysText = null;
    private TextView hoursText = null;
    private TextView minutesText = null;

    private TextView profileNameText = null;
    private Button nightModeButton = null;
    private Button criticalButton = null;

    private Button profileEditButton = null;

    private View batteryIconView = null;

    private Button smartButton = null;
    Button smartDetailsButton = null;

    private LinearLayout endOfLifeLayout = null;

    private BatteryEstimator estimator = null;

    private String activeProfileName;
    private View batteryStatusView = null;

    AnimationDrawable chargeAnimation = null;
    /**
     * Id ranges of the grid, set in buildSettingGrid: icon ids start at 10000000 and row ids at
     * 9000000, and each Max holds the last id actually used.
     */
    int imageIdBase, imageIdMax, layoutIdBase, layoutIdMax;

    CheckBox batterySaverCheck;
    TextView batterySaverHint;
    ImageView batterySaverIcon;
    Button batterySaverDetails;

    CheckBox nightTimeCheck;
    TextView nightTimeHint;
    ImageView nightTimeIcon;
    Button nightTimeDetails;

    /**
     * Set true in onResume and false in onPause and in onCreateOptionsMenu.
     */
    boolean visible;
    /**
     * Copied from the application.first.run preference on each resume; applyProfile takes its
     * first-run branch when true.
     */
    boolean firstRun = false;
    /**
     * Reset in onCreate and set once a profile is applied through the profile action callback.
     */
    boolean profileApplied;

    /**
     * Smart-mode flags reread from preferences by loadSmartSettings and passed to the grid's
     * drawable choice.
     */
    SmartFlags smartSettings;

    Logger logger = new Logger("BatterySaverMain");

    /**
     * Applies the profile stored under bdt.profile.user on its own, through the imported
     * ProfileManager's static applySingleProfile.
     */
    @Override
    public void applyUserProfile() {
        ProfileManager.applySingleProfile(this, "bdt.profile.user");
    }

    @Override
    public void reapplyActiveProfile() {
        // Default profiles are reapplied with applyProfile and any other active profile with
        // applySingleProfile; the active name is read from the core ProfileManager each time it is
        // used.
        if (ProfileBatteryHelper.isDefaultProfile(com.lantavia.smartbattery.core.ProfileManager.getActiveProfile()))
            ProfileManager.applyProfile(this, com.lantavia.smartbattery.core.ProfileManager.getActiveProfile());
        else
            ProfileManager.applySingleProfile(this, com.lantavia.smartbattery.core.ProfileManager.getActiveProfile());
    }

    /**
     * Action 2 applies the named profile, returns to the status pane and records that a profile
     * was applied; action 1 deletes it through the logic ProfileManager; other action values do
     * nothing. handlePendingProfile builds its confirm dialog with action 2.
     */
    @Override
    public void onProfileAction(String name, int action) {
        if (action == 2) {
            activateProfile(name);
            setMainShown(true);
            profileApplied = true;
        } else if (action == 1) com.lantavia.smartbattery.logic.ProfileManager.deleteProfile(this, preferences, name);
    }

    @Override
    public void onProfileSelected(String profileName) {
        // If the worker is still alive, the new name is passed to it instead of starting a second
        // thread; otherwise a fresh thread is started for this name.
        if ((profileWorker != null) && (profileWorker.isAlive())) profileWorker.setPendingName(profileName);
        else {
            profileWorker = new PendingNameThread(this, profileName);
            profileWorker.start();
        }
    }

    @Override
    public void onProfileNameClicked(String name) {
        // Same path as the Edit menu item, but without the predefined-profile tracking that
        // editSelectedProfile adds.
        openProfileDetails(name);
    }

    /**
     * Inflates R.menu.menu and marks the activity as not visible; which items appear is decided
     * later in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu, menu);
        visible = false;
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Runs before each display of the menu: edit, delete and create show only in the profile
     * chooser, reset only in the status pane.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.id_menu_edit).setVisible(!mainShown);
        menu.findItem(R.id.id_menu_delete).setVisible(!mainShown);
        menu.findItem(R.id.id_menu_create).setVisible(!mainShown);
        menu.findItem(R.id.id_menu_reset).setVisible(mainShown);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every item, including unrecognised ids, is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_menu_create:
                // Profile count limit: with bdt.profile.number at 20 or more, a toast is shown and
                // no editor opens, so a count of 19 still allows one more.
                if (preferences.getInt("bdt.profile.number") >= 20)
                    Toast.makeText(this, getString(R.string.str_too_many_profiles), Toast.LENGTH_SHORT).show();
                else {
                    Intent detailsIntent = new Intent(this, ProfileDetails.class);
                    // Type 0 is sent with no profile name, unlike the type 1 requests elsewhere,
                    // which name an existing profile.
                    detailsIntent.putExtra("extra.profile.details.type", 0);
                    startActivity(detailsIntent);
                    trackMenuItem("Create Profile");
                }
                break;
            case R.id.id_menu_edit:
                editSelectedProfile();
                trackMenuItem("Edit Profile");
                break;
            case R.id.id_menu_delete:
                deleteSelectedProfile();
                trackMenuItem("Delete Profile");
                break;
            case R.id.id_menu_reset:
                resetToDefaults();
                trackMenuItem("Default Settings");
                break;
            case R.id.id_menu_settings:
                startActivity(new Intent(this, BatterySaverSettings.class));
                trackMenuItem("Settings accesed");
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, so exceptions thrown during creation also reach the
        // crash logger.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogger());
        super.onCreate(savedInstanceState);
        preferences = new PreferenceStore(this);

        // Tracking is turned on only if the stored acra.aprooved flag is true.
        setTrackingEnabled(preferences.getBoolean("acra.aprooved"));
        startTracking();
        IconMenuInflaterFactory menuFactory = new IconMenuInflaterFactory();
        menuFactory.activity = this;
        // The factory is set before setContentView because a LayoutInflater applies its factory
        // only to views it inflates afterwards.
        getLayoutInflater().setFactory(menuFactory);
        setContentView(R.layout.battery_saver_main);
        window = this.getWindow();

        pendingRefresh = false;
        profileApplied = false;
        appContext = this;

        // The only place settingItems is created; later calls only clear and refill it.
        settingItems = new ArrayList();
        settingItems.clear();

        endOfLifeLayout = (LinearLayout) findViewById(R.id.endOfLife);
        // The end-of-life banner may be absent from the layout, so its listener is attached only
        // when the view is found.
        if (endOfLifeLayout != null) endOfLifeLayout.setOnClickListener(this);

    }

    @Override
    protected void onPause() {
        visible = false;
        // Undoes the registration made in initState; the receiver is registered again on the next
        // resume.
        this.unregisterReceiver(changeReceiver);
        // Both pending-profile keys are emptied, so a request not handled while visible is not
        // acted on after the next resume.
        preferences.putString("battery.smart.profile.name.modified", "");
        preferences.putString("battery.smart.profile.name.for.activate", "");
        // Matches the addListener call in initState.
        preferences.removeListener(this);
        stopTracking();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        visible = true;

        // initState must run first: it binds the views that handlePendingProfile, setMainShown and
        // refreshBatteryStatus write to.
        initState();

        handlePendingProfile();
        applyBackground(this, settings, findViewById(R.id.id_bsMain_MainView));
        // Reapplies the current pane to the freshly bound views, so the chooser stays open across
        // a pause if it was open.
        setMainShown(mainShown);
        refreshBatteryStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in the chooser returns to the status pane; back in the status pane finishes
            // unless input is locked. Either way the back key is consumed, and the default
            // handling never runs for it.
            if (mainShown) {
                if (!inputLocked) finish();
            } else setMainShown(true);
        } else handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public void onKeyChanged(String key) {
        // Only estimate, level and charging changes trigger a redraw; runOnUiThread lets the
        // callback arrive on any thread while the views are updated on the UI thread.
        if (key.equals("battery.estimated") || key.equals("battery.level")
                || key.equals("battery.charging")) runOnUiThread(new MainRefreshRunnable(this));
    }

    @Override
    public void onClick(View v) {
        // While inputLocked is set, no branch runs at all.
        if (!inputLocked) switch (v.getId()) {
            case R.id.btn_smartBatterySaver:
                KeyedStore temp = com.lantavia.smartbattery.core.ProfileManager.getProfile("bdt.profile.economy");
                // The details screen opens only when the economy profile exists; a null lookup
                // leaves the click without effect.
                if (temp != null) {
                    Intent intentE = new Intent(this, ProfileDetails.class);
                    intentE.putExtra("extra.profile.details.type", 1);
                    intentE.putExtra("extra.profile.is.special", temp.isLocked());
                    intentE.putExtra("extra.profile.details.name", temp.getLabel());
                    intentE.putExtra("extra.profile.is.deleteble", temp.isUserDefined());
                    this.startActivity(intentE);
                }
                break;
            case R.id.id_bsProfileSettings_checkBatterySaver:
                preferences.putBoolean("battery.autoeconomylow", batterySaverCheck.isChecked());
                // Turning the saver off also clears its delay flag; turning it on leaves the delay
                // flag as it was.
                if (!batterySaverCheck.isChecked()) preferences.putBoolean("battery.autoeconomy.low.delay.boolean",
                        false);
                ProfileDetails.setBatterySaverEnabled(batterySaverCheck.isChecked(), this.preferences, this);
                // Redraws the checkbox, hint and icon from the preferences just written.
                refreshBatterySaverSection();
                trackSwitch ("Battery Saver", batterySaverCheck.isChecked());
                break;
            case R.id.btn_smartNightTime:
                temp = com.lantavia.smartbattery.core.ProfileManager.getProfile("bdt.profile.night.mode");
                if (temp != null) {
                    Intent intentE = new Intent(this, ProfileDetails.class);
                    intentE.putExtra("extra.profile.details.type", 1);
                    intentE.putExtra("extra.profile.is.special", temp.isLocked());
                    intentE.putExtra("extra.profile.details.name", temp.getLabel());
                    intentE.putExtra("extra.profile.is.deleteble", temp.isUserDefined());
                    this.startActivity(intentE);
                }
                break;
            case R.id.id_bsProfileSettings_checkNightTime:
                preferences.putBoolean("battery.autoeconomy", nightTimeCheck.isChecked());
                ProfileDetails.setNightModeEnabled(nightTimeCheck.isChecked(), this.preferences, this);
                refreshNightTimeSection();
                trackSwitch ("Nihgt Time", nightTimeCheck.isChecked());
                break;
            case R.id.id_mainView_container_batteryStatus:
                trackClick ("Header Bar Was Clicked");
                break;
            case R.id.id_bsMain_MainContainerProfileShow:
            case R.id.id_bsMain_MainContainerProfileShowButton:
                refreshProfileList();
                // Reloads the list first so the chooser shows current profiles, then flips between
                // the status pane and the chooser.
                setMainShown(mainShown ? false : true);
                break;

            case R.id.id_bsMain_SmartDetails:
            case R.id.id_bsMain_SmartContiner:
            case R.id.id_bsMain_Smart:
                Intent intentS = new Intent(this, SmartActivity.class);
                this.startActivity(intentS);
                break;
            case R.id.id_bsMain_ProfileEdit:

                // Same 20-profile limit as the Create menu item.
                if (preferences.getInt("bdt.profile.number") >= 20)
                    Toast.makeText(this, getString(R.string.str_too_many_profiles), Toast.LENGTH_SHORT).show();
                else {
                    Intent intentN = new Intent(this, ProfileDetails.class);
                    intentN.putExtra("extra.profile.details.type", 0);
                    this.startActivity(intentN);
                }
                break;
            case R.id.id_bsMain_porfile_locked:
                LockDialog lockDialog = new LockDialog(this);
                lockDialog.show();
                break;

            case R.id.id_bsMain_NightMode:
            case R.id.id_bsMain_NightMode_Container:
                // Passes the opposite of the stored battery.autoeconomy flag, then redraws the
                // button from the preferences.
                ProfileDetails.setNightModeEnabled(preferences.getBoolean("battery.autoeconomy") ? false
                        : true, preferences, this);
                refreshNightModeButton();
                break;
            case R.id.id_bsMain_BatteryCritical:
            case R.id.id_bsMain_BatteryCritical_Container:
                // Passes the opposite of the stored battery.autoeconomylow flag, then redraws the
                // button.
                ProfileDetails.setBatterySaverEnabled(preferences.getBoolean("battery.autoeconomylow") ? false
                        : true, preferences, this);
                refreshCriticalButton();
                break;
            case R.id.endOfLife:
                Intent intentLastBa = new Intent(this, EolActivity.class);
                this.startActivity(intentLastBa);
                break;

        }
    }

    /**
     * Checks whether the current local time falls inside the stored night window and, if so, calls
     * NightAlarm.setAlarms with true. Independently, it applies the economy profile when the
     * battery is at or below the saver level and not charging.
     */
    final void checkNightAlarm() {
        Date now = new Date();

        int h = now.getHours();
        int m = now.getMinutes();

        int sh = preferences.getInt("battery.autoeconomy.start_hour");
        int eh = preferences.getInt("battery.autoeconomy.end_hour");
        int sm = preferences.getInt("battery.autoeconomy.start_minute");
        int em = preferences.getInt("battery.autoeconomy.end_minute");

        // Times become minutes of the day, 0 to 1439: 22:30 gives 22 * 60 + 30 = 1350.
        int currentMinuteOfDay = m + h * 60;
        int startOfNightMinuteOfDay = sm + sh * 60;
        int endOfNightMinuteOfDay = em + eh * 60;

        // The night window may wrap past midnight when it starts later than it ends.
        if (((currentMinuteOfDay >= startOfNightMinuteOfDay) && (currentMinuteOfDay < endOfNightMinuteOfDay))
                || ((startOfNightMinuteOfDay > endOfNightMinuteOfDay) && (((currentMinuteOfDay >= 0) && (currentMinuteOfDay < endOfNightMinuteOfDay)) || ((currentMinuteOfDay >= startOfNightMinuteOfDay) && (currentMinuteOfDay <= 1439))))) {
            // Worked example with start 22:30 (1350) and end 06:00 (360): at 23:00 (1380) the wrap
            // branch matches because 1350 > 360 and 1380 >= 1350; at 05:00 (300) it matches
            // because 300 < 360; at 12:00 (720) neither branch matches. The end minute is
            // exclusive, and equal start and end times never match.
            NightAlarm na = new NightAlarm();
            na.setAlarms(this, true);
        }

        // Runs whether or not the night window matched. With a saver level of 15, a stored level
        // of 15 and charging false, the economy profile is applied; a level of 16, or charging
        // set, skips it.
        if (preferences.getInt("battery.level") <= preferences
                .getInt("battery.autoeconomy.level")
                && !preferences.getBoolean("battery.charging")) ProfileManager.applyProfile(this,
                "bdt.profile.economy");

    }

    /**
     * New settings controller, profile manager and estimator objects are created on every resume;
     * then views are bound, the receiver is registered and the profile is applied.
     */
    private void initState() {
        preferences.addListener(this);
        featureSupport = new PowerSettingsController(this);
        profileManager = new ProfileManager(this, featureSupport);
        estimator = new BatteryEstimator();

        // Views must be bound before applyProfile, which writes the grid, the profile name and the
        // buttons.
        bindViews();
        IntentFilter filter = new IntentFilter();
        filter.addAction("battery.saver.main.action.on.profile.changed");
        filter.addAction("battery.save.main.action.disable.hint");
        filter.addAction("battery.saver.main.action.on.profile.modified.from.service");
        filter.addAction("battery.saver.main.action.on.profile.deleted");

        // Listens for profile changed, modified and deleted broadcasts and for the hint-disable
        // broadcast; unregistered in onPause.
        registerReceiver(changeReceiver, filter);

        firstRun = preferences.getBoolean("application.first.run");

        // askForSync is true here, so a resume that is not a first run also starts the profile
        // verify thread.
        applyProfile(true);

        refreshBatteryStatus();
    }

    /**
     * Looks up the fixed views, routes their clicks to this activity's onClick, and sets each
     * button's first state right after that button is found, since each refresh method writes to
     * it.
     */
    private void bindViews() {
        profileShowView = findViewById(R.id.id_bsMain_MainContainerProfileShow);
        profileShowView.setOnClickListener(this);

        findViewById(R.id.id_bsMain_MainContainerProfileShowButton).setOnClickListener(this);

        batteryStatusView = findViewById(R.id.id_mainView_container_batteryStatus);
        batteryStatusView.setOnClickListener(this);

        profileChooseView = findViewById(R.id.id_bsMain_MainContainerProfileChoose);

        smartButton = (Button) findViewById(R.id.id_bsMain_Smart);
        smartButton.setOnClickListener(this);

        smartDetailsButton = (Button) findViewById(R.id.id_bsMain_SmartDetails);
        smartDetailsButton.setOnClickListener(this);

        LinearLayout smartTopLayout = (LinearLayout) findViewById(R.id.id_bsMain_SmartContiner);
        smartTopLayout.setOnClickListener(this);
        // Each of the three expandable rows gets its own touch listener class, constructed with
        // the layout it is attached to.
        smartTopLayout.setOnTouchListener(new MoreIconTouchListener(this, smartTopLayout));
        refreshSmartButton();

        nightModeButton = (Button) findViewById(R.id.id_bsMain_NightMode);
        nightModeButton.setOnClickListener(this);
        findViewById(R.id.id_bsMain_NightMode_Container).setOnClickListener(this);
        refreshNightModeButton();

        criticalButton = (Button) findViewById(R.id.id_bsMain_BatteryCritical);
        criticalButton.setOnClickListener(this);
        findViewById(R.id.id_bsMain_BatteryCritical_Container).setOnClickListener(this);
        refreshCriticalButton();

        profileEditButton = (Button) findViewById(R.id.id_bsMain_ProfileEdit);
        profileEditButton.setOnClickListener(this);

        batteryIconView = findViewById(R.id.id_bsMain_battPercent);
        percentText = (TextView) findViewById(R.id.id_bsMain_percentmain);

        profileNameText = (TextView) findViewById(R.id.id_bsMain_ProfileName);

        daysText = (TextView) findViewById(R.id.id_bsMain_EstimationDays);
        hoursText = (TextView) findViewById(R.id.id_bsMain_EstimationHours);
        minutesText = (TextView) findViewById(R.id.id_bsMain_EstimationMinutes);

        batterySaverCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkBatterySaver);
        batterySaverCheck.setOnClickListener(this);
        batterySaverHint = (TextView) findViewById(R.id.id_bsProfileDetails_smartBatterySaver_Hint);
        batterySaverIcon = (ImageView) findViewById(R.id.id_bsProfileDetails_smartBatterySaverIcon);
        batterySaverDetails = (Button) findViewById(R.id.id_bsMain_SmartBatterySaverDetails);
        LinearLayout bsDetailsLayout = (LinearLayout) findViewById((R.id.btn_smartBatterySaver));
        bsDetailsLayout.setOnClickListener(this);
        bsDetailsLayout.setOnTouchListener(new SecondMoreIconTouchListener(this, bsDetailsLayout));

        nightTimeCheck = (CheckBox) findViewById(R.id.id_bsProfileSettings_checkNightTime);
        nightTimeCheck.setOnClickListener(this);
        nightTimeDetails = (Button) findViewById(R.id.id_bsMain_SmartNightTimeDetails);
        nightTimeHint = (TextView) findViewById(R.id.id_bsProfileDetails_smartNightTime_Hint);
        nightTimeIcon = (ImageView) findViewById(R.id.id_bsProfileDetails_smartNightIcon);
        LinearLayout nightLayout = (LinearLayout) findViewById((R.id.btn_smartNightTime));
        nightLayout.setOnClickListener(this);
        nightLayout.setOnTouchListener(new TransparentMoreIconTouchListener(this, nightLayout));

        // Both sections read checkbox and hint fields that are assigned only just above.
        refreshBatterySaverSection();
        refreshNightTimeSection();
    }

    /**
     * Redraws the battery header from stored preferences: the battery-saver state is applied
     * again, the level and charging flag are read, then the icon, percentage, header band and
     * estimate are redrawn. Any exception stops the refresh at that step without a message, so
     * later views keep their old contents.
     */
    protected void refreshBatteryStatus() {
        try {
            ProfileDetails.setBatterySaverEnabled(preferences.getBoolean("battery.autoeconomylow"), preferences, this);
            charging = preferences.getBoolean("battery.charging");
            batteryLevel = preferences.getInt("battery.level");

            // A running charge animation is stopped before the icon is replaced, so a switch from
            // charging to not charging leaves no animation behind.
            if ((chargeAnimation != null) && (chargeAnimation.isRunning())) chargeAnimation.stop();

            ((ImageView) batteryIconView).setImageResource(ProfileBatteryHelper.getBatteryIconResource(batteryLevel,
                    charging));

            // While charging, the static icon just set is replaced by the animation drawable.
            if (charging) startChargeAnimation();

            refreshBatteryPercent();

            // The header background band is chosen from the level alone, not from the charging
            // state.
            batteryStatusView.setBackgroundResource(ProfileBatteryHelper.getHeaderBandResource(batteryLevel));

            // Estimates from the level just read rather than reading the preference store again.
            refreshEstimate(batteryLevel);
            logger.log("m_bIsCharging: " + charging);
            logger.log("refreshBatteryStatus: %d", batteryLevel);
        } catch (Exception e) {

        }
    }

    /**
     * Sets the animation resource on the icon, reads the drawable back as an AnimationDrawable and
     * starts it unless it is already running; keeping it in chargeAnimation lets
     * refreshBatteryStatus stop it later.
     */
    private void startChargeAnimation() {
        ((ImageView) batteryIconView).setImageResource(R.drawable.charge_animation);
        chargeAnimation = (AnimationDrawable) ((ImageView) batteryIconView).getDrawable();
        if ((chargeAnimation != null) && (!chargeAnimation.isRunning())) chargeAnimation.start();
    }

    private void refreshBatteryPercent() {
        // Shows the bare number, for example 57, with no percent sign.
        percentText.setText(String.valueOf(batteryLevel));

        logger.log("refreshBatteryProgress: SUCCESSFUL");
    }

    /**
     * Estimates time left for the given level under the active profile's settings and writes days,
     * hours and minutes to the three text views.
     */
    private void refreshEstimate(int power) {
        KeyedStore profile = com.lantavia.smartbattery.core.ProfileManager.getProfile(com.lantavia.smartbattery.core.ProfileManager.getActiveProfile());
        // When the active name has no stored profile, a temporary store is built from
        // settingItems, mapping each setting code to its current value, so the estimate follows
        // the current device settings.
        if (profile == null) {
            profile = new KeyedStore();
            for (Iterator iterator = settingItems.iterator(); iterator.hasNext(); ) {
                SettingSlot item = (SettingSlot) iterator.next();
                profile.putValue(item.settingType, item.settingValue);
            }
        }

        Estimation estimation = estimator.estimate(power, profile);

        daysText.setText(String.valueOf(estimation.getDays()));
        hoursText.setText(String.valueOf(estimation.getHours()));
        minutesText.setText(String.valueOf(estimation.getMinutes()));

        logger.log("refreshEstimatedTimeLeft: " + estimation.getDays() + "d "
                + estimation.getHours() + "h "
                + estimation.getMinutes() + "m");
    }

    /**
     * Builds one message piece per changed-setting code in the list, each formatted with the
     * setting's name and its new state from settings. Codes not handled by the switch are skipped,
     * and an empty list gives an empty string.
     */
    String buildModifiedMessage(List list, ProfileSettings settings) {
        String msg = "";
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            // Codes match loadSettingsInto: 0 Wi-Fi, 1 Bluetooth, 2 mobile data, 3 sync, 4
            // brightness, 5 screen timeout, 9 auto-rotate, 40 sounds. Each list element must be an
            // Integer, or the cast throws.
            switch (((Integer) iterator.next()).intValue()) {
                default:
                    break;
                case 0:
                    // Example: with wifiOn true, code 0 appends the exterior-change format filled
                    // with the Wi-Fi name and the enabled text; pieces are joined with no
                    // separator added here.
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.str_smartWifi),
                                    settings.wifiOn ? getString(R.string.id_settings_modified_enabled)
                                            : getString(R.string.id_settings_modified_disabled)});
                    break;
                case 2:
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.str_smartMobData),
                                    settings.mobileDataOn ? getString(R.string.id_settings_modified_enabled)
                                            : getString(R.string.id_settings_modified_disabled)});
                    break;
                case 3:
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.str_smartSync),
                                    settings.syncOn ? getString(R.string.id_settings_modified_enabled)
                                            : getString(R.string.id_settings_modified_disabled)});
                    break;
                case 1:
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.economy_bluetooth),
                                    settings.bluetoothOn ? getString(R.string.id_settings_modified_enabled)
                                            : getString(R.string.id_settings_modified_disabled)});
                    break;
                // Brightness and timeout are numeric values, so they report changed rather than
                // enabled or disabled.
                case 4:
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.str_smartDisplayBrigtness),
                                    getString(R.string.id_settings_modified_changed)});
                    break;
                case 5:
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.str_smartDisplayScreenTimeout),
                                    getString(R.string.id_settings_modified_changed)});
                    break;
                case 9:
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.str_smartDisplayAutorotate),
                                    settings.autoRotateOn ? getString(R.string.id_settings_modified_enabled)
                                            : getString(R.string.id_settings_modified_disabled)});
                    break;
                case 40:
                    msg = msg
                            + String.format(getString(R.string.id_settings_modified_from_exterior),
                            new Object[]{getString(R.string.str_smartSounds),
                                    settings.soundsOn ? getString(R.string.id_settings_modified_enabled)
                                            : getString(R.string.id_settings_modified_disabled)});
                    break;
            }
        }

        return msg;
    }

    /**
     * Starts a new ProfileVerifyThread while holding lock. The lock covers only the start, so
     * repeated callers each start their own thread, one after another.
     */
    public void startSyncTask() {
        synchronized (lock) {
            new ProfileVerifyThread(this).start();

            return;
        }
    }

    /**
     * Reloads the screen for the active profile. askForSync is true from initState and false when
     * setMainShown(true) reruns this after pendingRefresh.
     */
    void applyProfile(boolean askForSync) {
        pendingRefresh = false;
        // On first run, the current device settings are saved as the default-settings profile
        // before the lantavia mode profile is applied. The grid and buttons are not rebuilt on
        // this path.
        if (firstRun) {
            applyDefaultSettings();
            ProfileManager.applySingleProfile(this, "bdt.profile.lantavia.mode");
        } else {
            loadSmartSettings();
            // Path taken when this is not a first run: smart flags, the display name, tracking,
            // the setting list, the grid and all status buttons are rebuilt in this order.
            String profileName = com.lantavia.smartbattery.core.ProfileManager.getActiveProfile();
            this.activeProfileName = ProfileBatteryHelper.getProfileDisplayName(this, profileName);
            // A non-empty display name is tracked as the predefined name or as a user profile; a
            // null or empty one falls back to the default profile label and is tracked as custom.
            if ((this.activeProfileName != null) && !this.activeProfileName.equals("")) {

                if (ProfileBatteryHelper.isPredefinedProfile(profileName)) {
                    trackProfile ("Activated", profileName);
                } else {
                    trackProfile("Activated", "user profile");
                }
            } else {
                this.activeProfileName = getString(R.string.str_bsMain_DefaultProfileName);
                trackProfile("Activated", "custom profile");
            }
            if (askForSync) startSyncTask();
            // settingItems and smartSettings must be loaded before buildSettingGrid and
            // refreshEstimate, which both read them.
            loadSettingItems();
            buildSettingGrid();

            refreshCriticalButton();
            refreshNightModeButton();
            refreshSmartButton();
            refreshNightTimeIcon();
            refreshBatterySaverIcon();

            // On the first resume this runs before refreshBatteryStatus, so batteryLevel is still
            // -1 here; refreshBatteryStatus then estimates again with the stored level.
            refreshEstimate(batteryLevel);
        }
    }

    /**
     * Replaces smartSettings with a fresh SmartFlags whose six switches come from the stored
     * smart-mode booleans.
     */
    private void loadSmartSettings() {
        smartSettings = null;
        smartSettings = new SmartFlags(this);

        smartSettings.smartWifi = preferences.getBoolean("battery.smart.wifi.mode");
        smartSettings.smartMobileData = preferences.getBoolean("battery.smart.mob.data.mode");
        smartSettings.smartSync = preferences.getBoolean("battery.smart.sync.main.check.mode");
        smartSettings.smartApps = preferences.getBoolean("battery.smart.apps.maincheck");
        smartSettings.smartDisplay = preferences.getBoolean("battery.smart.disply.maincheck");
        smartSettings.smartSounds = preferences.getBoolean("battery.smart.sounds.mainckeck");
    }

    /**
     * Rebuilds the settings grid: the profile name and lock marker are set, rows of four empty
     * cells are created with computed ids, then each setting item in order fills the next cell
     * with its icon, label, listeners and background.
     */
    final void buildSettingGrid() {
        profileNameText.setText(this.activeProfileName);

        // Default profiles show the lock marker, whose click opens a LockDialog in onClick; the
        // same flag is passed to each cell's drawable choice.
        boolean isLockedProfile = ProfileBatteryHelper.isDefaultProfile(com.lantavia.smartbattery.core.ProfileManager.getActiveProfile());
        if (isLockedProfile) {
            findViewById(R.id.id_bsMain_porfile_locked).setVisibility(Button.VISIBLE);
            findViewById(R.id.id_bsMain_porfile_locked).setOnClickListener(this);
        } else findViewById(R.id.id_bsMain_porfile_locked).setVisibility(Button.GONE);

        int count = 4;
        // Rows is the ceiling of items over four, with a minimum of one: 10 items give 10 / 4 = 2
        // and 2.5, and since 2 - 2.5 < 0 the result is 3 rows; 8 items give exactly 2; 0 to 3
        // items give 1.
        int rows = settingItems.size() / count;
        float rowCount = (float) settingItems.size() / (float) count;
        rows = rows == 0 ? 1 : ((rows - rowCount) < 0) ? rows + 1 : rows;

        LinearLayout container = (LinearLayout) findViewById(R.id.id_bsOnOfMain_Container);
        // Old rows are removed first, so ids from a previous build are not left in the view tree
        // for findViewById to hit.
        container.removeAllViews();

        // Example ids: the first cell uses icon 10000000, label 20000000 and container 30000000;
        // the fifth cell, first of row two, uses 10000004, 20000008 and 30000012. Row layouts
        // count up from 9000000.
        imageIdBase = 10000000;
        imageIdMax = 10000000;

        layoutIdBase = 9000000;
        layoutIdMax = 9000000;
        // Each cell uses imageId for its icon, imageId * 2 for its label and imageId * 3 for its container.
        int imageId = imageIdBase;
        int layoutId = layoutIdBase;
        int gridRow = 1;

        for (int i = 0; i < rows; i++) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 0);

            item.setWeightSum(1f);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 0, 0, 5);
            item.setBaselineAligned(false);
            // Row ids run 9000000, 9000001 and so on; layoutIdMax later records the last one.
            item.setId(layoutId);

            layoutId++;

            // Only the first two rows are shown initially.
            if (gridRow <= 2) item.setVisibility(View.VISIBLE);
            else item.setVisibility(View.GONE);
            gridRow++;

            layoutParams.gravity = Gravity.CENTER;
            layoutParams.weight = .5f;
            item.setLayoutParams(layoutParams);
            for (int j = 0; j < count; j++) {
                LinearLayout subItem = new LinearLayout(this);
                subItem.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                subLayoutParams.weight = .25f;
                subLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                // Every cell but the fourth gets a 5-pixel right margin as spacing.
                if (j < count - 1) subLayoutParams.setMargins(0, 0, 5, 0);

                subItem.setId(imageId * 3);

                subItem.setLayoutParams(subLayoutParams);
                subItem.setGravity(Gravity.CENTER);
                subItem.setBackgroundResource(R.drawable.btn_off);

                ImageView imageView = new ImageView(this);
                imageView.setId(imageId);

                LinearLayout.LayoutParams imageViewparameters = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                imageViewparameters.topMargin = 5;

                imageView.setLayoutParams(imageViewparameters);
                // The icon and label start invisible; only cells that receive a setting item are
                // made visible below, so trailing cells in the last row stay empty.
                imageView.setVisibility(View.INVISIBLE);
                subItem.addView(imageView);

                TextView textView = new TextView(this);
                textView.setId(imageId * 2);
                LinearLayout.LayoutParams textViewParameters = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textViewParameters.setMargins(0, 0, 0, 5);
                textView.setLayoutParams(textViewParameters);
                textView.setVisibility(View.INVISIBLE);
                textView.setTextSize(12);
                textView.setMaxLines(2);
                textView.setMinLines(2);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.text_color));

                subItem.addView(textView);

                item.addView(subItem);

                imageId++;
            }

            container.addView(item);
        }
        // After the loop, imageId is one past the last icon id: 3 rows give 12 cells, so
        // imageIdMax is 10000011.
        layoutIdMax = layoutId - 1;
        imageIdMax = imageId - 1;
        int buttonId = imageIdBase;
        for (Iterator iterator = settingItems.iterator(); iterator.hasNext(); ) {
            SettingSlot item = (SettingSlot) iterator.next();
            // Items take cells in list order; viewId records the icon id so the listeners and
            // onTouch can derive the label and container ids by multiplying.
            if (buttonId <= imageIdMax) {
                item.viewId = buttonId;
                ImageView buttonToBeSet = (ImageView) findViewById(buttonId);
                buttonToBeSet.setOnClickListener(itemClickListener);
                buttonToBeSet.setOnTouchListener(itemTouchListener);

                buttonToBeSet.setImageResource(ProfileBatteryHelper.getProfileIconResource(item.settingType, item.settingValue));
                buttonToBeSet.setVisibility(View.VISIBLE);

                TextView textView = (TextView) findViewById(buttonId * 2);

                textView.setOnClickListener(itemClickListener);
                textView.setOnTouchListener(itemTouchListener);

                textView.setText(ProfileBatteryHelper.getSettingLabel(this, item.settingType, item.settingValue));
                textView.setVisibility(View.VISIBLE);

                LinearLayout cellContainer = (LinearLayout) findViewById(buttonId * 3);
                cellContainer.setOnClickListener(itemClickListener);
                cellContainer.setOnTouchListener(itemTouchListener);

                // The cell background depends on the setting value, the smart flags and whether
                // the active profile is a default one; onTouch later redraws it with the locked
                // argument false.
                int buttonDrawable = ProfileBatteryHelper.getButtonDrawable(item.settingType, item.settingValue,
                        smartSettings, isLockedProfile, false);
                cellContainer.setBackgroundResource(buttonDrawable);

                buttonId++;
            }
        }
    }

    /**
     * Refills settingItems with one entry per code in KeyedStore.codes that the settings
     * controller reports as supported, each holding the current value from the profile manager.
     */
    private void loadSettingItems() {
        settingItems.clear();
        for (int i : KeyedStore.codes) {
            if (featureSupport.isFeatureSupported(i)) {
                SettingSlot item = new SettingSlot(this);
                item.settingValue = new Object();
                item.settingValue = profileManager.getSetting(i);
                item.settingType = i;
                settingItems.add(item);

                // Code 4 is also applied to this window's brightness, and code 3 at value 1 clears
                // the flag marking sync as changed by the smart mode; both casts require the value
                // to be an Integer.
                if (i == 4) setScreenBrightness(((Integer) item.settingValue).intValue());
                if ((i == 3) && (((Integer) item.settingValue).intValue() == 1)) preferences.putBoolean(
                        "battery.smart.sync.was.modified.by.smart", false);
            }
        }
    }

    /**
     * Handles requests left in preferences before the screen resumed. A profile to activate wins;
     * otherwise a modified profile that still exists prompts a confirm dialog with action 2. Each
     * key is emptied once used, then the profile list view is found and filled, and its touch and
     * scroll listeners are set.
     */
    private void handlePendingProfile() {
        String pendingProfile = preferences.getString("battery.smart.profile.name.for.activate");
        if (!pendingProfile.equals("")) {
            activateProfile(pendingProfile);
            setMainShown(true);
            preferences.putString("battery.smart.profile.name.for.activate", "");
        } else {
            String profileName = preferences.getString("battery.smart.profile.name.modified");
            // A modified name is ignored unless the core ProfileManager still lists it, so a
            // deleted profile raises no dialog.
            if (!profileName.equals("")
                    && com.lantavia.smartbattery.core.ProfileManager.getProfileNames().contains(profileName)) {
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setProfileLabel(ProfileBatteryHelper.getProfileDisplayName(this, profileName));
                dialog.setProfileName(profileName);
                dialog.setMessage(getString(R.string.str_apply_profile_modified));
                dialog.setAction(2);
                dialog.show();
                preferences.putString("battery.smart.profile.name.modified", "");
            }
        }
        // The ListView field is first assigned here, so the Edit and Delete menu items do nothing
        // before the first resume reaches this point.
        this.profileList = (ListView) findViewById(R.id.id_bsMain_ProfileList);
        refreshProfileList();

        this.profileList.setOnTouchListener(new NoOpTouchListener(this));

        this.profileList.setOnScrollListener(new ProfileListScrollListener(this));
    }

    /**
     * Switches between the status pane and the profile chooser, updating the toggle button's
     * background and the chooser title.
     */
    private void setMainShown(boolean shown) {
        this.mainShown = shown;
        if (this.mainShown) {
            findViewById(R.id.id_bsMain_MainContainerProfileStatus).setVisibility(View.VISIBLE);
            this.profileChooseView.setVisibility(View.GONE);
            findViewById(R.id.id_bsMain_MainContainerProfileShowButton).setBackgroundResource(
                    R.drawable.change_profile_btn);
            findViewById(R.id.id_profile_change_title).setVisibility(View.GONE);
            // Returning to the status pane applies deferred profile changes now, without starting
            // a sync.
            if (this.pendingRefresh) applyProfile(false);
        } else {
            findViewById(R.id.id_bsMain_MainContainerProfileStatus).setVisibility(View.GONE);
            this.profileChooseView.setVisibility(View.VISIBLE);
            findViewById(R.id.id_bsMain_MainContainerProfileShowButton).setBackgroundResource(R.drawable.back_btn);
            findViewById(R.id.id_profile_change_title).setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the night-mode profile is active, NightAlarm.setAlarms is called with false before the
     * chosen profile is applied, the opposite of the true call in checkNightAlarm.
     */
    final void activateProfile(String strCurrProfile) {
        if (com.lantavia.smartbattery.core.ProfileManager.isProfileActive("bdt.profile.night.mode")) {
            new NightAlarm().setAlarms(appContext, false);
        }

        ProfileManager.applySingleProfile(this, strCurrProfile);

        logger.log("strCurrProfile: %s Profilul", strCurrProfile + " a fost aplicat");
    }

    /**
     * Works on the name selected in the list adapter. Predefined profiles only get a read-only
     * toast, an empty selection gets a not-selected toast, and other names open a confirm dialog
     * labelled with the raw name. No action is set on this dialog, unlike the action 2 dialog in
     * handlePendingProfile.
     */
    private void deleteSelectedProfile() {
        if (this.profileList != null) {
            ProfileListAdapter adapter = (ProfileListAdapter) this.profileList.getAdapter();
            if ((adapter != null) && (!adapter.getSelectedName().equals(""))) {
                if (ProfileBatteryHelper.isPredefinedProfile(adapter.getSelectedName())) Toast.makeText(this,
                        getString(R.string.str_profile_delete_read_only), Toast.LENGTH_SHORT).show();
                else {
                    ConfirmDialog dialog = new ConfirmDialog(this);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setProfileLabel(adapter.getSelectedName());
                    dialog.setProfileName(adapter.getSelectedName());
                    dialog.show();
                }
            } else Toast.makeText(this, getString(R.string.str_profile_not_selected_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the selected profile's details, and only predefined names are tracked. An empty
     * selection gives a toast, and nothing happens if the list view has not been found yet.
     */
    private void editSelectedProfile() {
        if (this.profileList != null) {
            ProfileListAdapter adapter = (ProfileListAdapter) this.profileList.getAdapter();
            if ((adapter != null) && (!adapter.getSelectedName().equals(""))) {
                openProfileDetails(adapter.getSelectedName());
                if (ProfileBatteryHelper.isPredefinedProfile(adapter.getSelectedName())) {
                    trackProfile ("Edit Predefinder Profile", adapter.getSelectedName());
                }
            } else Toast.makeText(this, getString(R.string.str_profile_not_selected_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the details editor for an existing profile with type 1 and its lock, label and
     * user-defined flags. The name must exist: a null lookup would throw when its flags are read.
     */
    public void openProfileDetails(String name) {
        KeyedStore profile = com.lantavia.smartbattery.core.ProfileManager.getProfile(name);
        Intent intentE = new Intent(this, ProfileDetails.class);
        intentE.putExtra("extra.profile.details.type", 1);
        intentE.putExtra("extra.profile.is.special", profile.isLocked());
        intentE.putExtra("extra.profile.details.name", profile.getLabel());
        intentE.putExtra("extra.profile.is.deleteble", profile.isUserDefined());
        startActivity(intentE);
    }

    /**
     * Rebuilds the chooser's adapter from the core profile names. Only dirty profiles are listed,
     * the active one is marked closed and the others open, each level is reset to 0, and the list
     * is sorted by ProfileComparator. A null or empty name list leaves the old adapter in place,
     * and any exception is swallowed and ends the rebuild at that point.
     */
    final void refreshProfileList() {
        try {
            List profiles = com.lantavia.smartbattery.core.ProfileManager.getProfileNames();

            if ((profiles == null) || (profiles.size() == 0)) {
                return;
            }

            List profileList = new ArrayList();
            profileList.clear();
            for (Iterator iterator = profiles.iterator(); iterator.hasNext(); ) {
                String name = (String) iterator.next();
                KeyedStore profile = com.lantavia.smartbattery.core.ProfileManager.getProfile(name);
                if ((profile != null) && (profile.isDirty())) {
                    // The active profile is matched by comparing its label with the active profile
                    // name.
                    if (com.lantavia.smartbattery.core.ProfileManager.getActiveProfile().equals(profile.getLabel())) profile.setClosed(true);
                    else profile.setClosed(false);

                    profile.setLevel(0);
                    profileList.add(profile);
                }
            }
            Collections.sort(profileList, new ProfileComparator(this));
            // The old adapter is detached before the new one is set, and the new adapter also
            // receives the active name.
            this.profileList.setAdapter(null);
            ProfileListAdapter adapter = new ProfileListAdapter(this, R.layout.profile_list_row, profileList, com.lantavia.smartbattery.core.ProfileManager.getActiveProfile());
            this.profileList.setAdapter(adapter);
        } catch (Exception ex) {
        }
    }

    /**
     * The smart button shows on or off, and its caption is enabled or disabled, depending on
     * whether any smart option is enabled in preferences.
     */
    private void refreshSmartButton() {
        boolean isAnySmartEnabled = SmartActivity.isAnySmartEnabled(this.preferences);
        ((TextView) findViewById(R.id.id_bsMain_SmartOptimization_text)).setEnabled(isAnySmartEnabled);
        if (isAnySmartEnabled) {
            smartButton.setBackgroundResource(R.drawable.smart_on);
        } else {
            smartButton.setBackgroundResource(R.drawable.smart_off);
        }
    }

    /**
     * Three looks: off when night mode is disabled; active when it is enabled but the clock is
     * outside the night window, or inside it while battery.economy.alarm.enter is set or the night
     * profile is not active; on, with the smart container background, only inside the window with
     * the night profile active and the enter flag clear.
     */
    private void refreshNightModeButton() {
        if (this.preferences.getBoolean("battery.autoeconomy")) {
            Date now = new Date();
            if (NightAlarm.isInNightWindow(this.preferences, now)) {
                boolean isProfileActive = com.lantavia.smartbattery.core.ProfileManager.isProfileActive("bdt.profile.night.mode");
                if ((this.preferences.getBoolean("battery.economy.alarm.enter")) || !isProfileActive) {
                    this.nightModeButton.setBackgroundResource(R.drawable.profile_mode_n_active);
                    findViewById(R.id.id_bsMain_NightMode_Container).setBackgroundResource(R.drawable.btn_on);
                } else {
                    this.nightModeButton.setBackgroundResource(R.drawable.profile_mode_n_on);
                    findViewById(R.id.id_bsMain_NightMode_Container).setBackgroundResource(R.drawable.btn_on_smart);
                }
            } else {
                this.nightModeButton.setBackgroundResource(R.drawable.profile_mode_n_active);
                findViewById(R.id.id_bsMain_NightMode_Container).setBackgroundResource(R.drawable.btn_on);
            }
        } else {
            this.nightModeButton.setBackgroundResource(R.drawable.profile_mode_n_off);
            findViewById(R.id.id_bsMain_NightMode_Container).setBackgroundResource(R.drawable.btn_off);
        }
    }

    /**
     * Three looks, like the night button: off when the saver is disabled; on, with the smart
     * background, only when the stored level is at or below the saver level and the economy
     * profile is active; active otherwise. With a saver level of 15 and a stored level of 12,
     * economy active shows on, and any other profile shows active.
     */
    private void refreshCriticalButton() {
        if (this.preferences.getBoolean("battery.autoeconomylow")) {
            if (preferences.getInt("battery.level") <= preferences
                    .getInt("battery.autoeconomy.level")) {
                if (com.lantavia.smartbattery.core.ProfileManager.getActiveProfile().equals("bdt.profile.economy")) {
                    this.criticalButton.setBackgroundResource(R.drawable.profile_mode_bs_on);
                    findViewById(R.id.id_bsMain_BatteryCritical_Container).setBackgroundResource(
                            R.drawable.btn_on_smart);
                } else {
                    this.criticalButton.setBackgroundResource(R.drawable.profile_mode_bs_active);
                    findViewById(R.id.id_bsMain_BatteryCritical_Container)
                            .setBackgroundResource(R.drawable.btn_on);
                }
            } else {
                this.criticalButton.setBackgroundResource(R.drawable.profile_mode_bs_active);
                findViewById(R.id.id_bsMain_BatteryCritical_Container).setBackgroundResource(R.drawable.btn_on);
            }
        } else {
            this.criticalButton.setBackgroundResource(R.drawable.profile_mode_bs_off);
            findViewById(R.id.id_bsMain_BatteryCritical_Container).setBackgroundResource(R.drawable.btn_off);
        }
    }

    /**
     * Applies the default-settings profile that applyDefaultSettings stored on the first run.
     */
    public void resetToDefaults() {
        ProfileManager.applySingleProfile(this, "bdt.profile.default.settings");
    }

    /**
     * Snapshots the current device settings into a new entry and stores it as
     * bdt.profile.default.settings, the profile that resetToDefaults and the Reset menu item later
     * apply.
     */
    public void applyDefaultSettings() {
        com.lantavia.smartbattery.logic.ProfileManager entry = new com.lantavia.smartbattery.logic.ProfileManager();
        loadSettingsInto(entry);
        entry.addProfile(this, this.preferences, "bdt.profile.default.settings", true);
    }

    /**
     * Copies current values into the entry's settings: switches count as on only for the value 1,
     * while brightness, screen timeout and code 10 are kept as raw integers. Every getSetting
     * result must be an Integer, or the cast throws.
     */
    void loadSettingsInto(com.lantavia.smartbattery.logic.ProfileManager profile) {
        Object v = new Object();

        v = this.profileManager.getSetting(0);
        profile.settings.wifiOn = (((Integer) v).intValue() == 1);

        v = this.profileManager.getSetting(2);
        profile.settings.mobileDataOn = (((Integer) v).intValue() == 1);

        v = this.profileManager.getSetting(3);
        profile.settings.syncOn = (((Integer) v).intValue() == 1);

        v = this.profileManager.getSetting(1);
        profile.settings.bluetoothOn = (((Integer) v).intValue() == 1);

        v = this.profileManager.getSetting(4);
        profile.settings.brightness = (Integer) v;

        v = this.profileManager.getSetting(5);
        profile.settings.screenTimeout = (Integer) v;

        v = this.profileManager.getSetting(9);
        profile.settings.autoRotateOn = (((Integer) v).intValue() == 1);

        v = this.profileManager.getSetting(10);
        profile.settings.modeLevel = (Integer) v;

        v = this.profileManager.getSetting(40);
        profile.settings.soundsOn = (((Integer) v).intValue() == 1);

        v = this.profileManager.getSetting(12);
        profile.settings.extraOn = (((Integer) v).intValue() == 1);
    }

    /**
     * Sends two bare broadcasts, one for each widget action string, with no extras.
     */
    final void notifyWidgets() {
        Intent smallWidgetIntent = new Intent();
        smallWidgetIntent.setAction("bd.ActionRecieverWidget");
        sendBroadcast(smallWidgetIntent);

        Intent bigWidgetIntent = new Intent();
        bigWidgetIntent.setAction("bd.ActionRecieverBigWidget");
        sendBroadcast(bigWidgetIntent);
    }

    /**
     * Syncs the saver checkbox with its preference and writes the hint text followed by a space
     * and the level with a percent sign, for example 15%, then enables the caption only when the
     * saver is on.
     */
    private void refreshBatterySaverSection() {
        boolean enabled = preferences.getBoolean("battery.autoeconomylow");
        batterySaverCheck.setChecked(enabled);
        int lvl = preferences.getInt("battery.autoeconomy.level");
        batterySaverHint.setText(getString(R.string.str_profile_smart_extr_hint) + " " + lvl + "%");
        findViewById(R.id.id_bsProfileDetails_smartBatterySaver_Text).setEnabled(enabled);

        refreshBatterySaverIcon();
    }

    /**
     * Same decision as refreshCriticalButton, applied only to the section icon.
     */
    private void refreshBatterySaverIcon() {
        if (preferences.getBoolean("battery.autoeconomylow")) {
            if (preferences.getInt("battery.level") <= preferences
                    .getInt("battery.autoeconomy.level")) {
                if (com.lantavia.smartbattery.core.ProfileManager.getActiveProfile().equals("bdt.profile.economy")) {
                    batterySaverIcon.setImageResource(R.drawable.profile_mode_bs_on);
                } else {
                    batterySaverIcon.setImageResource(R.drawable.profile_mode_bs_active);
                }
            } else {
                batterySaverIcon.setImageResource(R.drawable.profile_mode_bs_active);
            }
        } else {
            batterySaverIcon.setImageResource(R.drawable.profile_mode_bs_off);
        }
    }

    /**
     * Syncs the night checkbox, enables its caption only when night mode is on, and shows the
     * stored start and end times.
     */
    private void refreshNightTimeSection() {
        boolean checked = preferences.getBoolean("battery.autoeconomy");
        nightTimeCheck.setChecked(checked);

        int sh = preferences.getInt("battery.autoeconomy.start_hour");
        int eh = preferences.getInt("battery.autoeconomy.end_hour");
        int sm = preferences.getInt("battery.autoeconomy.start_minute");
        int em = preferences.getInt("battery.autoeconomy.end_minute");
        findViewById(R.id.id_bsProfileDetails_smartNightTime_Text).setEnabled(checked);

        showNightTimeRange(sh, sm, eh, em);

        refreshNightTimeIcon();
    }

    /**
     * Same decision as refreshNightModeButton, applied only to the section icon.
     */
    private void refreshNightTimeIcon() {
        if (preferences.getBoolean("battery.autoeconomy")) {
            Date now = new Date();
            if (NightAlarm.isInNightWindow(preferences, now)) {
                boolean isProfileActive = com.lantavia.smartbattery.core.ProfileManager.isProfileActive("bdt.profile.night.mode");
                if ((preferences.getBoolean("battery.economy.alarm.enter")) || !isProfileActive) {
                    nightTimeIcon.setImageResource(R.drawable.profile_mode_n_active);
                } else {
                    nightTimeIcon.setImageResource(R.drawable.profile_mode_n_on);
                }
            } else {
                nightTimeIcon.setImageResource(R.drawable.profile_mode_n_active);
            }
        } else {
            nightTimeIcon.setImageResource(R.drawable.profile_mode_n_off);
        }
    }

    /**
     * Sets only this window's brightness, not the system setting, scaling a 0 to 255 value into 0
     * to 1: 255 gives 1.0 and 128 about 0.5. A value of 0 is treated as 80, about 0.31, so a zero
     * reading does not darken the window to 0.
     */
    private void setScreenBrightness(int value) {
        if (value == 0) value = 80;
        if (this.window != null) {
            // get default window settings
            WindowManager.LayoutParams params = this.window.getAttributes();
            // set screen brightness value
            params.screenBrightness = (value / 255f);

            // update settings for the window
            this.window.setAttributes(params);
        }
    }

    /**
     * Pads each part to two digits and fills the night-time format in the order start hour, start
     * minute, end hour, end minute: 22, 0, 6, 30 become 22, 00, 06, 30.
     */
    private void showNightTimeRange(int sh, int sm, int eh, int em) {
        String shS = Integer.toString(sh);
        String smS = Integer.toString(sm);
        String ehS = Integer.toString(eh);
        String emS = Integer.toString(em);

        if (1 == shS.length()) shS = "0" + shS;
        if (1 == smS.length()) smS = "0" + smS;
        if (1 == ehS.length()) ehS = "0" + ehS;
        if (1 == emS.length()) emS = "0" + emS;

        String hint = String.format(this.getString(R.string.str_profile_nt_time), new Object[]{shS, smS, ehS, emS});
        this.nightTimeHint.setText(this.getString(R.string.str_profile_smart_night_hint) + ": " + hint);
    }

    /**
     * Acts only while a cell is pressed: on a move event, the pressed cell's container gets its
     * normal background back, drawn with the locked flag false, and pendingItem is cleared. The
     * touch is never consumed, so click listeners still receive it, and exceptions such as a
     * missing view are ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (pendingItem != null) try {
            if ((event.getAction() == MotionEvent.ACTION_MOVE)
                    && (((pendingItem.viewId != v.getId()) || (pendingItem.viewId * 3 != v.getId())) || (pendingItem.viewId * 2 != v
                    .getId()))) {
                int buttonDrawable = ProfileBatteryHelper.getButtonDrawable(pendingItem.settingType,
                        pendingItem.settingValue,
                        smartSettings, false, false);
                findViewById(pendingItem.viewId * 3).setBackgroundResource(buttonDrawable);
                pendingItem = null;
            }
        } catch (Exception e) {

        }
        return false;
    }
}
