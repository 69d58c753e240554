/*
 * Runnable that, when run, gives the given view the black profile background and white text; the
 * view must be a TextView, or the cast throws ClassCastException.
 */
package com.lantavia.smartbattery.logic;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.lantavia.smartbattery.R;

class BlackBackgroundTask implements Runnable {
    final IconMenuInflaterFactory host;
    final View view;

    BlackBackgroundTask(IconMenuInflaterFactory host, View view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public void run() {
        this.view.setBackgroundResource(R.color.profile_color_black);
        ((TextView) this.view).setTextColor(Color.WHITE);
    }
}
