/*
 * Renders a vector shape into a square offscreen mask bitmap, with an optional blurred edge, then
 * draws that bitmap through the caller's matrix as if it covered a fixed 200 by 200 rectangle. The
 * bitmap is re-rendered only when the aspect ratio of the caller's scale changes, or after
 * setShapePath or setBlurAmount clear the remembered scales. setShapePath must be called before
 * draw; while the path is null, draw only fails a check.
 */
package torvinor.cutout.ui.CutoutUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.renmelio.Raster;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BorderShapes;
import com.renmelio.util.Dimens;
import com.renmelio.util.Trans2D;

public class ShapeMaskRenderer
{
	private static final RectF DEFAULT_RECT = new RectF(0, 0, 200, 200);
	private Trans2D.Decomposed decomposed = new Trans2D.Decomposed();
	private Matrix maskMatrix = new Matrix();
	private Matrix drawMatrix = new Matrix();
	private Bitmap maskBitmap = null;
	private Bitmap blurBitmap = null;
	private Path shapePath = null;
	private float blurAmount = 0;
	private RectF maskBounds = new RectF();
	private RectF shapeBounds = new RectF();
	private Paint fillPaint = null;
	private float lastScaleX = 0;
	private float lastScaleY = 0;

	public ShapeMaskRenderer(Context context)
	{
		// The side is half the square root of the display area; for example, 1080 by 1920 gives
		// sqrt(2073600) = 1440, so the mask is 720 by 720.
		int maskSize = (int)Math.sqrt(Dimens.getDisplayArea(context)) / 2;
		maskBitmap = Bitmap.createBitmap(maskSize, maskSize, Bitmap.Config.ARGB_8888);
	}

	private void resetScale()
	{
		lastScaleX = lastScaleY = 0;
	}

	public int getMaskWidth()
	{
		return (int)DEFAULT_RECT.width();
	}

	public int getMaskHeight()
	{
		return (int)DEFAULT_RECT.height();
	}

	public void setBlurAmount(float amount)
	{
		// The amount is clamped to 0..1, and only a real change clears the scales, which forces
		// the next draw to re-render.
		if( amount < 0 )
			amount = 0;
		else if( amount > 1 )
			amount = 1;
		if( blurAmount != amount )
		{
			resetScale();
			blurAmount = amount;
		}
	}

	public void draw(Canvas canvas, Matrix inputMatrix, Paint paint)
	{
		// If needed, regenerate mask bitmap based on the shapePath and inputMatrix
		if( shapePath == null ) AppUtils.check(false);
		else
		{
			Trans2D.decompose(inputMatrix, decomposed);
			float scaleX = Math.abs(decomposed.scaleX);
			float scaleY = Math.abs(decomposed.scaleY);
			// A zero scale returns before anything is stored, so a lastScaleY of zero can only
			// mean that no render has happened yet or that one was forced.
			if( scaleX == 0 || scaleY == 0 ) return;

			// Only the ratio between the axes matters, not the zoom: from last scales 2 and 1, new
			// scales 4 and 2 give 100 and keep the bitmap, while 3 and 1 give 67 and re-render it.
			boolean needToUpdate;
			if( lastScaleY == 0 )
				needToUpdate = true;
			else
			{
				// Re-render once the ratio of the scales no longer rounds to 100 percent
				int newRatioPercentage
						= (int)(lastScaleX * scaleY * 100 / (lastScaleY * scaleX) + 0.5f);
				needToUpdate = newRatioPercentage != 100;
			}

			if( needToUpdate )
			{
				maskBitmap.eraseColor(Color.TRANSPARENT);
				int size = maskBitmap.getWidth();

				lastScaleX = scaleX;
				lastScaleY = scaleY;
				int innerHeight, innerWidth, outerHeight, outerWidth;
				// The larger scale axis gets the full bitmap side, so the shape keeps its
				// on-screen aspect; for example, size 720 with scales 2 and 1 gives 720 by 360.
				if( lastScaleX >= lastScaleY )
				{
					outerWidth = size;
					outerHeight = Math.round(size / lastScaleX * lastScaleY);
				}
				else
				{
					outerHeight = size;
					outerWidth = Math.round(size / lastScaleY * lastScaleX);
				}

				if( blurAmount == 0 )
				{
					innerWidth = outerWidth;
					innerHeight = outerHeight;
				}
				else
				{
					// The blur margin per edge is at most one sixteenth of the shorter side; for
					// example, 360 / 16 = 22, and blur 0.5 rounds to 11, giving an inner box of
					// 698 by 338.
					int blurScale = Math.min(outerWidth, outerHeight) / 16;
					int blurSize = Math.round(blurAmount * blurScale);
					innerWidth = outerWidth - blurSize * 2;
					innerHeight = outerHeight - blurSize * 2;
				}
				maskBounds.left = (size - innerWidth) / 2f;
				maskBounds.right = maskBounds.left + innerWidth;
				maskBounds.top = (size - innerHeight) / 2f;
				maskBounds.bottom = maskBounds.top + innerHeight;

				Trans2D.setRectToRect(shapeBounds, maskBounds, drawMatrix);

				if( fillPaint == null )
				{
					fillPaint = new Paint();
					fillPaint.setStyle(Paint.Style.FILL);
					fillPaint.setAntiAlias(true);
					fillPaint.setColor(Color.BLUE);
				}

				Canvas bitmapRenderer = new Canvas(maskBitmap);
				bitmapRenderer.setMatrix(drawMatrix);
				bitmapRenderer.drawPath(shapePath, fillPaint);
				if( outerWidth != innerWidth ) //blur
				{
					blurBitmap = Raster.applyColorLayer(maskBitmap, 2, blurBitmap);
					blurBitmap = Raster.blur(blurBitmap, (outerWidth - innerWidth)
							/ (float)Math.sqrt(2), blurBitmap);
					maskBitmap = Raster.applyColorOverlay(blurBitmap, Color.BLUE, maskBitmap);

					// The blurred edge spreads into the margin, so the bounds widen back to the
					// outer box before they are mapped to DEFAULT_RECT.
					maskBounds.left = (size - outerWidth) / 2f;
					maskBounds.right = maskBounds.left + outerWidth;
					maskBounds.top = (size - outerHeight) / 2f;
					maskBounds.bottom = maskBounds.top + outerHeight;
				}

				// maskMatrix maps only the used part of the bitmap onto DEFAULT_RECT; below, draw
				// applies it before the input matrix.
				Trans2D.setRectToRect(maskBounds, DEFAULT_RECT, maskMatrix);
			}

			// drawMatrix is reused here as scratch space; its earlier value served only the path
			// rendering above.
			drawMatrix.set(inputMatrix);
			drawMatrix.preConcat(maskMatrix);
			canvas.drawBitmap(maskBitmap, drawMatrix, paint);
		}
	}

	public void recycle()
	{
		if( maskBitmap != null )
		{
			maskBitmap.recycle();
			maskBitmap = null;
		}
		if( blurBitmap != null )
		{
			blurBitmap.recycle();
			blurBitmap = null;
		}
	}

	public void setShapePath(String shapeStr)
	{
		// A new path clears the remembered scales so the next draw re-renders, and its bounds
		// become the source rectangle for the shape mapping.
		resetScale();
		shapePath = BorderShapes.parsePath(shapeStr, shapePath);
		shapePath.computeBounds(shapeBounds, true);
	}
}
