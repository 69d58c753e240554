/*
 * Implemented by the list's context to receive the label of a clicked or selected profile.
 */
package com.lantavia.smartbattery.logic;

public interface ProfileCallbacks {
    void onProfileNameClicked(String str);

    void onProfileSelected(String str);
}
