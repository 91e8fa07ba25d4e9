/*
 * Schedules Runnables on an activity's decor view, so they run on that view's UI thread, with
 * optional per-id deduplication and repetition. postUnique and postRepeating share one id set, so
 * an id used by either blocks the other until it finishes or is cancelled. A repeating loop
 * reposts itself after each run and, before each run, checks that its id is still pending and
 * still maps to it.
 */
package com.renmelio.util;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UiTasks {

  private static String threadName = "UIThread";

  private static Set<Integer> pendingIds = new HashSet<Integer>();

  /** The live loop of each repeating id, guarded by pendingIds. */
  private static Map<Integer, Runnable> repeatingTasks = new HashMap<Integer, Runnable>();

  /**
   * Frees the id for new posts; a posted loop ends at its next tick, but a pending unique task
   * still runs.
   */
  public static void cancel(int taskId) {
    synchronized (pendingIds) {
      pendingIds.remove(taskId);
      repeatingTasks.remove(taskId);
    }
  }

  // If there is an existing scheduled task with the same id, then discard.
  public static void postUnique(Context context, int id,
      Runnable task, int delay) {
    synchronized (pendingIds) {
      if (pendingIds.contains(id)) return;
      pendingIds.add(id);
    }

    class UniqueRunnable implements Runnable {

      private int id;
      private Runnable task;

      UniqueRunnable(int id, Runnable task) {
        this.id = id;
        this.task = task;
      }

      @Override
      public void run() {
        // The id is freed only after the task runs, so posts with the same id before then are
        // dropped.
        task.run();
        synchronized (pendingIds) {
          pendingIds.remove(id);
        }
      }
    }

    Runnable uniqueTask = new UniqueRunnable(id, task);

    if (delay == 0) {
      UiTasks.post(context, uniqueTask);
    }
    else {
      UiTasks.postDelayed(context, uniqueTask, delay);
    }
  }

  public static void post(Context context, Runnable task) {
    // The context must resolve to an Activity through AppUtils.asActivity.
    AppUtils.asActivity(context).getWindow().getDecorView().post(task);
  }

  public static void postDelayed(Context context, Runnable task, int delay) {
    if (delay <= 0) {
      AppUtils.asActivity(context).getWindow().getDecorView().post(task);
    } else {
      AppUtils.asActivity(context).getWindow().getDecorView().postDelayed(task, delay);
    }
  }

  public static void postRepeating(final Context context,
      final int id, final Runnable task, final int interval) {
    synchronized (pendingIds) {
      if (pendingIds.contains(id)) return;
      pendingIds.add(id);
    }

    class RepeatingRunnable implements Runnable {
      int id;
      Runnable task;
      int interval;

      RepeatingRunnable(int id, Runnable task, int interval) {
        this.id = id;
        this.task = task;
        this.interval = interval;
      }

      @Override
      public void run() {
        // Checked before each run, so a cancel, or a new loop posted under the same id, stops
        // this one at its next tick. The first run comes one interval after posting.
        synchronized (pendingIds) {
          if (!pendingIds.contains(id) || repeatingTasks.get(id) != this) return;
        }
        task.run();
        // Reposts even if task cancelled its own id; the next tick then sees the id gone and
        // stops.
        postDelayed(context, this, interval);
      }
    }

    RepeatingRunnable repeating = new RepeatingRunnable(id, task, interval);
    synchronized (pendingIds) {
      repeatingTasks.put(id, repeating);
    }
    postDelayed(context, repeating, interval);
  }
}
