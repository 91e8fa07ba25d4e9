package torvinor.cutout.ui.BorderDecoUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renmelio.ui.TiledBackground;
import com.renmelio.util.Trans2D;
import com.renmelio.util.gesture.ScaleTracker;
import com.renmelio.util.gesture.TransformListener;

import torvinor.cutout.Palette;

/**
 * The main image view of the border decorating page. Draws image and overlays, takes care of
 * zooming, scrolling and gesture handling.
 * 
 */
public class BorderDecoView extends View {
	// gesture handling
	private ScaleTracker gestureHelper;

	// main images
	private Matrix transform = new Matrix();	
	private int bitmapWidth = 0, bitmapHeight = 0;

	// background
	private TiledBackground background;
	
	// drawing tools
	private Paint paint;
	
	
	/**
	 * Constructor -- used when inflated from an xml file.
	 * 
	 * @param context
	 * @param attrs
	 */
	public BorderDecoView(Context context, AttributeSet attrs) {
		// The context is cast to BorderDecoActivity in onDraw, so this view must only be inflated
		// inside that activity.
		super(context, attrs);

		setBackgroundColor(Color.TRANSPARENT);

		gestureHelper = new ScaleTracker(context, 3);
		gestureHelper.setListener(new TransformListener() {

			// postConcat applies each gesture step after the current transform, so pinch and pan
			// act in screen space.
			@Override
			public void onTransform(Matrix m) {
				transform.postConcat(m);
			}			
		});

		background = new TiledBackground();
		background.setColors(Palette.whiteColors[0], Palette.panelColors[0]);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

	}
	
	/**
	 * Refits only when the bitmap size differs from the cached one. If the view has no size yet,
	 * it returns before updating the cache, so the next draw tries again.
	 */
	private void fitBitmap(Bitmap b, Matrix m) {
		if (b != null) {
			final int W = getWidth();
			final int H = getHeight();
			if (W == 0 || H == 0)
				return;
			
			final int w = b.getWidth(), h = b.getHeight();
			if (w != bitmapWidth || h != bitmapHeight) {
				bitmapWidth = w;
				bitmapHeight = h;				
				
				RectF srcRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
				RectF dstRect = new RectF(0, 0, W, H);
				Trans2D.setRectFitWithScale(srcRect, dstRect, 0.7f, m);
			} 
		} 
	}
	
	private boolean isSizeChanged(Bitmap b) {
		return (b != null && (b.getWidth() != bitmapWidth || b.getHeight() != bitmapHeight));
	}
		
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// onDraw does not recreate the background, so it is not usable once released.
		if (background != null) {
			background.release();
			background = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		background.draw(canvas, 0, 0, getWidth(), getHeight());
		
		BorderDecoActivity activity = (BorderDecoActivity) getContext();
		Bitmap previewBitmap;
		if (activity.imageBitmap != null) {
			if (isSizeChanged(activity.imageBitmap)) {
				// since the image size is changed, match the image displaying rectangle.
				fitBitmap(activity.imageBitmap, transform);
			}
			previewBitmap = activity.previewBitmap;
			if (previewBitmap != null) {
				// With an offset of 100 the preview is drawn unshifted. Other values move it
				// against the image bitmap in bitmap pixels.
				final int px = 100 - activity.getXOffset();
				final int py = 100 - activity.getYOffset();
				final int alpha = activity.getOpacityAlpha();
				if (alpha != 255)
					paint.setAlpha(alpha);
				// The pre-translate is undone right after drawing, so the shared transform is left
				// unchanged for the image bitmap.
				transform.preTranslate(-px, -py);
				canvas.drawBitmap(previewBitmap, transform, paint);
				transform.preTranslate(px, py);
				// Restore full opacity so the image bitmap is not drawn with the preview's alpha.
				if (alpha != 255)
					paint.setAlpha(255);
			}
			canvas.drawBitmap(activity.imageBitmap, transform, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The listener mutates transform, so every touch event triggers a redraw.
		gestureHelper.onTouch(event);
		invalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	

}
