/*
 * Gives the apps-to-close row pressed feedback on the owning SmartActivity's views. ACTION_UP and
 * ACTION_CANCEL both fall into the reset branch, so the highlight also clears when a parent takes
 * over the gesture.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class AppsToCloseTouchListener implements View.OnTouchListener {
    /**
     * The activity's appsMoreButton and appsToCloseContainer are read on every event, so they must
     * be assigned before the listener can receive touches.
     */
    final SmartActivity activity;

    AppsToCloseTouchListener(SmartActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN or ACTION_MOVE highlights the row. Any other action makes the
        // container transparent again.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            this.activity.appsMoreButton.setBackgroundResource(R.drawable.more_active);
            this.activity.appsToCloseContainer.setBackgroundResource(R.color.main_container_light_second);
        } else {
            this.activity.appsMoreButton.setBackgroundResource(R.drawable.more);
            this.activity.appsToCloseContainer.setBackgroundResource(R.color.transparent);
        }
        // Returns false so the touch is not consumed and click handling still runs.
        return false;
    }
}
