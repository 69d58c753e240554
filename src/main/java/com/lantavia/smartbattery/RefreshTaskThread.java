package com.lantavia.smartbattery;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.lantavia.smartbattery.core.AppEntry;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Builds activity.ignoredItems from launcher apps sorted by label, running on its own thread.
 */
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
         List allServices = this.activity.activityManager.getRunningServices(Integer.MAX_VALUE);
         Intent allProcesses = new Intent("android.intent.action.MAIN", (Uri)null);
         allProcesses.addCategory("android.intent.category.LAUNCHER");
         List packages = this.activity.packageManager.queryIntentActivities(allProcesses, 0);
         this.activity.ignoredItems.clear();
         if(packages.isEmpty()) {
            return;
         }

         Collections.sort(packages, new AppLabelComparator(this));
         Iterator packageEntities = packages.iterator();

         while(packageEntities.hasNext()) {
            android.content.pm.ResolveInfo applicationInfo = (android.content.pm.ResolveInfo)packageEntities.next();

            android.content.pm.ActivityInfo icon = applicationInfo.activityInfo;
            android.content.pm.ApplicationInfo packageName = icon.applicationInfo;
            String label = icon.packageName;
            boolean isRunning = false;
            Iterator appEntity = allServices.iterator();

            while(appEntity.hasNext()) {
               ActivityManager.RunningServiceInfo bIcon = (ActivityManager.RunningServiceInfo)appEntity.next();
               // only a service of this very package marks it as running
               if(bIcon.service.getPackageName().toString().equals(label)) {
                  isRunning = true;
                  break;
               }
            }

            // only non-system apps without a running service are listed
            if((packageName.flags & 1) == 0 && !isRunning) {
               Drawable bIcon1 = null;
               String label1 = this.activity.packageManager.getApplicationLabel(packageName).toString();

               try {
                  bIcon1 = this.activity.packageManager.getApplicationIcon(packageName);
               } catch (OutOfMemoryError e) {
                  this.activity.trackException("IgnoreListActivity::RefreshTaskThread::icon:=" + e.getMessage());
                  bIcon1 = null;
                  System.gc();
               }
               // queryIntentActivities yields one result per launcher activity, so an app with two
               // launcher activities gets two entries.
               AppEntry appEntity1 = new AppEntry(label1, bIcon1, label);
               this.activity.ignoredItems.add(appEntity1);
            }
         }

         this.activity.listLoaded = true;
      } catch (Exception e) {
         this.activity.trackException("IgnoreListActivity::RefreshTaskThread::mainTry:=" + e.getMessage());
         this.activity.listLoaded = false;
      }

      // Runs after success and after a caught exception, but not after the early return on an
      // empty query.
      this.activity.refreshList();
   }
}
