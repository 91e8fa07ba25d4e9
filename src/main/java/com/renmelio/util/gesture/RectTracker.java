/*
 * Tracks a quadrilateral that the finger reshapes, with ScaleTracker doing the touch bookkeeping.
 * onTouch picks a handle through indexAt before ScaleTracker sees the event. ScaleTracker then
 * calls computeDelta on matching moves, which either defers to the body's pan, scale and turn or
 * builds a corner delta through moveCorner. applyDelta maps the handles, then passes the delta on
 * to the listener. The tracker subclasses override moveCorner alone.
 */
package com.renmelio.util.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.renmelio.util.Dimens;
import com.renmelio.util.FloatPoint;
import com.renmelio.util.Trans2D;

/**
 * Four corner handles in view pixels, in the order left-top, right-top, right-bottom, left-bottom.
 * One finger on a corner moves that corner alone (a homography), one finger on the body moves the
 * whole, and two fingers move, turn and scale it. Each step maps the handles and is then reported.
 */
public class RectTracker extends ScaleTracker {
    /** Index of the body, the inside of the handles away from any corner. */
    public static final int BODY = 8;

    /**
     * Live state: getHandles returns this very array, and every applyDelta maps it in place.
     */
    protected final FloatPoint[] handles = FloatPoint.newArray(4);
    /**
     * A scratch copy of the handles with the dragged corner shifted, reused on every move.
     */
    private final FloatPoint[] moved = FloatPoint.newArray(4);
    protected final float radius;
    protected int selected = -1;
    private final Paint linePaint = new Paint(), handlePaint = new Paint();
    private final Path path = new Path();

    public RectTracker(Context context) {
        // Flags 7 give the body every mode ScaleTracker has: a one-finger pan, and a two-finger
        // pan, scale and turn.
        super(context, 7);
        // radius is a corner's touch reach in indexAt; the drawn dots use half of it.
        radius = Dimens.getTileSize(context) / 2;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Dimens.getSmallSize(context));
        linePaint.setARGB(255, 255, 255, 255);
        linePaint.setAntiAlias(true);
        handlePaint.setARGB(192, 160, 160, 160);
        handlePaint.setAntiAlias(true);
    }

    public void transformHandles(Matrix m) {
        FloatPoint.mapPoints(handles, m);
    }

    public void transformRect(float left, float top, float right, float bottom, Matrix m) {
        FloatPoint.setRectPoints(left, top, right, bottom, handles);
        transformHandles(m);
    }

    public void setTransform(Rect bounds, Matrix m) {
        transformRect(bounds.left, bounds.top, bounds.right, bounds.bottom, m);
    }

    /**
     * Copies values, so the caller's points stay separate from the handles; points must hold at
     * least four entries.
     */
    public void setHandles(FloatPoint[] points) {
        for (int i = 0; i < 4; i++) {
            handles[i].set(points[i]);
        }
    }

    public FloatPoint[] getHandles() {
        return handles;
    }

    public void draw(Canvas canvas) {
        path.rewind();
        // Starting at the last corner and then visiting all four closes the outline without
        // Path.close.
        path.moveTo(handles[3].x, handles[3].y);
        for (FloatPoint p : handles) {
            path.lineTo(p.x, p.y);
        }
        canvas.drawPath(path, linePaint);
        for (FloatPoint p : handles) {
            canvas.drawCircle(p.x, p.y, radius / 2, handlePaint);
        }
    }

    /**
     * A corner within radius of the point (the nearest if several), else BODY inside the handles,
     * else -1.
     */
    public int indexAt(FloatPoint pt) {
        int index = -1;
        float best = radius;
        for (int i = 0; i < 4; i++) {
            float d = handles[i].distanceTo(pt);
            // <= lets a later corner win a tie, and a touch exactly radius away still counts.
            // Example: a touch equally near corners 1 and 2 gives 2.
            if (d <= best) {
                best = d;
                index = i;
            }
        }
        // The body is tested only when no corner is within reach.
        if (index == -1 && FloatPoint.isInsideConvex(handles, pt)) {
            index = BODY;
        }
        return index;
    }

    public boolean hitTest(FloatPoint pt) {
        return indexAt(pt) != -1;
    }

    public boolean containsPoint(float x, float y) {
        return hitTest(new FloatPoint(x, y));
    }

    /** The handle being dragged, -1 when none. */
    public int getSelectedIndex() {
        return selected;
    }

    /** 0 while idle, else the number of fingers driving the drag (1 or 2). */
    public int getMode() {
        return selected == -1 ? 0 : Math.min(pointers, 2);
    }

    /**
     * The handle is picked by the first event of a gesture, which is not always a down: a caller
     * may hand over a gesture that is already under way.
     */
    @Override
    public void onTouch(MotionEvent event) {
        // pointers is read before super updates it. Its value 0 also catches a gesture handed over
        // without its down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || pointers == 0) {
            selected = indexAt(new FloatPoint(event.getX(), event.getY()));
        }
        super.onTouch(event);
        // After an up or cancel, super has set pointers to 0, so the selection ends with the
        // gesture.
        if (pointers == 0) {
            selected = -1;
        }
    }

    @Override
    protected boolean computeDelta(int n, MotionEvent event, Matrix out) {
        // A gesture that began off the tracker yields no delta, so nothing moves.
        if (selected == -1) {
            return false;
        }
        if (n == 2) {
            // After a pinch the finger left down moves the body, not the corner first touched.
            selected = BODY;
        }
        if (selected == BODY) {
            return super.computeDelta(n, event, out);
        }
        for (int i = 0; i < 4; i++) {
            moved[i].set(handles[i]);
        }
        // Example: corner 2 at (100,100), with the finger last at (105,98) and now at (110,100).
        // moved[2] becomes (105,102) and the other corners equal the handles.
        moved[selected].x += event.getX() - last[0];
        moved[selected].y += event.getY() - last[1];
        return moveCorner(selected, handles, moved, out);
    }

    /**
     * Gives the delta taking from to to, where only corner index differs. False leaves the
     * handles where they are.
     */
    protected boolean moveCorner(int index, FloatPoint[] from, FloatPoint[] to, Matrix out) {
        return Trans2D.findHomography(from, to, out);
    }

    @Override
    protected void applyDelta(Matrix delta) {
        // Handles are mapped before the listener runs, so a listener reading getHandles sees the
        // new corners.
        transformHandles(delta);
        super.applyDelta(delta);
    }
}
