/*
 * Touch listener that ignores every event and returns false, so the view's normal touch and click
 * handling proceeds unchanged.
 */
package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

class NoOpTouchListener implements View.OnTouchListener {

    final BatterySaverMain main;

    NoOpTouchListener(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public boolean onTouch(
            View v,
            MotionEvent event) {

        return false;
    }
}
