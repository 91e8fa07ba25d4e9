/*
 * Draws and drives the overlay editing canvas: a tiled or solid background, the overlays, optional
 * dashed guide lines, the cutout tool's handles and a frame, all placed through viewMapper.
 * Touches go to zoom gestures, the frame or the cutout tool depending on activity state. The
 * tool's listener turns its gestures into changes of the selected overlay's matrix. Whenever
 * viewMapper.matrix changes, inverseMatrix is recomputed and the tool restarted, so hit tests and
 * handles stay in step with the drawing. Animated fits interpolate either the selected overlay's
 * matrix or the view matrix, redrawing on each frame.
 */
package torvinor.cutout.ui.OverlayUI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.renmelio.ui.IconToast;
import com.renmelio.ui.TiledBackground;
import com.renmelio.util.AnimatorAdapter;
import com.renmelio.util.AppUtils;
import com.renmelio.util.Dimens;
import com.renmelio.util.FloatPoint;
import com.renmelio.util.PointMapper;
import com.renmelio.util.Trans2D;
import com.renmelio.util.UiTasks;
import com.renmelio.util.gesture.ScaleTracker;
import com.renmelio.util.gesture.TransformListener;

import java.util.ArrayList;
import java.util.List;

import torvinor.cutout.CutoutTool;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.Overlay;
import torvinor.cutout.Palette;
import torvinor.cutout.R;

public class OverlayView extends View {
	
	public static String TAG = "OverlayView";
	
	public CutoutTool tool;

	/**
	 * matrix maps overlay coordinates to view pixels and inverseMatrix maps view pixels back; hit
	 * tests and guide drawing rely on the pair matching.
	 */
	PointMapper viewMapper = new PointMapper();
	TiledBackground background;
	
	OverlayManager.Listener managerListener;
	int viewWidth, viewHeight;
	/**
	 * Reused on every ACTION_DOWN instead of allocating; being static, it is shared by all
	 * instances.
	 */
	private static FloatPoint touchPoint = new FloatPoint();

	/**
	 * Holds tool.getSelectedIndex() from the latest non-UP event, so the history label on UP names
	 * the index used just before release. It is -1 until the first touch.
	 */
	private int lastTouchIndex = -1;

	private Paint guideLinePaint = null;
	private Path guidePath = null;
	private PathEffect dashEffect = null;
	private List<Float> horizontalGuides = new ArrayList<Float>();
	private List<Float> verticalGuides = new ArrayList<Float>();
	Paint fillPaint;

	final ScaleTracker zoomGestures;
	final GestureDetector gestureDetector;
	
	public OverlayView(Context context, AttributeSet attribs) {
		super(context, attribs);
		setBackgroundColor(Color.TRANSPARENT);
		
		TransformListener toolListener = new TransformListener() {
			// Initialized when the listener is built inside the constructor, so it keeps the
			// manager the activity held at that moment.
			OverlayManager objects = getOverlayManager();
			IconToast lockedToast = null;

			@Override
			public void onTransform(Matrix matrix) {
				// When the locked flag is set, the gesture is not applied. The toast is shown
				// only when it is not already visible, and the tool is restarted from the
				// unchanged matrix.
				if (objects.selected.locked) {
					if (lockedToast == null) {
						lockedToast = IconToast.makeIconToast(getContext(), R.drawable.ic_lock_layer_big, Toast.LENGTH_SHORT);
						lockedToast.getView().findViewById(R.id.image).setAlpha(0.75f);
					}
					if (!lockedToast.isVisibleNow()) {
						Log.d(TAG, "lockedToast");
						lockedToast.show();
					}
					updateTool();
				}
				else {
					// preconcatenate the transform expressed in view coordinates
					matrix.postConcat(viewMapper.inverseMatrix);
					// Together the two steps give inverse·M·matrix, the view-space gesture carried
					// into overlay space; at a view scale of 2, a 20px drag becomes a 10-unit
					// translation of the overlay.
					matrix.preConcat(viewMapper.matrix);
					
					// concatenate the same transform as it applies to the overlay itself
					objects.selected.matrix.postConcat(matrix);
					Trans2D.normalizeHomogeneous(objects.selected.matrix);
				}
			}
		};
		
		tool = new CutoutTool(context);
		tool.setListener(toolListener);
		tool.setMode(0);

        zoomGestures = new ScaleTracker(context, 3);
        zoomGestures.setListener(new TransformListener() {
            @Override
            public void onTransform(Matrix transform) {
                // Zoom changes the view transform, not the objects. The inverse is rebuilt at once
                // because hit tests and fillCenterPoint read it, and the tool's handles follow.
                viewMapper.matrix.postConcat(transform);
                viewMapper.matrix.invert(viewMapper.inverseMatrix);
                updateTool();
            }
        });
		
        // Long press changes the selection among the overlays under the finger. It does nothing
        // while any label exists, or when the press lands on a tool index other than -1 or 8.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                OverlayActivity context = (OverlayActivity) getContext();
                if (context.objects.labelCount() > 0) {
                    return;
                }
                float x = e.getX();
                float y = e.getY();
                int index = tool.indexAt(new FloatPoint(x, y));
                if (index != -1 && index != 8) {
                    return;
                }
                List<Integer> overlays = new ArrayList<Integer>();
                context.objects.hitTestAll(x, y, viewMapper.inverseMatrix, overlays);
                if (overlays.size() >= 1) {
                    // Zoom mode is left because onTouchEvent routes every touch to zoomGestures
                    // while it is on.
                    if (context.zoomMode) {
                        context.setZoomMode(false);
                    }

                    // Example: with hits [4, 7] and overlay 4 selected, 7 is selected; a second
                    // long press with 7 selected picks 4 again.
                    if (overlays.size() == 1 || context.objects.selected == null) {
                        Overlay overlay = context.objects.findById(overlays.get(0));
                        context.objects.setSelected(overlay);
                    }
                    else {
                        // pick the first hit overlay other than the current selection
                        Overlay current = context.objects.selected;
                        // Integer.MAX_VALUE marks that no hit differs from the current selection,
                        // and in that case the selection is left unchanged.
                        int next = Integer.MAX_VALUE;
                        for (int candidate : overlays) {
                            if (candidate != current.id) {
                                next = candidate;
                                break;
                            }
                        }
                        if (next != Integer.MAX_VALUE) {
                            context.selectById(next);
                        }
                    }
                }
                invalidate();
            }
        });		
        
		// On either a list or a selection change, the tool restarts on the current selection with
		// the current view matrix.
		this.managerListener = new OverlayManager.Listener() {
			@Override
			public void onListChanged(OverlayManager sender) {
				tool.start(sender.selected, viewMapper.matrix);
			}

			@Override
			public void onSelectionChanged(OverlayManager sender) {
				tool.start(sender.selected, viewMapper.matrix);
			}
		};
		getOverlayManager().addListener(managerListener);
		
		float baseSize = Dimens.getSmallSize(context);
		
		guideLinePaint = new Paint();
		guideLinePaint.setStrokeWidth(baseSize);
		guideLinePaint.setStyle(Paint.Style.STROKE);
		guidePath = new Path();
		// Dash and gap are both 2 × baseSize long, starting at phase 0.
		dashEffect = new DashPathEffect(new float[] {2 * baseSize, 2 * baseSize }, 0);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		
		background = new TiledBackground();
		background.setColors(Palette.whiteColors[0], Palette.panelColors[0]);
	}
	
	void clearGuides() {
		horizontalGuides.clear();
		verticalGuides.clear();
		invalidate();
	}
	
	// axis 1 adds horizontal guides, axis 2 vertical ones
	void addGuides(List<Float> guides, int axis) {
		// Any axis other than 1 or 2 fails the check.
		AppUtils.check(axis == 1 || axis == 2);
		List<Float> target = (axis == 1) ? horizontalGuides : verticalGuides;
		for (Float coord : guides) {
			target.add(coord);
		}
		invalidate();
	}
	
	/**
	 * The path is stroked twice, solid white and then gray dashes on top, so the gaps between
	 * dashes show white.
	 */
	private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1) {
		guidePath.rewind();
		guidePath.moveTo(x0, y0);
		guidePath.lineTo(x1, y1);
		guideLinePaint.setColor(Color.WHITE);
		guideLinePaint.setPathEffect(null);
		canvas.drawPath(guidePath, guideLinePaint);
		guideLinePaint.setColor(Color.GRAY);
		guideLinePaint.setPathEffect(dashEffect);
		canvas.drawPath(guidePath, guideLinePaint);
	}
	
	/**
	 * Guides are stored in overlay coordinates. Each one is mapped through the view matrix, only
	 * its own axis is used, and it spans the whole view. With scale 2 and no translation, a guide
	 * at y=50 is drawn at y=100.
	 */
	private void drawGuides(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float[] point = new float[2];
		
		for (float yGuide : horizontalGuides) {
			point[0] = 0;
			point[1] = yGuide;
			viewMapper.matrix.mapPoints(point);
			drawLine(canvas, 0, point[1], w, point[1]);
		}

		for (float xGuide : verticalGuides) {
			point[0] = xGuide;
			point[1] = 0;
			viewMapper.matrix.mapPoints(point);
			drawLine(canvas, point[0], 0, point[0], h);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // Rebuilt after a detach released it.
	    if (background == null) {
	    	background = new TiledBackground();
	    	background.setColors(Palette.whiteColors[0], Palette.panelColors[0]);
	    }
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Nulled after release, so a second detach does nothing and the next attach rebuilds it.
	    if (background != null) {
	    	background.release();
	    	background = null;
	    }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		OverlayActivity context = (OverlayActivity)getContext();
		
		// A backgroundColor of 0 selects the tiled pattern; any other value fills the view with
		// that solid color.
		if (context.backgroundColor == 0) {
			background.draw(canvas, 0, 0, viewWidth, viewHeight);
		}
		else {
			fillPaint.setColor(context.backgroundColor);
			canvas.drawRect(0, 0, viewWidth, viewHeight, fillPaint);
		}
		
		if (context.objects != null) {
			int hilite = tool.pointerCount() > 0 ? 3 : 2;
			context.objects.draw(canvas, hilite, viewMapper.matrix, null);
		}
		
		if (!horizontalGuides.isEmpty() || !verticalGuides.isEmpty()) {
			drawGuides(canvas);
		}

		// Tool handles are hidden while labels exist, matching onTouchEvent and the long press,
		// which bypass the tool in that state.
		if (context.objects != null && context.objects.labelCount() == 0) {
			tool.draw(canvas);
		}
		
        // The frame is drawn last, so it sits above the overlays, guides and handles.
        if (context.frame != null) {
            context.frame.draw(canvas, viewMapper.matrix);
        }
	}
	
	/**
	 * Places overlay point center at the middle of the view at the given scale. With center
	 * (100,50), scale 2 and a 400×300 view, (100,50) goes to (0,0), stays (0,0) after scaling, and
	 * lands at (200,150).
	 */
	void setScaleAndCenter(FloatPoint center, float scale) {
		Log.d(TAG, "setScaleAndCenter (" + center.x + "," + center.y + "), " + scale);
		Matrix mat = viewMapper.matrix;
		mat.setTranslate(-center.x, -center.y);
		mat.postScale(scale, scale);
		mat.postTranslate(getWidth()/2f, getHeight()/2f);
		
		viewMapper.matrix.invert(viewMapper.inverseMatrix);
		updateTool();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
    	viewMapper.fitTo(w, h, w, h);
		invalidate();
	}
	
	/**
	 * Before layout the view size is 0, so the display size is used instead. The centered scale is
	 * then carried into overlay space by the inverse view matrix. It returns true on every path.
	 */
	boolean computeTransform(int w, int h, float scale, Matrix out) {
		int tw = getWidth();
		int th = getHeight();
		if (tw == 0 || th == 0) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			tw = size.x;
			th = size.y;
		}
		Trans2D.setCenteredScale(w, h, tw, th, scale, out);
		out.postConcat(viewMapper.inverseMatrix);
		return true;
	}
	
	private OverlayManager getOverlayManager() {
		return ((OverlayActivity)getContext()).objects;
	}
	
	private static long lastInvalidateMillis = 0;
	private Runnable redrawTask = new Runnable() {
		public void run() {
			lastInvalidateMillis = System.currentTimeMillis();
			invalidate();
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		OverlayActivity context = (OverlayActivity)getContext();
		
        // The gesture detector sees events whenever the frame is inactive, including in zoom mode,
        // so long press still works while zooming.
        if (!context.frame.active) {
            gestureDetector.onTouchEvent(event);
        }

		if (context.zoomMode) {
			zoomGestures.onTouch(event);
		} 
		else {
            if (context.frame.active) {
                context.frame.onTouch(event, viewMapper.matrix);
            }
            else {
                int action = event.getActionMasked();	
                if (action == MotionEvent.ACTION_DOWN) {
                    touchPoint.set(event.getX(), event.getY());
                    // A press on the tool keeps the current selection. Otherwise, or whenever
                    // labels exist, the overlay under the finger becomes selected.
                    if (context.objects.labelCount() > 0 || !tool.hitTest(touchPoint)) {
                        Overlay hit = context.objects.hitTest(touchPoint.x, touchPoint.y, viewMapper.inverseMatrix);
                        context.objects.setSelected(hit);							
                    }
                    context.runDeferredTasks();
                }
                tool.onTouch(event);  
                // Each completed touch is recorded in history with the selected id and the tool
                // index held before release.
                if (action == MotionEvent.ACTION_UP) {
                    context.history.pushState(context.objects, "T_" + context.objects.selectedId() + "_" + lastTouchIndex);
                    context.objects.notifyListeners(OverlayManager.FLAG_LIST);
                } 
                else {
                    lastTouchIndex = tool.getSelectedIndex();
                }			
            }
		}
		// Every event, whatever path it took, ends by scheduling redrawTask 50 ms later.
		UiTasks.postUnique(context, 999, redrawTask, 50);
		return true;
	}

	/**
	 * Writes the view's center point in overlay coordinates into target and returns the view
	 * matrix's scale. With scale 2, no translation and a 400×300 view, target becomes (100,75).
	 */
	float fillCenterPoint(FloatPoint target) {
		float[] center = new float[] { getWidth()/2f, getHeight()/2f };
		viewMapper.inverseMatrix.mapPoints(center);
		target.x = center[0];
		target.y = center[1];
		return Trans2D.getScale(viewMapper.matrix);
	}
	
	/**
	 * Read right to left, the result applies sourceMat, then the view matrix, then the fit
	 * computed in view pixels, then the inverse view matrix. The overlay keeps its current
	 * placement and gains the fit, expressed in overlay space.
	 */
	Matrix computeFitMatrix(Matrix sourceMat, RectF sourceBounds, float padding) {
		RectF referenceRect = new RectF(sourceBounds);

		// map source rect into view pixel coordinates. 
		viewMapper.matrix.mapRect(referenceRect);
		
		// compute matrix that makes source fit destination.  
		Matrix resultMat = new Matrix();
		Trans2D.setRectFitWithScale(referenceRect, new RectF(0, 0, getWidth(), getHeight()), padding, resultMat);
		resultMat.preConcat(viewMapper.matrix); // concatenate with map transform to normal view space
		resultMat.preConcat(sourceMat); // concatenate with current displacement etc.
		resultMat.postConcat(viewMapper.inverseMatrix); // go from view space to pixel space
		
		return resultMat;
	}

	// animate the selected overlay to fit view
	void animateScale(float padding) {
		// Moves the selected overlay itself rather than the view. The overlay captured here is the
		// one written on every frame and named in the history entry pushed when the animation
		// ends.
		final OverlayActivity context = (OverlayActivity)getContext();
		final OverlayManager objects = context.objects;
		final Overlay selected = objects.selected;
        if (selected == null) {
            return;
        }

        RectF startBounds = new RectF();
        selected.fillBounds(startBounds);
		
        // A copy is taken because the animation writes into selected.matrix.
        final Matrix beforeMat = new Matrix(selected.matrix);
		final Matrix afterMat = computeFitMatrix(selected.matrix, startBounds, padding);
		
		ValueAnimator animator = ValueAnimator.ofObject(new Trans2D.MatrixEvaluator(), beforeMat, afterMat);
		animator.setDuration(200);
		animator.addListener(new AnimatorAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				context.history.pushState(context.objects, "scale " + selected.id);
			}
		});
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Matrix nextMat = (Matrix)animation.getAnimatedValue();
				selected.matrix.set(nextMat);
				// The tool restarts on whatever is selected at each frame, so its handles follow
				// the moving matrix.
				tool.start(context.objects.selected, viewMapper.matrix);
				invalidate();
			}
		});
		animator.start();
	}
	
	// fits specified rect with visible area of view 
	void fitToView(RectF area) {
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) return;
		Trans2D.setRectFitWithScale(area, new RectF(0, 0, w, h), 0.8f, viewMapper.matrix);
		viewMapper.matrix.invert(viewMapper.inverseMatrix);
	}
	

	void zoomToDefault() {
        // Fits the selected overlay into the view with padding 0.7 by moving the overlay; it does
        // nothing when no overlay is selected.
        animateScale(0.7f);
	}
	
	void zoomToRegionIfNeeded(RectF region) {
		// check that region coordinates are within "normal" display range 
		RectF mapped = new RectF();
		viewMapper.matrix.mapRect(mapped, region);
		int h = getWidth();
		int v = getHeight();
		// Fraction of the view area the mapped region covers. In a 1000×800 view, a region mapped
		// to 600×500 gives 0.375. If its left edge lies in [125, 666] or its right edge in [333,
		// 875), and likewise vertically, no animation runs. The bounds use integer division.
		float scale = mapped.width() * mapped.height() / (h * v);
		if (scale > 0.3f) {
			if ((mapped.left >= h/8 && mapped.left <= h*2/3) || 
				(mapped.right >= h/3 && mapped.right < h*7/8)) {
				if ((mapped.top >= v/8 && mapped.top <= v*2/3) || 
					(mapped.bottom >= v/3 && mapped.bottom < v*7/8)) {
					return; // current view is ok
				}
			}
		}
		animateToRect(region, 0.8f);
	}
	
	private void animateToRect(RectF box, final float padding) {
		// An empty box is skipped, so no fit is computed for a zero-size area.
		if (box.isEmpty()) {
			return;
		}
		final OverlayActivity context = (OverlayActivity)getContext();
		// Zoom mode is switched off so the animated view is not fought by zoom gestures.
		context.setZoomMode(false);
		
		RectF mapped = new RectF();
		viewMapper.matrix.mapRect(mapped, box);
		RectF view = new RectF(0, 0, getWidth(), getHeight());
		Matrix delta = new Matrix(); 
		Trans2D.setRectFitWithScale(mapped, view, padding, delta);
		final Matrix before = new Matrix(viewMapper.matrix);
		final Matrix after = new Matrix(viewMapper.matrix);
		// after applies delta after the current view matrix, so the mapped box ends up fitted in
		// view pixels. Each frame sets the view matrix and rebuilds its inverse before the tool
		// restarts.
		after.postConcat(delta);
		
		final OverlayManager objects = context.objects;
		
		ValueAnimator animator = ValueAnimator.ofObject(new Trans2D.MatrixEvaluator(), before, after);
		animator.setDuration(500);
		animator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Matrix nextMat = (Matrix)animation.getAnimatedValue();
				viewMapper.matrix.set(nextMat);
				viewMapper.matrix.invert(viewMapper.inverseMatrix);
				tool.start(objects.selected, viewMapper.matrix);
				invalidate();
			}
		});
		animator.start();
	}

	/**
	 * Animates the view to the union of all overlay bounds with padding 0.9; it does nothing when
	 * there are no overlays.
	 */
	void fitAll() {
		OverlayActivity context = (OverlayActivity)getContext();
		if (!context.objects.isEmpty()) {
			RectF union = new RectF();
			context.objects.unionAllBounds(union);
			animateToRect(union, 0.9f);
		}
	}
	
	/**
	 * Unlike zoomToDefault, this moves the view rather than the overlay, fitting the selection
	 * with padding 0.7.
	 */
	void fitCurrentSelection() {
		OverlayActivity context = (OverlayActivity)getContext();
		Overlay current = context.objects.selected;
		if (current != null) {
			RectF area = new RectF();
			current.fillBounds(area);
			animateToRect(area, 0.7f);
		}
	}
	
	/**
	 * Called after view-matrix changes and refused lock gestures, so the handles are rebuilt from
	 * the current selection and mapping.
	 */
	private void updateTool() {
		OverlayActivity context = (OverlayActivity)getContext();
		tool.start(context.objects.selected, viewMapper.matrix);
	}
}
