package com.lantavia.smartbattery.logic;

import android.view.MotionEvent;
import android.view.View;

import com.lantavia.smartbattery.R;

class RowTouchListener implements View.OnTouchListener {
    final ProfileListAdapter adapter;
    final ProfileViewHolder row;

    RowTouchListener(ProfileListAdapter adapter, ProfileViewHolder holder) {
        this.adapter = adapter;
        this.row = holder;
    }

    // Highlights the row while it is pressed (ACTION_DOWN or ACTION_MOVE).
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN or ACTION_MOVE highlights it. Every other action, including UP and
        // CANCEL, restores the normal look.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            this.row.smartDetailsButton.setBackgroundResource(R.drawable.more_active);
            this.row.rowContainer.setBackgroundResource(R.drawable.list_hover);
        } else {
            this.row.smartDetailsButton.setBackgroundResource(R.drawable.more);
            this.row.rowContainer.setBackgroundResource(R.drawable.list_normal);
        }
        // Returning false leaves the event unconsumed, so the row's click listeners still fire.
        return false;
    }
}
