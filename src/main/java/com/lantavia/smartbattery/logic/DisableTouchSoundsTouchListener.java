/*
 * Gives the disable-touch-sounds option pressed feedback by swapping two backgrounds: the
 * activity's disableTouchSoundsTick and the row layout passed in by the caller. ACTION_UP and
 * ACTION_CANCEL both reach the reset branch, so a gesture taken over by a parent still clears the
 * highlight.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lantavia.smartbattery.R;

class DisableTouchSoundsTouchListener implements View.OnTouchListener {
    /**
     * disableTouchSoundsTick is read from the activity on each event, so the activity must have
     * assigned it before touches arrive.
     */
    final SmartActivity activity;
    final LinearLayout layout;

    DisableTouchSoundsTouchListener(SmartActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN or ACTION_MOVE highlights it. Other actions restore the idle look, with
        // main_container_second as the layout background.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            this.activity.disableTouchSoundsTick.setBackgroundResource(R.drawable.more_active);
            this.layout.setBackgroundResource(R.color.main_container_light_second);
        } else {
            this.activity.disableTouchSoundsTick.setBackgroundResource(R.drawable.more);
            this.layout.setBackgroundResource(R.color.main_container_second);
        }
        // Returns false so the touch is not consumed and click handling still runs.
        return false;
    }
}
