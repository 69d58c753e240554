/*
 * Gives press feedback to the main screen's smart-details "more" button and the row passed in.
 * While a finger is down or moving, both take the active look. Any other action, such as up or
 * cancel, restores them.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lantavia.smartbattery.R;

class MoreIconTouchListener implements View.OnTouchListener {

    final BatterySaverMain main;
    final LinearLayout layout;

    MoreIconTouchListener(
            BatterySaverMain _main,
            LinearLayout _layout) {

        main = _main;
        layout = _layout;
    }

    @Override
    public boolean onTouch(
            View view,
            MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN ||

                event.getAction() == MotionEvent.ACTION_MOVE) {

            // smartDetailsButton is read from main on every event, so it must already be set
            // before the first touch arrives.
            main.smartDetailsButton.setBackgroundResource(R.drawable.more_active);

            layout.setBackgroundResource (
                    R.color.main_container_light_second);

        } else {
            main.smartDetailsButton.setBackgroundResource(R.drawable.more);

            layout.setBackgroundResource (
                    R.color.main_container_second);
        }

        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
