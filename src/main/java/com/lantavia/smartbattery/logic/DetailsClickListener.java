/*
 * Click listener for a row's details button that keeps the list parent, row holder and position
 * captured when the row was bound, and hands them to the adapter's selectProfile on click.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;
import android.view.ViewGroup;

class DetailsClickListener implements View.OnClickListener {
    final ProfileListAdapter adapter;
    final ViewGroup group;
    final ProfileViewHolder row;
    final int position;

    DetailsClickListener(ProfileListAdapter adapter, ViewGroup group, ProfileViewHolder row, int position) {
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
