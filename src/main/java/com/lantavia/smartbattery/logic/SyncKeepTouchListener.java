/*
 * Gives the sync-keep row pressed feedback on the owning SmartActivity's views. ACTION_UP and
 * ACTION_CANCEL both fall into the reset branch, so the highlight also clears when a parent takes
 * over the gesture.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class SyncKeepTouchListener implements View.OnTouchListener {
    /**
     * The activity's syncKeepButton and syncKeepContainer are read on every event, so they must be
     * assigned before the listener can receive touches.
     */
    final SmartActivity activity;

    SyncKeepTouchListener(SmartActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN or ACTION_MOVE highlights the row. Any other action makes the
        // container transparent again.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            this.activity.syncKeepButton.setBackgroundResource(R.drawable.more_active);
            this.activity.syncKeepContainer.setBackgroundResource(R.color.main_container_light_second);
        } else {
            this.activity.syncKeepButton.setBackgroundResource(R.drawable.more);
            this.activity.syncKeepContainer.setBackgroundResource(R.color.transparent);
        }
        // Returns false so the touch is not consumed and click handling still runs.
        return false;
    }
}
