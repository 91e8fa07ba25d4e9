/*
 * A toolbar plugin for cutting the mask with a chosen shape. When the toolbar becomes visible, it
 * wires the shape list, blur seek bar, transform reset and mask-operation buttons, then pushes the
 * current shape and blur to the cutout view. When it hides, it closes its panels and returns the
 * activity to its previous mode. The shape list and the blur seek bar act as mutually exclusive
 * panels. Each opens from its button, which registers a Back action to close it. Each closes
 * through a helper that first unregisters that action. All edits go through the cutout view's
 * cutContour and are followed by invalidate.
 */
package torvinor.cutout.ui.CutoutUI;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renmelio.ads.Analytics;
import com.renmelio.ui.ActivityPlugin;
import com.renmelio.ui.ToolbarManager;
import com.renmelio.ui.DrawableButtons.BitmapDrawableButton;
import com.renmelio.ui.DrawableButtons.TextDrawableButton;
import com.renmelio.ui.HorizontalAdapterView;
import com.renmelio.util.AppUtils;
import com.renmelio.util.BorderShapes;
import com.renmelio.util.Trans2D;
import com.renmelio.util.ViewSet;

import torvinor.cutout.R;
import torvinor.cutout.ui.ShapeListView;

public class ShapeCutToolbar extends ActivityPlugin
{
	ShapeListView shapeList = null;
	SeekBar blurSeekBar = null;
	BitmapDrawableButton shapeButton = null;
	TextDrawableButton blurButton = null;
	ViewSet maskOpButtons = null;
	Runnable hideShapeListTask = null;
	Runnable hideBlurTask = null;
	private String placeholderText = "00";
	private float textSizeRatio = 0.85f;

	public ShapeCutToolbar(final ToolbarManager manager, int parentId)
	{
		super(manager, R.id.cutout_shapecut_toolbar, parentId);
		setVisibilityListener(new VisibilityListener()
		{
			@Override
			public void onVisibilityChanged(boolean visible)
			{
				CutoutActivity activity = (CutoutActivity)manager.getContext();
				if( visible )
				{
					// initViews does its wiring only on the first show, guarded by shapeList being
					// null, so later shows reuse the same views and listeners.
					initViews(activity);
					CutoutView cutoutView = (CutoutView)activity.findViewById(R.id.cutout_view);
					cutoutView.fitToView();
					// The selected shape and the seek bar's blur are reapplied on every show;
					// progress is divided by 100, so 40 becomes 0.4, as the seek bar listener also
					// does.
					cutoutView.cutContour.setShapePath(BorderShapes.SHAPES[shapeList.getIndex()]);
					cutoutView.cutContour.setBlurAmount(blurSeekBar.getProgress() / 100f);
					cutoutView.invalidate();
				}
				else
				{
					hideAllPanels();
					activity.revertToPreviousMode();
				}
			}
		});
	}

	private void initViews(final Context context)
	{
		if( shapeList == null )
		{
			final CutoutActivity activity = (CutoutActivity)context;

			shapeList = (ShapeListView)activity.findViewById(R.id.shape_list_view);
			shapeList.loadShapes(BorderShapes.SHAPES);
			shapeButton = (BitmapDrawableButton)activity.findViewById(R.id.button_shape);
			blurButton = (TextDrawableButton)activity.findViewById(R.id.shape_blur);
			blurSeekBar = (SeekBar)activity.findViewById(R.id.seekbar_shape_blur);

			shapeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					hideBlurSeekBar();
					// Opening one panel first closes the other and removes its Back action, then
					// registers this panel's close task so Back hides the list.
					getHost().pushBackAction(hideShapeListTask);
					shapeList.setVisibility(View.VISIBLE);
					shapeButton.setActivated(true);
				}
			});
			shapeList.setOnIndexChangedListener(new HorizontalAdapterView.OnIndexChangedListener()
			{
				@Override
				public void onIndexChanged(int index) {
					shapeButton.setBitmap(shapeList.getBitmapAt(index));
					CutoutView cutoutView = (CutoutView)activity.findViewById(R.id.cutout_view);
					cutoutView.cutContour.setShapePath(BorderShapes.SHAPES[index]);
					cutoutView.invalidate();
				}
			});
			// The button starts with the first shape's bitmap; after that, the index listener
			// keeps it in step with the selection.
			shapeButton.setBitmap(shapeList.getBitmapAt(0));

			blurButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					hideShapeList();
					getHost().pushBackAction(hideBlurTask);
					blurSeekBar.setVisibility(View.VISIBLE);
					blurButton.setActivated(true);
				}
			});
			blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					blurButton.layoutText(String.valueOf(progress), placeholderText,
							textSizeRatio);
					CutoutView cutoutView = (CutoutView)activity.findViewById(R.id.cutout_view);
					cutoutView.cutContour.setBlurAmount(progress / 100f);
					cutoutView.invalidate();
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// The final progress is applied once more when dragging stops, in the same way
					// onProgressChanged applies each step.
					CutoutView cutoutView = (CutoutView)activity.findViewById(R.id.cutout_view);
					cutoutView.cutContour.setBlurAmount(seekBar.getProgress() / 100f);
					cutoutView.invalidate();
				}
			});
			blurButton.layoutText(String.valueOf(blurSeekBar.getProgress()), placeholderText, textSizeRatio);

			activity.findViewById(R.id.transform_reset).setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					hideAllPanels();
					final CutoutView cutoutView = (CutoutView)activity.findViewById(R.id.cutout_view);

					// The reset targets the mask's nominal size from cutContour, not the view's
					// size.
					final Rect bounds = new Rect(0, 0, cutoutView.cutContour.getMaskWidth(),
							cutoutView.cutContour.getMaskHeight());

					// viewMatrix is copied because each animation frame writes into it; without
					// the copy, the animation's start value would change under it.
					Matrix fromMatrix = new Matrix(cutoutView.viewMatrix);
					Matrix toMatrix = new Matrix();
					Trans2D.normalizeMatrix(bounds, fromMatrix, toMatrix);

					ValueAnimator resetAnimator
							= ValueAnimator.ofObject(new Trans2D.MatrixEvaluator(), fromMatrix, toMatrix);
					// Each frame sets both viewMatrix and transformGesture, so a gesture that
					// starts after the reset continues from the transform now shown.
					resetAnimator.setDuration(200).addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
					{
						@Override public void onAnimationUpdate(ValueAnimator animation)
						{
							Matrix value = (Matrix)animation.getAnimatedValue();
							cutoutView.viewMatrix.set(value);
							cutoutView.transformGesture.setTransform(bounds, value);
							cutoutView.invalidate();
						}
					});
					resetAnimator.start();
				}
			});

			maskOpButtons = new ViewSet(
					(ViewGroup)activity.findViewById(R.id.shape_mask_op_buttons));
			maskOpButtons.setExternalListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					hideAllPanels();
					// Button ids map to edit modes 0, 1 and 2 for add, subtract and multiply; any
					// other id fails the AppUtils check and applies nothing.
					int type;
					switch( view.getId() )
					{
					case R.id.sc_add:
						type = 0;
						break;
					case R.id.sc_subtract:
						type = 1;
						break;
					case R.id.sc_multiply:
						type = 2;
						break;
					default:
						type = -1;
						break;
					}
					if( type == -1 ) AppUtils.check(false);
					else
					{
						CutoutView cutoutView = (CutoutView)activity.findViewById(R.id.cutout_view);
						cutoutView.applyEditMode(type);
						// The mask bitmap is recorded on the undo stack only after the mode has
						// been applied, so the undo step holds the edited result.
						activity.undoRedoStack.recordChange(activity.maskBitmap);
						cutoutView.startPulse();
						Analytics.logEvent("CoShapeCut");
					}
				}
			});

			// The click listeners above read these task fields only when they run, which is after
			// initViews has assigned them.
			hideBlurTask = new Runnable()
			{
				@Override public void run()
				{
					blurSeekBar.setVisibility(View.GONE);
					blurButton.setActivated(false);
				}
			};
			hideShapeListTask = new Runnable()
			{
				@Override public void run()
				{
					shapeList.setVisibility(View.GONE);
					shapeButton.setActivated(false);
				}
			};
		}
	}

	private void hideShapeList()
	{
		// Drops the panel's Back action so that it cannot run after the panel is closed.
		getHost().removeBackAction(hideShapeListTask);
		shapeList.setVisibility(View.GONE);
		shapeButton.setActivated(false);
	}

	private void hideBlurSeekBar()
	{
		// As in hideShapeList, the Back action is removed before the panel hides.
		getHost().removeBackAction(hideBlurTask);
		blurSeekBar.setVisibility(View.GONE);
		blurButton.setActivated(false);
	}

	private void hideAllPanels()
	{
		// Both panels are closed before a transform reset, before a mask operation, and when the
		// toolbar hides.
		hideBlurSeekBar();
		hideShapeList();
	}
}
