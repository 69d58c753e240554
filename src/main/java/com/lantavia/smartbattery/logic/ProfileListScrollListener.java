/*
 * Both scroll callbacks have empty bodies, so attaching this listener does nothing on scroll or
 * state changes; the BatterySaverMain passed in is kept in the final field main.
 */
package com.lantavia.smartbattery.logic;

import android.widget.AbsListView;

/**
 * Scroll listener of the profile list. Scrolling changes nothing; selection goes through the
 * rows' own listeners.
 */
class ProfileListScrollListener implements AbsListView.OnScrollListener {

    final BatterySaverMain main;

    ProfileListScrollListener(BatterySaverMain _main) {
        main = _main;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
