/*
 * Overrides only moveCorner, building the delta from the handles' centroid and the dragged corner
 * before and after the move.
 */
package com.renmelio.util.tracker;

import android.content.Context;
import android.graphics.Matrix;

import com.renmelio.util.FloatPoint;
import com.renmelio.util.Trans2D;
import com.renmelio.util.gesture.RectTracker;

/**
 * A corner drag turns and scales the whole about the centre of the handles, so the shape stays
 * similar.
 */
public class RotatingRectTracker extends RectTracker implements Tracker {
    private final FloatPoint center = new FloatPoint();

    public RotatingRectTracker(Context context) {
        super(context);
    }

    @Override
    protected boolean moveCorner(int index, FloatPoint[] from, FloatPoint[] to, Matrix out) {
        // The centroid comes from the handles before the move and is passed as both centres. This
        // override always reports success.
        FloatPoint.centroidInto(from, center);
        Trans2D.setSimilarity(center, from[index], center, to[index], out);
        return true;
    }
}
