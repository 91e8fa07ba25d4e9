package com.renmelio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.renmelio.Raster;

/**
 * Utilities for Android Bitmap operations.
 */
public class BitmapUtils {

  // Max number of pixels kept in memory for the current image.
  public static int maxPixels = 1920000;
  /**
   * These defaults apply until initSizes() overwrites them.
   */
  public static int maxWidth = 1600;
  public static int maxHeight = 1200;

  /**@return destBitmap if it is non-null and matches the given size and config,
   * otherwise newly created bitmap with the same argument. */
  public static Bitmap reuseOrCreate(int width, int height, Bitmap.Config config,
      Bitmap destBitmap) {
    // A mismatched destBitmap is recycled, so the caller must use only the returned bitmap.
    if (destBitmap != null &&
        (destBitmap.isRecycled() || destBitmap.getWidth() != width
         || destBitmap.getHeight() != height || destBitmap.getConfig() != config)) {
      destBitmap.recycle();
      destBitmap = null;
    }
    if (destBitmap == null) {
      destBitmap = Bitmap.createBitmap(width, height, config);
      AppUtils.check(destBitmap != null);
    }
    return destBitmap;
  }

  /** Loads a bitmap from a resource. */
  public static Bitmap decodeResource(Context context, int resId) {
    return BitmapFactory.decodeResource(context.getResources(), resId);
  }

  /** Loads a image data specified by URI. */
  public static Bitmap loadUri(Context context, Uri uri) {
    return loadUriSampled(context, uri, maxPixels);
  }

  /** Loads and samples a image data specified by URI. */
  public static Bitmap loadUriSampled(Context context, Uri uri, int maxPixels) {
    Bitmap bmp = Raster.loadFromUri(context, uri, maxPixels);
    if (bmp == null) {
      return null;
    }
    Log.d("Image", "size = " + bmp.getWidth() + " x " + bmp.getHeight());
    return bmp;
  }

  /** Resizes, crops, and transforms an image */
  public static Bitmap renderTransformed(
      Bitmap bmp, Matrix matrix, ResizeRule resizer,
      ColorFilter colorFilter, Matrix destToSrc) {
    // Fewer than 6 ints (three points) cannot enclose an area, so the full bitmap rectangle is
    // used instead.
    int[] convexHull = Raster.convexHull(bmp);
    FloatPoint[] pts =
        (convexHull != null && convexHull.length >= 6) ?
        GeometryConverter.arrayToPoints(convexHull, FloatPoint.class, null) :
        FloatPoint.rectPoints(0, 0, bmp.getWidth(), bmp.getHeight());
    float srcArea = FloatPoint.shoelaceArea(pts);
    FloatPoint.mapPoints(pts, matrix);
    float destArea = FloatPoint.shoelaceArea(pts);
    // This scale undoes the area change made by matrix. For example, a matrix that doubles both
    // axes quadruples the area, which gives scale 0.5.
    float scale = (float)Math.sqrt(srcArea / destArea);
    RectF r = FloatPoint.bounds(pts);
    int w = Math.round(r.width() * scale), h = Math.round(r.height() * scale);
    int w2 = resizer.computeWidth(w, h);
    int h2 = resizer.computeHeight(w, h);
    if (w2 != w || h2 != h) {
      // This scales by the square root of the pixel-count ratio, keeping the aspect of r. For
      // example, 1000x1000 resized to 500x500 multiplies scale by 0.5.
      scale *= (float)Math.sqrt((double)(w2 * h2) / (w * h));
    }
    Matrix mat2 = new Matrix();
    // The bounds are moved to the origin before scaling, so the output starts at (0,0).
    mat2.setTranslate(-r.left, -r.top);
    mat2.postScale(scale, scale);
    RectF r2 = RectHelper.mapRect(r, mat2);
    Bitmap dest = Bitmap.createBitmap(
        Math.round(r2.width()), Math.round(r2.height()), Bitmap.Config.ARGB_8888);
    dest.eraseColor(0);
    Matrix mat1 = new Matrix(matrix);
    mat1.postConcat(mat2);
    Canvas cv = new Canvas(dest);
    Paint paint = new Paint();
    paint.setFilterBitmap(true);
    if (colorFilter != null) {
      paint.setColorFilter(colorFilter);
    }
    cv.drawBitmap(bmp, mat1, paint);
    cv.setBitmap(null);
    if (destToSrc != null) {
      // This inverts only mat2, so destToSrc maps dest pixels to coordinates after matrix, not to
      // bmp pixels.
      mat2.invert(destToSrc);
    }
    return dest;
  }

  /** Renders a scaled shape maintaining the aspect ratio.
   * Use renderPathStretched() to fit the both sides to the canvas size. */
  public static Bitmap renderPath(
      Path path, int imgW, int imgH, int shapeColor, int outsideColor, Bitmap dest) {
    return renderPathInto(path, imgW, imgH, true, shapeColor, outsideColor, dest);
  }
  public static Bitmap renderPathStretched(
      Path path, int imgW, int imgH, int shapeColor, int outsideColor, Bitmap dest) {
    return renderPathInto(path, imgW, imgH, false, shapeColor, outsideColor, dest);
  }

  /** Renders a shape scaled into a new or an existing bitmap.
   * Returns null and recycles dest if path is null.
   */
  private static Bitmap renderPathInto(
      Path path, int imgW, int imgH, boolean maintainAspectRatio,
      int shapeColor, int outsideColor, Bitmap dest) {
    if (path == null) {
      if (dest != null) {
        dest.recycle();
      }
      return null;
    }

    if (dest != null &&
        (dest.getWidth() != imgW || dest.getHeight() != imgH)) {
      dest.recycle();
      dest = null;
    }
    if (dest == null) {
      dest = Bitmap.createBitmap(imgW, imgH, Bitmap.Config.ARGB_8888);
    }
    // A reused bitmap still holds old pixels.
    dest.eraseColor(0);
    RectF rect = new RectF();
    path.computeBounds(rect, true);
    RectF dstRect = new RectF(0, 0, imgW, imgH);
    Matrix mat = new Matrix();
    if (!maintainAspectRatio) {
      Trans2D.setRectToRect(rect, dstRect, mat);
    } else {
      Trans2D.setRectFitWithScale(rect, dstRect, 1.0f, mat);
    }
    Canvas canvas = new Canvas(dest);
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    // The shape is drawn opaque white so replaceColorByAlpha() can turn coverage into shapeColor
    // and outsideColor.
    paint.setColor(0xffffffff);
    canvas.setMatrix(mat);
    canvas.drawPath(path, paint);
    Raster.replaceColorByAlpha(dest, shapeColor, outsideColor);
    return dest;
  }

  /** Creates a rectangle covering the whole bitmap. */
  public static RectF boundsOf(Bitmap bmp) {
    return new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
  }

  /** Estimates the size of the display and sets the size parameters.
   * The maximum size may be reduced if available memory is not sufficient.
   */
  public static void initSizes(Context context) {
    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    Point p = new Point();
    disp.getSize(p);
    // Example: 1080x1920 = 2,073,600. Under 1.5 GB this becomes 1,658,880, e = sqrt(138240) = 371,
    // giving 1113x1484. The 3,000,000 cap gives e = 500, or 1500x2000.
    int maxPixels = p.x * p.y;
    float memSize = MemoryLogger.getTotalMemoryGb(context);
    if (memSize < 1.5f) {
      maxPixels = maxPixels * 4 / 5;
    }
    if (maxPixels > 3000000) {
      maxPixels = 3000000;
    }
    // Assuming the aspect ratio is w:h = 3:4
    // maxPixels = maxWidth * maxHeight
    int e = (int)Math.sqrt(maxPixels / 12);
    BitmapUtils.maxPixels = maxPixels;
    maxWidth = e * 3;
    maxHeight = e * 4;
  }

  public static boolean sameShape(Bitmap bmp1, Bitmap bmp2) {
    if (bmp1 == null || bmp2 == null) {
      // This throws explicitly, so null input fails here rather than inside the comparison.
      throw new NullPointerException();
    }
    return bmp1.getConfig() == bmp2.getConfig()&&
        bmp1.getWidth() == bmp2.getWidth() && bmp1.getHeight() == bmp2.getHeight();
  }

  /** Copy pixels from src to dest. Reallocate dest if needed. */
  public static Bitmap copyInto(Bitmap src, Bitmap dest) {
    if (src == null) {
      if (dest != null) dest.recycle();
      return null;
    }

    if (dest != null && !sameShape(dest, src)) {
      dest.recycle();
      dest = null;
    }
    if (dest == null) {
      dest = src.copy(src.getConfig(), true /*mutable*/);
    } else {
      // Erasing first matters because drawBitmap() blends. Without it, transparent source pixels
      // would keep the old content.
      dest.eraseColor(0);
      new Canvas(dest).drawBitmap(src, 0, 0, null);
    }
    return dest;
  }


  public static Bitmap reuseLike(Bitmap sample, Bitmap candidate) {
    return reuseOrCreate(sample.getWidth(), sample.getHeight(),
                                  sample.getConfig(), candidate);
  }


}
