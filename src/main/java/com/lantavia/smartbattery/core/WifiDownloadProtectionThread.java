/*
 * Samples total received bytes once a second while manager.wifiKeptOn is false. It turns Wi-Fi off
 * after more than 20 consecutive quiet samples with the screen off, unless syncModifiedSync is
 * set. Before switching off it sets wifiModifiedWifi, which makes WifiStateReceiver skip recording
 * the resulting state change. Each pass logs the current count.
 */
package com.lantavia.smartbattery.core;

import android.net.TrafficStats;

class WifiDownloadProtectionThread extends Thread {
    /**
     * The baseline is taken when the thread object is built, not when run starts.
     */
    private long lastRxBytes = TrafficStats.getTotalRxBytes();
    private int stalledChecks = 0;
    final SmartManager manager;

    public WifiDownloadProtectionThread(SmartManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        while(!manager.wifiKeptOn) {
            long rxBytes = TrafficStats.getTotalRxBytes();
            long rxd = rxBytes - lastRxBytes;
            // More than 1 KiB since the last sample counts as activity and resets the count.
            if (rxd > 1*1024) {
                 stalledChecks = 0;
            } else {
                ++stalledChecks;
            }
            manager.logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> WifiDownloadProtectionThread()->run(" + stalledChecks + ")");
            lastRxBytes = rxBytes;
            // Example: 21 quiet samples while screenState is 3 end the loop. With the screen on,
            // the count keeps rising and the check fires on the first sample after the screen goes
            // off. The loop ends here even when Wi-Fi was already off.
            if( stalledChecks > 20 && manager.screenState == 3) { // 20 seconds
                 manager.logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> WifiDownloadProtectionThread()->closing");
                 if (manager.systemSettings.getWireless() == true) {

                     if (manager.syncModifiedSync) {
                          manager.logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> WifiDownloadProtectionThread()->m_bSmartSyncModifiedSync = true do not turn off");
                          return;
                     }
                     manager.logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> WifiDownloadProtectionThread()->closed by smart wifi down prot");
                     manager.wifiModifiedWifi = true;
                     manager.systemSettings.setWireless(false);
                 }
                 break;
            }
            try {
                Thread.sleep( 1000 );
            } catch( Exception e ) {
                // An interrupted sleep sets the shared wifiKeptOn flag, which ends this loop.
                manager.wifiKeptOn = true;
            }
       }
       manager.logger.log("{MY_TAG}MakeSmartWifiRoutine: ==> WifiDownloadProtectionThread()->thread abandoned :(");
    }
} // end class WifiDownloadProtectionThread
