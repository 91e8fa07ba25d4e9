/*
 * Checks that a one-worker ThreadPool outlives a task that throws: the next task still runs, and
 * hasPendingTasks later turns false.
 */
package com.renmelio.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {
  @Test
  public void aFailingTaskLeavesTheWorkerRunningAndThePoolIdle() throws InterruptedException {
    // With one worker both tasks share a thread, so the latch drops only if that thread outlives
    // the exception.
    ThreadPool pool = new ThreadPool(1);
    CountDownLatch ran = new CountDownLatch(1);
    pool.execute(() -> { throw new IllegalStateException("task failed"); });
    pool.execute(ran::countDown);
    assertTrue(ran.await(5, TimeUnit.SECONDS));
    // Polls up to 100 times at 10 ms, about one second, because the pending state may clear just
    // after the latch task returns.
    for (int i = 0; i < 100 && pool.hasPendingTasks(); i++) Thread.sleep(10);
    assertFalse(pool.hasPendingTasks());
  }
}
