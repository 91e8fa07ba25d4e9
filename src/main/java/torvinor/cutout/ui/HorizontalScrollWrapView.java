package torvinor.cutout.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.HorizontalScrollView;

/** HorizontalScrollView that shrinks its width to wrap a single child,
  * and resets its scroll position after being attached to a window.
  */
public class HorizontalScrollWrapView extends HorizontalScrollView {

    /**
     * Set on every attach and consumed by the first layout that follows, so the reset runs once
     * per attach.
     */
    private boolean pendingScrollReset = false;

    public HorizontalScrollWrapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        pendingScrollReset = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // reset the scroll position once, on the first layout after being attached
        if(pendingScrollReset) {
            pendingScrollReset = false;

            // This runs after super.onLayout, so it is the last scroll change in the pass. The
            // scroll is changed only when it is off zero.
            if (getScrollX() != 0) {
                Log.d("HorizontalScrollWrapV", "onLayout, scrollX=0 " + this);
                scrollTo(0, getScrollY());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredWidth  = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        final int childCount = getChildCount();

        // The width only ever shrinks. With no child it is 0. With one child of width 300 and
        // padding 8 + 8 it is 316. With more children the measured width is kept.
        int wrapWidth = childCount == 0 ? 0 :
                        childCount == 1 ? getChildAt(0).getMeasuredWidth() + getPaddingLeft() + getPaddingRight() : measuredWidth;

        if(wrapWidth < measuredWidth)
            setMeasuredDimension(wrapWidth, measuredHeight);
    }

}
