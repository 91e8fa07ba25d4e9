/*
 * Draws the host BlendActivity's two images, or its blend result, over a tiled background, reading
 * the activity's fields directly, so the view works only inside that activity. viewMatrix maps
 * image space to the screen and is applied after each image's own matrix. requestFit marks it for
 * refitting at the next draw to the union of both images' bounds at 0.9 scale. Transforms reported
 * by ScaleTracker are post-concatenated onto it, so gestures pan or zoom everything together.
 */
package torvinor.cutout.ui.BlendUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renmelio.ui.TiledBackground;
import com.renmelio.util.RectHelper;
import com.renmelio.util.Trans2D;
import com.renmelio.util.gesture.ScaleTracker;
import com.renmelio.util.gesture.TransformListener;

import torvinor.cutout.Palette;

public class BlendView extends View {
	Matrix viewMatrix = new Matrix();
	/**
	 * Set by requestFit and cleared in onDraw; the fit waits for a draw, when the view's size is
	 * known.
	 */
	boolean needsFit = true;

	public BlendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new ScaleTracker(context, 3);
		gestureDetector.setListener(new TransformListener() {
			@Override
			public void onTransform(Matrix matrix) {
				viewMatrix.postConcat(matrix);
				invalidate();
			}
		});

		background = new TiledBackground();
		background.setColors(Palette.whiteColors[0], Palette.panelColors[0]);
	}

	/**
	 * Uses the destination's bounds, joined with the source's when both exist; with no images the
	 * view matrix is reset to identity.
	 */
	private void updateFitMatrix() {
		BlendActivity a = (BlendActivity) getContext();
		RectF bounds = null;
		if (a.destImage != null) {
			bounds = new RectF();
			RectHelper.mapBitmapBoundsInto(a.destImage.getBitmap(),
					a.destMatrix, bounds);
		}
		if (a.srcImage != null) {
			if (bounds == null) {
				bounds = new RectF();
				RectHelper.mapBitmapBoundsInto(a.srcImage.getBitmap(),
						a.srcMatrix, bounds);
			} else {
				RectHelper.unionBitmapBounds(a.srcImage.getBitmap(),
						a.srcMatrix, bounds);
			}
		}
		if (bounds == null) {
			viewMatrix.reset();
		} else {
			Trans2D.setRectFitWithScale(bounds, new RectF(0, 0, getWidth(),
					getHeight()),.9f, viewMatrix);
		}
	}

	public void requestFit() {
		needsFit = true;
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The background is released and cleared when the view leaves the window.
		if (background != null) {
			background.release();
			background = null;
		}
	}
	TiledBackground background = null;

	Matrix drawMatrix = new Matrix();

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		background.draw(canvas, 0, 0, w, h);
		if (needsFit) {
			needsFit = false;
			updateFitMatrix();
		}
		BlendActivity a = (BlendActivity) getContext();
		if (a.showingResult) {
			if (a.resultBitmap != null) {
				// The result's own placement is applied first, then the shared view matrix,
				// matching how the unblended images are drawn.
				drawMatrix.set(a.resultMatrix);
				drawMatrix.postConcat(viewMatrix);
				canvas.drawBitmap(a.resultBitmap, drawMatrix, null);
			}
		} else {
			if (a.destImage != null) {
				drawMatrix.set(a.destMatrix);
				drawMatrix.postConcat(viewMatrix);
				canvas.drawBitmap(a.destImage.getBitmap(), drawMatrix, null);
			}
			if (a.srcImage != null) {
				drawMatrix.set(a.srcMatrix);
				drawMatrix.postConcat(viewMatrix);
				canvas.drawBitmap(a.srcImage.getBitmap(), drawMatrix, null);
			}
		}
	}

	ScaleTracker gestureDetector;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed and passed to the gesture tracker.
		gestureDetector.onTouch(event);
		return true;
	}
}
