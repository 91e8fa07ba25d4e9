package com.renmelio.util;

import android.graphics.Bitmap;

//reference-counted bitmap wrapper; the bitmap is recycled when the last reference is released.
public class SharedBitmap {
	private static Object lock = new Object();
	/**
	 * Counts live instances. It is changed only under the static lock.
	 */
	public static int instanceCount = 0;

	protected Bitmap bitmap = null;
	protected int refCount;

	/**
	 * Starts with one reference, owned by the creator.
	 */
	public SharedBitmap() {
		bitmap = null;
		refCount = 1;
		synchronized (lock) {
			instanceCount++;
		}
	}

	public SharedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		refCount = 1;
		synchronized (lock) {
			instanceCount++;
		}
	}

	public Bitmap getBitmap() {
		AppUtils.check(refCount > 0);
		return bitmap;
	}

	public synchronized void retain() {
		AppUtils.check(refCount > 0);
		refCount++;
	}

	/**
	 * Returns the remaining count. At zero the bitmap is recycled and instanceCount drops; any
	 * later retain or release fails the check.
	 */
	public synchronized int release() {
		AppUtils.check(refCount > 0);
		refCount--;
		if (refCount == 0) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle(); //if this SharedBitmap instance is retained, it shall never happen.
				bitmap = null;
			}

			synchronized (lock) {
				instanceCount--;
			}
		}
		return refCount; //convenient handling of result
	}

	public int getRefCount() {
		return refCount;
	}
}
