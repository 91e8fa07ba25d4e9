/*
 * Writes a bitmap into a directory as a PNG or JPEG file and remembers the written path in a
 * static, process-wide map. Saving identical pixels to the same directory again returns the
 * earlier file. The map key combines the directory's hash with a signature built from the bitmap's
 * size and content. Map reads and writes are synchronized, but the directory check and the file
 * write are not.
 */
package com.renmelio.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.renmelio.Raster;
import com.renmelio.ads.Analytics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves bitmap to a file and caches the path.
 */
public class BitmapPathCache {
  private static String TAG = "ImagePathMap";

  /**
   * Maps the key built in saveBitmap to an absolute file path; an entry whose file has vanished is
   * dropped on lookup.
   */
  private static Map<String, String> pathMap = new HashMap<String, String>();

  /**
   * Builds a key from width, height and one Raster signature each for the top and bottom halves,
   * all in hex; for 0x0 sizes both halves are empty rectangles.
   */
  private static String signature(Bitmap bitmap) {
    if (bitmap == null) return null;
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    return Integer.toHexString(w) + "." + Integer.toHexString(h) + "." +
        Integer.toHexString(Raster.computeRectSignature(bitmap, 0, 0, w, h / 2)) + "." +
        Integer.toHexString(Raster.computeRectSignature(bitmap, 0, h / 2, w, h));
  }

  /** Saves a bitmap to a file in dir preserving alpha channel if available.
   * If the same image is already saved in dir, the existing file path is returned.
   */
  public static String saveBitmap(File dir, Bitmap bitmap) {
    if (!dir.isDirectory()) {
      // A plain file with the directory's name is removed so mkdir can succeed.
      if (dir.exists()) dir.delete();
      boolean success = dir.mkdir();
      if (!success) {
        Log.d(TAG, "can not create directory " + dir);
        Analytics.logEvent("CanNotCreateDirectory");
        return null;
      }
    }
    // The directory hash is part of the key, so the same image saved into two directories gets two
    // files.
    String key = Integer.toHexString(dir.hashCode()) + "." + signature(bitmap);
    String file = getCachedPath(key);
    if (file != null && !FileOps.exists(file)) {
      file = null;
    }
    if (file == null) {
      int w = bitmap.getWidth(), h = bitmap.getHeight();
      // Pixels within this border are ignored when choosing the format; for 1200x1600 the margin
      // is 1200/300 = 4.
      int margin = Math.min(w, h) / 300;
      Rect rect = new Rect(margin, margin, w - margin, h - margin);
      String ext = Raster.hasTransparentPixelIn(bitmap, rect) ? ".png" : ".jpg"; 
      // The file name is the current time in milliseconds, so two saves within the same
      // millisecond and extension reuse one name.
      file = dir + "/" + System.currentTimeMillis() + ext;
      if (!Raster.saveBitmap(bitmap, file)) {
        Analytics.logEvent("RasterSaveFailed");
        file = null;
      } else {
        putCachedPath(key, file);
      }
    }
    return file;
  }

  private static synchronized String getCachedPath(String key) {
    if (key == null) return null;
    String path = pathMap.get(key);
    if (path == null) return null;
    if (!FileOps.exists(path)) {
      pathMap.remove(key);
      return null;
    }
    return path;
  }

  private static synchronized void putCachedPath(String key, String path) {
    pathMap.put(key, path);
  }

}
