/*
 * Sorts launcher ResolveInfo entries alphabetically by the application label from the refresh
 * thread's activity package manager.
 */
package com.lantavia.smartbattery;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

class AppLabelComparator implements Comparator {
   final RefreshTaskThread refreshTask;

   AppLabelComparator(final RefreshTaskThread task) {
      this.refreshTask = task;
   }

   @Override
   public int compare(Object first, Object second) {
      return this.compareLabels((ResolveInfo) first, (ResolveInfo) second);
   }

   /**
    * Labels are fetched from the package manager on every comparison and are not cached, so a sort
    * of n entries makes about n log n pairs of lookups.
    */
   public int compareLabels(ResolveInfo first, ResolveInfo second) {
      ApplicationInfo firstApp = first.activityInfo.applicationInfo;
      String firstLabel = this.refreshTask.activity.packageManager.getApplicationLabel(firstApp).toString();
      ApplicationInfo secondApp = second.activityInfo.applicationInfo;
      String secondLabel = this.refreshTask.activity.packageManager.getApplicationLabel(secondApp).toString();
      // String.compareTo is case-sensitive, so "zoom" sorts after "Zebra".
      return firstLabel.compareTo(secondLabel);
   }
}
