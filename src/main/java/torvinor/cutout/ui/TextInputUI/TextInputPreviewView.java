/*
 * Draws a scaled preview of the text as rendered with the settings of the hosting
 * TextInputActivity. It reads that activity's revision counter and renders the bitmap again only
 * when the counter moves. The bitmap is cached between draws and recycled when the view is
 * detached.
 */
package torvinor.cutout.ui.TextInputUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.renmelio.util.Trans2D;

public class TextInputPreviewView extends View {
    /**
     * Starts at -1, and cachedBitmap starts null, so the first draw always renders.
     */
    private int revision = -1;
    private Bitmap cachedBitmap = null;
    private Matrix matrix = new Matrix();

    public TextInputPreviewView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Casts its context, so the view only works inside a TextInputActivity.
        TextInputActivity ti = (TextInputActivity)getContext();
        if (cachedBitmap == null || revision != ti.revision) {
            // The pixel budget is a quarter of the view area. Example: an 800 × 600 view passes
            // 120000. The old bitmap is passed to the renderer as well.
            cachedBitmap = torvinor.cutout.TextRenderer.renderTextWithOptions(ti.getEditorText(),
                    ti.getSettings(), 0, getWidth()*getHeight()/4, cachedBitmap);

            revision = ti.revision;
        }

        if (cachedBitmap != null) {
            // Fits the bitmap centered in the view at a 0.7 scale factor.
            Trans2D.setCenteredScale(
                    cachedBitmap.getWidth(), cachedBitmap.getHeight(),
                    getWidth(), getHeight(), 0.7f, matrix);
            canvas.drawBitmap(cachedBitmap, matrix, null);
        }
    }
}
