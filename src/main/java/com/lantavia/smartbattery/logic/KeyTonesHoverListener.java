package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lantavia.smartbattery.R;

class KeyTonesHoverListener implements View.OnTouchListener {
    final SmartActivity activity;
    final LinearLayout layout;

    KeyTonesHoverListener(SmartActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Action 0 is ACTION_DOWN and 2 is ACTION_MOVE. Other actions restore the idle look, with
        // main_container_second as the layout background.
        if (event.getAction() == 0 || event.getAction() == 2) {
            this.activity.disableKeyTonesTick.setBackgroundResource(R.drawable.more_active);
            this.layout.setBackgroundResource(R.color.main_container_light_second);
        } else {
            this.activity.disableKeyTonesTick.setBackgroundResource(R.drawable.more);
            this.layout.setBackgroundResource(R.color.main_container_second);
        }
        // Returns false so the touch is not consumed and click handling still runs.
        return false;
    }
}
