/*
 * Collects static helpers used across the app: cached device id and version lookups, assertion and
 * exit helpers, orientation checks, menu and view-tree walks, background animation control,
 * storage permission requests and the cache directory. Several results are stored in static fields
 * on first use and reused for the rest of the process. drawTransformedRect draws through a shared
 * scratch Path and RectF. Helpers that cast their Context expect an Activity, given directly or
 * wrapped one level deep, and otherwise throw a cast error.
 */
package com.renmelio.util;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Method;

public class AppUtils {
    private static String deviceIdKey = "deviceid";

    private static String androidId = null;

    private static boolean debuggerAttached = true;

    private static String versionName = null;

    /**
     * Stores ANDROID_ID in a static field after the first lookup; a null answer is not kept, so
     * the next call queries Settings again.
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
     * Logs, runs pending finalizers, waits two seconds and then ends the process with status 0; an
     * interrupted wait still exits.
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

    public static void check(boolean b, String message) {
        if (!b) {
            throw new AssertionError(message);
        }
    }

    /**
     * Starts true and latches to false the first time no debugger is connected; after that it
     * stays false even if a debugger attaches later.
     */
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
     * The context is cast to Activity, so any other kind throws ClassCastException; a square
     * display is not portrait because the comparison is strict.
     */
    public static boolean isPortrait(Context context) {
        Point size = new Point();
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        return size.y > size.x;
    }

    /**
     * Computed once and then reused; a failed package lookup stores "unknown", which is also kept.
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
     * Depends only on the version name's last character, so "unknown" counts as not a trial.
     */
    public static boolean isTrialVersion(Context context) {
        return getVersionName(context).endsWith("x");
    }

    /**
     * hideMenuItems keeps bits 16 to 18 of an item's order: order 0x30005 masks to 0x30000 and is
     * hidden, while 0x10005 masks to 0x10000 and stays visible.
     */
    private static int menuTypeMask = 0x70000;
    /**
     * Scratch objects reused by every drawTransformedRect call, so calls must not overlap across
     * threads.
     */
    private static Path rectPath = new Path();
    private static RectF tmpRect = new RectF();

    public static int permissionRequestCode = 999; //used for Activity.onRequestPermissionsResult

    /**
     * Linear search returning the first match; a missing value fails the check with an
     * AssertionError, so -1 is never actually returned.
     */
    public static int indexOf(int value, int a[]) {//TODO: move to array util
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value)
                return i;
        }
        AppUtils.check(false);
        return -1;
    }

    /**
     * Treats from and to as parallel arrays: with from {1,2,3} and to {10,20,30}, lookup(2)
     * returns 20.
     */
    public static int lookup(int value, int[] from, int[] to) {
        return to[indexOf(value, from)];
    }

    /**
     * Unwraps a single ContextWrapper level and casts its base context, so a non-Activity base
     * throws ClassCastException; any other context yields null.
     */
    public static Activity asActivity(Context context) {
        return context instanceof Activity ? (Activity) context : //
                context instanceof ContextWrapper ? (Activity) ((ContextWrapper) context).getBaseContext() : null;
    }

    /**
     * Reaches the framework's ActivityThread.currentApplication through reflection; any failure is
     * swallowed and null is returned.
     */
    public static Application currentApplication() {
        Application result = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentApplication");
            result = (Application) method.invoke(null, (Object[]) null);
        }
        catch (Exception e) {
        }
        return result;
    }

    public static String toStringOrNull(CharSequence text) {
        return text == null ? null : text.toString();
    }

    //TODO: move to UiTasks
    public static void sleep(int duration) {
        try {
            Thread.sleep(duration);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the rect as a path and transforms it, so rotation or skew draws a true quadrilateral
     * instead of axis-aligned bounds; rewind clears the previous call's path.
     */
    public static void drawTransformedRect(Canvas canvas, Rect rect, Matrix matrix, Paint paint) {
        rectPath.rewind();
        tmpRect.set(rect);
        rectPath.addRect(tmpRect, Path.Direction.CCW);
        rectPath.transform(matrix);
        canvas.drawPath(rectPath, paint);
    }

    public static void hideMenuItems(Menu menu) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            int type = menuItem.getOrder() & menuTypeMask;
            if (type == 0x30000)
                menuItem.setVisible(false);
        }
    }

    /**
     * Pre-order depth-first walk: each parent reaches the callback before its children.
     */
    public static void forEachView(View root, Callback<View> callback) {
        callback.onResult(root);
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0, count = vg.getChildCount(); i < count; i++)
                forEachView(vg.getChildAt(i), callback);
        }
    }

    /**
     * For a DrawableContainer, acts on its current child; start or stop is called only when the
     * running state differs from the one requested.
     */
    public static void setAnimationRunning(View view, boolean animating) {
        Drawable background = view.getBackground();
        if (background != null) {
            if (background instanceof DrawableContainer)
                background = background.getCurrent();
            if (background instanceof Animatable) {
                Animatable animation = (Animatable) background;
                boolean running = animation.isRunning();
                if (animating && !running)
                    animation.start();
                else if (!animating && running)
                    animation.stop();
            }
        }
    }

    /**
     * Looks only at the first grant result, ignoring the request code and names; an empty array,
     * as from a cancelled request, counts as denied.
     */
    public static boolean isPermissionGranted(int requestCode, String[] permissions, int[] grantResults) {
        return grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    static String[] storagePermissions = { //
            Manifest.permission.READ_EXTERNAL_STORAGE, //
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Below Android M returns true at once; on M and later checks only write access, requests both
     * storage permissions and returns false, with the answer arriving in
     * onRequestPermissionsResult.
     */
    public static boolean requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(storagePermissions, permissionRequestCode);
                return false;
            }
        }
        return true;
    }

    private static File cacheDir = null;
    /**
     * Cached after the first call; needs currentApplication to return non-null, otherwise
     * getCacheDir is called on null.
     */
    public static File getCacheDirectory() {
        if (cacheDir == null)
            cacheDir = currentApplication().getCacheDir();
        return cacheDir;
    }
}
