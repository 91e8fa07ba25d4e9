/*
 * Builds square white-on-transparent thumbnails from an array of shape path strings, hands them to
 * the inherited bitmap list, then lays out the items and selects the first. The side length comes
 * from the height of the ic_border_solid drawable, decoded once and kept in a static field.
 */
package torvinor.cutout.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.renmelio.ui.BitmapListView;
import com.renmelio.util.BitmapUtils;
import com.renmelio.util.BorderShapes;
import com.renmelio.util.Trans2D;

import torvinor.cutout.R;

public class ShapeListView extends BitmapListView {

    //--------------------------------------------------------------------------
    // Constructor

    public ShapeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //--------------------------------------------------------------------------
    // Methods

    static int cachedHeight = 0;
    /**
     * A value of 0 means not yet measured, so the first call decodes the drawable, stores its
     * height and recycles the bitmap at once, since only its size is needed; later calls from any
     * instance return the stored value.
     */
    private int getDefaultHeight() {
        if(cachedHeight != 0) {
            return cachedHeight;
        } else {
            Bitmap iconBitmap = BitmapUtils.decodeResource(getContext(), R.drawable.ic_border_solid);
            cachedHeight = iconBitmap.getHeight();
            iconBitmap.recycle();
            return cachedHeight;
        }
    }

    /** Create a thumbnail for each of the given shape paths and show them in the list */
    public void loadShapes(String[] svgPaths) {
        int desiredSize = getDefaultHeight();

        final RectF shapeRect  = new RectF();
        final RectF destRect   = new RectF(0, 0, desiredSize, desiredSize);
        final Matrix fitMatrix = new Matrix(); // the matrix to fit the shape inside the thumbnail

        // create a paint to draw the shape
        Paint pshape = new Paint();
        pshape.setStyle(Paint.Style.FILL);
        pshape.setColor(0xffffffff);

        // Starts as null and is passed back to appendShape on each pass; the path it returns is
        // the one measured and drawn for that thumbnail.
        Path shapePath = null;

        for(int i=0; i < svgPaths.length; i++) {
            shapePath = BorderShapes.appendShape(svgPaths[i], shapePath);
            shapePath.computeBounds(shapeRect, true);
            // Maps the path bounds into the square destRect with a 0.7 factor; one matrix is
            // reused and overwritten for every shape.
            Trans2D.setRectFitWithScale(shapeRect, destRect, 0.7f, fitMatrix);

            // create the thumbnail image for this shape
            Bitmap shapeBitmap = Bitmap.createBitmap(desiredSize, desiredSize, Bitmap.Config.ARGB_8888);
            // Clears every pixel to fully transparent, so only the white shape shows in the list.
            shapeBitmap.eraseColor(0);
            Canvas canvas = new Canvas(shapeBitmap);
            canvas.setMatrix(fitMatrix);
            canvas.drawPath(shapePath, pshape);

            addBitmap(shapeBitmap);
        }

        // Runs even when svgPaths is empty; in that case no bitmaps are added before the layout
        // and the selection of index 0.
        layoutItems();
        setIndex(0);
    }
}
