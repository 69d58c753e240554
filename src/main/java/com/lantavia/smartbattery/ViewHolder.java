/*
 * Caches one list row's child views, so the adapter looks them up only when a row is first
 * inflated.
 */
package com.lantavia.smartbattery;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
   View contentView;
   View loadingView;
   TextView title;
   ImageView icon;
   CheckBox checkBox;
   final AppListAdapter adapter;

   ViewHolder(final AppListAdapter adapter) {
      this.adapter = adapter;
   }
}
