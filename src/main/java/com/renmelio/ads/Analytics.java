/*
 * Keeps a single Google Analytics tracker per process and uses it to send screen views and named
 * events. initTracker must run before anything is sent; until then, hits are only logged.
 */
package com.renmelio.ads;

import android.app.Application;
import android.os.Debug;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.renmelio.util.AppUtils;

import java.util.Map;

public class Analytics {

    /**
     * Calling again with the same id keeps the current tracker, while a different id replaces it.
     */
    private static String trackingId = null;
    private static Tracker tracker = null;
    /**
     * Starts empty, so trackScreen("") returns at once without sending.
     */
    private static String lastScreen = "";
    
    static public void initTracker(Application app, String trackId) {
        if (trackingId == null || !trackingId.equals(trackId)) {
        
            trackingId = trackId;

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);

            // Uses the same "x" suffix rule as AdHelper to spot non-release builds.
            if (Debug.isDebuggerConnected() || AppUtils.getVersionName(app).endsWith("x")) {
                analytics.setDryRun(true); // won't send data out online
                Log.d("google_helper.Analytics", "Analytics setDryRun = true");
            }

            tracker = analytics.newTracker(trackingId);
            tracker.a(true);
            tracker.setSampleRate(100.0);
        }
    }
    
    static public void trackScreen(String screen) {
        // Only consecutive repeats are dropped, so A, A, B, A sends A, B, A; a null screen throws.
        if (screen.equals(lastScreen)) // dedupe
            return;
        
        if (tracker == null) {
            Log.d("google_helper.Analytics", "not initialized.");
            return;
        }
        
        tracker.setScreenName(screen);
        Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
        tracker.send(hit);

        // Updated only after a send, so calls made before init are not remembered.
        lastScreen = screen;
    }
    
    /**
     * Sends a named event. Safe before initTracker and from worker threads: the tracker is read
     * once, and without one the event is only logged.
     */
    static public void logEvent(String event) {
        Log.d("google_helper.Analytics", "event " + event);
        Tracker current = tracker;
        if (current == null)
            return;

        // The built map is reused, with its hit type overwritten to "event" and the name stored as
        // the event action.
        Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
        hit.put("&t", "event");
        hit.put("&ea", event);
        current.send(hit);
    }

}
