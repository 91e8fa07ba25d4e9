package com.renmelio.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 2D point with float coordinates.
 *
 */
public class FloatPoint  {

    public float x = 0.0f;
    public float y = 0.0f;

    public FloatPoint() {}

    /** Constructs 2D point with given x and y coordinates. */
    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Copy constructor, constructs 2D point with same coordinates as p. */
    public FloatPoint(FloatPoint p) {
        x = p.x;
        y = p.y;
    }

    /** Returns a copy of this point. */
    public FloatPoint copy() {
        return new FloatPoint(this);
    }

    /** Sets the coordinates of this point. */
    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Copies the coordinates of a given point into this one. */
    public void set(FloatPoint p) {
        x = p.x;
        y = p.y;
    }

    /** Calculates distance between this point and origin (Pythagorean theorem). */
    public float length() {
        return (float)Math.sqrt(x * x + y * y);
    }

    /** Tests if this point is at a given position. */
    public boolean isAt(float x, float y) {
        // Exact float equality, with no tolerance.
        return this.x == x && this.y == y;
    }

    /** Tests if this point is at a given position. */
    public boolean isAt(FloatPoint p) {
        return isAt(p.x, p.y);
    }

    /** Calculates distance between this point and a given position. */
    public float distanceTo(float x, float y) {
        float dx = x - this.x, dy = y - this.y;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /** Calculates distance between this point and a given point. */
    public float distanceTo(FloatPoint p) {
        return distanceTo(p.x, p.y);
    }

    /** Calculates distance between given coordinates (Pythagorean theorem). */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1, dy = y2 - y1;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /** Returns a copy of this point. */
    public Object clone() {
        return copy();
    }

    /** Computes dot product of this point and a given one.
     *  Treats coordinates as vectors. */
    public float dot(FloatPoint p) {
        return x * p.x + y * p.y;
    }

    /** Subtracts a given point from this one.
     *  Treats coordinates as vectors. */
    public void subtract(FloatPoint p) {
        x -= p.x;
        y -= p.y;
    }

    /**
     * Each thread gets its own 8-float buffer, enough for four x,y pairs, so concurrent mapPoints
     * calls never share it; this is why points are mapped in batches of at most four.
     */
    static private ThreadLocal<float[]> scratchBuffer = new ThreadLocal<float[]>() {
        protected float[] newBuffer() {
            return new float[8];
        }
        @Override protected float[] initialValue() {
            return newBuffer();
        }
    };

    /** Applies a homogeneous transform (matrix by vector product) to given array of points.
     *  @param input - points to be transformed
     *  @param tx - the transform
     *  @param output - array to store transformed points (may be the same as input)
     */
    public static void mapPoints(FloatPoint[] input, Matrix tx, FloatPoint[] output) {
        if (input.length > output.length)
            throw new ArrayIndexOutOfBoundsException("pts.length > ptsOut.length");

        int nRemaining = input.length;
        int src = 0;
        while (nRemaining > 0) {
            // Batches run 4, 4, 2 for ten points. Each batch is copied into the buffer before any
            // output is written, so output may be the same array as input.
            int batchSize = nRemaining <= 4 ? nRemaining : 4;
            float[] buffer = scratchBuffer.get();
            int iMax = (src + batchSize);
            for (int i = src, j = 0; i < iMax; i++, j += 2) {
                buffer[j] = input[i].x;
                buffer[j + 1] = input[i].y;
            }
            tx.mapPoints(buffer, 0, buffer, 0, batchSize);
            for (int i = src, j = 0; i < iMax; i++, j += 2) {
                output[i].x = buffer[j];
                output[i].y = buffer[j + 1];
            }
            src += batchSize;
            nRemaining -= batchSize;
        }
    }

    /** Applies a homogeneous transform (matrix by vector product) to given array of points. Operates in-place. */
    public static void mapPoints(FloatPoint[] pts, Matrix tx) {
        mapPoints(pts, tx, pts);
    }

    /** Constructs a new array of the four corner points of a rectangle */
    public static FloatPoint[] fromRect(Rect r) {
        FloatPoint[] result = newArray(4);
        setRectPoints(r.left, r.top, r.right, r.bottom, result);
        return result;
    }

    /** Constructs a new array of points - the oriented rectangular area */
    public static FloatPoint[] rectPoints(
        float left, float top, float right, float bottom)
    {
        FloatPoint[] result = newArray(4);
        setRectPoints(left, top, right, bottom, result);
        return result;
    }

    /**
     * Absolute area of the polygon in the given vertex order, whatever the winding. pt0 starts at
     * the last vertex, so the closing edge is counted. Example: the unit square
     * (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1. Fewer than three points fails the check.
     */
    public static float shoelaceArea(FloatPoint[] pts) {
        AppUtils.check(pts.length >= 3);
        FloatPoint pt0 = pts[pts.length - 1], pt1;
        float sum = 0.f;
        for (int i = 0; i < pts.length; i++, pt0 = pt1) {
            pt1 = pts[i];
            sum += pt0.x * pt1.y - pt0.y * pt1.x;
        }
        return (sum < 0 ? sum * -1 : sum) / 2;
    }

    /**
     * Mean of the vertices, not the area centroid. An empty array gives NaN, from float 0 divided
     * by 0.
     */
    public static void centroidInto(FloatPoint[] pts, FloatPoint out) {
        float x = 0;
        float y = 0;
        for (FloatPoint p: pts) {
            x += p.x;
            y += p.y;
        }
        out.x = x / pts.length;
        out.y = y / pts.length;
    }

    public static FloatPoint centroid(FloatPoint[] pts) {
        FloatPoint result = new FloatPoint();
        centroidInto(pts, result);
        return result;
    }

    /**
     * Sums signed triangles fanned from pts[0]; the signed sum equals the shoelace result. Unlike
     * shoelaceArea, fewer than three points returns 0 instead of failing the check.
     */
    public static float fanArea(FloatPoint[] pts) {
        float result = 0.f;
        if (pts.length >= 3) {
            for (int i = 1; i < pts.length - 1; i++) {
                result += signedArea(pts[0], pts[i], pts[i + 1]);
            }
            if (result < 0) {
                result *= -1;
            }
        }
        return result;
    }

    /**
     * The first nonzero cross product sets the expected side, so either winding works. Zero
     * crosses are ignored, which counts points on an edge line as inside. Fewer than three
     * vertices gives false.
     */
    public static boolean isInsideConvex(FloatPoint[] pts, FloatPoint q) {
        int n = pts.length;
        if (n < 3)
            return false;
        float prev_x = pts[n - 1].x - q.x;
        float prev_y = pts[n - 1].y - q.y;
        int prev_sign = 0;
        for (int i = 0; i < n; i++) {
            float x = pts[i].x - q.x;
            float y = pts[i].y - q.y;

            float cross = prev_y * x - prev_x * y;
            int sign = 0;
            if (cross == 0) {
                sign = 0;
            } else if (cross > 0) {
                sign = 1;
            } else {
                sign = -1;
            }

            if (prev_sign != 0) {
                if (sign != 0 && prev_sign != sign) {
                    return false;
                }
            } else {
                prev_sign = sign;
            }
            prev_x = x;
            prev_y = y;
        }
        return true;
    }

    /**
     * Half the cross product; the sign flips with the winding of v1, v2, v3.
     */
    private static float signedArea(FloatPoint v1, FloatPoint v2, FloatPoint v3) {
        return ((v2.x - v1.x) * (v3.y - v1.y) - (v2.y - v1.y) * (v3.x - v1.x)) / 2.f;
    }

    /**
     * Corner order is left-top, right-top, right-bottom, left-bottom. The length assert only runs
     * when assertions are enabled.
     */
    public static void setRectPoints(float left, float top, float right, float bottom, FloatPoint[] pts) {
        assert(pts.length == 4);
        pts[0].set(left, top);
        pts[1].set(right, top);
        pts[2].set(right, bottom);
        pts[3].set(left, bottom);
    }

    public static void setRectPoints(Rect rect, FloatPoint[] pts) {
        setRectPoints(rect.left, rect.top, rect.right, rect.bottom, pts);
    }

    public static void setRectPoints(RectF rect, FloatPoint[] pts) {
        setRectPoints(rect.left, rect.top, rect.right, rect.bottom, pts);
    }

    public static RectF bounds(FloatPoint[] pts) {
        return bounds(pts, null);
    }

    /**
     * A non-null accum is overwritten, not merged, and returned; null allocates a new RectF.
     */
    public static RectF bounds(FloatPoint[] pts, RectF accum) {
        AppUtils.check(pts.length > 0);
        float left, top, right, bottom;
        left = right = pts[0].x;
        top = bottom = pts[0].y;
        for (int i = 1; i < pts.length; i += 1) {
            float x = pts[i].x, y = pts[i].y;
            if (x < left) left = x;
            if (x > right) right = x;
            if (y < top) top = y;
            if (y > bottom) bottom = y;
        }
        if (accum == null)
            accum = new RectF();
        accum.set(left, top, right, bottom);
        return accum;
    }

    /**
     * Every slot is filled so set and mapPoints can write into the elements.
     */
    public static FloatPoint[] newArray(int n) {
        FloatPoint[] result = new FloatPoint[n];
        for (int i = 0; i < n; i++) {
            result[i] = new FloatPoint();
        }
        return result;
    }

    public String toString() {
        return "(" + Float.toString(x) + "," + Float.toString(y) + ")";
    }

}
