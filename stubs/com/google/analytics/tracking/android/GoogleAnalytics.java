// Stand-in for the Google Analytics v2 SDK's GoogleAnalytics, which cannot be had here.
// Only the members the app calls; its trackers send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker getTracker(String trackingId) {
        return new Tracker();
    }
}
