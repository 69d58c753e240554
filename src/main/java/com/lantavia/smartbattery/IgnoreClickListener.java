/*
 * Keeps an AppEntry's checked flag, the row title's enabled state and the adapter's
 * ignoredPackages in step with a click on that row's checkbox.
 */
package com.lantavia.smartbattery;

import android.view.View;

import com.lantavia.smartbattery.core.AppEntry;

class IgnoreClickListener implements View.OnClickListener {
   final AppListAdapter adapter;
   final AppEntry appInfo;
   final ViewHolder holder;

   IgnoreClickListener( final AppListAdapter adapter, final AppEntry appInfo, final ViewHolder holder) {
      this.adapter = adapter;
      this.appInfo = appInfo;
      this.holder = holder;
   }

   @Override
   public void onClick( View v ) {
        // A CheckBox has already toggled when its click listener runs, so isChecked() is the new
        // state.
        this.appInfo.setChecked(this.holder.checkBox.isChecked() );
        this.holder.title.setEnabled(this.holder.checkBox.isChecked());

      if( this.appInfo.isChecked() ) {
         if(!this.adapter.ignoredPackages.contains(this.appInfo.getPackageName() ) ) {
            this.adapter.ignoredPackages.add(this.appInfo.getPackageName() );
         }
      } else if(this.adapter.ignoredPackages.contains(this.appInfo.getPackageName() ) ) {
         // remove(Object) drops the first matching name; the add path above never adds a
         // duplicate.
         this.adapter.ignoredPackages.remove(this.appInfo.getPackageName() );
      }

   }
}
