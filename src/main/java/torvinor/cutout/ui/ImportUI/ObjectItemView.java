/*
 * Draws one square grid cell: a shared checkerboard background, a translucent highlight when the
 * cell is selected, and then the object's thumbnail taken from the owning ImportActivity, which
 * must be the view's context. A null thumbnail leaves only the background; the cell is drawn again
 * when the adapter notifies that data changed.
 */
package torvinor.cutout.ui.ImportUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.renmelio.Raster;

class ObjectItemView extends View {
    static String tag = "ItemView";
    /**
     * Both statics are shared by every cell. The checkerboard is rebuilt whenever a cell of
     * another size draws, and ObjectsAdapter.clear recycles it.
     */
    static Bitmap checkerBitmap = null;
    static Paint selectPaint = null;
    ObjectThumbnail item;
    private boolean selected = false;


    public ObjectItemView(Context context) {
        super(context);
        if (selectPaint == null) {
            selectPaint = new Paint();
            selectPaint.setColor(0xff00c0ff);
            selectPaint.setAlpha(192);
        }
    }
    private void ensureCheckerBoard(int w, int h) {
        // A checkerboard of a different size is recycled and replaced, so cells of one size reuse
        // the same bitmap.
        if(checkerBitmap != null && (checkerBitmap.getWidth() != w || checkerBitmap.getHeight() != h)) {
            checkerBitmap.recycle();
            checkerBitmap = null;
        }
        if(checkerBitmap == null) {
            checkerBitmap = Raster.checkerBoard(w, h, 0xffffffff, 0xffd0d0d0, null);
        }
    }
    public void setItem(ObjectThumbnail item) {
        this.item = item;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        ImportActivity activity = (ImportActivity)getContext();
        ensureCheckerBoard(w, h);
        if(checkerBitmap != null)
            canvas.drawBitmap(checkerBitmap, 0, 0, null);
        if(selected) {
            canvas.drawRect(0, 0, w, h, selectPaint);
        }
        // This returns null while the render is still queued, and the render is queued at the
        // cell's current width and height.
        Bitmap bitmap = activity.getThumbnail(item, w, h);
        if(bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        super.onMeasure(wMeasureSpec, hMeasureSpec);
        // The height is forced to equal the measured width, so every cell is square.
        int size = View.MeasureSpec.getSize(wMeasureSpec);
        setMeasuredDimension(size, size);
    }
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }
}
