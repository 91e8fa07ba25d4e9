package torvinor.cutout;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;

public class SplitClstApi
{
	/**
	 * Cluster of each pixel of the last buildMap, counted from 1 (0 for none), the map's width,
	 * and each cluster's left, top, right, bottom.
	 */
	private static int[] labels;
	private static int mapWidth;
	private static List<int[]> rects = new ArrayList<int[]> ();

	/**
	 * Splits src into 8-connected clusters of the pixels whose alpha is above threshold. Returns
	 * how many there are.
	 */
	public static int buildMap (Bitmap src, int threshold)
	{
		final int w = src.getWidth (), h = src.getHeight ();
		int[] pixels = new int[w * h];
		src.getPixels (pixels, 0, w, 0, 0, w, h);
		labels = new int[w * h];
		mapWidth = w;
		rects.clear ();
		// Pixels are labelled when pushed, so each is pushed once at most.
		int[] stack = new int[w * h];
		for (int i = 0; i < pixels.length; ++ i) {
			if (labels [i] != 0 || (pixels [i] >>> 24) <= threshold) {
				continue;
			}
			int[] r = { i % w, i / w, i % w + 1, i / w + 1 };
			rects.add (r);
			labels [i] = rects.size ();
			int top = 0;
			stack [top++] = i;
			while (top > 0) {
				final int p = stack [--top], x = p % w, y = p / w;
				r [0] = Math.min (r [0], x);
				r [1] = Math.min (r [1], y);
				r [2] = Math.max (r [2], x + 1);
				r [3] = Math.max (r [3], y + 1);
				for (int ny = Math.max (y - 1, 0); ny <= Math.min (y + 1, h - 1); ++ ny) {
					for (int nx = Math.max (x - 1, 0); nx <= Math.min (x + 1, w - 1); ++ nx) {
						final int q = ny * w + nx;
						if (labels [q] == 0 && (pixels [q] >>> 24) > threshold) {
							labels [q] = rects.size ();
							stack [top++] = q;
						}
					}
				}
			}
		}
		return rects.size ();
	}

	public static void releaseMap ()
	{
		labels = null;
		rects.clear ();
	}

	/**
	 * Scratch buffer shared by every getBoundRect call. It is read as left, top, right, bottom.
	 */
	private static int[] bounds = new int[4];

	/**
	 * Cluster index of the last buildMap cut out of src, cropped to its bounds. Null for an
	 * unknown index.
	 */
	public static  Bitmap createBitmap (Bitmap src, int index)
	{
		int[] r = new int[4];
		if (!nativeGetBoundRect (index, r)) {
			return null;
		}
		final int w = r[2] - r[0], h = r[3] - r[1];
		int[] pixels = new int[w * h];
		src.getPixels (pixels, 0, w, r[0], r[1], w, h);
		for (int y = 0; y < h; ++ y) {
			for (int x = 0; x < w; ++ x) {
				if (labels [(y + r[1]) * mapWidth + x + r[0]] != index + 1) {
					pixels [y * w + x] = 0;
				}
			}
		}
		return Bitmap.createBitmap (pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	protected static boolean nativeGetBoundRect (int index, int[] bounds)
	{
		if (labels == null || index < 0 || index >= rects.size ()) {
			return false;
		}
		System.arraycopy (rects.get (index), 0, bounds, 0, 4);
		return true;
	}

	public static Rect  getBoundRect (int index)
	{
		// Returns null when the index has no bounds.
		return ! nativeGetBoundRect (index, bounds) ? null : new Rect (bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	static {
		if (Debug.isDebuggerConnected())
			Debug.waitForDebugger();
	}
}
