/*
 * Limits how often help bubbles and deferred UI tasks appear by keeping counters in Prefs, scoped
 * by the calling context's class name through buildKey. showHelpOnView adds an in-process set of
 * keys already shown on top of the stored count, and spaces bubbles at least one second apart
 * through the shared nextShowTime. The post variants check and raise a counter before handing the
 * runnable to UiTasks. postRateLimited instead stores the last run time in seconds under the key
 * as given.
 */
package com.renmelio.util;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renmelio.ui.BubbleToast;

import java.util.HashSet;
import java.util.Set;

public class HelpTipManager {

  private static long nextShowTime = 0;

  /**
   * Lasts only for the process, so it blocks repeats within a session while the Prefs count spans
   * sessions; keys with equal hash codes suppress each other.
   */
  private static Set<Integer> shownHashes = new HashSet<Integer>();

  private static String cachedClassName = "$";
  private static String cachedKey = "$";
  private static String cachedFullKey = "$";

  public static int getCount(Context context, String key) {
    return Prefs.getInt(context, buildKey(context, key));
  }

  // Show help on a view at most 3 times.
  public static void showHelp(Context context, int viewId,
      int location, int textId) {
    showHelpOnView(context, 3, viewId, location, textId);
  }

  // Show help on a view, counted under the context class name and the view id.
  public static void showHelpOnView(Context context, int limit, final int viewId,
      final int location, final int textId) {
    View view = AppUtils.asActivity(context).findViewById(viewId);
    if (view == null || !view.isShown()) {
      Log.d("HelpContext", "View for viewId = " + viewId + " is not found or not sessionShown.");
      return;
    }
    // After buildKey adds the class name again, the stored key reads className$className-viewId.
    String key = context.getClass().getName() + "-" + viewId;

    // Workaround to avoid showing the help for the same item twice in a session.
    int hash = key.hashCode();
    if (shownHashes.contains(hash)) return;
    shownHashes.add(hash);

    // The count rises when the bubble is scheduled, not when it appears, so a delayed bubble that
    // never shows still uses one of the limit.
    if (getCount(context, key) < limit) {
      incrementCount(context, key);

      long now = System.currentTimeMillis();
      // Each bubble reserves a one-second slot: three calls at t=0 show at 0, 1000 and 2000 ms and
      // leave nextShowTime at 3000.
      if (now >= nextShowTime) {
        nextShowTime = now + 1000;
        BubbleToast.makeBubble(context, textId, Toast.LENGTH_LONG).showDelayed(location, viewId);
      } else {
        // Delay the help message until the next free slot.
        long slotDelay = nextShowTime - now;
        nextShowTime += 1000;
        UiTasks.postDelayed(context, new Runnable() {
          @Override
          public void run() {
            // showDelayed adds its own 100 ms on top of the wait for the slot.
            BubbleToast.makeBubble(context, textId, Toast.LENGTH_LONG).showDelayed(location, viewId);
          }
        }, (int) slotDelay);
      }
    }
  }

  /**
   * Uses the fixed key "$", so every postLimited and postDelayed call from the same context class
   * shares one counter.
   */
  public static void postLimited(Context context, int limit, Runnable runnable, int delay) {
    postKeyed(context, "$", limit, runnable, delay);
  }

  // Post the runnable with limited count
  public static void postDelayed(Context context, Runnable runnable, int delay) {
    postLimited(context, 2, runnable, delay);
  }

  // Post only once and guarded with the key.
  public static void postKeyedOnce(Context context, String key, Runnable runnable, int delay) {
    postKeyed(context, key, 1, runnable, delay);
  }

  /**
   * The first call for a key only records the time and runs nothing; with rateSeconds 60 and a
   * first call at 1000 s, a call at 1030 is skipped and one at 1060 runs and records 1060.
   */
  public static void postRateLimited(Context context, String key, int rateSeconds, Runnable runnable) {
    long now = System.currentTimeMillis() / 1000;
    if (!Prefs.contains(context, key)) {
      Prefs.putLong(context, key, now);
    } else {
      long last = Prefs.getLong(context, key);
      if (now - last >= rateSeconds) {
        UiTasks.post(context, runnable);
        Prefs.putLong(context, key, now);
      }
    }
  }

  /**
   * Checks and then increments, so with limit 2 the third and later calls for the same context
   * class and key do nothing until resetCount clears it.
   */
  public static void postKeyed(Context context, String key, int limit, Runnable runnable, int delay) {
    if (getCount(context, key) < limit) {
      incrementCount(context, key);
      UiTasks.postDelayed(context, runnable, delay);
    }
  }

  public static void postKeyedLimited(Context context, String key, Runnable runnable, int delay) {
    postKeyed(context, key, 2, runnable, delay);
  }

  public static int incrementCount(Context context, String key) {
    return Prefs.incrementInt(context, buildKey(context, key));
  }

  public static void resetCount(Context context, String key) {
    Prefs.remove(context, buildKey(context, key));
  }

  /**
   * Returns className$key, reusing the last built string when the same context class and key come
   * again.
   */
  private static String buildKey(Context context, String key) {
    String contextName = context.getClass().getName();
    if (contextName.equals(cachedClassName) && key.equals(cachedKey)) {
      return cachedFullKey;
    } else {
      cachedClassName = contextName;
      cachedKey = key;
      cachedFullKey = cachedClassName + "$" + cachedKey;
      return cachedFullKey;
    }
  }
}
