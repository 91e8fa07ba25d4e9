/*
 * Holds one object to preview: its source image path, an optional transform matrix and an optional
 * color filter. A hash of all three is computed once in the constructor and serves as the key for
 * ImportActivity's thumbnail cache and job queue. render loads the source, fits the transformed
 * image into a w by h bitmap and applies the filter.
 */
package torvinor.cutout.ui.ImportUI;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renmelio.Raster;
import com.renmelio.util.ColorFilterWrapper;
import com.renmelio.util.MatrixUtils;
import com.renmelio.util.RectHelper;
import com.renmelio.util.Trans2D;

public class ObjectThumbnail {
    String path; // source image path
    Matrix transform;
    ColorFilterWrapper colorFilter;
    private int hash;

    ObjectThumbnail(String path, Matrix transform, ColorFilterWrapper colorFilter) {
        this.path = path;
        this.transform = transform;
        this.colorFilter = colorFilter;
        this.hash = computeHash();
    }

    /**
     * The parts are combined with XOR and null parts add nothing, so with all three null the hash
     * is 0. The value is not recomputed if the fields change later.
     */
    private int computeHash() {
        int hash = 0;
        if(path != null)
            hash ^= path.hashCode();
        if(transform != null)
            hash ^= MatrixUtils.crcMatrix(transform);
        if(colorFilter != null)
            hash ^= colorFilter.hashCode();
        return hash;
    }
    @Override
    public int hashCode() {
        return this.hash;
    }

    Bitmap render(int w, int h) {
        Bitmap bitmap = null;
        // A zero width or height returns null without loading the source.
        if(w != 0 && h != 0) {
            Bitmap sourceBitmap = null;
            try {
                sourceBitmap = Raster.loadBitmap(path);
                if (sourceBitmap == null)
                    throw new RuntimeException("can not load " + path);
                RectF rect = new RectF();
                // rect receives the source bounds as mapped by transform. An empty rect aborts the
                // render, because nothing would be visible.
                RectHelper.mapBitmapBoundsInto(sourceBitmap, transform, rect);
                if (rect.isEmpty())
                    throw new RuntimeException("bitmap rect is empty");
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(0);
                RectF viewRect = new RectF(0, 0, w, h);
                Matrix m = new Matrix();
                // m maps those bounds into the view rect with a 0.95 scale; preConcat then makes
                // the object's own transform apply first to the source pixels.
                Trans2D.setRectFitWithScale(rect, viewRect, 0.95f, m);
                m.preConcat(transform);
                Paint paint = new Paint();
                if (colorFilter != null) {
                    paint.setColorFilter(colorFilter.getColorFilter());
                }
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(sourceBitmap, m, paint);
            }
            catch (RuntimeException e) {
                e.printStackTrace();
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            if(sourceBitmap != null)
                sourceBitmap.recycle();
        }
        return bitmap;
    }
}
