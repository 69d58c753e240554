/*
 * Called only on OK; cancel, and night-time confirmations (action 3), never reach it.
 */
package ui.autoeconomy;

/**
 * Must be implemented by the Context given to ConfirmDialog, which reports the confirmed profile
 * name and action (1 delete, 2 activate).
 */
public interface NightTimeListener {
	public void onProfileAction(String name, int action);
}
