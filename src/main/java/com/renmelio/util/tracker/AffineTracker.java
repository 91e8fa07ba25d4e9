/*
 * Overrides only moveCorner, fitting an affine map to three corners instead of RectTracker's
 * homography to four.
 */
package com.renmelio.util.tracker;

import android.content.Context;
import android.graphics.Matrix;

import com.renmelio.util.FloatPoint;
import com.renmelio.util.Trans2D;
import com.renmelio.util.gesture.RectTracker;

/**
 * A corner drag keeps its two neighbours in place, so the opposite corner moves the other way
 * and a parallelogram stays one.
 */
public class AffineTracker extends RectTracker implements Tracker {
    private final FloatPoint[] src = new FloatPoint[3], dst = new FloatPoint[3];

    public AffineTracker(Context context) {
        super(context);
    }

    @Override
    protected boolean moveCorner(int index, FloatPoint[] from, FloatPoint[] to, Matrix out) {
        for (int i = 0; i < 3; i++) {
            // Picks the corners before, at and after index; for index 0 these are 3, 0 and 1. From
            // and to differ only at index, so the map fixes the other two.
            src[i] = from[(index + 3 + i) % 4];
            dst[i] = to[(index + 3 + i) % 4];
        }
        return Trans2D.findAffine(src, dst, out);
    }
}
