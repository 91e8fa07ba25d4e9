package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics Tracker; the service is not rebuilt here. It sends nothing:
 * each hit it would send is written to the Android log under the tag "Tracker".
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        params.put("&tid", trackingId);
    }

    /** A tracker option that has no effect here. */
    public void a(boolean enabled) {
    }

    public synchronized void setSampleRate(double percent) {
        params.put("&sf", Double.toString(percent));
    }

    /** Screen name for the following hits. */
    public synchronized void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    /**
     * Only logs; the real Tracker sends this merged hit, whose own keys override the tracker's, to
     * Google Analytics.
     */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(params);
        all.putAll(hit);
        Log.d("Tracker", (analytics.dryRun ? "dry run, not sent: " : "not sent: ") + all);
    }
}
