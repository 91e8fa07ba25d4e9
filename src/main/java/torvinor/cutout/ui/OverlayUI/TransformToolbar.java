/*
 * Wires the transform toolbar, whose buttons reset, rotate or flip the selected overlay or switch
 * the editing tool mode. Setup runs once, on the first show, through one click listener that
 * dispatches on the view id. Hiding the toolbar returns the tool to mode 0 and drops the snap
 * helper. Showing it deactivates both mode buttons so they agree with that mode. Reset and flips
 * push history states, and rotations go through the activity's rotateFocused.
 */
package torvinor.cutout.ui.OverlayUI;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.graphics.Matrix;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.renmelio.ads.Analytics;
import com.renmelio.ui.ActivityPlugin;
import com.renmelio.ui.ToolbarManager;
import com.renmelio.util.HullSnapper;
import com.renmelio.util.RectHelper;
import com.renmelio.util.AnimatorAdapter;
import com.renmelio.util.Trans2D;
import com.renmelio.util.ViewSet;

import torvinor.cutout.CutoutHistory;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.R;

public class TransformToolbar extends ActivityPlugin  {
  /**
   * Built on the first snap rotation and discarded on hide; lastOverlayId records which overlay's
   * bitmap it was given.
   */
  private HullSnapper rotationHelper = null;
  private int lastOverlayId;
  // lazy update
  private boolean initialized = false;
  
  public TransformToolbar(ToolbarManager manager, int parentId) {
    super(manager, R.id.transform_toolbar, parentId);
    final OverlayActivity activity = (OverlayActivity) getContext();
    setVisibilityListener(new VisibilityListener() {

      @Override
      public void onVisibilityChanged(boolean visible) {
        if (visible) {
          initToolbar();
          Analytics.logEvent("OverlayTransform");
          activity.findViewById(R.id.perspective).setActivated(false);
          activity.findViewById(R.id.affine).setActivated(false);
        } else {
          // Leaving the toolbar ends any perspective or affine editing, and invalidate redraws the
          // view without the tool.
          if (activity.overlayView.tool.getToolMode() != 0) {
            activity.overlayView.tool.setMode(0);
            activity.overlayView.invalidate();
          }
          rotationHelper = null;
        }
      }
    });
  }
  
  private void initToolbar() {
    if (!initialized) {
      initialized = true;
      lastOverlayId = -1;
      final OverlayActivity activity = (OverlayActivity) getContext();
      new ViewSet((ViewGroup)activity
          .findViewById(R.id.transform_toolbar))
          .setExternalListener(new OnClickListener() {
        
        @Override
        public void onClick(View view) {
          int id = view.getId();
          // The perspective and affine toggles stay usable without an editable focus; every other
          // button needs one.
          if (!activity.isFocusedEditable()
              && id != R.id.perspective && id != R.id.affine) {
            // ignore pressing button if unable to do anything
          } else {
            OverlayManager objects = activity.objects;
            CutoutHistory history = activity.history;
            switch (id) {
              case R.id.transform_reset:
                // Copied so the animation start stays fixed while the live matrix is overwritten
                // each frame.
                final Matrix from = new Matrix(objects.selected.matrix);
                Matrix result = new Matrix();
                // If normalizeMatrix returns false, nothing animates and no history is written.
                if (Trans2D.normalizeMatrix(RectHelper.getBitmapRect(
                    objects.selected.getBitmap()), from, result)) {
                  ValueAnimator va = ValueAnimator.ofObject(new Trans2D.MatrixEvaluator(),
                      from, result);
                  va.addUpdateListener(new AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                      // Each frame writes the interpolated matrix into the overlay and redraws
                      // through the listeners; history is pushed once, when the 200 ms run ends.
                      activity.objects.selected.matrix
                        .set((Matrix) animation.getAnimatedValue());
                      activity.objects.notifyListeners(OverlayManager.FLAG_LIST);
                    }
                  });
                  va.addListener(new AnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                      activity.history.pushState(activity.objects, "resetTransform");
                    }
                  });
                  va.setDuration(200).start();
                }
                break;
              case R.id.perspective:
                // The two modes exclude each other: turning one on clears the other's activated
                // state, and pressing an active button returns the tool to mode 0.
                boolean setPerspective = !view.isActivated();
                view.setActivated(setPerspective);
                activity.findViewById(R.id.affine).setActivated(false);
                // mode 1: perspective, 0: none
                activity.overlayView.tool.setMode(
                    setPerspective ? 1 : 0);
                activity.overlayView.invalidate();
                break;
              case R.id.affine:
                boolean affineMode = !view.isActivated();
                view.setActivated(affineMode);
                activity.findViewById(R.id.perspective).setActivated(false);
                // mode 2: affine, 0: none
                activity.overlayView.tool.setMode(affineMode 
                    ? 2
                        : 0);
                activity.overlayView.invalidate();
                break;
              case R.id.rotate_left_align:
              case R.id.rotate_right_align:
                if (rotationHelper == null) {
                  rotationHelper = new HullSnapper();
                  // A fresh helper has no image yet, so the id is reset to force setImage below.
                  lastOverlayId = -1;
                }
                // lastOverlayId holds an overlay id, so setImage runs again only when a different
                // overlay is selected.
                if (lastOverlayId != objects.selected.id) {
                  rotationHelper.setImage(objects.selected.getBitmap());
                  lastOverlayId = objects.selected.id;
                }
                // Left aligns by maxEdgeAngle and right by minAngle, both from the current matrix;
                // the helper is passed on to rotateFocused, while quarter turns pass null.
                float angle = id == R.id.rotate_left_align ?
                    rotationHelper.maxEdgeAngle(objects.selected.matrix)
                    : rotationHelper.minAngle(objects.selected.matrix);
                activity.rotateFocused(angle, rotationHelper);
                break;
              case R.id.rotate_left:
                // Quarter turns in radians: -π/2 to the left, π/2 to the right.
                activity.rotateFocused(-(float) (Math.PI / 2), null);
                break;
              case R.id.rotate_right:
                activity.rotateFocused((float) (Math.PI / 2), null);
                break;
              case R.id.flip_x:
                // History is pushed only when the mirror call returns true, labelled with the
                // selected id, e.g. "flip 3".
                if (objects.mirrorSelectedX()) {
                  history
                      .pushState(objects, "flip" + ' ' + objects.selectedId());
                }
                break;
              case R.id.flip_y:
                if (objects.mirrorSelectedY()) {
                  history
                      .pushState(objects, "flip" + ' ' + objects.selectedId());
                }
                break;
            }
          }
        }
      });
    }
  }
}
