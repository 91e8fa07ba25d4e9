/*
 * Lets callers treat AffineTracker, PerspectiveTracker and RotatingRectTracker as one type. Each
 * takes every method here from RectTracker and ScaleTracker, and they differ only in how a corner
 * drag becomes a delta.
 */
package com.renmelio.util.tracker;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.renmelio.util.FloatPoint;
import com.renmelio.util.gesture.TransformListener;

/**
 * Four corner handles in view pixels that the finger drags; each drag step is reported to the
 * listener as a delta matrix in view pixels. Index 0-3 is a corner, 8 the body, -1 nothing.
 */
public interface Tracker {
    void draw(Canvas canvas);

    void onTouch(MotionEvent event);

    void setListener(TransformListener listener);

    /** Copies the four points. */
    void setHandles(FloatPoint[] handles);

    FloatPoint[] getHandles();

    boolean hitTest(FloatPoint pt);

    /** The index being dragged, -1 when none. */
    int getSelectedIndex();

    int indexAt(FloatPoint pt);

    /** 0 while idle. */
    int getMode();

    /** Fingers down on the tracker, 0 between gestures. */
    int pointerCount();
}
