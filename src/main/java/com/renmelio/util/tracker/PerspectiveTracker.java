/*
 * Adds nothing to RectTracker but the Tracker interface, so corner drags use its default
 * moveCorner.
 */
package com.renmelio.util.tracker;

import android.content.Context;

import com.renmelio.util.gesture.RectTracker;

/**
 * A corner drag moves that corner alone, through a homography.
 */
public class PerspectiveTracker extends RectTracker implements Tracker {
    public PerspectiveTracker(Context context) {
        super(context);
    }
}
