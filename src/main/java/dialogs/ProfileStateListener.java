/*
 * Exactly one of these methods runs per button click, just before the dialog dismisses itself.
 */
package dialogs;

/**
 * Must be implemented by the Context given to a ProfileMessageDialog in confirmation mode: OK
 * calls onConfirmed, cancel calls onCancelled.
 */
public interface ProfileStateListener {
	public void onConfirmed();

	public void onCancelled();
}
