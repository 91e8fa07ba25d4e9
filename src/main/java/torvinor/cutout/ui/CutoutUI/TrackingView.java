/*
 * A fixed-size, circle-clipped magnifier that shows the area of a bitmap around a tracked point,
 * with red crosshair guides and a gray border. setBitmap supplies the source bitmap and half the
 * area's side, and shows the view. setPosition moves the center only while a bitmap is loaded.
 * clearBitmap drops the bitmap and hides the view again.
 */
package torvinor.cutout.ui.CutoutUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.renmelio.util.Dimens;

public class TrackingView extends View {
	Bitmap bitmap;
	float srcX;
	float srcY;
	Paint bgPaint;
	Paint guidePaint;
	Paint borderPaint;
	Matrix bitmapMatrix = new Matrix();
	Matrix inverseMatrix = new Matrix();
	RectF srcRect = new RectF();
	RectF dstRect = new RectF();
	Rect roundedRect = new Rect();
	Path clipCircle = new Path();
	float halfSize;
	int fixedWidth, fixedHeight;
	boolean hasBitmap;

	public TrackingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);

		bgPaint = new Paint();
		bgPaint.setColor(Color.WHITE);
		guidePaint = new Paint();
		guidePaint.setColor(Color.RED);
		guidePaint.setStrokeWidth(Dimens.getSmallSize(getContext()));
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setAlpha(128);
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xff888888);
		borderPaint.setStrokeWidth(Dimens.getLargeSize(getContext()) * 3);
		borderPaint.setAlpha(192);
		setVisibility(GONE);
		hasBitmap = false;
		// Both sides are three tile sizes, and onMeasure enforces that size whatever the layout
		// asks for.
		fixedWidth = fixedHeight = Dimens.getNextTileSize(getContext()) * 3;
	}

	public void setPosition(float x, float y)
	{
		if( hasBitmap )
		{
			srcX = x;
			srcY = y;
			invalidate();
		}
	}

	public void setBitmap(Bitmap bmp, float size)
	{
		if( bmp != null )
		{
			bitmap = bmp;
			halfSize = size;
			setVisibility(View.VISIBLE);
			hasBitmap = true;
		}
	}

	public boolean isLoaded()
	{
		return hasBitmap;
	}

	public void clearBitmap()
	{
		if( hasBitmap )
		{
			bitmap = null;
			setVisibility(View.GONE);
			hasBitmap = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final float w = getWidth();
		final float h = getHeight();
		// A failed clip is only logged, and drawing goes on without the circle.
		if( !canvas.clipPath(clipCircle) )
			Log.d("TraceView", "clipPath fails");
		if( bitmap == null )
		{
			canvas.drawRect(0, 0, w, h, bgPaint);
		}
		else
		{
			// Show the bitmap area of size 2 * halfSize around (srcX, srcY), scaled to fill the view
			float areaSize = 2 * halfSize;
			// The area's top-left corner, at srcX - halfSize and srcY - halfSize, moves to the
			// origin; the area is then scaled to fill the view, so halfSize 50 on a 300 px view
			// scales by 3.
			bitmapMatrix.setTranslate(-srcX + halfSize, -srcY + halfSize);
			bitmapMatrix.postScale(w / areaSize, h / areaSize);
			bitmapMatrix.invert(inverseMatrix);
			dstRect.set(0, 0, w, h);
			// The view rectangle is mapped back into bitmap space and clipped to the bitmap;
			// mapping it forward again gives a destination that covers only the part of the bitmap
			// that exists.
			inverseMatrix.mapRect(srcRect, dstRect);
			if( !srcRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) )
			{
				canvas.drawRect(0, 0, w, h, bgPaint);
			}
			else
			{
				bitmapMatrix.mapRect(dstRect, srcRect);
				// Near a bitmap edge the destination is smaller than the view, so a white
				// background fills the part that is not covered.
				if( dstRect.width() != w || dstRect.height() != h )
					canvas.drawRect(0, 0, w, h, bgPaint);
				// drawBitmap takes an integer source rectangle here, so the source rectangle is
				// rounded.
				srcRect.round(roundedRect);
				canvas.drawBitmap(bitmap, roundedRect, dstRect, null);
			}

			final float w2 = w / 2;
			final float h2 = h / 2;
			canvas.drawLine(w2, 0, w2, h, guidePaint);
			canvas.drawLine(0, h2, w, h2, guidePaint);
			canvas.drawCircle(w2, h2, w2 / 2, guidePaint);
			canvas.drawPath(clipCircle, borderPaint);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(fixedWidth, fixedHeight);
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		clipCircle.rewind();
		// The circle is inscribed in the view with a radius of half the width, and it is rebuilt
		// on every resize so that onDraw clips to the current size.
		clipCircle.addCircle(w / 2, h / 2, w / 2, Path.Direction.CW);
	}
}
