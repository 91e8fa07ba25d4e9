/*
 * Coalesces submitted items and processes them on an AsyncTask background thread, keeping only the
 * newest pending item while one is running. submitAndWait instead polls until that worker has
 * finished and then processes on the caller's thread.
 */
package com.renmelio.util;

import android.os.AsyncTask;

public abstract class AsyncConsumer<T> implements Consumer<T> {

	private Boolean busy = false;
	/**
	 * Latest submitted item not yet taken by the worker; a newer submit overwrites it, so an
	 * overwritten item is never processed.
	 */
	private T pending = null;
	// busy is reassigned, so its Boolean object can't serve as the lock.
	private final Object lock = new Object();

	public AsyncConsumer() {
	}

	@Override
	public void submit(T obj) {
		synchronized (lock) {
			this.pending = obj;
			// A running worker takes this item when it loops again, so no second task is started.
			if (busy)
				return;
			busy = true;
		}

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				T obj;
				for ( ; ; ) {
					synchronized (lock) {
						if (pending != null) {
							obj = pending;
							pending = null;
						}
						else {
							busy = false;
							obj = null;
						}
					}
					if (obj == null)
						break;
						
					process(obj);
				}
				return null;
			}
		};
		task.execute();
	}

	@Override
	public void submitAndWait(T obj,  boolean copyPixels) {
		while (true) {
			synchronized (lock) {
				if (!busy) {
					break;
				}
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		process(obj, copyPixels);
	}


	public abstract void process(T obj);

	public abstract void process(T obj,  boolean copyPixels);
}
