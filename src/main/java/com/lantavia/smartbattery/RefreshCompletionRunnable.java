/*
 * After a successful scan, fills the adapter with the scanned apps in mode 2, which checks stored
 * ignores, and shows the bottom buttons.
 */
package com.lantavia.smartbattery;

import android.view.View;

class RefreshCompletionRunnable implements Runnable {
   final IgnoreListActivity activity;

   RefreshCompletionRunnable(final IgnoreListActivity act) {
      this.activity = act;
   }

   @Override
   public void run() {
      if(this.activity.listLoaded) {
         this.activity.adapter.loadItems(this.activity.ignoredItems, this.activity.preferences, 2);
         this.activity.findViewById(R.id.id_ignore_activity_bottom_btns).setVisibility(View.VISIBLE);
      }

   }
}
