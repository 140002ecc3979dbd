// Stand-in for Google Analytics' GoogleAnalytics, which can't be had here: hands out trackers that
// log what they would send.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        // The context is ignored here; the real getInstance uses it to set up the analytics
        // service.
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
