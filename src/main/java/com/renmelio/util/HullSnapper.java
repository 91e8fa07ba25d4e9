/*
 * Measures the edges of a bitmap's bounds and convex hull after they are mapped through a Matrix.
 * setImage stores the bounds and hull points, and each query first calls refresh to rebuild quad,
 * hull and tolerance from them. minAngle and maxEdgeAngle reduce the long edges to one smallest
 * folded angle, and collectGuides turns nearly level or upright edges into guide coordinates. The
 * buffers and mapped arrays are fields overwritten by every call, so setImage should come before
 * any query; without it the bounds stay an empty rectangle.
 */
package com.renmelio.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.renmelio.Raster;

import java.util.List;

public class HullSnapper {
    private Rect bounds = new Rect();
    // The convex hull of the input image, in original (unmapped) coordinates.
    private Point[] hullPoints = null;
    // Edges shorter than this are ignored; a fifth of the longest mapped edge.
    private float tolerance;
    private float[] cornerBuffer = new float[8];
    private float[] hullBuffer = null;
    private FloatPoint[] quad = new FloatPoint[4];
    private FloatPoint[] hull = null;

    /**
     * Refreshes the mapped geometry, then keeps the smallest folded angle over quad and hull edges
     * that are at least tolerance long and above 0.1 degree. The result starts at pi/2, so pi/2
     * comes back when every edge is skipped.
     */
    private float minEdgeAngle(Matrix tx, boolean fromVertical) {
        refresh(tx);

        float result = (float)Math.PI / 2;

        for (int i = 0; i < 4; i++) {
            FloatPoint v0 = quad[i];
            FloatPoint v1 = quad[(i + 1) % 4];
            if (v0.distanceTo(v1) < tolerance)
                continue;
            float angle = edgeAngle(v0, v1, fromVertical);
            // 0.1 degree in radians
            if (angle <= 0.0017453292f)
                continue;
            if (angle < result)
                result = angle;
        }

        if (hull != null) {
            for (int i = 0; i < hull.length; i++) {
                FloatPoint v0 = hull[i];
                FloatPoint v1 = hull[(i + 1) % hull.length];
                if (v0.distanceTo(v1) < tolerance)
                    continue;
                float angle = edgeAngle(v0, v1, fromVertical);
                if (angle <= 0.0017453292f)
                    continue;
                if (angle < result)
                    result = angle;
            }
        }


        return result;
    }

    /** Computes the angle of a given edge relative to an axis, folded into
     *  the range [0, pi/2].
     */
    static private float edgeAngle(FloatPoint v0, FloatPoint v1, boolean fromVertical) {
        float dx = v1.x - v0.x;
        float dy = v1.y - v0.y;
        float theta = (float)Math.atan2(dy, dx);
        // atan2 gives (-pi, pi]. Adding pi to negatives and sending pi to 0 folds both directions
        // of an edge into [0, pi), e.g. -45 degrees becomes 135.
        if (theta < 0)
            theta += (float)Math.PI;
        else if (theta == (float)Math.PI) {
            theta = 0;
        }

        // An edge at 120 degrees yields 30, a vertical one stays at pi/2 and a horizontal one
        // gives 0.
        if (fromVertical) {
            if (theta > (float)Math.PI / 2)
                theta -= (float)Math.PI / 2;
        } else {
            // 30 degrees yields 60, 150 degrees yields 30, a horizontal edge gives pi/2 and a
            // vertical one 0.
            if (theta <= (float)Math.PI / 2)
                theta = (float)Math.PI / 2 - theta;
            else {
                theta = (float)Math.PI - theta;
            }
        }

        return theta;
    }

    private void addUnique(List<Float> data, float value) {
        for (Float t: data) {
            // t is unboxed and compared exactly, so two values that differ by any rounding are
            // both kept.
            if (t == value) {
                return;
            }
        }
        data.add(value);
    }

    private boolean alignedY(FloatPoint v0, FloatPoint v1, float threshold) {
        return v0.y >= v1.y - threshold && v0.y <= v1.y + threshold;
    }

    private boolean alignedX(FloatPoint v0, FloatPoint v1, float threshold) {
        return v0.x >= v1.x - threshold && v0.x <= v1.x + threshold;
    }

    /**
     * The corners and hull are mapped through tx before lengths are measured, so tolerance depends
     * on the transform, e.g. 100 by 40 bounds under identity with no hull give 100 / 5 = 20.
     */
    private void refresh(Matrix tx) {
        cornerBuffer = GeometryConverter.rectToArray(bounds, float[].class, cornerBuffer);
        tx.mapPoints(cornerBuffer);
        quad = GeometryConverter.arrayToPoints(cornerBuffer, FloatPoint.class, quad);
        if (hullPoints != null) {
            hullBuffer = GeometryConverter.pointsToArray(hullPoints, float[].class, hullBuffer);
            tx.mapPoints(hullBuffer);
            hull = GeometryConverter.arrayToPoints(hullBuffer, FloatPoint.class, hull);
        } else {
            hull = null;
        }
        float maxDimension = 0;
        for (int i = 0; i < 4; i++) {
            float d = quad[i].distanceTo(quad[(i + 1) % 4]);
            if (d > maxDimension) {
                maxDimension = d;
            }
        }
        if (hull != null) {
            for (int i = 0; i < hull.length; i++) {
                float d = hull[i].distanceTo(hull[(i + 1) % hull.length]);
                if (d > maxDimension) {
                    maxDimension = d;
                }
            }
        }
        tolerance = maxDimension / 5;
    }

    /** Returns the negated smallest non-trivial edge angle, in radians, of the
     *  image bounds and hull after application of the given transform.
     */
    public float maxEdgeAngle(Matrix tx) {
        return -minEdgeAngle(tx, true);
    }

    public float minAngle(Matrix tx) {
        return minEdgeAngle(tx, false);
    }

    /**
     * The int array returned by Raster.convexHull is converted into hullPoints, and the previous
     * array is handed to the converter.
     */
    public void setImage(Bitmap bm) {
        bounds.set(0, 0, bm.getWidth(), bm.getHeight());

        int[] hullPoints = Raster.convexHull(bm);
        this.hullPoints = GeometryConverter.arrayToPoints(hullPoints, Point.class, this.hullPoints);
    }

    /**
     * For every quad and hull edge at least tolerance long, the edge's mean y goes to hGuides when
     * its ends lie within threshold vertically, and its mean x goes to vGuides when they lie
     * within threshold horizontally. Equal values are added only once.
     */
    public void collectGuides(Matrix tx, List<Float> hGuides, List<Float> vGuides) {
        hGuides.clear();
        vGuides.clear();

        refresh(tx);

        for (int i = 0; i < 4; i++) {
            FloatPoint v0 = quad[i];
            FloatPoint v1 = quad[(i + 1) % 4];
            float distance = v0.distanceTo(v1);
            if (distance < tolerance)
                continue;
            // Since distance is at least tolerance and tolerance is a fifth of the longest edge,
            // threshold runs from 0.01 to 0.05, e.g. the longest edge gets 5 * 0.01 = 0.05.
            float threshold = distance / tolerance * 0.01f;

            if (alignedY(v0, v1, threshold))
                addUnique(hGuides, 0.5f * (v0.y + v1.y));
            if (alignedX(v0, v1, threshold))
                addUnique(vGuides, 0.5f * (v0.x + v1.x));
        }

        if (hull != null) {
            for (int i = 0; i < hull.length; i++) {
                FloatPoint v0 = hull[i];
                FloatPoint v1 = hull[(i + 1) % hull.length];
                float distance = v0.distanceTo(v1);
                if (distance < tolerance)
                    continue;
                float threshold = distance / tolerance * 0.01f;

                if (alignedY(v0, v1, threshold))
                    addUnique(hGuides, 0.5f * (v0.y + v1.y));
                if (alignedX(v0, v1, threshold))
                    addUnique(vGuides, 0.5f * (v0.x + v1.x));
            }
        }
    }
}
