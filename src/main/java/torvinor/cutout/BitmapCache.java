/*
 * Keeps bitmaps by string id in one static map, with all access synchronized on the class; take
 * returns a bitmap and removes it, while peek returns it and keeps it.
 */
package torvinor.cutout;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache
{
	static Map<String, Bitmap>	bitmaps = new HashMap<String, Bitmap> ();

	synchronized public static Bitmap take (String id)
	{
		Bitmap bitmap = null;
		if (id != null) {
			bitmap = bitmaps.get (id);
			if (bitmap != null) {
				bitmaps.remove (id);
			}
		}
		return bitmap;
	}

	/**
	 * Recycles any bitmap already stored under the id, then stores the new one, or for null just
	 * drops the entry.
	 */
	synchronized public static void put (String id, Bitmap bitmap)
	{
		Bitmap previous = bitmaps.get (id);
		if (previous != null) {
			previous.recycle ();
		}
		if (bitmap == null) {
			if (previous != null) {
				bitmaps.remove (id);
			}
		}
		else {
			bitmaps.put (id, bitmap);
		}
	}

	synchronized public static Bitmap peek (String id)
	{
		return bitmaps.get (id);
	}

}
