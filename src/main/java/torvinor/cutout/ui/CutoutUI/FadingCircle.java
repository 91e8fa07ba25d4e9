/*
 * Draws a cyan stroked circle that fades out over a set time, as feedback on a view. start stores
 * the center and radius in content coordinates and runs one reusable animator from 255 down to 0.
 * The animator's update listener writes alpha and invalidates the view. draw maps the circle
 * through the view matrix and paints it only while alpha is nonzero.
 */
package torvinor.cutout.ui.CutoutUI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.renmelio.util.FloatPoint;
import com.renmelio.util.AnimatorAdapter;

public class FadingCircle
{
	private FloatPoint center = new FloatPoint();
	private float radius = 0;
	private float[] mappedBounds = new float[4];
	private Paint paint;
	private int alpha = 0;
	private ValueAnimator animator = null;

	public void draw(Canvas canvas, Matrix viewMatrix)
	{
		if( alpha != 0 )
		{
			if( paint == null )
			{
				paint = new Paint();
				paint.setColor(Color.CYAN);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(5);
			}

			mappedBounds[0] = center.x - radius;
			mappedBounds[1] = center.y - radius;
			mappedBounds[2] = center.x + radius;
			mappedBounds[3] = center.y + radius;

			viewMatrix.mapPoints(mappedBounds);

			float viewX = (mappedBounds[0] + mappedBounds[2]) / 2;
			float viewY = (mappedBounds[1] + mappedBounds[3]) / 2;
			// The diameter is the geometric mean of the mapped width and height, so a non-uniform
			// scale still gives a single radius; for example, a mapped 100 by 64 box gives
			// sqrt(6400) / 2 = 40.
			float viewR = (float)Math.sqrt((mappedBounds[2] - mappedBounds[0]) * (mappedBounds[3] - mappedBounds[1])) / 2;
			paint.setAlpha(alpha);
			canvas.drawCircle(viewX, viewY, viewR, paint);
		}
	}

	void start(final View view, FloatPoint center, float radius, int duration)
	{
		// This keeps the caller's FloatPoint object itself, so later changes the caller makes to
		// that point move the circle on the next draw.
		this.center = center;
		this.radius = radius;
		if( animator == null )
		{
			animator = ValueAnimator.ofInt(255, 0);
			animator.addListener(new AnimatorAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					alpha = 255;
				}
			});
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					alpha = (Integer)animation.getAnimatedValue();
					view.invalidate();
				}
			});
		}
		// A call made while a fade is running only replaces the center and radius; it neither
		// restarts the fade nor changes its duration.
		if( !animator.isRunning() )
		{
			animator.setDuration(duration);
			animator.start();
		}
	}

	public boolean isVisible()
	{
		return alpha > 0;
	}

}
