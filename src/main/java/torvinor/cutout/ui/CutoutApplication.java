/*
 * Sets up app-wide helpers once per process and records which activity was last resumed, which
 * other code reads through getLastActivityClass. onCreate opens the "CutOut" project, configures
 * the bitmap, overlay and analytics helpers, then registers lifecycle callbacks. onActivityResumed
 * writes the two static fields, and onActivityDestroyed may clear the class. Because the fields
 * are static, they keep their values across activities for the life of the process.
 */
package torvinor.cutout.ui;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;

import com.renmelio.ads.Analytics;
import com.renmelio.util.BitmapUtils;

import torvinor.cutout.BitmapRef;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.ui.CutoutUI.CutoutActivity;
import torvinor.cutout.ui.FrontUI.FrontActivity;

public class CutoutApplication extends Application {

    /**
     * Class of the last resumed activity that counts for tracking; a CutoutActivity whose
     * fromShare is set never replaces it.
     */
    static private Class<?> lastActivityClass = null;
    /**
     * hashCode of the last resumed activity other than CutoutActivity; onActivityDestroyed uses it
     * to tell which FrontActivity instance may clear lastActivityClass.
     */
    static private int lastActivityHash = 0;

    /** Return the class of the last resumed activity; null once the tracked FrontActivity has been destroyed */
    static public Class<?> getLastActivityClass() {
        return lastActivityClass;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.d("CutOutApplication", "onConfigurationChanged");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("CutOutApplication", "onCreate");

        // Application.onCreate runs before any activity is created, so the project is open and the
        // helpers below are configured before any activity starts.
        ProjectEnv.openProject(this, "CutOut");

        BitmapUtils.initSizes(this);
        BitmapRef.configure(this);
        OverlayManager.initPaints(this);

        Analytics.initTracker(this, "UA-XXXXXXXX-X");

        // waitForDebugger is reached only when a debugger is already attached, so normal runs skip
        // this block.
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.d("CutOutApplication", "onActivityCreated : " + activity.getClass().getName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d("CutOutApplication", "onActivityDestroyed : " + activity.getClass().getName());
                // Clears the class only for the exact FrontActivity instance recorded last. For
                // example, FrontActivity A resumes, then a non-share CutoutActivity resumes (the
                // hash stays A), then A is destroyed: lastActivityClass becomes null. A
                // FrontActivity destroyed after another activity's resume has changed the hash
                // leaves the field as it is.
                if (activity.getClass() == FrontActivity.class && lastActivityHash == activity.hashCode())
                    lastActivityClass = null;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("CutOutApplication", "onActivityPaused : " + activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d("CutOutApplication", "onActivityResume : " + activity.getClass().getName());
                Class<?> activityClass = activity.getClass();
                // A CutoutActivity opened from a share is skipped entirely; any other
                // CutoutActivity updates only the class and leaves lastActivityHash pointing at
                // the previous activity.
                if (activityClass == CutoutActivity.class) {
                    if (!((CutoutActivity) activity).fromShare) {
                        lastActivityClass = activityClass;
                    }
                } else {
                    lastActivityClass = activityClass;
                    lastActivityHash = activity.hashCode();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Log.d("CutOutApplication", "onActivitySaveInstance : " + activity.getClass().getName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("CutOutApplication", "onActivityStarted : " + activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("CutOutApplication", "onActivityStopped : " + activity.getClass().getName());
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The event name includes Build.DEVICE, so each device model logs its own distinct event.
        Analytics.logEvent("LowMemory " + Build.DEVICE);
        Log.d("CutOutApplication", "onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("CutOutApplication", "onTerminate");
    }
}
