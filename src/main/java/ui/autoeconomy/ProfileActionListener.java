package ui.autoeconomy;

/**
 * Must be implemented by the Context given to a ProfileMessageDialog that lists settings changed
 * outside the app.
 */
public interface ProfileActionListener {
	/** Keeps the device settings as they are now. */
	public void applyUserProfile();

	/** Applies the active profile again. */
	public void reapplyActiveProfile();
}
