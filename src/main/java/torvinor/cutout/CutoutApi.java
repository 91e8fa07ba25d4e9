package torvinor.cutout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Debug;

import com.renmelio.util.FloatPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CutoutApi
{
	/// cost of a straight step in the distance map; distances are kept in 1/STEP pixel.
	private static final int STEP = 32;

	private static final int FAR = Integer.MAX_VALUE / 2;

	/// distance map of buildDistMap, row by row, with its size and the cost of a diagonal step.
	private static int[] distMap;
	private static int distW, distH, diagStep;

	/// contours traced by trackDistMap, each closed x,y pairs.
	private static List<float[]> contours = new ArrayList<float[]> ();

	/// @param index	index of a contour traced by trackDistMap; null when there is no such one.
	private static float[] getContour (int index)
	{
		return index >= 0 && index < contours.size () ? contours.get (index) : null;
	}

	/**
	 * The selection cut to the area inside the contour, antialiased when softEdge (auto cut's soft
	 * edge) is set. Null when the contour encloses less than a pixel.
	 */
	public static Bitmap borderCut (Bitmap src, Bitmap selection,
			float[] contour, boolean softEdge)
	{
		final int n = contour.length;
		// Shoelace sum, twice the enclosed area.
		float area = 0;
		for (int i = 0; i < n; i += 2) {
			area += contour [i] * contour [(i + 3) % n] - contour [(i + 2) % n] * contour [i + 1];
		}
		if (Math.abs (area) < 2) {
			return null;
		}

		Path path = new Path ();
		path.moveTo (contour [0], contour [1]);
		for (int i = 2; i < n; i += 2) {
			path.lineTo (contour [i], contour [i + 1]);
		}
		path.close ();
		Bitmap result = Bitmap.createBitmap (src.getWidth (), src.getHeight (), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint ();
		paint.setAntiAlias (softEdge);
		new Canvas (result).drawPath (path, paint);

		int[] cut = pixelsOf (result), mask = pixelsOf (selection);
		for (int i = 0; i < mask.length; ++ i) {
			mask [i] = withAlpha (mask [i], (cut [i] >>> 24) * (mask [i] >>> 24) / 255);
		}
		return toBitmap (mask, result);
	}

	private static native Bitmap nativeAlphaDistMap (int width, boolean inward,
													 int layers, Bitmap embed);

	static {
		// Blocks in waitForDebugger only when a debugger is already attached. Otherwise the
		// class loads with no pause.
		if (Debug.isDebuggerConnected ()) {
			Debug.waitForDebugger ();
		}
	}

	/**
	 * Builds the distance map of src's opaque area (alpha 128 and up) on a canvas padded by padding
	 * pixels each side, the room BorderDecoActivity leaves around the image. metric is the one
	 * chosen on the border screen (0, 16 or 32): what a diagonal step costs over a
	 * straight one of 32, so chessboard, octagonal or city-block distance. False when src has no
	 * opaque pixel.
	 */
	public static boolean buildDistMap (Bitmap src, int metric, int padding)
	{
		final int w = src.getWidth (), h = src.getHeight ();
		distW = w + 2 * padding;
		distH = h + 2 * padding;
		diagStep = STEP + metric;
		distMap = new int[distW * distH];
		Arrays.fill (distMap, FAR);
		contours.clear ();

		int[] pixels = pixelsOf (src);
		boolean opaque = false;
		for (int i = 0; i < pixels.length; ++ i) {
			if ((pixels [i] >>> 24) >= 128) {
				distMap [(i / w + padding) * distW + i % w + padding] = 0;
				opaque = true;
			}
		}
		chamfer (distMap);
		return opaque;
	}

	/// @param layers	layers of fuzzy border.
	public static Bitmap outwardDistMap (int width, int layers, Bitmap embed)
	{
		return nativeAlphaDistMap (width, false, layers, embed);
	}

	/// @param layers	layers of fuzzy border.
	public static Bitmap inwardDistMap (int width, int layers, Bitmap embed)
	{
		return nativeAlphaDistMap (width, true, layers, embed);
	}

	public static int distMapWidth ()
	{
		return distW;
	}

	public static int distMapHeight ()
	{
		return distH;
	}

	/**
	 * Traces the outlines of the area within distance pixels of the opaque area, in map coordinates,
	 * for getContourPath. Returns how many there are, or -1 when no map is built.
	 */
	public static int trackDistMap (int distance)
	{
		contours.clear ();
		if (distMap == null) {
			return -1;
		}
		final int limit = distance * STEP, cw = distW + 1;
		// Boundary edges leaving each pixel corner, clockwise around the area: 1 east, 2 south,
		// 4 west, 8 north.
		byte[] out = new byte[cw * (distH + 1)];
		for (int y = 0; y < distH; ++ y) {
			for (int x = 0; x < distW; ++ x) {
				if (within (x, y, limit)) {
					if (!within (x, y - 1, limit)) out [y * cw + x] |= 1;
					if (!within (x + 1, y, limit)) out [y * cw + x + 1] |= 2;
					if (!within (x, y + 1, limit)) out [(y + 1) * cw + x + 1] |= 4;
					if (!within (x - 1, y, limit)) out [(y + 1) * cw + x] |= 8;
				}
			}
		}
		// Every corner has as many edges in as out, so a walk returns to where it began. Each
		// loop keeps the edges' midpoints, which cuts the pixel stairs to diagonals.
		for (int start = 0; start < out.length; ++ start) {
			while (out [start] != 0) {
				float[] pts = new float[64];
				int n = 0, v = start;
				do {
					final int dir = Integer.numberOfTrailingZeros (out [v]);
					out [v] &= ~(1 << dir);
					final int x = v % cw, y = v / cw;
					final int nx = x + (dir == 0 ? 1 : dir == 2 ? -1 : 0), ny = y + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
					if (n + 4 > pts.length) {
						pts = Arrays.copyOf (pts, pts.length * 2);
					}
					pts [n++] = (x + nx) / 2.0f;
					pts [n++] = (y + ny) / 2.0f;
					v = ny * cw + nx;
				} while (v != start);
				pts [n++] = pts [0];
				pts [n++] = pts [1];
				contours.add (Arrays.copyOf (pts, n));
			}
		}
		return contours.size ();
	}

	public static void releaseDistMap ()
	{
		distMap = null;
		contours.clear ();
	}

	/**
	 * A solid border, width pixels wide, in color around the opaque area of the distance map. The
	 * area itself is filled too, under the image that is drawn over it.
	 */
	public static Bitmap renderHardBorder (int width, int color, Bitmap dst)
	{
		return renderBorder (width, color, STEP, dst);
	}

	/// As renderHardBorder, the colour fading out across the width.
	public static Bitmap renderSoftBorder (int width, int color, Bitmap dst)
	{
		return renderBorder (width, color, Math.max (width, 1) * STEP, dst);
	}

	/**
	 * The colour wand. Pixels of src within tolerance (0 to 1, up to 128 levels a channel) of the
	 * colour range under shade's opaque area are added to the selection mask or removed from it.
	 * flags holds the wand flags: 1 for foreground marks, 2 for the area button's subtract
	 * state. Foreground is added and background removed; subtract turns that round.
	 */
	public static Bitmap deselectByColorSelection (Bitmap src, Bitmap selection, float tolerance,
														  Bitmap shade, int flags, Bitmap result)
	{
		int[] image = pixelsOf (src), mask = pixelsOf (selection), marks = pixelsOf (shade);
		int[] lo = { 255, 255, 255 }, hi = { 0, 0, 0 };
		for (int i = 0; i < image.length; ++ i) {
			if ((marks [i] >>> 24) >= 128) {
				for (int c = 0; c < 3; ++ c) {
					final int v = image [i] >> (c * 8) & 0xff;
					lo [c] = Math.min (lo [c], v);
					hi [c] = Math.max (hi [c], v);
				}
			}
		}
		final int t = (int) (tolerance * 128);
		final int alpha = ((flags & 1) != 0) == ((flags & 2) != 0) ? 0 : 255;
		for (int i = 0; i < image.length; ++ i) {
			boolean close = true;
			for (int c = 0; c < 3 && close; ++ c) {
				final int v = image [i] >> (c * 8) & 0xff;
				close = v >= lo [c] - t && v <= hi [c] + t;
			}
			if (close) {
				mask [i] = withAlpha (mask [i], alpha);
			}
		}
		return toBitmap (mask, fit (result, src.getWidth (), src.getHeight ()));
	}

	/**
	 * Refines the selection mask under stroke's opaque area (the detail brush stroke): each pixel
	 * there gets its alpha from how much nearer its colour is to the mean of the kept pixels off
	 * the stroke than to that of the removed ones. Null when one side is empty.
	 */
	public static Bitmap detailBrush (Bitmap src, Bitmap selection, Bitmap stroke, Bitmap result)
	{
		int[] image = pixelsOf (src), mask = pixelsOf (selection), brush = pixelsOf (stroke);
		// r, g, b sums and count of the removed pixels, then of the kept ones
		long[] sum = new long[8];
		for (int i = 0; i < image.length; ++ i) {
			if ((brush [i] >>> 24) < 128) {
				final int k = (mask [i] >>> 24) >= 128 ? 4 : 0;
				sum [k] += image [i] >> 16 & 0xff;
				sum [k + 1] += image [i] >> 8 & 0xff;
				sum [k + 2] += image [i] & 0xff;
				sum [k + 3]++;
			}
		}
		if (sum [3] == 0 || sum [7] == 0) {
			return null;
		}
		for (int i = 0; i < image.length; ++ i) {
			if ((brush [i] >>> 24) >= 128) {
				final double removed = colorDistance (image [i], sum, 0), kept = colorDistance (image [i], sum, 4);
				mask [i] = withAlpha (mask [i], (int) Math.round (255 * removed / (removed + kept)));
			}
		}
		return toBitmap (mask, fit (result, src.getWidth (), src.getHeight ()));
	}

	/**
	 * Returns null for an empty path without calling the contour borderCut. Points are flattened to
	 * interleaved x,y floats, so three points become six floats.
	 */
	public static Bitmap borderCut (Bitmap src, Bitmap selection,
									List<FloatPoint> path, boolean softEdge)
	{
		final int n = path.size ();
		if (n == 0) {
			return null;
		}

		float[] fpath = new float[n * 2];
		int j = 0;
		for (FloatPoint pt : path) {
			fpath[j++] = pt.x;
			fpath[j++] = pt.y;
		}

		return borderCut (src, selection, fpath, softEdge);
	}

	/**
	 * Returns null when no contour is produced, leaving contourPath untouched. A given path is
	 * rewound and reused rather than allocated.
	 */
	public static Path getContourPath (int index, Path contourPath)
	{
		float[] contour = getContour (index);
		if (contour == null) {
			return null;
		}
		if (contourPath == null) {
			contourPath = new Path ();
		}
		else {
			contourPath.rewind ();
		}
		contourPath.moveTo (contour [0], contour [1]);
		// Starts at 2 because the first x,y pair went to moveTo.
		for (int i = 2, n = contour.length; i < n; i += 2) {
			contourPath.lineTo (contour [i], contour [i + 1]);
		}
		return contourPath;
	}

	/// color with the alpha of the ramp from the distance map: full up to width, then fading over fade.
	private static Bitmap renderBorder (int width, int color, int fade, Bitmap dst)
	{
		int[] pixels = new int[distMap.length];
		for (int i = 0; i < pixels.length; ++ i) {
			pixels [i] = withAlpha (color, ramp ((width + 1) * STEP - distMap [i], fade));
		}
		return toBitmap (pixels, mapBitmap (dst));
	}

	/// Two-pass chamfer transform: each cell becomes its cost to the nearest cell of 0.
	private static void chamfer (int[] d)
	{
		final int w = distW, h = distH, a = STEP, b = diagStep;
		for (int y = 0; y < h; ++ y) {
			for (int x = 0; x < w; ++ x) {
				final int i = y * w + x;
				int v = d [i];
				if (x > 0) v = Math.min (v, d [i - 1] + a);
				if (y > 0) {
					v = Math.min (v, d [i - w] + a);
					if (x > 0) v = Math.min (v, d [i - w - 1] + b);
					if (x < w - 1) v = Math.min (v, d [i - w + 1] + b);
				}
				d [i] = v;
			}
		}
		for (int y = h - 1; y >= 0; -- y) {
			for (int x = w - 1; x >= 0; -- x) {
				final int i = y * w + x;
				int v = d [i];
				if (x < w - 1) v = Math.min (v, d [i + 1] + a);
				if (y < h - 1) {
					v = Math.min (v, d [i + w] + a);
					if (x < w - 1) v = Math.min (v, d [i + w + 1] + b);
					if (x > 0) v = Math.min (v, d [i + w - 1] + b);
				}
				d [i] = v;
			}
		}
	}

	private static boolean within (int x, int y, int limit)
	{
		return x >= 0 && y >= 0 && x < distW && y < distH && distMap [y * distW + x] <= limit;
	}

	/// 0 up to v of 0, 255 from v of fade on, linear between.
	private static int ramp (int v, int fade)
	{
		return v <= 0 ? 0 : v >= fade ? 255 : v * 255 / fade;
	}

	private static double colorDistance (int color, long[] sum, int k)
	{
		final double r = (color >> 16 & 0xff) - sum [k] / (double) sum [k + 3];
		final double g = (color >> 8 & 0xff) - sum [k + 1] / (double) sum [k + 3];
		final double b = (color & 0xff) - sum [k + 2] / (double) sum [k + 3];
		return Math.sqrt (r * r + g * g + b * b);
	}

	private static int withAlpha (int color, int alpha)
	{
		return (color & 0xffffff) | (alpha << 24);
	}

	private static int[] pixelsOf (Bitmap b)
	{
		final int w = b.getWidth (), h = b.getHeight ();
		int[] pixels = new int[w * h];
		b.getPixels (pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	private static Bitmap toBitmap (int[] pixels, Bitmap dst)
	{
		dst.setPixels (pixels, 0, dst.getWidth (), 0, 0, dst.getWidth (), dst.getHeight ());
		return dst;
	}

	private static Bitmap mapBitmap (Bitmap dst)
	{
		return fit (dst, distW, distH);
	}

	/// dst when it has that size, else a new bitmap; a dst of another size is recycled.
	private static Bitmap fit (Bitmap dst, int width, int height)
	{
		if (dst != null && (dst.getWidth () != width || dst.getHeight () != height)) {
			dst.recycle ();
			dst = null;
		}
		return dst != null ? dst : Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
	}
}
