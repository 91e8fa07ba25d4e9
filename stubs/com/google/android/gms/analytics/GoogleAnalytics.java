package com.google.android.gms.analytics;

import android.app.Application;

/**
 * Stand-in for Google Analytics; the service is not rebuilt here. Its trackers send nothing and
 * only log their hits.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Application app) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** Dry run: hits are not sent. */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
