/*
 * Press feedback for the main screen's nightTimeDetails button and the row passed in. Down or move
 * sets more_active and main_container_light_second, and other actions restore more and a
 * transparent row. Every event returns false, so the view's own click still fires.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lantavia.smartbattery.R;

/**
 * Same press feedback, applied to nightTimeDetails. On release the row goes back to
 * transparent rather than main_container_second.
 */
class TransparentMoreIconTouchListener implements View.OnTouchListener {

    final BatterySaverMain main;
    final LinearLayout layout;

    TransparentMoreIconTouchListener(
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

            main.nightTimeDetails.setBackgroundResource (
                    R.drawable.more_active);

            layout.setBackgroundResource (
                    R.color.main_container_light_second);

        } else {

            main.nightTimeDetails.setBackgroundResource(R.drawable.more);

            layout.setBackgroundResource (
                    R.color.transparent);
        }

        return false;
    }
}
