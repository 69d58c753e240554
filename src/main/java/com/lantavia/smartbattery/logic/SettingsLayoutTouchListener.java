/*
 * Press feedback for the settings screen's default-settings row. Both the more button and the
 * container come from BatterySaverSettings rather than a passed layout. Down or move shows the
 * pressed look, other actions reset the row to transparent, and the event is never consumed.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class SettingsLayoutTouchListener implements View.OnTouchListener {

    final BatterySaverSettings settings;

    SettingsLayoutTouchListener(BatterySaverSettings _settings) {
        settings = _settings;
    }

    @Override
    public boolean onTouch(
            View view,
            MotionEvent event) {

        if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_MOVE)) {

            settings.defaultSettingsMoreButton.setBackgroundResource(R.drawable.more_active);
            settings.defaultSettingsContainer.setBackgroundResource(R.color.main_container_light_second);

        } else {

            settings.defaultSettingsMoreButton.setBackgroundResource(R.drawable.more);
            settings.defaultSettingsContainer.setBackgroundResource(R.color.transparent);
        }

        return false;
    }
}
