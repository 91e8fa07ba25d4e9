/*
 * Shares file-backed bitmaps among callers through a static list of reference-counted entries.
 * obtain reuses an entry found by path or by bitmap identity, or makes a new one; a bitmap given
 * without a path is written to a temporary ov_ PNG. Each entry keeps a use stamp, and trim
 * recycles the least recently used in-memory bitmaps once too many are live, after which getBitmap
 * reloads them from the file. release deletes the file and drops the entry when the count reaches
 * zero, unless persist is set.
 */
package torvinor.cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.renmelio.Raster;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.MemoryLogger;
import com.renmelio.util.ResizeRule;
import com.renmelio.util.SharedBitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Overlay : reference-counted bitmap backed by a file.
 */
public class BitmapRef extends SharedBitmap implements Cloneable, Comparable
{
	//	backing file's location.
	String	path;

	//	this number indicating the item's age.
	long		stamp;

	final static String	tag = BitmapRef.class.getSimpleName ();

	private static List<BitmapRef>	refs = new LinkedList<BitmapRef> ();

	static int		stampCounter = 0;
	public static int		maxLiveRefs = 12;
	/**
	 * With 12 live bitmaps this is 16; configure recomputes it whenever it changes maxLiveRefs.
	 */
	private static int trimThreshold = maxLiveRefs * 4 / 3;

	public static BitmapRef fromBitmap (Bitmap bitmap)
	{
		return obtain (null, bitmap);
	}

	public static BitmapRef fromPath (String path)
	{
		return obtain (path, null);
	}

	// Note: may return null on error.
	public static BitmapRef obtain (String path, Bitmap bitmap)
	{
		if (path == null && bitmap == null) {
			return null;
		}

		BitmapRef ref = null;

		// A path match wins over a bitmap match, so a path reuses its entry even when a different
		// bitmap is given.
		if (path != null) {
			for (BitmapRef oldRef : refs) {
				if (oldRef.path.equals (path)) {
					ref = oldRef;
					break;
				}
			}
		}
		if (ref == null && bitmap != null) {
			for (BitmapRef oldRef : refs) {
				if (oldRef.bitmap == bitmap) {
					ref = oldRef;
					break;
				}
			}
		}
		if (ref == null) {
			ref = new BitmapRef ();
			if (path != null) {
				if (! new File (path).exists ()) {
					Log.d (tag, "file " + path + " is missing.");
					return null;
				}
				if (! path.contains ("ov_")) {
					Log.d (tag, "file " + path + " can not be a BitmapRef file.");
					return null;
				}
			}

			if (bitmap == null && ! new File (path).exists ()) {
				return null;
			}
			ref.bitmap = bitmap;

			// A bitmap with no path is first scaled down to at most BitmapUtils.maxPixels area,
			// then handed to Raster.enqueueSave under the temp dir with a millisecond name.
			if (path == null) {
				//	big bitmap has to be wrapped in a file.
				ref.bitmap = Raster.scaleBitmap (ref.bitmap, ResizeRule.maxArea (BitmapUtils.maxPixels));
				path = ProjectEnv.getTempDir() + "/ov_" + System.currentTimeMillis() + ".png";
				Raster.enqueueSave (ref, path);
			}

			assert path != null;
			ref.path = path;
			// The new ref counts as just used, so trimming takes older ones first.
			ref.stampUse ();
			refs.add (ref);
		}
		else {
			// A different bitmap replaces and recycles the one held, unless it was already
			// recycled or trimmed.
			if (ref.bitmap != bitmap) {
				// A fromPath call on an existing entry passes null here, so the held bitmap is
				// recycled and getBitmap later reloads it from the file.
				if (ref.bitmap != null && ! ref.bitmap.isRecycled ()) {
					ref.bitmap.recycle ();
				}
				ref.bitmap = bitmap;
			}
			ref.retain ();
		}
		trim ();
		return ref;
	}

	public static void trimLive (int threshold)
	{
		int nLive = countLive ();
		if (nLive > threshold) {
			Log.d (tag, "# of live bitmap is " + nLive + ", dislodging surplus ones to files");

			// Sorting by stamp puts the oldest first. With threshold 16 and 18 live, the two
			// oldest live bitmaps are recycled and the loop stops at 16; their entries and files
			// stay.
			Collections.sort (refs);
			for (BitmapRef ref : refs) {
				if (ref.bitmap != null) {
					ref.bitmap.recycle ();
					ref.bitmap = null;
					if (-- nLive <= threshold) {
						break;
					}
				}
			}
		}
	}

	public static void configure (Context context)
	{
		// Under 0.5 GB this gives 6 live and threshold 8, from 0.5 up to 1.5 GB it gives 8 and 10,
		// and larger memory gives 12 and 16.
		float memoryGb = MemoryLogger.getTotalMemoryGb (context);
		if (memoryGb >= 1.5f) {
			maxLiveRefs = 12;
		}
		else if (memoryGb >= 0.5f) {
			maxLiveRefs = 8;
		}
		else {
			maxLiveRefs = 6;
		}
		trimThreshold = maxLiveRefs * 4 / 3;
	}

	public static int countLive ()
	{
		int nLive = 0;
		for (BitmapRef ref: refs) {
			if (ref.bitmap != null) {
				// Recycled bitmaps are nulled here, so trimming and later loads treat those
				// entries as file-only.
				if (ref.bitmap.isRecycled ()) {
					ref.bitmap = null;
				}
				else {
					++ nLive;
				}
			}
		}
		return nLive;
	}

	public static void trim ()
	{
		trimLive (trimThreshold);
	}

	public static void dump ()
	{
		Log.d (tag, "# of BitmapRefs alive : " + refs.size());
		for (BitmapRef item : refs) {
			Log.d (tag, "RefCount=" + item.refCount + ", Bitmap=" +
					(item.bitmap == null ? "NULL": item.bitmap.isRecycled() ? "RECYCLED" : "ALIVE") +
					", PATH=" + item.path +
					", PERSIST=" + (item.persist ? "YES" : "NO"));
		}
	}

	public static List<String> getPaths ()
	{
		List<String> paths = new ArrayList<String> ();
		for (BitmapRef ref : refs) {
			paths.add (ref.path);
		}
		return paths;
	}

	private int flags = 0;
	public boolean persist = false;	//	not deleted when refCount is 0.

	public BitmapRef ()
	{
	}

	private void stampUse ()
	{
		stamp = stampCounter ++;
	}

	private Bitmap loadBitmap ()
	{
		if (bitmap != null) {
			if (! bitmap.isRecycled ()) {
				return bitmap;
			}
			else {
				bitmap = null;
			}
		}

		trim ();
		bitmap = Raster.loadBitmap (path);

		return bitmap;
	}

	public int compareAge (BitmapRef another)
	{
		return (int)(stamp - another.stamp);
	}

	@Override
	public Bitmap getBitmap ()
	{
		Bitmap bitmap = loadBitmap ();
		if (bitmap != null) {
			stampUse();
		}
		return bitmap;
	}

	@Override
	synchronized public void retain ()
	{
		++ refCount;
		stampUse ();
	}

	@Override
	synchronized public int release ()
	{
		// A release at zero or below is only logged; the count still drops, and since it is then
		// nonzero the entry stays in place.
		if (refCount <= 0) {
			Log.d (tag, "zombie reference " + toString());
		}
		if (-- refCount == 0) {
			if (bitmap != null) {
				bitmap.recycle ();
				bitmap = null;
			}
			// A persistent entry keeps its file but still leaves the list, so a later fromPath on
			// that path makes a fresh entry.
			if (path != null && ! persist) {
				new File (path).delete ();
			}
			refs.remove (this);
		}
		return refCount;
	}

	@Override
	public int compareTo (Object another)
	{
		return compareAge ((BitmapRef)another);
	}


	public String getPath()
	{
		return path;
	}
}
