/*
 * Runs the layer editor: objects holds the layers and the selection, overlayView draws them, and
 * history keeps the undo steps. Most edits follow one order: change objects, push a history step
 * tagged with the action and object, then invalidate the view. The toolbars and the view call back
 * through package-private methods such as rotateFocused, selectById and runDeferredTasks. Text,
 * blend and border screens return through onActivityResult, which places their bitmap as a new
 * object in the slot of the objects it replaces.
 */
package torvinor.cutout.ui.OverlayUI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renmelio.Raster;
import com.renmelio.ui.CascadedToolbarManager;
import com.renmelio.ui.PulseAnimator;
import com.renmelio.ui.SpinnerDialog;
import com.renmelio.util.AppUtils;
import com.renmelio.util.Dimens;
import com.renmelio.util.ExitHandler;
import com.renmelio.util.HullSnapper;
import com.renmelio.util.MediaScanHelper;
import com.renmelio.util.ParcelFile;
import com.renmelio.util.ParcelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torvinor.cutout.BitmapCache;
import torvinor.cutout.CutoutHistory;
import torvinor.cutout.ImageFrame;
import torvinor.cutout.Overlay;
import torvinor.cutout.OverlayManager;
import torvinor.cutout.ProjectEnv;
import torvinor.cutout.R;
import torvinor.cutout.TextRenderer;
import torvinor.cutout.ViewTransform;
import torvinor.cutout.Workspace;
import torvinor.cutout.ui.BlendUI.BlendActivity;
import torvinor.cutout.ui.BorderDecoUI.BorderDecoActivity;
import torvinor.cutout.ui.LayerListAdapter;
import torvinor.cutout.ui.TextInputUI.TextInputActivity;

/**
 * The compositing editor. It opens the current workspace from its snapshot.00 and writes it back,
 * with a thumbnail, whenever it pauses. The four toolbars share one CascadedToolbarManager; the
 * menu reaches the edits that work on the selected object and the screens for text, blend and
 * border, whose results come back under their menu item ids as request codes.
 */
public class OverlayActivity extends Activity {
    /**
     * Created with the activity, before setContentView, because OverlayView reads it in its
     * constructor; restored in place, never replaced.
     */
    final OverlayManager objects = new OverlayManager();
    /**
     * Replaced by the parcelled copy when the activity is re-created. Otherwise onCreate resets it
     * to the loaded objects, so undo starts from the opened workspace.
     */
    CutoutHistory        history = new CutoutHistory();
    OverlayView          overlayView;
    /**
     * On opening, its bounds are widened to every loaded object; onMenuFrame fills them the same
     * way when they are still empty.
     */
    ImageFrame           frame;
    SpinnerDialog        progressDialog;
    /** background fill in ARGB; 0 shows the checkerboard */
    int                  backgroundColor = 0;
    /**
     * While true, zoomOff sits on exitHandler's back stack, so a back press leaves zoom mode
     * before it leaves the screen.
     */
    boolean              zoomMode = false;

    private ExitHandler             exitHandler = new ExitHandler();
    private CascadedToolbarManager  toolbars;
    private AddObjectToolbar        addToolbar;
    private AlignToolbar            alignToolbar;
    private ColorToolbar            colorToolbar;
    private TransformToolbar        transformToolbar;
    private LayerListAdapter        layerAdapter;
    /** Run on every touch-down over the objects, until removed. */
    private List<Runnable>          deferredTasks = new ArrayList<>();

    /**
     * Kept as one instance, so removeBackAction is given the very object that pushBackAction
     * added.
     */
    private Runnable zoomOff = new Runnable() {
        public void run() { setZoomMode(false); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.requestStoragePermission(this);
        frame = new ImageFrame(this);
        setContentView(R.layout.activity_overlay);
        overlayView = (OverlayView) findViewById(R.id.overlay_view);
        progressDialog = new SpinnerDialog(this);

        // The four toolbars share this manager and the same parent toolbar id. Toolbar requests in
        // onActivityResult and plugin state in the saved bundle also go through it.
        toolbars = new CascadedToolbarManager(this, exitHandler);
        addToolbar = new AddObjectToolbar(toolbars, R.id.ovl_main_toolbar);
        alignToolbar = new AlignToolbar(toolbars, R.id.ovl_main_toolbar);
        colorToolbar = new ColorToolbar(toolbars, R.id.ovl_main_toolbar);
        transformToolbar = new TransformToolbar(toolbars, R.id.ovl_main_toolbar);

        layerAdapter = new LayerListAdapter(objects);
        ListView layerList = (ListView) findViewById(R.id.ovl_layer_list);
        layerList.setAdapter(layerAdapter);
        // The adapter hands its show and lock icons over as the clicked view.
        layerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is taken as an overlay id, so every click selects that row's object
                // before a show or lock toggle acts on it. Neither toggle pushes a history step.
                objects.setSelected(objects.findById((int) id));
                if (view.getId() == R.id.layer_item_show)
                    objects.setSelectedVisible(!objects.isSelectedVisible());
                else if (view.getId() == R.id.layer_item_lock)
                    objects.setSelectedLocked(!objects.isSelectedLocked());
                overlayView.invalidate();
            }
        });
        // Any change to the list or the selection, whether from a click, an undo or a placed
        // result, refreshes the layer list.
        objects.addListener(new OverlayManager.Listener() {
            public void onListChanged(OverlayManager sender) { layerAdapter.notifyDataSetChanged(); }
            public void onSelectionChanged(OverlayManager sender) { layerAdapter.notifyDataSetChanged(); }
        });

        // Loading comes first, so resetTo records the opened objects as the first history state.
        openWorkspace();
        if (savedInstanceState != null)
            history = savedInstanceState.getParcelable("history");
        else
            history.resetTo(objects);
        updateAddButton();
    }

    private String snapshotPath() {
        return ProjectEnv.getProjectDir() + "/snapshot.00";
    }

    /**
     * Reads the objects and the view of the current workspace, as ImportActivity's list does. The
     * view is set once the OverlayView has its size, since sizing resets it.
     */
    private void openWorkspace() {
        final ViewTransform view = new ViewTransform();
        OverlayManager.Snapshot snapshot = new OverlayManager.Snapshot();
        // If restore returns false, the objects, background and frame keep their defaults, and no
        // view is posted.
        if (ParcelFile.restore(view, snapshot, snapshotPath())) {
            objects.restoreFrom(snapshot);
            backgroundColor = view.bkgColor;
            frame.active = view.showFrame;
            objects.unionAllBounds(frame.bounds);
            overlayView.post(new Runnable() {
                public void run() { overlayView.setScaleAndCenter(view.center, view.scale); }
            });
        }
        // Released whether or not the restore succeeded.
        snapshot.release();
    }

    /**
     * Writes snapshot.00 and the ._snapshot.png thumbnail that the workspace lists show. The
     * signature check skips both when nothing changed; an empty workspace loses its snapshot, so
     * the lists drop it.
     */
    private void saveWorkspace() {
        if (objects.isEmpty()) {
            new File(snapshotPath()).delete();
            return;
        }
        ViewTransform view = new ViewTransform();
        // The call fills view.center, and its return value is kept as the scale.
        view.scale = overlayView.fillCenterPoint(view.center);
        view.showFrame = frame.active;
        view.bkgColor = backgroundColor;
        OverlayManager.Snapshot snapshot = new OverlayManager.Snapshot();
        objects.saveTo(snapshot);
        try {
            // A false return, like the signature exception, leaves the old thumbnail in place.
            if (ParcelFile.save(view, snapshot, snapshotPath())) {
                int size = Dimens.dpToPx(this, 128);
                Bitmap thumbnail = objects.renderToBitmap(size, size);
                if (thumbnail != null) {
                    Raster.saveBitmap(thumbnail, ProjectEnv.getProjectDir() + "/._snapshot.png");
                    // Recycled after writing; a null render writes no thumbnail.
                    thumbnail.recycle();
                }
            }
        } catch (ParcelFile.SignatureMatchException e) {
            // saved already
        }
        // Also reached after the caught signature exception, so the snapshot is released on that
        // path too.
        snapshot.release();
    }

    @Override
    protected void onPause() {
        // Runs on every pause, including when a text, blend or border screen opens over this one,
        // so snapshot.00 is written before any of them runs.
        saveWorkspace();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A pushed back action such as zoomOff is taken first; the screen exits only when
        // popBackAction returns false.
        if (exitHandler.popBackAction(this))
            return;
        // exitWithAction sets RESULT_CANCELED first, so the result is set in its action.
        exitHandler.exitWithAction(this, 0, new Runnable() {
            public void run() { setResult(RESULT_OK); }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The plugins are read back in onRestoreInstanceState and the history in onCreate.
        toolbars.savePlugins(outState);
        outState.putParcelable("history", history);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        toolbars.restorePlugins(inState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.overlay, menu);
        return true;
    }

    // ------------------------------------------------------------ calls from the toolbars and view

    void setZoomMode(boolean on) {
        zoomMode = on;
        // The zoom button shows the mode as its activated state.
        findViewById(R.id.ovl_zoom).setActivated(on);
        if (on)
            exitHandler.pushBackAction(zoomOff);
        else
            exitHandler.removeBackAction(zoomOff);
    }

    /** Selects the overlay with the given id, the next one under a long press. */
    void selectById(int overlayId) {
        objects.setSelected(objects.findById(overlayId));
    }

    /** A selected overlay whose locked flag is off. */
    boolean isFocusedEditable() {
        return objects.selected != null && !objects.selected.locked;
    }

    /** Rotates the selection; with a snapper, shows the guides of the edges it lined up. */
    void rotateFocused(float radians, HullSnapper snapper) {
        // Cleared before rotating, so guides from an earlier rotation never stay, even when this
        // rotation does nothing.
        overlayView.clearGuides();
        // A step is recorded only when rotateSelected returns true.
        if (objects.rotateSelected(radians)) {
            if (snapper != null) {
                List<Float> hGuides = new ArrayList<>(), vGuides = new ArrayList<>();
                snapper.collectGuides(objects.selected.matrix, hGuides, vGuides);
                // Horizontal guides are added with kind 1 and vertical ones with kind 2.
                overlayView.addGuides(hGuides, 1);
                overlayView.addGuides(vGuides, 2);
            }
            history.pushState(objects, "rotate " + objects.selectedId());
        }
    }

    /** Draws attention to the add button while the workspace is empty. */
    void updateAddButton() {
        if (objects.isEmpty())
            PulseAnimator.pulse(findViewById(R.id.ovl_add));
    }

    void addDeferredTask(Runnable task) {
        deferredTasks.add(task);
    }

    void removeDeferredTask(Runnable task) {
        deferredTasks.remove(task);
    }

    void runDeferredTasks() {
        // Iterates over a copy, so a task may remove itself or add another without a
        // ConcurrentModificationException. A task added during the run first runs on the next
        // call.
        for (Runnable task : new ArrayList<>(deferredTasks))
            task.run();
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    void showToastRes(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    // ------------------------------------------------------------------------ main buttons

    public void onAdd(View v) { addToolbar.showToolbar(); }
    public void onAlign(View v) { alignToolbar.showToolbar(); }
    public void onColor(View v) { colorToolbar.showToolbar(); }
    public void onTransform(View v) { transformToolbar.showToolbar(); }
    /**
     * setZoomMode keeps the back stack in step with the toggle.
     */
    public void onZoom(View v) { setZoomMode(!zoomMode); }

    public void onUndo(View v) {
        // history writes the earlier state back into objects; the view is not told, so it is
        // invalidated here.
        history.undo(objects);
        overlayView.invalidate();
    }

    public void onRedo(View v) {
        history.redo(objects);
        overlayView.invalidate();
    }

    public void onLayers(View v) {
        View list = findViewById(R.id.ovl_layer_list);
        // GONE rather than INVISIBLE, so the hidden list gives its space back to the layout.
        list.setVisibility(list.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // ------------------------------------------------------------------------ menu

    /** Delete, duplicate and the four order moves of the selected object. */
    public boolean onMenuEdit(MenuItem item) {
        // Named before the change, so deleting two objects in a row gives two undo steps.
        String tag = item.getItemId() + " " + objects.selectedId();
        switch (item.getItemId()) {
        case R.id.ovl_delete:     objects.removeSelected(); break;
        case R.id.ovl_duplicate:  objects.duplicateSelected(); break;
        case R.id.ovl_to_front:   objects.bringToFront(); break;
        case R.id.ovl_to_back:    objects.sendToBack(); break;
        case R.id.ovl_raise:      objects.raiseSelected(); break;
        case R.id.ovl_lower:      objects.lowerSelected(); break;
        }
        // A step is pushed for any item this handler receives, tagged with the item id and the
        // object that was selected before the change.
        history.pushState(objects, tag);
        overlayView.invalidate();
        return true;
    }

    /** New text, or the selected text object's text and setting to edit. */
    public boolean onMenuText(MenuItem item) {
        Intent intent = new Intent(this, TextInputActivity.class);
        Overlay selected = objects.selected;
        // Only a selected object with a caption counts as text to edit. Otherwise no extras are
        // sent, the editor starts empty, and its result is placed as a new object on top.
        if (selected != null && selected.caption != null)
            intent.putExtra("text", selected.caption).putExtra("setting", selected.note)
                    .putExtra("posList", ParcelHelper.listToBytes(Arrays.asList(selected.id)));
        // The menu item id doubles as the request code that onActivityResult compares.
        startActivityForResult(intent, R.id.ovl_text);
        return true;
    }

    /** Blends the selection over the nearest object under it that it overlaps. */
    public boolean onMenuBlend(MenuItem item) {
        List<Integer> ids = new ArrayList<>();
        // An unselected or locked object, or one overlapping nothing, gets only the message.
        if (!isFocusedEditable() || !objects.findOverlapping(ids)) {
            showToastRes(R.string.ovl_select_overlapping);
            return true;
        }
        Overlay src = objects.selected;
        Overlay dest = objects.findById(ids.get(ids.size() - 1));
        // Both objects are rendered fresh into BitmapCache. BlendActivity receives only the cache
        // keys, both matrices as bytes and both ids.
        BitmapCache.put("src", src.renderInto(null));
        BitmapCache.put("dest", dest.renderInto(null));
        // posList lists src then dest, so placeObject puts the result in dest's slot and removes
        // both.
        Intent intent = new Intent(this, BlendActivity.class).putExtra("src", "src").putExtra("dest", "dest")
                .putExtra("srcMat", ParcelHelper.matrixToBytes(src.matrix))
                .putExtra("destMat", ParcelHelper.matrixToBytes(dest.matrix))
                .putExtra("posList", ParcelHelper.listToBytes(Arrays.asList(src.id, dest.id)));
        startActivityForResult(intent, R.id.ovl_blend);
        return true;
    }

    public boolean onMenuBorder(MenuItem item) {
        if (isFocusedEditable()) {
            Overlay selected = objects.selected;
            // The object's file, matrix, params and id go to the border screen. A missing or
            // locked selection does nothing and shows no message.
            Intent intent = new Intent(this, BorderDecoActivity.class).setData(Uri.fromFile(new File(selected.getPath())))
                    .putExtra("mat", ParcelHelper.matrixToBytes(selected.matrix))
                    .putExtra("cfw", ParcelHelper.parcelableToBytes(selected.params))
                    .putExtra("posList", ParcelHelper.listToBytes(Arrays.asList(selected.id)));
            startActivityForResult(intent, R.id.ovl_border);
        }
        return true;
    }

    /** Turns the cropping frame on or off; it starts around all objects. */
    public boolean onMenuFrame(MenuItem item) {
        frame.active = !frame.active;
        // Bounds are filled only while empty, so bounds already set survive turning the frame off
        // and on.
        if (frame.bounds.isEmpty())
            objects.unionAllBounds(frame.bounds);
        overlayView.invalidate();
        return true;
    }

    public boolean onMenuFrameShape(MenuItem item) {
        // Steps to the next shape and wraps: with four shapes, index 3 goes back to 0.
        frame.setShapeIndex((frame.shapeIndex + 1) % ImageFrame.SHAPE_PATHS.length);
        overlayView.invalidate();
        return true;
    }

    public boolean onMenuSaveImage(MenuItem item) {
        // A failed save shows no message.
        if (saveImage() != null)
            showToastRes(R.string.ovl_image_saved);
        return true;
    }

    /**
     * Renders the composition, or the part in the active frame cut to its shape, over the
     * background colour, into a PNG in the album, and has it scanned. Null when nothing renders.
     */
    private File saveImage() {
        RectF region = frame.active ? frame.bounds : null;
        Bitmap image = objects.renderRegion(region, backgroundColor, null);
        if (image == null)
            return null;
        // The cut is applied to the rendered bitmap after it has been drawn over backgroundColor.
        if (frame.active)
            frame.cutOut(image);
        // Named by the current time in milliseconds.
        File file = new File(ProjectEnv.getAlbumDir(), System.currentTimeMillis() + ".png");
        boolean saved = Raster.saveBitmap(image, file.getPath());
        // Recycled before the result is checked, so the bitmap is freed on both paths.
        image.recycle();
        if (!saved)
            return null;
        // Scanned only after a successful write.
        MediaScanHelper.scanFile(this, file.getPath());
        return file;
    }

    /**
     * Adds the bitmap cached under tag as the selected object. Given the ids of objects, it takes
     * the place of the lowest (the last id) with the given matrix, and they are removed; otherwise
     * it is fitted to the view on top.
     */
    private Overlay placeObject(String tag, List<Integer> ids, Matrix mat) {
        // The slot is found before anything is added or removed. It is the current count when
        // placing on top, else the index of the last id's object.
        int index = ids == null ? objects.itemCount() : objects.indexOf(objects.findById(ids.get(ids.size() - 1)));
        Overlay item = objects.addItem(this, tag);
        if (item != null) {
            if (ids == null)
                overlayView.computeTransform(item.getBitmap().getWidth(), item.getBitmap().getHeight(), 0.6f, item.matrix);
            else {
                // Matrix.set copies the values before removal. This matters when mat is the matrix
                // of an object being removed, as in the text case.
                item.matrix.set(mat);
                objects.removeByIds(ids);
            }
            objects.setSelected(item);
            // Selecting first lets moveSelectedTo move the new item into the saved slot.
            objects.moveSelectedTo(index);
        }
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Toolbar requests are offered first; any other result that is not RESULT_OK ends here
        // without change.
        if (toolbars.handleActivityResult(requestCode, resultCode, data) || resultCode != RESULT_OK)
            return;
        // Null when the result carries no posList, as for new text.
        List<Integer> ids = ParcelHelper.readListExtra(data, "posList", null);
        Overlay item = null;
        if (requestCode == R.id.ovl_text) {
            String text = data.getStringExtra("text"), setting = data.getStringExtra("setting");
            BitmapCache.put("text", TextRenderer.renderText(text, setting, 0, Dimens.getDisplayArea(this) / 4, null));
            // An edited text passes one id, and its matrix is inherited so the new rendering lands
            // where the old one was.
            Overlay old = ids == null ? null : objects.findById(ids.get(0));
            item = placeObject("text", ids, old == null ? null : old.matrix);
            if (item != null) {
                // Stored so a later onMenuText can reopen the same text and setting.
                item.caption = text;
                item.note = setting;
            }
        } else if (requestCode == R.id.ovl_blend || requestCode == R.id.ovl_border)
            item = placeObject(data.getStringExtra("tag"), ids, ParcelHelper.readMatrixExtra(data, "mat"));
        // Only a placed item records a step; the view is redrawn either way.
        if (item != null)
            history.pushState(objects, "place " + item.id);
        overlayView.invalidate();
    }
}
