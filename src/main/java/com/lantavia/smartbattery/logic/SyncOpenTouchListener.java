/*
 * Gives the sync-open row pressed feedback on the owning SmartActivity's views. ACTION_UP and
 * ACTION_CANCEL both fall into the reset branch, so the highlight also clears when a parent takes
 * over the gesture.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class SyncOpenTouchListener implements View.OnTouchListener {
    /**
     * The activity's syncOpenButton and syncOpenContainer are read on every event, so they must be
     * assigned before the listener can receive touches.
     */
    final SmartActivity activity;

    SyncOpenTouchListener(SmartActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN or ACTION_MOVE highlights the row. Any other action makes the
        // container transparent again.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            this.activity.syncOpenButton.setBackgroundResource(R.drawable.more_active);
            this.activity.syncOpenContainer.setBackgroundResource(R.color.main_container_light_second);
        } else {
            this.activity.syncOpenButton.setBackgroundResource(R.drawable.more);
            this.activity.syncOpenContainer.setBackgroundResource(R.color.transparent);
        }
        // Returns false so the touch is not consumed and click handling still runs.
        return false;
    }
}
