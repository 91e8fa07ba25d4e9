/*
 * Wraps a single ad view in a ViewGroup. The listener, size and unit id accessors read from and
 * write to viewState, while onMeasure and onLayout size and centre the first child. Children after
 * the first are neither measured nor laid out. While no visible child exists, the size returned by
 * getAdSize decides how much room the view asks for.
 */
package com.google.android.gms.ads.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.a.hp;
import com.google.android.gms.a.on;
import com.google.android.gms.a.sr;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Lays out and sizes its first child, or, with no visible child, the two values read from
 * getAdSize().
 */
@on
public final class SearchAdView extends ViewGroup {
    private hp viewState;

    public AdListener getAdListener() {
        return this.viewState.b();
    }

    public AdSize getAdSize() {
        return this.viewState.c();
    }

    public String getAdUnitId() {
        return this.viewState.e();
    }

    /**
     * Centres the first child only. Example: 320 wide with a 300-wide child gives left 10. The
     * division truncates, so an odd leftover goes to the right or bottom, and a child larger than
     * the view overhangs both sides.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        if (child != null && child.getVisibility() != GONE) {
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int childLeft = (r - l - width) / 2;
            int childTop = (b - t - height) / 2;
            child.layout(childLeft, childTop, width + childLeft, height + childTop);
        }
    }

    /**
     * A visible child is measured and wrapped. Otherwise the view reserves the two values taken
     * from the ad size, so it has a size before any child is added.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both start at 0, and the suggested minimums then raise them. Example: a 300 x 250 result
        // under an AT_MOST 320 width spec stays 300 wide; under EXACTLY 320 it becomes 320.
        int height = 0;
        int width = 0;
        View child = getChildAt(0);
        // A GONE child counts as no child, so a hidden ad still reserves the ad size.
        if (child == null || child.getVisibility() == GONE) {
            AdSize adSize;
            // A NullPointerException here is logged and treated as no size, giving 0 x 0 before
            // the minimums.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                sr.b("Unable to retrieve ad size.", e);
                adSize = null;
            }
            if (adSize != null) {
                Context context = getContext();
                // Converted with this view's context, so the pixels follow its display density.
                width = adSize.getWidthInPixels(context);
                height = adSize.getHeightInPixels(context);
            }
        } else {
            // measureChild passes this view's specs, less its padding, to the child.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        }
        // The suggested minimums act as a floor. resolveSize then lets an EXACTLY spec win and
        // caps the value under AT_MOST.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec), resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public void setAdListener(AdListener adListener) {
        this.viewState.a(adListener);
    }

    public void setAdSize(AdSize adSize) {
        // Always passes a one-element array holding just this size.
        this.viewState.a(new AdSize[]{adSize});
    }

    public void setAdUnitId(String adUnitId) {
        this.viewState.a(adUnitId);
    }

    protected SearchAdView() {
        super(null);
    }
}
