/*
 * ScaleTracker.applyDelta calls this once per reported move, passing a Matrix that it reuses.
 */
package com.renmelio.util.gesture;

import android.graphics.Matrix;

/**
 * Receives one gesture step per touch event, as a delta in view-pixel coordinates. Callers concat
 * it onto their own matrices.
 */
public interface TransformListener {
    void onTransform(Matrix delta);
}
