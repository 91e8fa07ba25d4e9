/*
 * Declares native calls in the cutoutapi library, which the static block loads when the class
 * initializes.
 */
package torvinor.cutout;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Debug;

public class SplitClstApi
{
	public static native int buildMap (Bitmap src, int threshold);

	public static native void releaseMap ();

	private static int[] bounds = new int[4];

	public static  native Bitmap createBitmap (Bitmap src, int index);

	protected static native boolean nativeGetBoundRect (int index, int[] bounds);

	/**
	 * Null when the native call fails; otherwise the four ints it wrote into the shared bounds
	 * array become left, top, right, bottom.
	 */
	public static Rect  getBoundRect (int index)
	{
		return ! nativeGetBoundRect (index, bounds) ? null : new Rect (bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	static {
		System.loadLibrary ("cutoutapi");

		if (Debug.isDebuggerConnected())
			Debug.waitForDebugger();
	}
}
