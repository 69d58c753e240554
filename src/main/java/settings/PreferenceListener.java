/*
 * Callback that PreferenceStore invokes with each changed preference key.
 */
package settings;

public interface PreferenceListener
{

    public abstract void onKeyChanged(String s);
}
