package com.renmelio;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Debug;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.renmelio.ads.Analytics;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.SharedBitmap;
import com.renmelio.util.ThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Static wrappers over the renmelio native library. As filled here, int[4] rect arguments hold
 * {left, top, right, bottom}. Methods taking x, y, w, h take a width and height instead.
 */
public class Raster {

	/**
	 * Thread-local, so concurrent threads never share an array. Within one thread each call
	 * overwrites it, so results must be copied out before the next call.
	 */
	private static ThreadLocal<int[]> rectBuffer;

	/**
	 * Second rect buffer, needed when two rects go to native code in the same call, as in
	 * pasteRect.
	 */
	private static ThreadLocal<int[]> rectBuffer2;

	/**
	 * Nine floats, the count Matrix.getValues fills.
	 */
	private static ThreadLocal<float[]> matrixBuffer;

	private static ThreadPool saveQueue;

	static {
		// Must succeed before any native method here runs. If it throws, class initialisation
		// fails and every later use of Raster fails too.
		System.loadLibrary("renmelio");
		// With a debugger attached, startup blocks until it is ready and then calls
		// logOutRedirect.
		if ( Debug.isDebuggerConnected() ) {
			Debug.waitForDebugger();
			logOutRedirect();
		}

		// Per-thread scratch buffers for passing rectangles and matrix values to native code.

		rectBuffer = new ThreadLocal<int[]>() {
			protected int[] createBuffer() {
				return new int[4];
			}

			@Override
			protected int[] initialValue() {
				return createBuffer();
			}
		};

		rectBuffer2 = new ThreadLocal<int[]>() {
			protected int[] createBuffer() {
				return new int[4];
			}

			@Override
			protected int[] initialValue() {
				return createBuffer();
			}
		};

		matrixBuffer = new ThreadLocal<float[]>() {
			protected float[] createBuffer() {
				return new float[9];
			}

			@Override
			protected float[] initialValue() {
				return createBuffer();
			}
		};

		// enqueueSave and saveAsync run their saves on this pool, and isSaveBusy asks it for
		// pending tasks.
		saveQueue = new ThreadPool(1);
	}

	public static Bitmap applyMask2(Bitmap layer, Bitmap mask, Bitmap output) {
		return applyMask(layer, mask, 0, 0, layer.getWidth(), layer.getHeight(), output);
	}

	/**
	 * Converts to x, y, width, height. For example, Rect(10, 20, 110, 70) gives 10, 20, 100, 50.
	 */
	public static Bitmap applyTrimMaskInRect(Bitmap layer, Bitmap mask, Rect r, Bitmap output) {
		return applyTrimMask(layer, mask, r.left, r.top, r.width(), r.height(), output);
	}

	/**
	 * Each value is rounded on its own. Left 0.5 with width 10.4 gives x 1 and w 10, so the
	 * covered area can shift by a pixel.
	 */
	public static Bitmap applyMaskInRect(Bitmap layer, Bitmap mask, RectF r, Bitmap output) {
		return applyMask(layer, mask,  Math.round(r.left), Math.round(r.top), Math.round(r.width()), Math.round(r.height()), output);
	}

	/**
	 * Scales the bitmap to the size given by the rule, recycling the original when a new one is made.
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, ResizeRule fitRule) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int newWidth  = fitRule.getTargetWidth(w, h);
		int newHeight = fitRule.getTargetHeight(w, h);

		// A size change recycles the input, so callers must switch to the returned bitmap. An
		// equal size returns the same object untouched.
		if ( w != newWidth || h != newHeight ) {
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
			bmp.recycle();
			bmp = scaled;
		}

		return bmp;
	}

	public static Bitmap loadBitmap(String path) {
		return loadBitmap(path, -1);
	}

	/**
	 * Returns null if the file cannot be opened or loadFd yields nothing. The descriptor is closed
	 * only after loadFd returns.
	 */
	public static Bitmap loadBitmap(String path, int maxSize) {
		Bitmap bmp = null;

		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);

			if (pfd != null) {
				bmp = loadFd(pfd.getFd(), maxSize);
				pfd.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Source and output are the same bitmap.
	 */
	public static void premultiplyInPlace(Bitmap safe) {
		premultiply(safe, safe);
	}

	/**
	 * Every exception is caught, so a missing file or permission also yields null.
	 */
	public static Bitmap loadFromUri(Context c, Uri uri, int maxSize) {
		Bitmap bmp = null;

		try {
			ContentResolver cr = c.getContentResolver();
			ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r");

			if (pfd != null) {
				bmp = loadFd(pfd.getFd(), maxSize);
				pfd.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;
	}


	/**
	 * Covers the whole bitmap. Right and bottom equal width and height because left and top are 0.
	 */
	public static void fillBitmap(Bitmap bmp, int color) {
		int[] rect = rectBuffer.get();
		rect[0]=0;
		rect[1]=0;
		rect[2]=bmp.getWidth();
		rect[3]=bmp.getHeight();
		fillRect(bmp, rect, color);
	}

	private static native void fillRect(Bitmap bmp, int[] b, int color);


	public static native Bitmap premultiply(Bitmap bmp, Bitmap output);

	protected static native Bitmap applyMask(Bitmap peg, Bitmap shape, int x, int y, int w, int h, Bitmap output);

	protected static native Bitmap applyTrimMask(Bitmap peg, Bitmap shape, int x, int y, int w, int h, Bitmap output);

	public static native Bitmap trimMask(Bitmap peg, Bitmap shape);

	protected static native Bitmap getColorLayer(Bitmap mask, int color, int x, int y, int w, int h, Bitmap output);



	public static Bitmap applyColorLayer(Bitmap mask, int color, Bitmap output) {
		return getColorLayer(mask, color, 0, 0, mask.getWidth(), mask.getHeight(), output);
	}

	public static Bitmap applyColorLayer(Bitmap mask, int color, RectF out, Bitmap output) {
		return getColorLayer(mask, color, Math.round(out.left), Math.round(out.top), Math.round(out.width()), Math.round(out.height()), output);
	}

	public static Bitmap applyColorOverlay(Bitmap mask, int color, Bitmap output) {
		return updateColorOverlay(mask, color, 0, 0, mask.getWidth(), mask.getHeight(), output);
	}

	protected static native Bitmap updateColorOverlay(Bitmap mask, int color, int x, int y, int w, int h, Bitmap output);

	public static native void removeSpeckles(Bitmap b, int areaThreshold);

	public static native Bitmap threshold(Bitmap b, int midLevel, Bitmap output);

	public static native boolean isPremultiplied(Bitmap b);

	public static native Bitmap checkerBoard(int w, int h, int gridSize, int bgColor, Bitmap output);

	public static native void logOutRedirect();

	public static native Bitmap loadFd(int fd, int maxSize);

	private static native boolean hasTransparentPixel(Bitmap b, int[] rect);

	private static native boolean getOpaqueRect(Bitmap b, float[] matrix, int bgColor, int[] result);

	public static native boolean hasOpaquePixel(Bitmap b);

	public static native void replaceColorByAlpha(Bitmap b, int color, int alpha);

	/**
	 * Takes the rect's right and bottom, not its width and height.
	 */
	public static boolean hasTransparentPixelIn(Bitmap b, Rect rect) {
		int[] r = rectBuffer.get();
		r[0] = rect.left;
		r[1] = rect.top;
		r[2] = rect.right;
		r[3] = rect.bottom;
		return hasTransparentPixel(b, r);
	}

	public static boolean hasAnyTransparentPixel(Bitmap b) {
		int[] rect = rectBuffer.get();
		rect[0] = 0;
		rect[1] = 0;
		rect[2] = b.getWidth();
		rect[3] = b.getHeight();
		return hasTransparentPixel(b, rect);
	}

	private static native boolean paste(Bitmap dest, int[] r1, Bitmap src, int[] r2);

	public static boolean pasteRect(Bitmap dest, Rect destRect, Bitmap src, Rect srcRect) {
		int[] b = rectBuffer.get();
		b[0] = destRect.left;
		b[1] = destRect.top;
		b[2] = destRect.right;
		b[3] = destRect.bottom;

		// A separate buffer, since both rects must stay intact during the same native call.
		int[] b2 = rectBuffer2.get();
		b2[0] = srcRect.left;
		b2[1] = srcRect.top;
		b2[2] = srcRect.right;
		b2[3] = srcRect.bottom;

		return paste(dest, b, src, b2);
	}

	public static native boolean maskAnd(Bitmap dst, Bitmap src);

	public static native int[] convexHull(Bitmap in);

	public static native boolean isInverted(Bitmap b1, Bitmap b2);

	public static native Bitmap invertLast(Bitmap bmp1, Bitmap bmp2, Bitmap output);

	private static native int nativeSig(Bitmap b);

	private static native int nativeRectSig(Bitmap b, int left, int top, int right, int bottom);

	public static int getSignature(Bitmap b) {
		return nativeSig(b);
	}

	public static int computeRectSignature(Bitmap peg, int left, int top, int right, int bottom) {
		return nativeRectSig(peg, left, top, right, bottom);
	}

	private static native boolean getDiffRect(Bitmap b1, Bitmap b2, int[] a);

	/**
	 * On false, r is left unchanged.
	 */
	public static boolean findDiffRect(Bitmap b1, Bitmap b2, Rect r) {
		int[] rect = rectBuffer.get();
		if ( !getDiffRect(b1, b2, rect) ) {
			return false;
		}
		r.set(rect[0], rect[1], rect[2], rect[3]);
		return true;
	}

	public static boolean findOpaqueRectTransformed(Bitmap bitmap, Matrix m, int bgColor, Rect area) {
		float[] mvalues = null;
		// Without a matrix, null goes to native code in place of the nine values.
		if (m != null) {
			mvalues = matrixBuffer.get();
			m.getValues(mvalues);
		}

		int[] rect = rectBuffer.get();
		if ( !getOpaqueRect(bitmap, mvalues, bgColor, rect) ) {
			return false;
		}

		area.set(rect[0], rect[1], rect[2], rect[3]);
		return true;
	}

	public static boolean findOpaqueRect(Bitmap bitmap, int bgColor, Rect area) {
		return findOpaqueRectTransformed(bitmap, null, bgColor, area);
	}

	public static boolean findOpaqueRectTransformed(Bitmap bitmap, Matrix m, Rect area) {
		return findOpaqueRectTransformed(bitmap, m, Color.BLACK, area);
	}

	public static boolean findOpaqueRect(Bitmap bitmap, Rect area) {
		return findOpaqueRect(bitmap, Color.BLACK, area);
	}


	public static boolean intersects(Bitmap b1, Matrix m1, Bitmap b2, Matrix m2) {
		float[] av = matrixBuffer.get();
		// A fresh array for the second matrix. Both sets of values are needed in one call, and
		// each thread has only one matrixBuffer.
		float[] bv = new float[9];

		m1.getValues(av);
		m2.getValues(bv);

		return isIntersect(b1, av, b2, bv);
	}

	public static native boolean blend(String funcName, Bitmap out, Bitmap top, float factor);

	private static native boolean isIntersect(Bitmap b1, float[] transformA, Bitmap b2, float[] transformB);

	public static native Bitmap blur(Bitmap in, float amount, Bitmap out);

	public static native Bitmap copy(Bitmap b, Bitmap out);

	public static Bitmap copyBitmap(Bitmap b) {
		return copy(b, null);
	}

	public static boolean saveBitmap(Bitmap bmp, String path) {
		boolean success = false;
		String error = null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path),
					ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE);

			if (pfd != null) {
				// Case-insensitive test on the final extension. photo.JPEG gives format 1, while
				// photo.png or photo.jpg.tmp gives 2.
				boolean isJpeg = Pattern.compile("\\.(jpg|jpeg)$", Pattern.CASE_INSENSITIVE).matcher(path).find();
				success = saveFd(bmp, pfd.getFd(), isJpeg ? 1 : 2);
				pfd.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
		}

		// Logs the exception message when there is one, or plain ErrorRasterSave when saveFd only
		// returned false.
		if ( !success ) {
			Analytics.logEvent( error != null ? "ErrorRasterSave_" + error : "ErrorRasterSave" );
		}

		return success;
	}

	public static native boolean bitmapInfo(Bitmap output);

	private static native boolean saveFd(Bitmap bmp, int fd, int format);

	public static native boolean invert(Bitmap b);

	/**
	 * Holds one reference to a SharedBitmap for the task's lifetime and gives it up at the end of
	 * run.
	 */
	static class AsyncSaveTask implements Runnable {
		SharedBitmap bitmapHolder;
		String path;

		AsyncSaveTask(Bitmap b, String path) {
			// The new holder's reference is the one run later releases.
			bitmapHolder = new SharedBitmap(b);
			this.path = path;
		}

		AsyncSaveTask(SharedBitmap bmp, String path) {
			bitmapHolder = bmp;
			// Retains, so the caller may release its own reference as soon as the task is queued.
			bmp.retain();
			this.path = path;
		}

		@Override
		public void run() {
			Bitmap bitmap = bitmapHolder.getBitmap();
			if ( bitmap != null && !bitmap.isRecycled() ) {
				Log.d("Raster", "async saving bitmap of size " + bitmap.getWidth() + "x" + bitmap.getHeight()
						+ " to " + this.path);
				Raster.saveBitmap(bitmap, path);
			}
			// Released even when the bitmap was null or recycled and nothing was saved.
			bitmapHolder.release();
		}

	}

	public static void enqueueSave(SharedBitmap b, String path) {
		AsyncSaveTask task = new Raster.AsyncSaveTask(b, path);
		saveQueue.execute(task);
	}

	public static void saveAsync(Bitmap bmp, String path) {
		// A null or recycled bitmap is only logged; nothing is queued.
		if ( bmp == null || bmp.isRecycled() ) {
			Log.d("Raster", "asyncSave, bitmap is null or recycled.");
			return;
		}

		// The copy is saved so the caller may keep using or recycle the original.
		bmp = copyBitmap(bmp);
		// If the copy fails, nothing is queued and no save error is reported.
		if ( bmp != null ) {
			AsyncSaveTask task = new AsyncSaveTask(bmp, path);
			Raster.saveQueue.execute(task);
		}
	}

	public static boolean isSaveBusy() {
		return saveQueue.hasPendingTasks();
	}

}
