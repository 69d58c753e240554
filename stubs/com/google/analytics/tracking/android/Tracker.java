// Stand-in for the Google Analytics v2 SDK's Tracker, which cannot be had here.
// Only the members the app calls; events go nowhere.
package com.google.analytics.tracking.android;

public class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
