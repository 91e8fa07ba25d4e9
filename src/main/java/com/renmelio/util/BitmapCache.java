package com.renmelio.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class BitmapCache<T> {
	/**
	 * The cache holds one reference per entry, from construction. Each cache hit adds one more,
	 * which the caller must release.
	 */
	private static class CacheEntry<T> extends SharedBitmap {
		T key;
		int lastUsed;

		@Override
		public Bitmap getBitmap() {
			Bitmap ret = super.getBitmap();
			AppUtils.check(ret != null, "_Ref.getBitmap is null");
			return ret;
		}

		void setBitmap(Bitmap bitmap) {
			AppUtils.check(refCount == 1);
			AppUtils.check(this.bitmap == null);
			this.bitmap = bitmap;
		}
	}

	public interface BitmapLoader<T> {
		Bitmap load(T key);
	}

	public interface LoadCallback<T> {
		void onLoaded(T key, int requestId);
	}

	private static class LoadRequest<T> { //request info
		T key;
		int requestId;

		LoadRequest(T key, int requestId) {
			this.key = key;
			this.requestId = requestId;
		}
	}

	/**
	 * Static, so the LRU stamps are shared by every cache instance.
	 */
	private static int useCounter = 0; //timer function of cache items
	private LoadCallback<T> callback = null;
	private BitmapLoader<T> loader = null;
	private int capacity = 10;
	private boolean loading = false;

	private Map<T, CacheEntry<T>> entries = new HashMap<>();
	private LinkedList<LoadRequest<T>> requests = new LinkedList<>(); //request queue. start will be given priority.

	public BitmapCache(int capacity) {
		AppUtils.check(capacity > 2);
		this.capacity = capacity; //this cache should have capacity > 2 because one item can be passed to UI, while one item can be under work by worker.
	}

	//----------------- shared resources between UI/BackgroundWorker thread
	private synchronized LoadRequest<T> pollRequest() {
		return (requests != null && requests.size() != 0) ? requests.removeFirst() : null; //atomic pop.
	}

	//returns the number of entries left in the cache, 0 once recycle has nulled entries
	private synchronized int trimEntries() {
		if (entries == null)
			return 0;
		int numEntries = entries.size();
		int count = numEntries;
		// Trimming starts only above 1.5 times capacity and then keeps the capacity most recently
		// used entries. With capacity 10 and 16 entries, threshold is lru[6], which leaves the 10
		// newest.
		if (numEntries > capacity * 3 / 2) {
			long lru[] = new long[numEntries];
			int ii = 0;
			for (CacheEntry<T> entry: entries.values())
				lru[ii++] = entry.lastUsed;
			Arrays.sort(lru);

			long threshold = lru[numEntries - capacity];
			Map<T, CacheEntry<T>> newEntries = new HashMap<>();
			count = 0;
			for (CacheEntry<T> entry: entries.values()) {
				if (entry.lastUsed >= threshold) {
					newEntries.put(entry.key, entry);
					count++;
				}
				else {
					// Drops only the cache's reference. The bitmap is recycled only if no caller
					// still retains this entry.
					entry.release();
				}
			}
			entries.clear();
			entries = newEntries;
		}
		return count;
	}

	public synchronized SharedBitmap get(T key, int requestId) {
		AppUtils.check(entries != null, "BitmapCache is recycled already.");
		AppUtils.check(loader != null, "CacheItemAdapter is null");

		CacheEntry<T> entry = entries.get(key);
		if (entry == null) { //cache miss
			// A request with the same requestId replaces the older one, so each requestId has at
			// most one queued key.
			for (LoadRequest<T> req: requests) { //duplicate check.
				if (req.requestId == requestId) {
					requests.remove(req);
					break;
				}
			}

			int trimThreshold = capacity * 3 / 2;
			// The newest request goes to the front and is loaded first. The queue is capped at 1.5
			// times capacity by dropping the oldest, e.g. 15 requests for capacity 10.
			requests.add(0, new LoadRequest<>(key, requestId));
			if (requests.size() > trimThreshold) {
				while (requests.size() > trimThreshold) {
					requests.removeLast();
				}
			}

			// Only one loader task runs at a time. loading is reset when the worker stops (and again
			// in onPostExecute), and the next miss starts a new task, which the serial executor
			// runs after this one.
			if (!loading) {
				loading = true;
				new AsyncTask<Void, Integer, Void>() {
					SparseArray<T> pending = new SparseArray<>();

					@Override
					protected Void doInBackground(Void ... voids) {
						int numEntryHint = trimEntries();
						// The worker stops when the queue stays empty through a 500 ms grace
						// period, or when recycle has nulled entries.
						while (entries != null) {
							LoadRequest<T> req = pollRequest();
							if (req == null) {//usually, there is a very small time window subject to this condition.
								//so, to sleep this worker for a while.
								AppUtils.sleep(500);
								synchronized (BitmapCache.this) { // a miss after this sees loading false and starts a task
									req = pollRequest();
									if (req == null) { //no more new request! work done!
										loading = false;
										break;
									}
								}
							}

							//note: entries can be set to null through recycle() call
							CacheEntry<T> entry = null;
							synchronized (BitmapCache.this) { //test-lock, in.
								if (entries != null)
									entry = entries.get(req.key);
							} //test-lock, out.

							if (entry == null && entries != null) {
								//TODO: free up cache spaces if low, and do not load at boundary (capacity + 1)
								//quite expensive op.
								if (numEntryHint > trimThreshold)
									numEntryHint = trimEntries();
								BitmapLoader<T> currentLoader = loader; // recycle may null the field meanwhile
								Bitmap bitmap = (currentLoader != null) ? currentLoader.load(req.key) : null;
								if (bitmap != null) {
									entry = new CacheEntry<>();
									entry.lastUsed = useCounter++;
									entry.key = req.key;
									entry.setBitmap(bitmap);

									synchronized (BitmapCache.this) { //add-lock, in.
										if (entries != null) { //possible race condition in this block!
											entries.put(entry.key, entry); //then, this entry will be deleted from trimEntries (lru)
											numEntryHint++;
										}
										else //cleared!
											entry = entry.release() == 0 ? null : null;
									} //add-lock, out.
								}
							}

							// Keys already cached are published too. A load that returns null
							// publishes nothing, so no callback comes for that request.
							if (entry != null) {
								synchronized (BitmapCache.this) { //memorize, in. //race-condition over requests
									//later, when publishProgress cannot be handled (even batched)
									//it is possible that the progress is never called.
									//so, ensure that all work can be done.
									pending.put(req.requestId, req.key);
								} //memorize, out.

								publishProgress(req.requestId); //done. //same item can be published multiple times.
							}
						} //forever-while

						return null;
					}

					@Override
					protected void onProgressUpdate(Integer[] progress) {
						if (callback != null) {
							int requestId = progress[0];
							T readyKey = null;
							synchronized (BitmapCache.this) { //take-lock, convert requestId to bmpKey
								readyKey = pending.get(requestId);
								pending.remove(requestId);
							} //take-lock, out.

							if (readyKey != null) //may be cleared already.
								callback.onLoaded(readyKey, requestId);
						}
					}

					@Override
					protected void onPostExecute(Void result) {
						synchronized (BitmapCache.this) { //stop-lock, in.
							loading = false;
						} //stop-lock, out.
					}
				}.execute();
			}
		}
		else {//cache hit
			// A hit refreshes the LRU stamp and adds a reference for the caller.
			entry.lastUsed = useCounter++;
			entry.retain();
			return entry;
		}
		// null means the key is queued. Call get again after LoadCallback.onLoaded reports it.
		return null; //not ready yet.
	}

	public void clear() {
		if (entries != null) {
			synchronized (this) {
				//note: if one gets clear'ed while it's async'ly being loaded, this issue will occur.
				//race condition: clear --> worker put it in --> ...stop. --> post-process --> callback received!
				if (entries.size() != 0) {
					for (CacheEntry<T> entry : entries.values())
						entry.release();
					entries.clear();
					requests.clear();
				}
			}
		}
	}

	public void setCallback(LoadCallback<T> callback) {
		this.callback = callback;
	}

	public synchronized void setLoader(BitmapLoader<T> loader) {
		this.loader = loader;
	}

	/**
	 * After this, get fails its check and the worker exits its loop.
	 */
	public void recycle() {
		synchronized (this) {
			callback = null;
			loader = null;
		}
		clear();
		entries = null;
		requests = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		recycle();
	}
}
