// Stand-in for the Google Analytics v2 SDK's GAServiceManager, which cannot be had here.
// Only the members the app calls; there is nothing to dispatch.
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * The period is ignored here, unlike in the SDK.
     */
    public void setDispatchPeriod(int seconds) {
    }
}
