/*
 * Press feedback for the batterySaverDetails button and the row passed in. Down or move shows
 * more_active on the button and the light container colour on the row; any other action restores
 * more and main_container_second.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lantavia.smartbattery.R;

/**
 * Same press feedback as the first more icon, applied to batterySaverDetails. The row returns to
 * main_container_second on release.
 */
class SecondMoreIconTouchListener implements View.OnTouchListener {

    final BatterySaverMain main;
    final LinearLayout layout;

    SecondMoreIconTouchListener(
            BatterySaverMain _main,
            LinearLayout _layout) {

        main = _main;
        layout = _layout;
    }

    @Override
    public boolean onTouch(
            View view,
            MotionEvent event) {

        // A move counts as pressed, so the highlight stays while the finger slides and clears on
        // other actions such as up or cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||

                event.getAction() == MotionEvent.ACTION_MOVE) {

            main.batterySaverDetails.setBackgroundResource (
                    R.drawable.more_active);

            layout.setBackgroundResource (
                    R.color.main_container_light_second);

        } else {

            main.batterySaverDetails.setBackgroundResource(R.drawable.more);

            layout.setBackgroundResource (
                    R.color.main_container_second);
        }

        // Returning false leaves the event for the view's own click handling.
        return false;
    }
}
