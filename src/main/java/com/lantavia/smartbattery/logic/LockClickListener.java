/*
 * Click listener for a row's lock button that opens a new LockDialog on the adapter's context at
 * every click.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;

import ui.autoeconomy.LockDialog;

class LockClickListener implements View.OnClickListener {
    final ProfileListAdapter adapter;

    LockClickListener(ProfileListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        new LockDialog(this.adapter.context).show();
    }
}
