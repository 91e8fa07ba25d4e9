package torvinor.cutout;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Debug;

import com.renmelio.util.FloatPoint;

import java.util.List;

public class CutoutApi
{
	private static native float[] nativeGetContour (int layers);

	public static native Bitmap nativeBorderCut (Bitmap src, Bitmap selection,
			float[] contour, boolean entire);

	private static native Bitmap nativeAlphaDistMap (int width, boolean inward,
													 int layers, Bitmap embed);

	static {
		// Every native method of this class resolves only after this library is loaded.
		// SplitClstApi loads the same library.
		System.loadLibrary ("cutoutapi");

		// Blocks in waitForDebugger only when a debugger is already attached. Otherwise the
		// library loads with no pause.
		if (Debug.isDebuggerConnected ()) {
			Debug.waitForDebugger ();
		}
	}

	public static native boolean buildDistMap (Bitmap src, int threshold, int alphaCk);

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

	public static native int distMapWidth ();

	public static native int distMapHeight ();

	public static native int trackDistMap (int index);

	public static native void releaseDistMap ();

	public static native Bitmap deselectByColorSelection (Bitmap src, Bitmap selection, float tolerance,
														  Bitmap shade, int shadeColor, Bitmap result);

	public static native Bitmap detailBrush (Bitmap src, Bitmap selection, Bitmap textArea, Bitmap result);

	/**
	 * Returns null for an empty path without calling native code. Points are flattened to
	 * interleaved x,y floats, so three points become six floats.
	 */
	public static Bitmap borderCut (Bitmap src, Bitmap selection,
									List<FloatPoint> path, boolean entire)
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

		return nativeBorderCut (src, selection, fpath, entire);
	}

	/**
	 * Returns null when no contour is produced, leaving contourPath untouched. A given path is
	 * rewound and reused rather than allocated.
	 */
	public static Path getContourPath (int layers, Path contourPath)
	{
		float[] contour = nativeGetContour (layers);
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
}
