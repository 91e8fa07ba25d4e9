/*
 * Geometry helpers for Rect and RectF: bitmap-sized bounds, growing or shrinking rects, mapping
 * them through a Matrix and building alignment matrices. Mapping goes through FloatPoint: the four
 * corners are mapped and their bounds taken, so the result is always axis-aligned. Scratch objects
 * come from per-thread caches instead of new allocations, and mapRectRounded uses two separate
 * ones so its input and output never share an object.
 */
package com.renmelio.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectHelper {

  private static String TAG = "RectOp";

  // Create a rect of the bitmap's size with its top-left corner at (0,0)
  public static Rect getBitmapRect(Bitmap bitmap) {
    Rect rect = null;
    if (bitmap != null) {
      rect = new Rect();
      setBitmapBounds(bitmap, rect);
    }
    return rect;
  }

  public static Rect copyExpandedRect(Rect rect, int border) {
    Rect result = new Rect();
    expandRectUniform(rect, border, result);
    return result;
  }

  public static RectF toRectF(Rect rect) {
    return rect == null ? null : new RectF(rect);
  }

  /**
   * Per-thread scratch; a method holding one must not call another that takes the same one while
   * still using it.
   */
  private static ThreadLocal<Rect> tempRect = new ThreadLocal<Rect>() {
    @Override
    protected Rect initialValue() {
      return create();
    }

    protected Rect create() {
      return new Rect();
    }
  };

  private static ThreadLocal<RectF> tempRectF = new ThreadLocal<RectF>() {
    @Override
    protected RectF initialValue() {
      return create();
    }

    protected RectF create() {
      return new RectF();
    }
  };

  private static ThreadLocal<RectF> tempRectFOut = new ThreadLocal<RectF>() {
    @Override
    protected RectF initialValue() {
      return create();
    }

    protected RectF create() {
      return new RectF();
    }
  };

  private static ThreadLocal<FloatPoint[]> tempQuads = new ThreadLocal<FloatPoint[]>() {
    @Override
    protected FloatPoint[] initialValue() {
      return create();
    }
    
    protected FloatPoint[] create() {
      return FloatPoint.newArray(4);
    }
  };

  /**
   * Passes null as the result, leaving the output object to FloatPoint.bounds.
   */
  public static RectF mapRect(RectF rect, Matrix matrix) {
    return RectHelper.mapRectInto(rect, matrix, null);
  }

  /**
   * A 10 by 10 square rotated 45 degrees maps to bounds of about 14.14 by 14.14.
   */
  public static RectF mapRectInto(RectF rect, Matrix matrix, RectF result) {
    FloatPoint quad[] = tempQuads.get();
    FloatPoint.setRectPoints(rect, quad);
    FloatPoint.mapPoints(quad, matrix);
    return FloatPoint.bounds(quad, result);
  }

  public static void mapBitmapBoundsInto(Bitmap bitmap, Matrix matrix,
      RectF result) {
    // tempRectF can go to mapRectInto because that method draws only on tempQuads.
    RectF rect = tempRectF.get();
    setBitmapBounds(bitmap, rect);
    RectHelper.mapRectInto(rect, matrix, result);
  }

  public static void setBitmapBounds(Bitmap bitmap, Rect rect) {
    rect.set(
        0,
        0,
        bitmap.getWidth(),
        bitmap.getHeight());
  }

  public static void setBitmapBounds(Bitmap bitmap, RectF rect) {
    rect.set(
        0,
        0,
        bitmap.getWidth(),
        bitmap.getHeight());
  }

  /**
   * Positive amounts grow a side and negative ones shrink it; a crossed rect is clamped empty
   * rather than inverted: 0,0,10,10 with border -6 gives left 6 and right 4, raised to 6.
   */
  public static void expandRect(Rect rect,
      int left, int top, int right, int bottom,
      Rect result) {

    result.left = rect.left - left;
    result.top = rect.top - top;
    result.right = rect.right + right;
    result.bottom = rect.bottom + bottom;
    if (result.right < result.left) {
      result.right = result.left;
    }
    if (result.bottom < result.top) {
      result.bottom = result.top;
    }
  }

  public static void expandRectUniform(Rect rect,
      int border, Rect result) {
    expandRect(rect, border, border, border, border, result);
  }

  // Map the rect, and round the result to integers.
  public static void mapRectRounded(Rect rect, Matrix matrix,
      Rect result) {
    RectF rectF = tempRectF.get();
    // Separate scratch rects keep the output from overwriting the input during mapRectInto.
    RectF resultF = tempRectFOut.get();
    rectF.set(rect);

    mapRectInto(rectF, matrix, resultF);

    result.set(
        Math.round(resultF.left),
        Math.round(resultF.top),
        Math.round(resultF.right),
        Math.round(resultF.bottom));
  }

  public static void alignMatrix(RectF destRect, RectF srcRect,
      int alignCode, Matrix matrix) {

    // Empty rects would divide by zero in the scale cases, so any empty one throws an
    // AssertionError here.
    AppUtils.check(!destRect.isEmpty() && !srcRect.isEmpty());

    float x, y;

    switch (alignCode) {
      case 0:
        matrix.reset();
        break;

      // Scale about the source center by the width (1) or height (2) ratio.
      case 1:
      case 2:
        float scale;
        if (alignCode == 1) {
          scale = destRect.width() / srcRect.width();
        }
        else {
          scale = destRect.height() / srcRect.height();
        }

        // Moving the source center to the origin, scaling and moving back scales about that
        // center; the result is not moved toward destRect.
        x = srcRect.centerX();
        y = srcRect.centerY();
        matrix.setTranslate(-x, -y);
        matrix.postScale(scale, scale);
        matrix.postTranslate(x, y);
        break;

      // Left
      case 3:
        matrix.setTranslate(destRect.left - srcRect.left, 0);
        break;

      // Horizontal center
      case 4:
        // Shifts by the difference of the centers: dest 0..100 and src 10..30 give (100 - 40) / 2
        // = 30, placing src at 40..60, centered at 50.
        x = (destRect.left + destRect.right
            - srcRect.left - srcRect.right) / 2;
        matrix.setTranslate(x, 0);
        break;

      // Right
      case 5:
        matrix.setTranslate(destRect.right - srcRect.right, 0);
        break;

      // Top
      case 6:
        matrix.setTranslate(0, destRect.top - srcRect.top);
        break;

      // Vertical center
      case 7:
        y = (destRect.top + destRect.bottom
            - srcRect.top - srcRect.bottom) / 2;
        matrix.setTranslate(0, y);
        break;

      // Bottom
      case 8:
        matrix.setTranslate(0, destRect.bottom - srcRect.bottom);
        break;

      default:
        AppUtils.check(false, "alignCode = " + alignCode);
      }
  }

  // Create a rect of the bitmap's size with its top-left corner at (0,0)
  public static RectF getBitmapRectF(Bitmap bitmap) {
    RectF rect = null;
    if (bitmap != null) {
      rect = new RectF();
      setBitmapBounds(bitmap, rect);
    }
    return rect;
  }

  // The variable rectF will be updated with the operation.
  // If rectF is empty, then just set the rectF to the bounds. Otherwise,
  // take the union of original rectF.
  public static void unionBitmapBounds(
      Bitmap bitmap, Matrix matrix, RectF rectF) {

    FloatPoint points[] = tempQuads.get();
    FloatPoint.setRectPoints(0, 0, bitmap.getWidth(), bitmap.getHeight(), points);
    FloatPoint.mapPoints(points, matrix);
    // An empty rect is replaced instead of unioned, so a starting 0,0,0,0 does not pull the origin
    // into the bounds.
    if (rectF.isEmpty()) {
      FloatPoint.bounds(points, rectF);
    }
    else {
      RectF temp = tempRectF.get();
      FloatPoint.bounds(points, temp);
      rectF.left = Math.min(rectF.left, temp.left);
      rectF.right = Math.max(rectF.right, temp.right);
      rectF.top = Math.min(rectF.top, temp.top);
      rectF.bottom = Math.max(rectF.bottom, temp.bottom);
    }
  }
}
