/*
 * Shows a ProfileMessageDialog with a given message, built on the main screen's context that it
 * reaches through the verify thread. ProfileVerifyThread posts it through runOnUiThread.
 */
package com.lantavia.smartbattery.logic;

import ui.autoeconomy.ProfileMessageDialog;

class ProfileDialogRunnable implements Runnable {

    final ProfileVerifyThread owner;
    final String message;

    ProfileDialogRunnable(
            ProfileVerifyThread _owner,
            String _message) {

        owner = _owner;
        message = _message;
    }

    @Override
    public void run() {
        // Any failure while building or showing the dialog is only printed, so the message is lost
        // rather than crashing the UI thread.
        try {

            ProfileMessageDialog pmd = new ProfileMessageDialog (
                    owner.main.appContext);

            pmd.setMessage(message);
            pmd.show ();

        } catch (Exception f) {
            f.printStackTrace();
        }
    }

}
