/*
 * Runs a background scan that builds the activity's ignoredItems from launchable apps that are not
 * system apps and have no running service. It sorts the launcher activities by label, adds one
 * AppEntry per qualifying activity, and sets listLoaded to say whether the scan finished. It then
 * calls the activity's refreshList. listLoaded and ignoredItems are shared with
 * RefreshCompletionRunnable, which reads them.
 */
package com.lantavia.smartbattery;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.lantavia.smartbattery.core.AppEntry;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class RefreshTaskThread extends Thread{
   final IgnoreListActivity activity;

   RefreshTaskThread(final IgnoreListActivity act) {
      this.activity = act;
   }

   @Override
   public void run() {
      try {
         // Stays false until the scan completes. An empty launcher query returns early with it
         // still false, and that return also skips refreshList.
         this.activity.listLoaded = false;
         // Integer.MAX_VALUE asks for every running service. The list is fetched once and checked
         // against each app.
         List runningServices = this.activity.activityManager.getRunningServices(Integer.MAX_VALUE);
         Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
         launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
         List launcherActivities = this.activity.packageManager.queryIntentActivities(launcherIntent, 0);
         // The list is cleared before the empty check, so an empty query leaves no stale entries.
         this.activity.ignoredItems.clear();
         if(launcherActivities.isEmpty()) {
            return;
         }

         // Sorting first means entries are added in label order. The comparator looks up labels
         // through this thread's activity.
         Collections.sort(launcherActivities, new AppLabelComparator(this));
         Iterator activityIterator = launcherActivities.iterator();

         // One entry is made per launcher activity, so a package with two launcher activities that
         // qualifies appears twice.
         while(activityIterator.hasNext()) {
            ResolveInfo resolveInfo = (ResolveInfo)activityIterator.next();

            ActivityInfo activityInfo = resolveInfo.activityInfo;
            ApplicationInfo applicationInfo = activityInfo.applicationInfo;
            String packageName = activityInfo.packageName;
            boolean isRunning = false;
            Iterator serviceIterator = runningServices.iterator();

            while(serviceIterator.hasNext()) {
               ActivityManager.RunningServiceInfo serviceInfo = (ActivityManager.RunningServiceInfo)serviceIterator.next();
               // only a service of this very package marks it as running
               if(serviceInfo.service.getPackageName().equals(packageName)) {
                  isRunning = true;
                  break;
               }
            }

            // only non-system apps without a running service are listed
            if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !isRunning) {
               Drawable icon = null;
               String label = this.activity.packageManager.getApplicationLabel(applicationInfo).toString();

               try {
                  icon = this.activity.packageManager.getApplicationIcon(applicationInfo);
               } catch (OutOfMemoryError e) {
                  this.activity.trackException("IgnoreListActivity::RefreshTaskThread::icon:=" + e.getMessage());
                  icon = null;
                  System.gc();
               }
               AppEntry entry = new AppEntry(label, icon, packageName);
               this.activity.ignoredItems.add(entry);
            }
         }

         // Set only when the whole loop finishes.
         this.activity.listLoaded = true;
      } catch (Exception e) {
         this.activity.trackException("IgnoreListActivity::RefreshTaskThread::mainTry:=" + e.getMessage());
         // listLoaded is false after any exception, but ignoredItems may still hold the entries
         // added before the failure.
         this.activity.listLoaded = false;
      }

      // Reached after success or after a caught exception, but not after the early return for an
      // empty launcher query.
      this.activity.refreshList();
   }
}
