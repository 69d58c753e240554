package dialogs;

/**
 * Must be implemented by the Context given to a ProfileMessageDialog in confirmation mode: OK
 * calls initTracker, cancel calls isTabletLayout.
 */
public interface ProfileStateListener {
	public void initTracker();

	public void isTabletLayout();
}
