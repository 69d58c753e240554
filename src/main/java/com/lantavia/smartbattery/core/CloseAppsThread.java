/*
 * Runs on a background thread and kills the processes named in manager.ignoredApps. It skips
 * protected names and any process that is foreground, visible or hosting a running service. The
 * whole pass holds manager.checkLock. It returns at once if manager.foregroundChecked is already
 * set; otherwise it sets that flag for the pass and clears it on every exit path. Exceptions
 * inside the pass are reported through the service's trackException.
 */
package com.lantavia.smartbattery.core;

import android.app.ActivityManager;
import android.util.Log;

import java.util.Iterator;

class CloseAppsThread extends Thread {
    final SmartAppsManager manager;
    int startMode = 0;
    CloseAppsThread(SmartAppsManager manager, int startMode) {
        super();
        this.manager = manager;
        this.startMode = startMode;
    }

    @Override
    public void run() {

        Log.d("test_log", "start run");
        // SmartAppsManager shares this lock, so two passes never run at the same time.
        Object syncEnum = manager.checkLock;
        synchronized (syncEnum)
        {
            try
            {
                if (manager.foregroundChecked) {
                    return;
                }
                manager.foregroundChecked = true;
                // The busy flag is cleared before the early return so that later passes are not
                // blocked when no ActivityManager exists.
                if (manager.activityManager == null) {
                    manager.foregroundChecked = false;
                    return;
                }
                Iterator appIterator = manager.ignoredApps.iterator();
                while (appIterator.hasNext()) {
                    // Entries must be Strings; any other type throws ClassCastException, which the
                    // outer catch turns into the end of the whole pass.
                    String nextApp = (String) appIterator.next();
                    if (manager.isProtectedApp(nextApp)) {
                        continue;
                    }
                    boolean bIgnore = false;
                    // appPid stays 0 when no running process has this name, and the kill step then
                    // skips the entry.
                    int appPid = 0;
                    // a foreground or visible process is left alone
                    try
                    {
                        // The first process whose name matches decides the result; any importance
                        // other than foreground or visible allows it to be killed.
                        for (ActivityManager.RunningAppProcessInfo rapi : manager.activityManager.getRunningAppProcesses()) {
                            if (rapi.processName.equals(nextApp)) {
                                if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == rapi.importance)
                                    bIgnore = true;
                                else if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE == rapi.importance)
                                    bIgnore = true;
                                else
                                    bIgnore = false;

                                appPid = rapi.pid;
                                break;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // If the process list cannot be read, the entry is skipped rather than
                        // killed.
                        bIgnore = true;
                    }

                    // a process that runs a service is left alone too
                    if (!bIgnore) {
                        try {
                            // Integer.MAX_VALUE asks for every running service, so no
                            // service-hosting process is missed by a size limit.
                            for (ActivityManager.RunningServiceInfo serviceInfo : manager.activityManager.getRunningServices(Integer.MAX_VALUE)) {
                                if (nextApp.equals(serviceInfo.process)) {
                                    bIgnore = true;
                                    break;
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            bIgnore = true;
                        }
                    }

                    if (!bIgnore && appPid != 0) {
                        // Two kills are issued: killBackgroundProcesses by name, then killProcess
                        // by the pid found above.
                        manager.activityManager.killBackgroundProcesses(nextApp);
                        android.os.Process.killProcess(appPid);
                    }
                }
                manager.foregroundChecked = false;
            }
            catch(Exception e)
            {
                // The busy flag is cleared on failure so that the next pass can still run. The
                // cast assumes that manager.context is the SmartBatteryService.
                manager.foregroundChecked = false;
                if (manager.context != null)
                {
                    ((SmartBatteryService) manager.context).trackException("SmartAppsManager::StartClosingAppThread::closeapps:=" + e.getMessage());
                }
                e.getMessage();
            }
        }
        return;
    }
}
