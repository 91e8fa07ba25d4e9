/*
 * Draws a thumbnail bitmap at a fixed size, optionally covered by a translucent white veil and
 * outlined by a border, as chosen by the bit flags passed to setThumbnail.
 */
package torvinor.cutout.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renmelio.util.Dimens;

import torvinor.cutout.Overlay;

public class OverlayThumbnailView extends View {

    private Bitmap bitmap;
    private int flags = 0;

    /**
     * Shared by every instance and created by the first constructor call; onDraw resets its style
     * and color before each use because one object serves both flags.
     */
    static Paint paint = null;

    public OverlayThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(paint == null) {
            paint = new Paint();
            paint.setStrokeWidth(Dimens.getLargeSize(getContext()));
        }
    }

    /** Set the main thumbnail image */
    public void setThumbnail(Bitmap bitmap, int flags) {
        this.bitmap = bitmap;
        this.flags  = flags;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, 0, 0, null);

            // flag 2: cover with a translucent white layer
            if((flags & 2) != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffffffff);
                // setAlpha must follow setColor, since setColor replaces the alpha; the result is
                // white at 128 of 255.
                paint.setAlpha(128);
                canvas.drawRect(0,0, bitmap.getWidth(), bitmap.getHeight(), paint);
            }

            // flag 1: draw a highlight border
            if((flags & 1) != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff00c0ff);
                paint.setAlpha(0xff);
                canvas.drawRect(0,0, bitmap.getWidth(), bitmap.getHeight(), paint);
            }
        }
    }

    /**
     * Ignores the measure specs and always takes its width and height from Overlay's checkerboard
     * size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context context = getContext();
        int width  = Overlay.getCheckerboardWidth(context);
        int height = Overlay.getCheckerboardHeight(context);
        setMeasuredDimension(width, height);
    }
}
