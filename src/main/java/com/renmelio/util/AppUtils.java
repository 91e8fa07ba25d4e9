package com.renmelio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

public class AppUtils {
    private static String deviceIdKey = "deviceid";

    private static String androidId = null;

    /**
     * Starts true and latches to false the first time no debugger is connected. It never becomes
     * true again.
     */
    private static boolean debuggerAttached = true;

    private static String versionName = null;

    /**
     * The id is read once and cached. A null result is not cached, so it is read again on the next
     * call.
     */
    public static String getDeviceId(Context context) {
        if (androidId != null) {
            return androidId;
        }
        androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId;
    }

    public static void sleepQuietly(int nmillis) {
        try {
            Thread.sleep(nmillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void fail(String message) {
        throw new RuntimeException(message);
    }

    /**
     * Logs, waits two seconds, then ends the process with status 0.
     */
    public static void logAndExit(String tag, String message) {
        Log.d(tag, message);
        System.runFinalization();
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.exit(0);
    }

    public static void check(boolean b) {
        check(b, "check fails");
    }

    /**
     * Throws AssertionError, an Error, so catch blocks for Exception do not catch a failed check.
     */
    public static void check(boolean b, String message) {
        if (!b) {
            throw new AssertionError(message);
        }
    }

    public static boolean isDebugging() {
        if (debuggerAttached && !Debug.isDebuggerConnected()) {
            debuggerAttached = false;
        }
        return debuggerAttached;
    }

    public static void abort() {
        AppUtils.fail("QUEKK");
    }

    public static boolean isLandscape(Context context) {
        return !isPortrait(context);
    }

    /**
     * A square display counts as landscape, since only a strictly greater height is portrait.
     * context must be an Activity or the cast fails.
     */
    public static boolean isPortrait(Context context) {
        Point size = new Point();
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size.y > size.x;
    }

    /**
     * Cached after the first lookup. A missing package caches "unknown".
     */
    public static final String getVersionName(Context context) {
        if (versionName == null) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = "unknown";
            }
        }
        return versionName;
    }

    /**
     * Trial builds are those whose version name ends in "x".
     */
    public static boolean isTrialVersion(Context context) {
        return getVersionName(context).endsWith("x");
    }
}
