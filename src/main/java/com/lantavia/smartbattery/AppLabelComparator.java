package com.lantavia.smartbattery;

import android.content.pm.ResolveInfo;

import java.util.Comparator;

/**
 * Orders ResolveInfo entries by application label with String.compareTo. The comparison is
 * case-sensitive, so "Zoo" sorts before "apple".
 */
class AppLabelComparator implements Comparator {
   final RefreshTaskThread refreshTask;

   AppLabelComparator(final RefreshTaskThread task) {
      this.refreshTask = task;
   }

   @Override
   public int compare(Object arg1, Object arg2) {
      return this.compareLabels((ResolveInfo) arg1, (ResolveInfo) arg2);
   }

   public int compareLabels(android.content.pm.ResolveInfo ri, android.content.pm.ResolveInfo ro) {
      android.content.pm.ApplicationInfo applicationInfoi = ri.activityInfo.applicationInfo;
      // Both labels are fetched again on every comparison, so sorting n apps does on the order of
      // n log n label lookups.
      String nameLabel = this.refreshTask.activity.packageManager.getApplicationLabel(applicationInfoi).toString();
      android.content.pm.ApplicationInfo applicationInfoo = ro.activityInfo.applicationInfo;
      String otherNameLabel = this.refreshTask.activity.packageManager.getApplicationLabel(applicationInfoo).toString();
      return nameLabel.compareTo(otherNameLabel);
   }
}
