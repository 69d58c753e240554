/*
 * On a click on the row view, stores the label of the profile at the bound position as the
 * adapter's selected name and reports it to the adapter's context, which must implement
 * ProfileCallbacks.
 */
package com.lantavia.smartbattery.logic;

import android.view.View;

import settings.KeyedStore;

class NameClickListener implements View.OnClickListener {
    final ProfileListAdapter adapter;
    final int position;

    NameClickListener(ProfileListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        this.adapter.selectedName = ((KeyedStore) this.adapter.profiles.get(this.position)).getLabel().toString();
        ((ProfileCallbacks) this.adapter.context).onProfileNameClicked(this.adapter.selectedName);
    }
}
