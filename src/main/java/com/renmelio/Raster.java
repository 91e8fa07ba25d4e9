package com.renmelio;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Pixel operations on bitmaps, read and written as ARGB ints through getPixels/setPixels. As
 * filled here, int[4] rect arguments hold {left, top, right, bottom}. Methods taking x, y, w, h
 * take a width and height instead. A mask keeps its value in the alpha channel: a pixel with any
 * alpha is "opaque", that is selected.
 */
public class Raster {

	/**
	 * Thread-local, so concurrent threads never share an array. Within one thread each call
	 * overwrites it, so results must be copied out before the next call.
	 */
	private static ThreadLocal<int[]> rectBuffer;

	/**
	 * Second rect buffer, needed when two rects are passed in the same call, as in pasteRect.
	 */
	private static ThreadLocal<int[]> rectBuffer2;

	/**
	 * Nine floats, the count Matrix.getValues fills.
	 */
	private static ThreadLocal<float[]> matrixBuffer;

	private static ThreadPool saveQueue;

	static {
		// With a debugger attached, startup blocks until it is ready and then calls
		// logOutRedirect.
		if ( Debug.isDebuggerConnected() ) {
			Debug.waitForDebugger();
			logOutRedirect();
		}

		// Per-thread scratch buffers for passing rectangles and matrix values to the methods below.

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

	public static Bitmap applyMask(Bitmap layer, Bitmap mask, Bitmap output) {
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
		int newWidth  = fitRule.computeWidth(w, h);
		int newHeight = fitRule.computeHeight(w, h);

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
	 * after loadFd returns or throws.
	 */
	public static Bitmap loadBitmap(String path, int maxSize) {
		Bitmap bmp = null;

		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);

			if (pfd != null) {
				try {
					bmp = loadFd(pfd.getFd(), maxSize);
				} finally {
					pfd.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Source and output are the same bitmap.
	 */
	public static void premultiplyInPlace(Bitmap bmp) {
		premultiply(bmp, bmp);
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
				try {
					bmp = loadFd(pfd.getFd(), maxSize);
				} finally {
					pfd.close();
				}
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

	private static void fillRect(Bitmap bmp, int[] b, int color) {
		Rect r = clip(bmp, b[0], b[1], b[2] - b[0], b[3] - b[1]);
		int[] px = new int[r.width() * r.height()];
		Arrays.fill(px, color);
		store(bmp, r, px);
	}


	/**
	 * getPixels gives the colours unpremultiplied. Once output is marked premultiplied, setPixels
	 * stores them multiplied by alpha. Output may be bmp itself.
	 */
	public static Bitmap premultiply(Bitmap bmp, Bitmap output) {
		int[] px = pixels(bmp);
		output = reuse(output, bmp.getWidth(), bmp.getHeight());
		output.setPremultiplied(true);
		store(output, px);
		return output;
	}

	/**
	 * Inside the rect, output takes peg's pixels with their alpha scaled by shape's alpha. Pixels
	 * outside it keep what output had, so a cache can be patched one dirty rect at a time.
	 */
	protected static Bitmap applyMask(Bitmap peg, Bitmap shape, int x, int y, int w, int h, Bitmap output) {
		Rect r = clip(peg, x, y, w, h);
		output = reuse(output, peg.getWidth(), peg.getHeight());
		store(output, r, maskedPixels(peg, shape, r));
		return output;
	}

	/**
	 * Like applyMask, but the output is only the rect's size. A null shape crops without masking.
	 */
	protected static Bitmap applyTrimMask(Bitmap peg, Bitmap shape, int x, int y, int w, int h, Bitmap output) {
		Rect r = clip(peg, x, y, w, h);
		output = reuse(output, r.width(), r.height());
		store(output, maskedPixels(peg, shape, r));
		return output;
	}

	/**
	 * Masks peg with shape and crops it to shape's opaque bounds, or, with a null shape, crops peg
	 * to its own opaque bounds, the rect findOpaqueRect gives. Null when nothing is opaque.
	 */
	public static Bitmap trimMask(Bitmap peg, Bitmap shape) {
		int[] r = new int[4];
		if ( !getOpaqueRect(shape != null ? shape : peg, null, Color.BLACK, r) ) {
			return null;
		}
		return applyTrimMask(peg, shape, r[0], r[1], r[2] - r[0], r[3] - r[1], null);
	}

	/**
	 * Turns one channel of the source into a mask: inside the rect, output gets black with the
	 * channel's premultiplied value as alpha. channel picks it in RGBA byte order: 0 red,
	 * 1 green, 2 blue, 3 alpha. Pixels outside the rect keep what output had.
	 */
	protected static Bitmap getColorLayer(Bitmap mask, int channel, int x, int y, int w, int h, Bitmap output) {
		Rect r = clip(mask, x, y, w, h);
		int[] px = pixels(mask, r);
		int shift = channel == 3 ? 24 : 16 - channel * 8;
		for (int i = 0; i < px.length; i++) {
			int v = (px[i] >>> shift) & 0xff;
			px[i] = (channel == 3 ? v : v * Color.alpha(px[i]) / 255) << 24;
		}
		output = reuse(output, mask.getWidth(), mask.getHeight());
		store(output, r, px);
		return output;
	}



	public static Bitmap applyColorLayer(Bitmap mask, int channel, Bitmap output) {
		return getColorLayer(mask, channel, 0, 0, mask.getWidth(), mask.getHeight(), output);
	}

	public static Bitmap applyColorLayer(Bitmap mask, int channel, RectF out, Bitmap output) {
		return getColorLayer(mask, channel, Math.round(out.left), Math.round(out.top), Math.round(out.width()), Math.round(out.height()), output);
	}

	public static Bitmap applyColorOverlay(Bitmap mask, int color, Bitmap output) {
		return updateColorOverlay(mask, color, 0, 0, mask.getWidth(), mask.getHeight(), output);
	}

	/**
	 * Shows a mask as a colour layer: inside the rect, output gets color with its alpha scaled by
	 * the mask's alpha. Pixels outside the rect keep what output had.
	 */
	protected static Bitmap updateColorOverlay(Bitmap mask, int color, int x, int y, int w, int h, Bitmap output) {
		Rect r = clip(mask, x, y, w, h);
		int[] px = pixels(mask, r);
		for (int i = 0; i < px.length; i++) {
			px[i] = (Color.alpha(px[i]) * Color.alpha(color) / 255) << 24 | (color & 0xffffff);
		}
		output = reuse(output, mask.getWidth(), mask.getHeight());
		store(output, r, px);
		return output;
	}

	/**
	 * Clears every island of opaque pixels (4-connected) smaller than areaThreshold pixels.
	 */
	public static void removeSpeckles(Bitmap b, int areaThreshold) {
		int w = b.getWidth();
		int[] px = pixels(b);
		boolean[] seen = new boolean[px.length];
		int[] island = new int[px.length], around = new int[4];
		for (int start = 0; start < px.length; start++) {
			if (seen[start] || Color.alpha(px[start]) == 0) {
				continue;
			}
			// island doubles as the flood fill's queue: entries before next are done
			int count = 0;
			island[count++] = start;
			seen[start] = true;
			for (int next = 0; next < count; next++) {
				for (int j : neighbours(island[next], w, px.length, around)) {
					if (j >= 0 && !seen[j] && Color.alpha(px[j]) != 0) {
						seen[j] = true;
						island[count++] = j;
					}
				}
			}
			if (count < areaThreshold) {
				for (int k = 0; k < count; k++) {
					px[island[k]] = 0;
				}
			}
		}
		store(b, px);
	}

	/**
	 * Alpha at or above midLevel becomes 255, below it 0. Colours are kept.
	 */
	public static Bitmap threshold(Bitmap b, int midLevel, Bitmap output) {
		int[] px = pixels(b);
		for (int i = 0; i < px.length; i++) {
			px[i] = (Color.alpha(px[i]) >= midLevel ? 0xff000000 : 0) | (px[i] & 0xffffff);
		}
		output = reuse(output, b.getWidth(), b.getHeight());
		store(output, px);
		return output;
	}

	public static boolean isPremultiplied(Bitmap b) {
		return b.isPremultiplied();
	}

	/**
	 * Squares of CHECKER_SIZE pixels, color1 at the top left corner, alternating with color2.
	 */
	public static Bitmap checkerBoard(int w, int h, int color1, int color2, Bitmap output) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++) {
			px[i] = ((i % w / CHECKER_SIZE + i / w / CHECKER_SIZE) & 1) == 0 ? color1 : color2;
		}
		output = reuse(output, w, h);
		store(output, px);
		return output;
	}

	private static final int CHECKER_SIZE = 8;

	/**
	 * Nothing to redirect: everything here logs through android.util.Log already.
	 */
	public static void logOutRedirect() {
	}

	/**
	 * Decodes the file behind fd into a mutable ARGB_8888 bitmap, subsampled by powers of two until
	 * it holds at most maxSize pixels (no limit when maxSize is not positive). The file is read
	 * from its start through /proc/self/fd, so fd itself is neither moved nor closed. Null when it
	 * cannot be read or decoded.
	 */
	public static Bitmap loadFd(int fd, int maxSize) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			FileInputStream in = new FileInputStream("/proc/self/fd/" + fd);
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0; ) {
				data.write(buffer, 0, n);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		byte[] bytes = data.toByteArray();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while ( maxSize > 0 && (long) (opts.outWidth / opts.inSampleSize) * (opts.outHeight / opts.inSampleSize) > maxSize ) {
			opts.inSampleSize *= 2;
		}
		opts.inMutable = true;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
	}

	private static boolean hasTransparentPixel(Bitmap b, int[] rect) {
		for (int c : pixels(b, clip(b, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]))) {
			if (Color.alpha(c) < 255) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bounds of the pixels that share a set bit with channelMask, given in native byte order (R, G, B,
	 * A from the low byte): Color.BLACK counts every pixel with alpha, 0x00ff0000 every pixel with
	 * blue. With a matrix, the bounds are mapped through its nine values and rounded outwards.
	 * False, with result untouched, when no pixel counts.
	 */
	private static boolean getOpaqueRect(Bitmap b, float[] matrix, int channelMask, int[] result) {
		int w = b.getWidth(), h = b.getHeight();
		int[] px = pixels(b);
		int left = w, top = h, right = 0, bottom = 0;
		int bits = channelMask & 0xff00ff00 | (channelMask >>> 16 & 0xff) | (channelMask & 0xff) << 16;  // as ARGB
		for (int i = 0; i < px.length; i++) {
			if ( (px[i] & bits) != 0 ) {
				left = Math.min(left, i % w);
				right = Math.max(right, i % w + 1);
				top = Math.min(top, i / w);
				bottom = Math.max(bottom, i / w + 1);
			}
		}
		if ( left >= right ) {
			return false;
		}
		RectF r = new RectF(left, top, right, bottom);
		if (matrix != null) {
			Matrix m = new Matrix();
			m.setValues(matrix);
			m.mapRect(r);
		}
		result[0] = (int) Math.floor(r.left);
		result[1] = (int) Math.floor(r.top);
		result[2] = (int) Math.ceil(r.right);
		result[3] = (int) Math.ceil(r.bottom);
		return true;
	}

	public static boolean hasOpaquePixel(Bitmap b) {
		for (int c : pixels(b)) {
			if (Color.alpha(c) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads alpha as coverage, as BitmapUtils.renderPathInto's callers use it: each pixel becomes
	 * color where it is fully covered and uncoveredColor where nothing covers it, mixed
	 * with premultiplied weights in between.
	 */
	public static void replaceColorByAlpha(Bitmap b, int color, int uncoveredColor) {
		int[] px = pixels(b);
		float[] mix = new float[4];
		for (int i = 0; i < px.length; i++) {
			float t = Color.alpha(px[i]) / 255f;
			float a0 = Color.alpha(uncoveredColor) / 255f * (1 - t), a1 = Color.alpha(color) / 255f * t;
			mix[0] = a0 + a1;
			for (int k = 1; k < 4; k++) {
				int shift = 24 - 8 * k;
				mix[k] = (((uncoveredColor >> shift) & 0xff) * a0 + ((color >> shift) & 0xff) * a1) / 255f;
			}
			px[i] = pack(mix);
		}
		store(b, px);
	}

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

	/**
	 * Copies src's r2 over dest's r1. False, with nothing copied, unless both rects have the same
	 * size and lie inside their bitmaps.
	 */
	private static boolean paste(Bitmap dest, int[] r1, Bitmap src, int[] r2) {
		Rect d = new Rect(r1[0], r1[1], r1[2], r1[3]), s = new Rect(r2[0], r2[1], r2[2], r2[3]);
		if ( d.width() != s.width() || d.height() != s.height()
				|| !clip(dest, d.left, d.top, d.width(), d.height()).equals(d)
				|| !clip(src, s.left, s.top, s.width(), s.height()).equals(s) ) {
			return false;
		}
		store(dest, d, pixels(src, s));
		return true;
	}

	public static boolean pasteRect(Bitmap dest, Rect destRect, Bitmap src, Rect srcRect) {
		int[] b = rectBuffer.get();
		b[0] = destRect.left;
		b[1] = destRect.top;
		b[2] = destRect.right;
		b[3] = destRect.bottom;

		// A separate buffer, since both rects must stay intact during the same paste call.
		int[] b2 = rectBuffer2.get();
		b2[0] = srcRect.left;
		b2[1] = srcRect.top;
		b2[2] = srcRect.right;
		b2[3] = srcRect.bottom;

		return paste(dest, b, src, b2);
	}

	/**
	 * Each pixel of dst keeps the lower of its own alpha and src's. False for a size mismatch.
	 */
	public static boolean maskAnd(Bitmap dst, Bitmap src) {
		if ( dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight() ) {
			return false;
		}
		int[] d = pixels(dst), s = pixels(src);
		for (int i = 0; i < d.length; i++) {
			d[i] = Math.min(Color.alpha(d[i]), Color.alpha(s[i])) << 24 | (d[i] & 0xffffff);
		}
		store(dst, d);
		return true;
	}

	/**
	 * Convex hull of the corners of the opaque pixels, as flat x,y pairs in order around it, so a
	 * fully opaque w x h bitmap gives its four corners. Empty when no pixel is opaque.
	 */
	public static int[] convexHull(Bitmap in) {
		int w = in.getWidth(), h = in.getHeight();
		int[] px = pixels(in);
		// The outer corners of each row's first and last opaque pixel, packed as x << 32 | y so
		// that sorting orders them by x, then y.
		long[] pts = new long[4 * h];
		int n = 0;
		for (int y = 0; y < h; y++) {
			int l = 0, r = w - 1;
			while (l < w && Color.alpha(px[y * w + l]) == 0) {
				l++;
			}
			if (l == w) {
				continue;
			}
			while (Color.alpha(px[y * w + r]) == 0) {
				r--;
			}
			pts[n++] = (long) l << 32 | y;
			pts[n++] = (long) l << 32 | (y + 1);
			pts[n++] = (long) (r + 1) << 32 | y;
			pts[n++] = (long) (r + 1) << 32 | (y + 1);
		}
		Arrays.sort(pts, 0, n);
		// Andrew's monotone chain: the lower hull left to right, then the upper hull back.
		long[] hull = new long[2 * n + 1];
		int k = 0;
		for (int i = 0; i < n; i++) {
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], pts[i]) <= 0) {
				k--;
			}
			hull[k++] = pts[i];
		}
		for (int i = n - 2, lower = k + 1; i >= 0; i--) {
			while (k >= lower && cross(hull[k - 2], hull[k - 1], pts[i]) <= 0) {
				k--;
			}
			hull[k++] = pts[i];
		}
		// The last point repeats the first.
		int[] result = new int[2 * Math.max(k - 1, 0)];
		for (int i = 0; i < result.length / 2; i++) {
			result[2 * i] = (int) (hull[i] >> 32);
			result[2 * i + 1] = (int) hull[i];
		}
		return result;
	}

	private static long cross(long o, long a, long b) {
		long ox = o >> 32, oy = (int) o;
		return ((a >> 32) - ox) * ((int) b - oy) - ((int) a - oy) * ((b >> 32) - ox);
	}

	/**
	 * True when b2 is b1 as a mask inverted: same size and every pair of alphas sums to 255.
	 */
	public static boolean isInverted(Bitmap b1, Bitmap b2) {
		if ( b1.getWidth() != b2.getWidth() || b1.getHeight() != b2.getHeight() ) {
			return false;
		}
		int[] p1 = pixels(b1), p2 = pixels(b2);
		for (int i = 0; i < p1.length; i++) {
			if (Color.alpha(p1[i]) + Color.alpha(p2[i]) != 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the last mask change, from bmp1 (before) to bmp2 (after), as done on the wrong side of
	 * its cut. If it removed more than it added, the part it kept is removed instead (bmp1 - bmp2);
	 * otherwise everything it did not add is added instead (bmp1 + 255 - bmp2). Null when the two
	 * masks are the same or differ in size.
	 */
	public static Bitmap invertLast(Bitmap bmp1, Bitmap bmp2, Bitmap output) {
		if ( bmp1.getWidth() != bmp2.getWidth() || bmp1.getHeight() != bmp2.getHeight() ) {
			return null;
		}
		int[] p1 = pixels(bmp1), p2 = pixels(bmp2);
		long removed = 0, added = 0;
		for (int i = 0; i < p1.length; i++) {
			int d = Color.alpha(p1[i]) - Color.alpha(p2[i]);
			removed += Math.max(d, 0);
			added += Math.max(-d, 0);
		}
		if (removed == 0 && added == 0) {
			return null;
		}
		for (int i = 0; i < p1.length; i++) {
			int d = Color.alpha(p1[i]) - Color.alpha(p2[i]);
			int a = removed >= added ? Math.max(d, 0) : Math.min(255 + d, 255);
			p2[i] = a << 24 | (p2[i] & 0xffffff);
		}
		output = reuse(output, bmp1.getWidth(), bmp1.getHeight());
		store(output, p2);
		return output;
	}

	private static int signature(Bitmap b) {
		return Arrays.hashCode(pixels(b));
	}

	private static int rectSignature(Bitmap b, int left, int top, int right, int bottom) {
		return Arrays.hashCode(pixels(b, clip(b, left, top, right - left, bottom - top)));
	}

	public static int getSignature(Bitmap b) {
		return signature(b);
	}

	public static int computeRectSignature(Bitmap peg, int left, int top, int right, int bottom) {
		return rectSignature(peg, left, top, right, bottom);
	}

	/**
	 * Bounds of the pixels that differ, all zero when none do. False for a size mismatch.
	 */
	private static boolean getDiffRect(Bitmap b1, Bitmap b2, int[] a) {
		int w = b1.getWidth(), h = b1.getHeight();
		if ( w != b2.getWidth() || h != b2.getHeight() ) {
			return false;
		}
		int[] p1 = pixels(b1), p2 = pixels(b2);
		Rect r = new Rect();
		for (int i = 0; i < p1.length; i++) {
			if (p1[i] != p2[i]) {
				r.union(i % w, i / w, i % w + 1, i / w + 1);
			}
		}
		a[0] = r.left;
		a[1] = r.top;
		a[2] = r.right;
		a[3] = r.bottom;
		return true;
	}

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

	public static boolean findOpaqueRectTransformed(Bitmap bitmap, Matrix m, int channelMask, Rect area) {
		float[] mvalues = null;
		// Without a matrix, null goes to getOpaqueRect in place of the nine values.
		if (m != null) {
			mvalues = matrixBuffer.get();
			m.getValues(mvalues);
		}

		int[] rect = rectBuffer.get();
		if ( !getOpaqueRect(bitmap, mvalues, channelMask, rect) ) {
			return false;
		}

		area.set(rect[0], rect[1], rect[2], rect[3]);
		return true;
	}

	public static boolean findOpaqueRect(Bitmap bitmap, int channelMask, Rect area) {
		return findOpaqueRectTransformed(bitmap, null, channelMask, area);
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

	/**
	 * Blends top over out, in place, with the mode funcName names (one of
	 * Compositor.blendModeNames), at factor opacity. The blend modes follow the W3C compositing
	 * formulas: the mode's colour B(out, top) shows where both are present, then it is composited
	 * source-over. Dst to Xor and Clear are the Porter-Duff operators, Add is their plus and Product
	 * multiplies all four premultiplied channels. factor then moves each pixel from out towards
	 * that result, except in Dissolve, where it scales the chance that a top pixel shows. False for
	 * an unknown name or a size mismatch.
	 */
	public static boolean blend(String funcName, Bitmap out, Bitmap top, float factor) {
		int w = out.getWidth(), h = out.getHeight();
		if ( top.getWidth() != w || top.getHeight() != h ) {
			return false;
		}
		int[] bp = pixels(out), sp = pixels(top);
		float[] seamless = funcName.equals("Seamless") ? solveSeamless(bp, sp, w) : null;
		Random random = new Random(bp.length);
		float[] b = new float[4], s = new float[4], r = new float[4];
		for (int i = 0; i < bp.length; i++) {
			unpack(bp[i], b);
			unpack(sp[i], s);
			if ( funcName.equals("Dissolve") ) {
				if (random.nextFloat() < s[0] * factor) {
					bp[i] = sp[i] | 0xff000000;
				}
				continue;
			}
			if ( !composite(funcName, b, s, seamless, i, r) ) {
				return false;
			}
			for (int k = 0; k < 4; k++) {
				float base = premultiplied(b, k);
				r[k] = base + factor * (r[k] - base);
			}
			bp[i] = pack(r);
		}
		store(out, bp);
		return true;
	}

	/**
	 * The full-opacity result for one pixel, premultiplied {a, r, g, b}, from unpremultiplied
	 * base b and source s.
	 */
	private static boolean composite(String mode, float[] b, float[] s, float[] seamless, int i, float[] r) {
		float ab = b[0], as = s[0], fa, fb;
		switch (mode) {
			case "Clear": fa = 0; fb = 0; break;
			case "Src": fa = 1; fb = 0; break;
			case "Dst": fa = 0; fb = 1; break;
			case "SrcOver": fa = 1; fb = 1 - as; break;
			case "DstOver": fa = 1 - ab; fb = 1; break;
			case "SrcIn": fa = ab; fb = 0; break;
			case "DstIn": fa = 0; fb = as; break;
			case "SrcOut": fa = 1 - ab; fb = 0; break;
			case "DstOut": fa = 0; fb = 1 - as; break;
			case "SrcAtop": fa = ab; fb = 1 - as; break;
			case "DstAtop": fa = 1 - ab; fb = as; break;
			case "Xor": fa = 1 - ab; fb = 1 - as; break;
			case "Add":
				for (int k = 0; k < 4; k++) {
					r[k] = Math.min(1, premultiplied(s, k) + premultiplied(b, k));
				}
				return true;
			case "Product":
				for (int k = 0; k < 4; k++) {
					r[k] = premultiplied(s, k) * premultiplied(b, k);
				}
				return true;
			default:
				if ( !mixColor(mode, b, s, seamless, i, r) ) {
					return false;
				}
				r[0] = as + ab * (1 - as);
				for (int k = 1; k < 4; k++) {
					r[k] = as * ((1 - ab) * s[k] + ab * r[k]) + (1 - as) * ab * b[k];
				}
				return true;
		}
		for (int k = 0; k < 4; k++) {
			r[k] = fa * premultiplied(s, k) + fb * premultiplied(b, k);
		}
		return true;
	}

	/**
	 * The blend mode's colour B(cb, cs) into m[1..3], from unpremultiplied colours.
	 */
	private static boolean mixColor(String mode, float[] b, float[] s, float[] seamless, int i, float[] m) {
		switch (mode) {
			case "Seamless":
				System.arraycopy(seamless, i * 3, m, 1, 3);
				return true;
			case "Hue":
				setSatLum(s, saturation(b), luminosity(b), m);
				return true;
			case "Saturation":
				setSatLum(b, saturation(s), luminosity(b), m);
				return true;
			case "Color":
				setLum(s, luminosity(b), m);
				return true;
			case "Luminosity":
				setLum(b, luminosity(s), m);
				return true;
		}
		for (int k = 1; k < 4; k++) {
			float cb = b[k], cs = s[k];
			switch (mode) {
				case "Multiply": m[k] = cb * cs; break;
				case "Screen": m[k] = cb + cs - cb * cs; break;
				case "Darken": m[k] = Math.min(cb, cs); break;
				case "Lighten": m[k] = Math.max(cb, cs); break;
				case "ColorBurn": m[k] = cb >= 1 ? 1 : cs <= 0 ? 0 : 1 - Math.min(1, (1 - cb) / cs); break;
				case "LinearBurn": m[k] = Math.max(0, cb + cs - 1); break;
				case "ColorDodge": m[k] = cb <= 0 ? 0 : cs >= 1 ? 1 : Math.min(1, cb / (1 - cs)); break;
				case "LinearDodge": m[k] = Math.min(1, cb + cs); break;
				case "Overlay": m[k] = hardLight(cs, cb); break;
				case "HardLight": m[k] = hardLight(cb, cs); break;
				case "LinearLight": m[k] = Math.max(0, Math.min(1, cb + 2 * cs - 1)); break;
				case "PinLight": m[k] = cs < 0.5f ? Math.min(cb, 2 * cs) : Math.max(cb, 2 * cs - 1); break;
				case "Difference": m[k] = Math.abs(cb - cs); break;
				case "Exclusion": m[k] = cb + cs - 2 * cb * cs; break;
				case "Subtract": m[k] = Math.max(0, cb - cs); break;
				case "Division": m[k] = cs <= 0 ? (cb <= 0 ? 0 : 1) : Math.min(1, cb / cs); break;
				default: return false;
			}
		}
		return true;
	}

	/**
	 * Multiply below mid-grey source, screen above it.
	 */
	private static float hardLight(float cb, float cs) {
		return cs <= 0.5f ? cb * 2 * cs : cb + (2 * cs - 1) - cb * (2 * cs - 1);
	}

	private static float luminosity(float[] c) {
		return 0.3f * c[1] + 0.59f * c[2] + 0.11f * c[3];
	}

	private static float saturation(float[] c) {
		return Math.max(c[1], Math.max(c[2], c[3])) - Math.min(c[1], Math.min(c[2], c[3]));
	}

	/**
	 * SetLum and ClipColor of the W3C formulas: c shifted to luminosity l, then pulled back
	 * towards l where a channel leaves 0..1.
	 */
	private static void setLum(float[] c, float l, float[] m) {
		float d = l - luminosity(c);
		for (int k = 1; k < 4; k++) {
			m[k] = c[k] + d;
		}
		float n = Math.min(m[1], Math.min(m[2], m[3])), x = Math.max(m[1], Math.max(m[2], m[3]));
		for (int k = 1; k < 4; k++) {
			if (n < 0) {
				m[k] = l + (m[k] - l) * l / (l - n);
			}
			if (x > 1) {
				m[k] = l + (m[k] - l) * (1 - l) / (x - l);
			}
		}
	}

	/**
	 * SetSat of the W3C formulas, stretching c to saturation sat, followed by setLum.
	 */
	private static void setSatLum(float[] c, float sat, float l, float[] m) {
		System.arraycopy(c, 1, m, 1, 3);
		int max = m[1] >= m[2] ? (m[1] >= m[3] ? 1 : 3) : (m[2] >= m[3] ? 2 : 3);
		int min = m[1] < m[2] ? (m[1] < m[3] ? 1 : 3) : (m[2] < m[3] ? 2 : 3);
		int mid = 6 - max - min;
		float range = m[max] - m[min];
		m[mid] = range > 0 ? (m[mid] - m[min]) * sat / range : 0;
		m[max] = range > 0 ? sat : 0;
		m[min] = 0;
		setLum(m, l, m);
	}

	/**
	 * Seamless cloning: where top has alpha, the colour keeps top's gradients but meets the base
	 * colour at the edge of that area, solving the Poisson equation by over-relaxed Gauss-Seidel
	 * sweeps, at most 300 of them, from top shifted by the mean difference across the edge. A base
	 * pixel without alpha gives no edge. Returns unpremultiplied r, g, b per pixel.
	 */
	private static float[] solveSeamless(int[] base, int[] top, int w) {
		int n = base.length;
		float[] f = new float[n * 3], g = new float[n * 3], edge = new float[n * 3];
		// inside: top has alpha there; fixed: only the base has, so it can border the inside
		boolean[] inside = new boolean[n], fixed = new boolean[n];
		for (int i = 0; i < n; i++) {
			inside[i] = (top[i] >>> 24) != 0;
			fixed[i] = !inside[i] && (base[i] >>> 24) != 0;
			for (int k = 0; k < 3; k++) {
				g[i * 3 + k] = ((top[i] >> (16 - 8 * k)) & 0xff) / 255f;
				edge[i * 3 + k] = ((base[i] >> (16 - 8 * k)) & 0xff) / 255f;
			}
		}
		float[] shift = new float[3];
		int[] around = new int[4];
		int edges = 0;
		for (int i = 0; i < n; i++) {
			for (int j : neighbours(i, w, n, around)) {
				if ( inside[i] && j >= 0 && fixed[j] ) {
					for (int k = 0; k < 3; k++) {
						shift[k] += edge[j * 3 + k] - g[i * 3 + k];
					}
					edges++;
				}
			}
		}
		for (int i = 0; i < n * 3; i++) {
			f[i] = g[i] + (edges > 0 ? shift[i % 3] / edges : 0);
		}
		float change = 1;
		float[] sum = new float[3];
		for (int sweep = 0; sweep < 300 && change > 1e-3f; sweep++) {
			change = 0;
			for (int i = 0; i < n; i++) {
				if (!inside[i]) {
					continue;
				}
				Arrays.fill(sum, 0);
				int count = 0;
				for (int j : neighbours(i, w, n, around)) {
					if (j < 0) {
						continue;
					}
					if (inside[j]) {
						for (int k = 0; k < 3; k++) {
							sum[k] += f[j * 3 + k] + g[i * 3 + k] - g[j * 3 + k];
						}
						count++;
					} else if (fixed[j]) {
						for (int k = 0; k < 3; k++) {
							sum[k] += edge[j * 3 + k];
						}
						count++;
					}
				}
				for (int k = 0; count > 0 && k < 3; k++) {
					float d = 1.9f * (sum[k] / count - f[i * 3 + k]);
					f[i * 3 + k] += d;
					change = Math.max(change, Math.abs(d));
				}
			}
		}
		return f;
	}

	/**
	 * Fills around with the 4 neighbours of pixel i in a w wide image of n pixels, -1 where one
	 * falls outside.
	 */
	private static int[] neighbours(int i, int w, int n, int[] around) {
		int x = i % w;
		around[0] = x > 0 ? i - 1 : -1;
		around[1] = x < w - 1 ? i + 1 : -1;
		around[2] = i >= w ? i - w : -1;
		around[3] = i + w < n ? i + w : -1;
		return around;
	}

	/**
	 * True when an opaque pixel of b1, placed by transformA, covers an opaque pixel of b2, placed
	 * by transformB. Pixel centres of b1 are mapped into b2.
	 */
	private static boolean isIntersect(Bitmap b1, float[] transformA, Bitmap b2, float[] transformB) {
		Matrix m = new Matrix(), toB2 = new Matrix();
		m.setValues(transformB);
		if ( !m.invert(toB2) ) {
			return false;
		}
		m.setValues(transformA);
		m.postConcat(toB2);
		int w1 = b1.getWidth(), w2 = b2.getWidth(), h2 = b2.getHeight();
		int[] p1 = pixels(b1), p2 = pixels(b2);
		float[] pt = new float[2];
		for (int i = 0; i < p1.length; i++) {
			if (Color.alpha(p1[i]) == 0) {
				continue;
			}
			pt[0] = i % w1 + 0.5f;
			pt[1] = i / w1 + 0.5f;
			m.mapPoints(pt);
			int x = (int) Math.floor(pt[0]), y = (int) Math.floor(pt[1]);
			if ( x >= 0 && y >= 0 && x < w2 && y < h2 && Color.alpha(p2[y * w2 + x]) != 0 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Box blur of radius round(amount), across and then down, on premultiplied channels so clear
	 * pixels lend no colour. Samples past the edge are left out of the average. Out may be in.
	 */
	public static Bitmap blur(Bitmap in, float amount, Bitmap out) {
		int w = in.getWidth(), h = in.getHeight(), radius = Math.round(amount);
		int[] px = pixels(in);
		float[][] channels = new float[4][px.length];
		float[] v = new float[4];
		for (int i = 0; i < px.length; i++) {
			unpack(px[i], v);
			for (int k = 0; k < 4; k++) {
				channels[k][i] = premultiplied(v, k);
			}
		}
		for (float[] c : channels) {
			boxBlur(c, w, h, 1, w, radius);
			boxBlur(c, h, w, w, 1, radius);
		}
		for (int i = 0; i < px.length; i++) {
			for (int k = 0; k < 4; k++) {
				v[k] = channels[k][i];
			}
			px[i] = pack(v);
		}
		out = reuse(out, w, h);
		store(out, px);
		return out;
	}

	/**
	 * Averages each of lines lines of count samples, step apart, the lines starting lineStep apart.
	 */
	private static void boxBlur(float[] c, int count, int lines, int step, int lineStep, int radius) {
		double[] sums = new double[count + 1];
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < count; i++) {
				sums[i + 1] = sums[i] + c[start + i * step];
			}
			for (int i = 0; i < count; i++) {
				int lo = Math.max(i - radius, 0), hi = Math.min(i + radius + 1, count);
				c[start + i * step] = (float) ((sums[hi] - sums[lo]) / (hi - lo));
			}
		}
	}

	/**
	 * Copies b's pixels into out, or into a new bitmap when out is null or of another size.
	 */
	public static Bitmap copy(Bitmap b, Bitmap out) {
		out = reuse(out, b.getWidth(), b.getHeight());
		if (out != b) {
			store(out, pixels(b));
		}
		return out;
	}

	public static Bitmap copyBitmap(Bitmap b) {
		return copy(b, null);
	}

	public static boolean saveBitmap(Bitmap bmp, String path) {
		boolean success = false;
		String error = null;
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(path),
					ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);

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

	/**
	 * Logs the size and config. True for ARGB_8888, the format the bitmaps made here have.
	 */
	public static boolean bitmapInfo(Bitmap output) {
		Log.d("Raster", "bitmap " + output.getWidth() + "x" + output.getHeight() + " " + output.getConfig()
				+ (output.isPremultiplied() ? " premultiplied" : ""));
		return output.getConfig() == Bitmap.Config.ARGB_8888;
	}

	/**
	 * Format 1 writes JPEG, any other PNG. The file behind fd is rewritten from its start through
	 * /proc/self/fd, so fd itself is neither moved nor closed.
	 */
	private static boolean saveFd(Bitmap bmp, int fd, int format) {
		try {
			FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd);
			boolean done = bmp.compress(format == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			return done;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inverts a mask: each alpha becomes 255 - alpha. Colours are kept.
	 */
	public static boolean invert(Bitmap b) {
		int[] px = pixels(b);
		for (int i = 0; i < px.length; i++) {
			px[i] ^= 0xff000000;
		}
		store(b, px);
		return true;
	}

	/**
	 * Output when it is live and w x h, otherwise a new ARGB_8888 bitmap.
	 */
	private static Bitmap reuse(Bitmap output, int w, int h) {
		if ( output != null && !output.isRecycled() && output.getWidth() == w && output.getHeight() == h ) {
			return output;
		}
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * The rect x, y, w, h clipped to b, empty when they do not meet.
	 */
	private static Rect clip(Bitmap b, int x, int y, int w, int h) {
		Rect r = new Rect(x, y, x + w, y + h);
		if ( !r.intersect(0, 0, b.getWidth(), b.getHeight()) ) {
			r.setEmpty();
		}
		return r;
	}

	private static int[] pixels(Bitmap b) {
		return pixels(b, new Rect(0, 0, b.getWidth(), b.getHeight()));
	}

	private static int[] pixels(Bitmap b, Rect r) {
		int[] px = new int[r.width() * r.height()];
		b.getPixels(px, 0, r.width(), r.left, r.top, r.width(), r.height());
		return px;
	}

	private static void store(Bitmap b, int[] px) {
		store(b, new Rect(0, 0, b.getWidth(), b.getHeight()), px);
	}

	private static void store(Bitmap b, Rect r, int[] px) {
		b.setPixels(px, 0, r.width(), r.left, r.top, r.width(), r.height());
	}

	/**
	 * Peg's pixels in r, with their alpha scaled by shape's there unless shape is null.
	 */
	private static int[] maskedPixels(Bitmap peg, Bitmap shape, Rect r) {
		int[] px = pixels(peg, r);
		if (shape != null) {
			int[] m = pixels(shape, r);
			for (int i = 0; i < px.length; i++) {
				px[i] = (Color.alpha(px[i]) * Color.alpha(m[i]) / 255) << 24 | (px[i] & 0xffffff);
			}
		}
		return px;
	}

	/**
	 * {a, r, g, b} from 0 to 1, unpremultiplied as getPixels gives them.
	 */
	private static void unpack(int c, float[] v) {
		for (int k = 0; k < 4; k++) {
			v[k] = ((c >>> (24 - 8 * k)) & 0xff) / 255f;
		}
	}

	private static float premultiplied(float[] v, int k) {
		return k == 0 ? v[0] : v[k] * v[0];
	}

	/**
	 * Premultiplied {a, r, g, b} from 0 to 1 back to an ARGB int, clamped.
	 */
	private static int pack(float[] p) {
		float a = Math.max(0, Math.min(1, p[0]));
		if (a == 0) {
			return 0;
		}
		return Math.round(a * 255) << 24 | to255(p[1] / a) << 16 | to255(p[2] / a) << 8 | to255(p[3] / a);
	}

	private static int to255(float v) {
		return Math.round(Math.max(0, Math.min(1, v)) * 255);
	}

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
