/*
 * Called once per OK press with the seek bar's progress at that moment, never on cancel.
 */
package ui.autoeconomy;

/**
 * Must be implemented by the Context given to SettingsDialog, which reports the setting code and
 * the chosen value on OK.
 */
public interface BatteryLevelListener {
	public void onSettingSelected(int setting, int value);
}
