/*
 * Applies the same press feedback as the EULA row to the about details button and the passed
 * layout: more_active and the light container colour on down or move, more and transparent on any
 * other action. Returning false keeps the view's own click handling.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lantavia.smartbattery.R;

class SettingsSecondMoreTouchListener implements View.OnTouchListener {

    final BatterySaverSettings settings;
    final LinearLayout layout;

    SettingsSecondMoreTouchListener(
            BatterySaverSettings _settings,
            LinearLayout _layout) {

        settings = _settings;
        layout = _layout;
    }

    @Override
    public boolean onTouch(
            View view,
            MotionEvent event) {

        if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_MOVE)) {

            settings.aboutDetailsButton.setBackgroundResource(R.drawable.more_active);
            layout.setBackgroundResource(R.color.main_container_light_second);

        } else {

            settings.aboutDetailsButton.setBackgroundResource(R.drawable.more);
            layout.setBackgroundResource(R.color.transparent);
        }

        return false;
    }
}
