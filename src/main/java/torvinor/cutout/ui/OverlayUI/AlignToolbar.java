/*
 * Aligns or evenly spaces a group of overlay objects picked in a labelled select mode. While
 * select mode is on, a deferred task toggles the label of the currently selected object, and the
 * labels show pick order, with the first pick marked as the reference. An action button measures
 * the opaque bounds of the labelled objects and builds a correction matrix per item id. The items
 * are then animated from their old matrices to the corrected ones, and a single history state is
 * recorded. Showing the toolbar turns select mode on and registers the task and back handlers;
 * hiding it removes them and clears the labels.
 */
package torvinor.cutout.ui.OverlayUI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import com.renmelio.Raster;
import com.renmelio.ads.Analytics;
import com.renmelio.ui.ActivityPlugin;
import com.renmelio.ui.BubbleToast;
import com.renmelio.ui.ToolbarManager;
import com.renmelio.util.AppUtils;
import com.renmelio.util.HelpTipManager;
import com.renmelio.util.RectHelper;
import com.renmelio.util.Trans2D;
import com.renmelio.util.ViewSet;

import java.util.List;
import java.util.Map;

import torvinor.cutout.R;
import torvinor.cutout.Overlay;
import torvinor.cutout.OverlayManager;

public class AlignToolbar extends ActivityPlugin {
    /**
     * Set on the first show by setupViews and null until then.
     */
    private View    toolbar = null;

    public AlignToolbar(final ToolbarManager manager, int parentId) {
        super(manager, R.id.align_toolbar, parentId);

        final OverlayActivity activity  = (OverlayActivity) getContext();

        setVisibilityListener(new ActivityPlugin.VisibilityListener() {
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    setupViews();
                    Analytics.logEvent("OverlayAlign");
                    HorizontalScrollView    scrollView  = (HorizontalScrollView) toolbar.findViewById(R.id.align_base_toolbar);
                    scrollView.scrollTo(0, 0);
                    // Every show starts in select mode, with the scroll reset and no labels, and
                    // registers exitSelectTask so a back press leaves select mode.
                    toolbar.findViewById(R.id.select).setActivated(true);
                    selectMode  = true;
                    manager.getHost().pushBackAction(exitSelectTask);
                    activity.objects.clearLabels();
                    activity.addDeferredTask(selectionTask);
                    HelpTipManager.postKeyedLimited(activity, "select_align",
                        new Runnable() {
                            public void run() {
                                BubbleToast.makeBubble(activity, R.string.tab_object_to_select, Toast.LENGTH_LONG)
                                        .showDelayed(BubbleToast.BOTTOM_LEFT, R.id.select);
                            } }, 1000);
                }
                else {
                    activity.removeDeferredTask(selectionTask);
                    activity.objects.clearLabels();
                    manager.getHost().removeBackAction(exitSelectTask);
                }
            }
        });
    }

    /**
     * Parallel arrays: the button id at an index maps to the mode at the same index, so
     * align_right at index 4 gives mode 5, which RectHelper.alignMatrix interprets.
     */
    private static int[] alignIds   = {R.id.same_width,  R.id.same_height, R.id.align_left, R.id.align_vertical, R.id.align_right,
                                        R.id.align_top, R.id.align_horizontal, R.id.align_bottom};
    private static int[] alignModes = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Linear search over alignIds; an id not in the table fails AppUtils.check and yields 0.
     */
    private int alignModeFor(int id) {
        int alignMode = 0;
        for (int index = 0; index < alignIds.length; index++) {
            if (alignIds[index] == id) {
                alignMode = alignModes[index];
                return alignMode;
            }
        }
        AppUtils.check(false);
        return alignMode;
    }

    /**
     * Uses the box of non-transparent pixels after item.matrix is applied, so transparent margins
     * do not count. A fully transparent item throws, and the click handler catches this, which
     * cancels the whole action.
     */
    private void measureBounds(Overlay item, RectF bounds) {
        Rect tmpRect = new Rect();
        Raster.findOpaqueRectTransformed(item.getBitmap(), item.matrix, tmpRect);
        if (tmpRect.isEmpty())
            throw new RuntimeException();
        bounds.set(tmpRect);
    }

    /**
     * The first selected id is the reference: it gets no matrix, so it stays put. Every other item
     * gets a canvas-space matrix from alignMatrix, computed from the reference bounds and its own
     * bounds, and stored under its item id.
     */
    private void alignObjects(OverlayManager objects, int alignMode, final SparseArray<Matrix> outputMatrix) {
        // With fewer than two labels, it returns without clearing or filling outputMatrix.
        if (objects.labelCount() < 2)
            return;

        outputMatrix.clear();
        final List<Integer> labelList   = objects.getSelectedIds();

        final Overlay   item0 = objects.findById(labelList.get(0));
        RectF   rect0   = new RectF();
        measureBounds(item0, rect0);

        RectF    tmpRect = new RectF();

        for (int index = 1; index < labelList.size(); index++) {
            int itemId = labelList.get(index);
            final Overlay item1 = objects.findById(itemId);
            measureBounds(item1, tmpRect);

            Matrix m = new Matrix();
            RectHelper.alignMatrix(rect0, tmpRect, alignMode, m);
            outputMatrix.append(itemId, m);
        }
    }

    private void animateAlignment(final OverlayActivity activity, final SparseArray<Matrix> alignMatrices) {
        final OverlayManager    objects = activity.objects;
        // Copies of the starting matrices are taken once, because item.matrix is overwritten on
        // every frame.
        final SparseArray<Matrix> originalMatrices = new SparseArray<>();
        for (int index= 0; index < alignMatrices.size(); index++) {
            int objectId = alignMatrices.keyAt(index);
            Overlay item = objects.findById(objectId);
            originalMatrices.append(objectId, new Matrix(item.matrix));
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float   fraction    = (Float) valueAnimator.getAnimatedValue();
                for (int index = 0; index < alignMatrices.size(); index++) {
                    int     objectId = alignMatrices.keyAt(index);
                    Matrix  m        = alignMatrices.valueAt(index);
                    Matrix  om       = originalMatrices.get(objectId);
                    Overlay item     = activity.objects.findById(objectId);
                    if (item != null) {
                        // Each frame rebuilds the matrix from scratch: m blended with the identity
                        // at the current fraction, with the original matrix applied first through
                        // preConcat, so movement does not compound across frames. Items removed
                        // during the animation are skipped.
                        Trans2D.blendWithIdentity(m, fraction, item.matrix);
                        item.matrix.preConcat(om);
                    }
                }
                activity.objects.notifyListeners(OverlayManager.FLAG_LIST);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // History is pushed once, at the end, so the whole animation is a single undo
                // step.
                activity.history.pushState(activity.objects, "alignment " + activity.objects.selectionHash());
            }
        });

        animator.setDuration(300).setRepeatCount(0);
        animator.start();
    }

    /**
     * Index 0 is the reference and shows R, picks 1 to 9 show their digit, and later picks show
     * their index as text; the 13th pick, at index 12, shows 12.
     */
    private static String[] alignLabels = {"R", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private static void assignLabels(final List<Integer> selectionList, final Map<Integer, String> labelMap) {
        for (int index = 0; index < selectionList.size(); index++) {
            Integer objectId = selectionList.get(index);
            // Only ids already in labelMap are relabelled, so this loop never adds labels.
            if (labelMap.containsKey(objectId))
                labelMap.put(objectId, index < alignLabels.length ? alignLabels[index] : String.valueOf(index));
        }
    }

    // directionMode: 0 = horizontal, 1 = vertical
    private void distributeObjects(OverlayManager objects, int directionMode, SparseArray<Matrix> outputMatrix) {
        // Needs at least three selections. The first and last picks stay put, and those between
        // are shifted along one axis so all centres become evenly spaced. The order used is pick
        // order, not position on screen.
        AppUtils.check(directionMode == 0 || directionMode == 1);

        outputMatrix.clear();

        List<Integer>   selectedIds = objects.getSelectedIds();
        int     numSelections = selectedIds.size();
        if (numSelections > 2) {
            RectF   tmpRect = new RectF();

            int     firstId = selectedIds.get(0);
            measureBounds(objects.findById(firstId), tmpRect);
            float   startCoord = (directionMode == 0) ? tmpRect.centerX() : tmpRect.centerY();
            int     lastId  = selectedIds.get(numSelections - 1);
            measureBounds(objects.findById(lastId), tmpRect);
            float   endCoord   = (directionMode == 0) ? tmpRect.centerX() : tmpRect.centerY();

            // Example: a first centre of 0, a last centre of 300 and four selections give an
            // interval of 100; the second pick, centred at 130, gets a delta of 0 + 100 - 130 =
            // -30.
            float   interval = (endCoord - startCoord) / (numSelections-1);

            for (int index = 1; index < numSelections-1; index++) {
                int objectId    = selectedIds.get(index);
                measureBounds(objects.findById(objectId), tmpRect);
                float coord     = (directionMode == 0) ? tmpRect.centerX() : tmpRect.centerY();
                float deltaCoord = (startCoord + (index*interval)) - coord;
                Matrix m    = new Matrix();
                m.setTranslate(directionMode == 0 ? deltaCoord : 0, directionMode == 0 ? 0 : deltaCoord);
                outputMatrix.append(objectId, m);
            }
        }
    }

    /**
     * True while the deferred selection task labels objects for the next align or spacing action.
     */
    boolean selectMode = false;
    private Runnable selectionTask;
    private Runnable exitSelectTask;

    private void setupViews() {
        if (toolbar == null) {
            final OverlayActivity activity = (OverlayActivity) getContext();
            toolbar = activity.findViewById(R.id.align_toolbar);
            
            // Registered as the activity's deferred task while the toolbar shows. In select mode
            // it toggles the label of the currently selected object, then renumbers all labels in
            // pick order.
            selectionTask   =   new Runnable() {
                public void run() {
                    if (selectMode) {
                        Overlay item = activity.objects.selected;
                        if (item != null) {
                            activity.objects.toggleLabel(item.id);
                            assignLabels(activity.objects.getSelectedIds(), activity.objects.getLabels());
                        }
                    }
                }
            };

            // Back action for select mode: leaves it, resets the scroll and clears the labels, and
            // does nothing once select mode is already off.
            exitSelectTask      = new Runnable() {
                public void run() {
                    if (selectMode) {
                        toolbar.findViewById(R.id.select).setActivated(false);
                        selectMode = false;
                        HorizontalScrollView scrollView = (HorizontalScrollView) toolbar.findViewById(R.id.align_base_toolbar);
                        scrollView.scrollTo(0, 0);
                        activity.objects.clearLabels();
                    }
                }
            };

            ViewSet toolbarSet  = new ViewSet((ViewGroup) toolbar.findViewById(R.id.align_base_toolbar));
            toolbarSet.setExternalListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int         viewId  = v.getId();
                    // The select button toggles select mode and keeps exitSelectTask registered as
                    // a back action only while the mode is on.
                    if (viewId == R.id.select) {
                        selectMode = !selectMode;
                        v.setActivated(selectMode);

                        if (selectMode)
                            manager.getHost().pushBackAction(exitSelectTask);
                        else {
                            activity.objects.clearLabels();
                            activity.objects.logSelection();
                            manager.getHost().removeBackAction(exitSelectTask);
                            HorizontalScrollView scrollView = (HorizontalScrollView) toolbar.findViewById(R.id.align_base_toolbar);
                            scrollView.scrollTo(0, 0);
                        }
                        return;
                    }

                    // Every align and spacing button needs at least two labelled objects; with
                    // exactly two, spacing builds no matrices, so no object moves.
                    if (activity.objects.labelCount() < 2) {
                        activity.showToastRes(R.string.select_more_than_two_objects);
                        return;
                    }

                    // Any exception, such as measureBounds meeting a fully transparent item,
                    // abandons the action before the animation starts, so nothing moves and no
                    // history state is pushed.
                    try {
                        final SparseArray<Matrix> mlist = new SparseArray<>();
                        if (viewId == R.id.horiz_space || viewId == R.id.vert_space)
                            distributeObjects(activity.objects, viewId == R.id.horiz_space ? 0 : 1, mlist);
                        else {
                            int alignMode = alignModeFor(viewId);
                            alignObjects(activity.objects, alignMode, mlist);
                        }

                        animateAlignment(activity, mlist);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }});

        }
    }
}
