/*
 * Keeps the last positions of up to two fingers and turns each move since then into a delta for
 * the listener. onTouch drives the cycle: it asks computeDelta for a matrix, hands it to
 * applyDelta, then records the fingers for the next event. Subclasses hook into computeDelta and
 * applyDelta.
 */
package com.renmelio.util.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.renmelio.util.FloatPoint;
import com.renmelio.util.Trans2D;

/**
 * Turns touches into per-event delta matrices in view pixels. One finger pans when flags has bit
 * 1; two fingers give Trans2D.setPointsTransform(flags, ...) of their old and new positions, so 3
 * pans and scales about the pinch focus, and 7 turns as well.
 */
public class ScaleTracker {
    protected TransformListener listener = null;
    protected final int flags;
    /** Fingers down, 0 between gestures. */
    protected int pointers = 0;
    /** Positions of the first two fingers at the previous event. */
    protected final float[] last = new float[4];
    private int lastCount = 0;
    /**
     * The same Matrix is passed to the listener each time and overwritten on the next move, so a
     * listener that keeps it must copy it.
     */
    private final Matrix delta = new Matrix();
    private final FloatPoint p1 = new FloatPoint(), p2 = new FloatPoint();
    private final FloatPoint p3 = new FloatPoint(), p4 = new FloatPoint();

    public ScaleTracker(Context context, int flags) {
        this.flags = flags;
    }

    public void setListener(TransformListener listener) {
        this.listener = listener;
    }

    public int pointerCount() {
        return pointers;
    }

    /**
     * A move reports a delta only when the finger count matches the previous event, so a finger
     * going down or up never makes a jump.
     */
    public void onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // A third finger or more is ignored; only the first two count.
        int n = Math.min(event.getPointerCount(), 2);
        if (action == MotionEvent.ACTION_MOVE && n == lastCount && computeDelta(n, event, delta)) {
            applyDelta(delta);
        }
        // The finger going up is left out, so the next event's indices line up with last.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        boolean ended = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        lastCount = 0;
        // Example: two fingers down, and the first lifts (POINTER_UP at index 0). The second
        // finger's position goes to last[0] and last[1], lastCount becomes 1 and pointers 1, so
        // the next one-finger move continues from it without a jump.
        for (int i = 0; !ended && i < event.getPointerCount() && lastCount < 2; i++) {
            if (i != skip) {
                last[lastCount * 2] = event.getX(i);
                last[lastCount * 2 + 1] = event.getY(i);
                lastCount++;
            }
        }
        // Counts every finger still down, including a third, less the one lifting.
        pointers = ended ? 0 : event.getPointerCount() - (skip >= 0 ? 1 : 0);
    }

    protected boolean computeDelta(int n, MotionEvent event, Matrix out) {
        if (n == 1) {
            if ((flags & 1) == 0) {
                return false;
            }
            // Example: last at (10,20) and the finger now at (13,18) give translate(3,-2).
            out.setTranslate(event.getX() - last[0], event.getY() - last[1]);
        } else {
            p1.set(last[0], last[1]);
            p2.set(last[2], last[3]);
            // Pointer indices 0 and 1 line up with last, because onTouch stored the fingers in
            // that order.
            p3.set(event.getX(0), event.getY(0));
            p4.set(event.getX(1), event.getY(1));
            Trans2D.setPointsTransform(flags, p1, p2, p3, p4, out);
        }
        return true;
    }

    protected void applyDelta(Matrix delta) {
        if (listener != null) {
            listener.onTransform(delta);
        }
    }
}
