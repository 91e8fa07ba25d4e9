/*
 * Runs submitted Runnables on a fixed set of worker threads that take from one bounded queue. A
 * pending count, raised before a task is queued and lowered after it runs or throws, lets
 * hasPendingTasks report work queued or in progress, and reaching zero wakes threads waiting on
 * waitLock. Workers loop until the stopped flag is set.
 */
package com.renmelio.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ThreadPool {

  private BlockingQueue<Runnable> taskQueue = null; 

  private List<Worker> workers = null;

  private boolean stopped = true;

  private int pendingTasks = 0;

  private final Object countLock = new Object();

  private final Object waitLock = new Object();

  private void notifyIdle() {
    try {
      synchronized (waitLock) {
        waitLock.notifyAll();
      }
    } catch (IllegalMonitorStateException e) {
    }
  }

  private void incrementPending() {
    synchronized (countLock) {
      pendingTasks++;
    }
  }

  private void decrementPending() {
    synchronized (countLock) {
      if (--pendingTasks == 0) {
        notifyIdle();
      }
    }
  }

  public ThreadPool(int nthreads) {
    // Four slots per thread: with 2 threads the ninth waiting task blocks execute until a worker
    // takes one; nthreads of zero or less makes this constructor throw.
    taskQueue = new LinkedBlockingQueue<Runnable>(nthreads * 4);
    workers = new ArrayList<Worker>();
    for (int i = 0; i < nthreads; ++i) {
      workers.add(new Worker());
    }
    // Cleared before the workers start, since a worker that saw the initial true would leave its
    // loop at once.
    stopped = false;
    pendingTasks = 0;
    for (Thread w : workers) {
      w.start();
    }
  }

  public void execute(Runnable task) {
    synchronized(countLock) {
      if (workers.size() == 0) {
        throw new IllegalStateException("thread pool has no threads to run.");
      }
      if (stopped) {
        throw new IllegalStateException("thread pool is stopped already.");
      }
    }

    try {
      // Counted before put so hasPendingTasks is already true while the caller waits on a full
      // queue.
      incrementPending();
      taskQueue.put(task);
    } catch (InterruptedException e) {
      // The task was not queued: take back its count and keep the caller's interrupt status.
      decrementPending();
      Thread.currentThread().interrupt();
      e.printStackTrace();
    }
  }

  public boolean hasPendingTasks() {
    synchronized (countLock) {
      return pendingTasks > 0;
    }
  }

  private class Worker extends Thread {
   
    @Override
    public void run() {
      Runnable task = null;
      Log.d("ThreadPool", "Thread=" + this.getId() + " starting.");
      while (!stopped) {
        try {
          task = taskQueue.take();
          try {
            task.run();
          } catch (RuntimeException e) {
            // A failing task must not end the worker or leave its count pending.
            e.printStackTrace();
          }
          decrementPending();
        } catch (InterruptedException e) {
          // While stopped the loop ends at its next check; otherwise the worker returns to waiting
          // on the queue.
          if (!stopped) {
            Log.d("ThreadPool",
                "Thread=" + this.getId() + " wake up with no reason and go sleep again.");
          }
        }
      }
      Log.d("ThreadPool",
          "Thread=" + this.getId() + " is halted.");
    }
  }

}
