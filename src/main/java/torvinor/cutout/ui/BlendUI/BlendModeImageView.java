/*
 * Draws one square blend-mode preview tile sized to its measured width, taking the bitmap from a
 * BlendModeRenderer for its mode id. While no renderer or mode is set, or the renderer returns
 * null, it shows a white placeholder with the view's creation number.
 */
package torvinor.cutout.ui.BlendUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class BlendModeImageView extends View {
	int size = 0;
	BlendModeRenderer bitmapSource = null;
	int blendModeId = -1;
	int viewId = 0;
	/**
	 * Static counter that numbers views in creation order for the log and the placeholder text.
	 */
	static int instanceCount = 0;

	public BlendModeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewId = instanceCount++;
		Log.d("BlendModeImageV", "create " + viewId);
		// One Paint is shared by all instances and created by the first constructor that runs.
		if (sharedPaint == null) {
			sharedPaint = new Paint();
			sharedPaint.setStrokeWidth(3);
		}
	}

	static Paint sharedPaint = null;

	private void drawPlaceholder(Canvas canvas) {
		sharedPaint.setStyle(Style.FILL);
		sharedPaint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, size, size, sharedPaint);
		sharedPaint.setColor(Color.BLACK);
		canvas.drawText("" + viewId, 10, 10, sharedPaint);
	}

	public void setSource(BlendModeRenderer source, int blendModeId) {
		this.bitmapSource = source;
		this.blendModeId = blendModeId;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (blendModeId == -1 || bitmapSource == null) {
			drawPlaceholder(canvas);
		} else {
			// The view passes itself and its side length, so the renderer gets the tile size.
			Bitmap b = bitmapSource.getBlendedBitmap(blendModeId, size, this);
			if (b != null) {
				canvas.drawBitmap(b, 0, 0, null);
				sharedPaint.setColor(Color.DKGRAY);
				sharedPaint.setStyle(Style.STROKE);
				canvas.drawRect(0, 0, size, size, sharedPaint);
			} else {
				drawPlaceholder(canvas);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// The height is forced to the width, keeping the tile square.
		size = w;
		setMeasuredDimension(w, w);
	}
}
