/*
 * Checks that cancel followed by a new postRepeating with the same id stops the old loop. The main
 * looper is advanced by hand: 100 ms runs the first runnable once, and 300 ms more runs only the
 * second one, three times.
 */
package com.renmelio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTasksTest {
  @Test
  public void aCancelledLoopStopsWhenItsIdIsPostedAgain() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    int[] runs = new int[2];
    UiTasks.postRepeating(activity, 41, () -> runs[0]++, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // The new post under id 41 follows at once, so the old runnable must not run again on the
    // later ticks.
    UiTasks.cancel(41);
    UiTasks.postRepeating(activity, 41, () -> runs[1]++, 100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    UiTasks.cancel(41);
    assertEquals(1, runs[0]);
    assertEquals(3, runs[1]);
  }
}
