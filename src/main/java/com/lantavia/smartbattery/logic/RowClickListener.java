/*
 * Click listener for a row's details container that keeps the list parent, holder and position
 * captured when the row was bound and passes them to the adapter's selectProfile on click.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;
import android.view.ViewGroup;

class RowClickListener implements View.OnClickListener {
    final ProfileListAdapter adapter;
    final ViewGroup group;
    final ProfileViewHolder row;
    final int position;

    RowClickListener(ProfileListAdapter adapter, ViewGroup group, ProfileViewHolder row, int position) {
        this.adapter = adapter;
        this.group = group;
        this.row = row;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        this.adapter.selectProfile(this.group, this.row, this.position);
    }
}
