/*
 * Sizes an output from a source width and height using a mode from NONE to MIN_MAX_AREA plus one
 * or two integer parameters, whose count per mode MODE_ARITY gives. computeSize settles NONE,
 * FIXED, WIDTH and HEIGHT directly and turns the other modes into one scale factor applied to both
 * sides and rounded, so those keep the aspect ratio. The constructors check the parameter count
 * against the mode, and toString prints the mode name with its parameters.
 */
package com.renmelio.util;

import android.graphics.Point;

public class ResizeRule {
  
  /**
   * Indexed by the mode constants below, as MODE_ARITY is; a new mode needs an entry in both and a
   * MAX_MODE update.
   */
  private static final String MODE_NAMES[] = {
    "none", "fixed", "ratio", "width", "height", "area",
    "minDim", "maxDim", "minArea", "maxArea", "minMaxArea",
  };
  
  private static final int MODE_ARITY[] = {
    0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 2,
  };
  
  private static ThreadLocal<Point> tempPoint = new ThreadLocal<Point>() {

    @Override
    protected Point initialValue() {
      return create();
    }
    
    protected Point create() {
      return new Point();
    }
    
  };

  public static final int NONE = 0;
  public static final int FIXED = 1;
  public static final int RATIO = 2;
  public static final int WIDTH = 3;
  public static final int HEIGHT = 4;
  public static final int AREA = 5;
  public static final int MIN_DIM = 6;
  public static final int MAX_DIM = 7;
  public static final int MIN_AREA = 8;
  public static final int MAX_AREA = 9;
  public static final int MIN_MAX_AREA = 10;
  public static final int MAX_MODE = 10;
  
  private int mode;
  
  private static ResizeRule sharedInstance = null;
  
  /**
   * For FIXED, size is the width and maxSize the height; for MIN_MAX_AREA, maxSize is the largest
   * area left unscaled.
   */
  private int size; // For MIN_MAX_AREA, it is the minimum area.
  private int maxSize;
  private float ratio;

  public static String modeName(int mode) {
    AppUtils.check(mode >= 0 && mode < MODE_NAMES.length);
    return MODE_NAMES[mode];
  }
  
  public static int modeArity(int mode) {
    AppUtils.check(mode >= 0 && mode <= MAX_MODE);
    return MODE_ARITY[mode];
  }
  
  public ResizeRule() {
    mode = NONE;
  }

  /**
   * Accepts only one-parameter modes other than RATIO; anything else throws an AssertionError.
   */
  public ResizeRule(int mode, int size) {
    AppUtils.check(mode != RATIO);
    AppUtils.check(modeArity(mode) == 1);

    this.mode = mode;
    this.size = size;
  }
  
  public ResizeRule(int mode, int size, int maxSize) {
    AppUtils.check(modeArity(mode) == 2);    
    this.mode = mode;
    this.size = size;
    this.maxSize = maxSize;
  }
  
  public static ResizeRule maxArea(int size) {
    return new ResizeRule(MAX_AREA, size);
  }
  
  // Compute the target size for a source of ww x hh
  public Point computeSize(int ww, int hh) {
    Point size = new Point();
    computeSize(ww, hh, size);
    return size;
  }
  
  public void computeSize(int ww, int hh, Point result) {
    float ratio = 1;
    int outw, outh;
    
    switch (mode) {
    case NONE:
      outw = ww; outh = hh;
      result.set(outw, outh);
      return;
    case FIXED:
      outw = this.size;
      outh = this.maxSize;
      result.set(outw, outh);
      return;
    case WIDTH:
      outw = this.size;
      // size 400 on a 1000x600 source gives ratio 0.4 and 400x240.
      ratio = (float) this.size / ww;
      outh = Math.round(hh * ratio);
      result.set(outw, outh);
      return;
    case HEIGHT:
      outh = this.size;
      ratio = (float) this.size / hh;
      outw = Math.round(ww * ratio);
      result.set(outw, outh);
      return;
    }

    // The product is taken in int and only then converted to float.
    float area = ww * hh;

    switch (mode) {
      case RATIO:
        ratio = this.ratio;
        break;
      case AREA:
        // Scaling by the square root of the area ratio changes both sides equally, bringing the
        // area close to size.
        ratio = (float) Math.sqrt(this.size / area);
        break;
      case MIN_DIM:
        // Enlarges only when the shorter side is below size: size 300 on 200x400 gives ratio 1.5
        // and 300x600; equal sides take the height branch.
        if (ww < hh) {
          if (ww < this.size) {
            ratio = (float) this.size / ww;
          }
          else {
            ratio = 1;
          }
        } else {
          if (hh < this.size) {
            ratio = (float) this.size / hh;
          }
          else {
            ratio = 1;
          }
        }
        break;
      case MAX_DIM:
        // Shrinks only when the longer side exceeds size, bringing that side down to size.
        if (ww > hh) {
          if (ww > this.size) {
            ratio = (float) this.size / ww;
          }
          else {
            ratio = 1;
          }
        } else {
          if (hh > this.size) {
            ratio = (float) this.size / hh;
          }
          else {
            ratio = 1;
          }
        }
        break;
      case MIN_AREA:
        if (area < this.size) {
          ratio = (float) Math.sqrt(this.size / area);
        }
        else {
          ratio = 1;
        }
        break;
      case MAX_AREA:
        // size 1000000 on 2000x1000 gives ratio sqrt(0.5), about 0.7071, and 1414x707.
        if (area > this.size) {
          ratio = (float) Math.sqrt(this.size / area);
        }
        else {
          ratio = 1;
        }
        break;
      case MIN_MAX_AREA:
        // Areas from size up to maxSize stay as they are; others scale to the nearer bound.
        if (area < this.size) {
          ratio = (float) Math.sqrt(this.size / area);
        }
        else if (area <= this.maxSize) {
          ratio = 1;
        }
        else {
          ratio = (float) Math.sqrt(this.maxSize / area);
        }
        break;
      default:
        AppUtils.check(false);
    }

    outw = Math.round(ratio * ww);
    outh = Math.round(ratio * hh);
    result.set(outw, outh);
  }
  
  /**
   * Computes into a per-thread Point, so each width or height call runs the whole computation
   * without allocating.
   */
  public int computeWidth(int ww, int hh) {
    Point size = tempPoint.get();
    computeSize(ww, hh, size);
    return size.x;
  }
  
  public int computeHeight(int ww, int hh) {
    Point size = tempPoint.get();
    computeSize(ww, hh, size);
    return size.y;    
  }
  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(modeName(mode));
    int arity = modeArity(mode);
    if (arity > 0) {
      sb.append(" : ");
      if (mode == RATIO) {
        sb.append(ratio);
      }
      else if (arity == 1) {
        sb.append(size);
      }
      else {
        sb.append(size);
        sb.append(", ");
        sb.append(maxSize);
      }
    }
    return sb.toString();
  }
  
}
