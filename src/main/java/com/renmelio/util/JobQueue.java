package com.renmelio.util;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

//semi-barrier thread: a single worker runs the queued jobs in order
public class JobQueue {
	private final Queue<Job> jobs = new LinkedList<>();
	private final Object lock = new Object();
	private Thread worker;
	private volatile boolean waiting = false;
	private volatile boolean shutdownRequested = false;

	private static class Job {
		int id;
		Runnable action;

		Job(int id, Runnable action) {
			this.id = id;
			this.action = action;
		}
	}

	public interface JobListener {
		void onJobDone(int jobId);
	}

	private JobListener listener;

	public JobQueue() {
		startWorker();
	}

	/**
	 * Notifies only when the worker is parked in wait. A busy worker still picks up new jobs,
	 * because its inner loop runs until the queue is empty.
	 */
	private void wake(boolean shutDown) {
		if (shutDown)
			shutdownRequested = true;
		synchronized (lock) {
			if (waiting) {
				lock.notify();
				waiting = false;
			}
		}
	}

	private void startWorker() {
		worker = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						Log.d("AssemblyLine", "WAIT");
						synchronized (lock) {
							// A job or shutdown that came after the last check sent no notify,
							// since waiting was false; wait only when neither is there.
							if (jobs.isEmpty() && !shutdownRequested) {
								waiting = true;
								lock.wait();
							}
						}
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					// A job stays at the head while it runs, so contains(id) still finds it.
					while (!shutdownRequested) {
						Job job = null;
						synchronized (jobs) {
							if (!jobs.isEmpty())
								job = jobs.peek();
						}
						if (job == null)
							break;

						Log.d("AssemblyLine", "JOB " + job.id);
						if (job.action != null)
							job.action.run();

						synchronized (jobs) {
							if (jobs.peek() == job) //in case, jobs.clear() was called while an element is being processed.
								jobs.poll();
						}

						// The listener is called on the worker thread.
						if (listener != null)
							listener.onJobDone(job.id);
					}

					if (shutdownRequested)
						break;
				}
				Log.d("AssemblyLine", "SHUTDOWN");
			}
		};
		waiting = false;
		worker.start();

		// The constructor does not return until the worker has reached its first wait, polling
		// every 50 ms.
		while (!waiting) { //fully wait just for the progress of the new thread for the correct synchronization.
			//can be helpful to maintain waiting state of worker thread for a while.
			Log.d("AssemblyLine", "STARTING...");
			try { Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
		}
	}

	public void clear() {
		Log.d("AssemblyLine", "CLEAR");
		synchronized (jobs) {
			jobs.clear();
		}

		// Blocks until the worker is back in its wait, i.e. until a job already running has
		// finished.
		while (!waiting) {
			Log.d("AssemblyLine", "PENDING FOR WAITING STATE");
			try { Thread.sleep(50); } catch (InterruptedException e) {e.printStackTrace();}
		}
	}

	public void enqueue(int id, Runnable action) {
		Log.d("AssemblyLine", "ADD " + id);
		synchronized (jobs) {
			jobs.add(new Job(id, action));
		}
		wake(false);
	}

	public void setListener(JobListener listener) {
		this.listener = listener;
	}

	public boolean contains(int id) {
		synchronized (jobs) {
			for (Job job: jobs) {
				if (job.id == id)
					return true;
			}
			return false;
		}
	}

	/**
	 * Drops pending jobs, tells the worker to stop, and blocks until it ends.
	 */
	public void shutdown() {
		synchronized (jobs) {
			jobs.clear();
		}
		wake(true);
		try {
			worker.join();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
